/*
 * Drives the login, forgot password and sign up screens by clicking their real views, then reads
 * field errors, toasts, dialogs and the next started activity. Each test starts with fresh
 * singletons from Screens.newProcess. Replies to requests arrive off the main thread, so waitFor
 * keeps running the main looper until the expected toast, dialog or finishing screen shows up.
 * Screens.follow starts whichever activity a screen asked for, so one test can walk from login
 * through plans to payment.
 */
package com.bratalor;

import static com.bratalor.Screens.follow;
import static com.bratalor.Screens.launch;
import static com.bratalor.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bratalor.activities.ChoosePlanActivity;
import com.bratalor.activities.ForgotPasswordActivity;
import com.bratalor.activities.HomeActivity;
import com.bratalor.activities.LoginActivity;
import com.bratalor.activities.PaymentDetailActivity;
import com.bratalor.activities.SplashActivity;
import com.bratalor.base.ConfigManager;
import com.bratalor.beans.ServerDetails;
import com.bratalor.dialogs.MessageDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Log in, forgot password and sign up, against the web service replacement in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    @Before
    public void newProcess() throws ReflectiveOperationException {
        Screens.newProcess();
    }

    private static String error(EditText field) {
        // getError returns a CharSequence, or null when no error is shown; turning it into a
        // String lets assertEquals compare it with a literal.
        return field.getError() == null ? null : field.getError().toString();
    }

    @Test
    public void logInRefusesBadEntriesAndWrongPasswordThenOpensHome() throws Exception {
        LoginActivity login = launch(LoginActivity.class);
        EditText email = login.findViewById(R.id.editTextEmail);
        EditText password = login.findViewById(R.id.editTextPassword);
        View button = login.findViewById(R.id.buttonLogin);
        // The first click, with both fields blank, must flag the email as Required.
        button.performClick();
        assertEquals("Required", error(email));
        // An address with no dot after the @ must be refused, while the next address, which has
        // one, passes.
        email.setText("alice@mail");
        button.performClick();
        assertEquals("Invalid Email ID", error(email));
        email.setText("alice@mail.example");
        // Two spaces must count as an empty password, and the now valid email must lose its
        // earlier error.
        password.setText("  ");
        button.performClick();
        assertNull(error(email));
        assertEquals("Required", error(password));

        // A real account's password that is wrong for alice must produce the invalid credential
        // toast and keep the screen open.
        password.setText("bob-pass");
        button.performClick();
        String invalid = login.getString(R.string.invalid_credential);
        waitFor("the invalid credential toast", () -> invalid.equals(ShadowToast.getTextOfLatestToast()));

        password.setText("alice-pass");
        button.performClick();
        // Only a successful login finishes the screen, and follow then starts the activity it
        // asked for.
        waitFor("login", login::isFinishing);
        assertTrue(follow(login) instanceof HomeActivity);
        ConfigManager config = ConfigManager.getInstance(login);
        assertTrue(config.isLogin());
        // The tunnel credentials and the server list are stored in ConfigManager from the login
        // reply.
        assertEquals("vpn-alice", config.getActiveUsernameForOvpn());
        assertEquals("tunnel-alice", config.getActivePasswordForOvpn());
        List<ServerDetails> servers = config.getServerList();
        assertEquals(3, servers.size());
        assertEquals("127.0.0.3", servers.get(1).ipAddress);
        assertEquals("Amsterdam", servers.get(1).name);
        assertEquals("NL", servers.get(1).location_for_image);

        // A fresh splash must go straight to home, so the login has to persist beyond the
        // activity.
        assertTrue(follow(launch(SplashActivity.class)) instanceof HomeActivity);
    }

    @Test
    public void withoutANetworkLogInAlertsAndSendsNothing() {
        // With the active network set to null the app sees no connection.
        shadowOf((ConnectivityManager) Screens.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        LoginActivity login = launch(LoginActivity.class);
        login.findViewById(R.id.buttonLogin).performClick();
        assertEquals("No Internet Connection", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The fields are still blank, yet no Required error appears, so the connectivity check
        // must come before field validation.
        assertNull(error(login.findViewById(R.id.editTextEmail)));
    }

    @Test
    public void forgotPasswordMailsKnownEmailsOnly() throws Exception {
        ForgotPasswordActivity forgot = launch(ForgotPasswordActivity.class);
        EditText email = forgot.findViewById(R.id.editTextEmail);
        View button = forgot.findViewById(R.id.buttonResetPassword);
        email.setText("bob@");
        button.performClick();
        assertEquals("Invalid Email ID", error(email));

        // An address that passes the format check but matches no account must get the failure
        // toast, and the screen stays open.
        email.setText("nobody@mail.example");
        button.performClick();
        waitFor("the failure toast", () -> "Email sending failed".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(forgot.isFinishing());

        email.setText("bob@mail.example");
        button.performClick();
        waitFor("the message dialog", () -> ShadowDialog.getLatestDialog() instanceof MessageDialog);
        // Only the dialog's yes button finishes the screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonYes).performClick();
        assertTrue(forgot.isFinishing());
    }

    @Test
    public void signUpShowsPlansAndTheChosenOnesPaymentDetails() throws Exception {
        LoginActivity login = launch(LoginActivity.class);
        // The sign up link starts the plan list.
        login.findViewById(R.id.textViewSignUP).performClick();
        ChoosePlanActivity choosePlan = follow(login);
        RecyclerView plans = choosePlan.findViewById(R.id.recyclerViewChoosePlan);
        // getChildCount counts only laid-out rows, so this holds while all three plans fit on
        // screen.
        assertEquals(3, plans.getChildCount());
        View first = plans.getChildAt(0);
        View second = plans.getChildAt(1);
        assertEquals("$1.66 / month", text(first, R.id.textViewAmountPerMonth));
        assertEquals("$19.99 billed once", text(first, R.id.textViewTotalAmount));
        // The first plan shows no discount label, while the other two show theirs.
        assertEquals(View.GONE, first.findViewById(R.id.textViewDiscount).getVisibility());
        assertEquals(View.VISIBLE, second.findViewById(R.id.textViewDiscount).getVisibility());
        assertEquals("Save 22%", text(second, R.id.textViewDiscount));
        assertEquals("Save 25%", text(plans.getChildAt(2), R.id.textViewDiscount));

        // Subscribing from the second row must carry that plan's prices into the payment screen.
        second.findViewById(R.id.buttonAddSubscription).performClick();
        PaymentDetailActivity payment = follow(choosePlan);
        assertEquals("$1.49 / month", ((TextView) payment.findViewById(R.id.textViewPlanName)).getText().toString());
        assertEquals("Total $19.99", ((TextView) payment.findViewById(R.id.textViewYearAmount)).getText().toString());
        ((EditText) payment.findViewById(R.id.editTextEmail)).setText("carol@mail.example");
        ((EditText) payment.findViewById(R.id.editTextPassword)).setText("carol-pass");
        EditText confirm = payment.findViewById(R.id.editTextConfirmPassword);
        // The confirmation differs by one letter, and the expected error text includes its
        // trailing space.
        confirm.setText("carol-past");
        payment.findViewById(R.id.buttonConfirm).performClick();
        assertEquals("Password Not Match ", error(confirm));
        confirm.setText("carol-pass");
        payment.findViewById(R.id.buttonConfirm).performClick();
        // A matching confirmation leads back to login.
        assertTrue(follow(payment) instanceof LoginActivity);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
