package com.bratalor;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.bratalor.activities.HomeActivity;
import com.bratalor.activities.LoginActivity;
import com.bratalor.base.AddInitialize;
import com.bratalor.base.ConfigManager;
import com.bratalor.base.IPChecker;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

/** Host side of the tests: runs the app's activities as Android would. */
public final class Screens {
    private static final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

    private Screens() {
    }

    public static AddInitialize app() {
        return (AddInitialize) RuntimeEnvironment.getApplication();
    }

    /**
     * Forgets the process-wide singletons, as a new process would: Robolectric keeps a class's
     * static fields from one test to the next.
     */
    public static void newProcess() throws ReflectiveOperationException {
        controllers.clear();
        for (Class<?> singleton : new Class<?>[]{ConfigManager.class, IPChecker.class, ProfileManager.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        Field listeners = VpnStatus.class.getDeclaredField("stateListeners");
        listeners.setAccessible(true);
        ((List<?>) listeners.get(null)).clear();
        Field lastLevel = VpnStatus.class.getDeclaredField("lastLevel");
        lastLevel.setAccessible(true);
        lastLevel.set(null, null);
    }

    /** Logs in through the login screen with an account of stubs/server/data.txt. */
    public static HomeActivity logIn(String email, String password) throws Exception {
        LoginActivity login = launch(LoginActivity.class);
        ((EditText) login.findViewById(R.id.editTextEmail)).setText(email);
        ((EditText) login.findViewById(R.id.editTextPassword)).setText(password);
        login.findViewById(R.id.buttonLogin).performClick();
        waitFor("login", login::isFinishing);
        return follow(login);
    }

    /** Registers the VPN service's binder, which Robolectric hands out only when told to. */
    public static void registerVpnService() {
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), OpenVPNService.class),
                Robolectric.buildService(OpenVPNService.class).create().get().onBind(null));
    }

    public static <T extends Activity> T launch(Class<T> activity) {
        return start(activity, null);
    }

    public static <T extends Activity> T start(Class<T> activity, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
        controllers.put(controller.get(), controller);
        return controller.get();
    }

    /** Closes the activity, whose screens unregister their receivers, and ends the process. */
    public static void endProcess(Activity activity) throws ReflectiveOperationException {
        shadowOf(Looper.getMainLooper()).idle();
        controllers.remove(activity).pause().stop().destroy();
        newProcess();
    }

    /** Sends the activity to the background, runs what happens meanwhile, and brings it back, as the user would. */
    public static void reopen(Activity activity, Runnable meanwhile) {
        controllers.get(activity).pause().stop();
        meanwhile.run();
        shadowOf(Looper.getMainLooper()).idle();
        controllers.get(activity).restart().resume();
    }

    /** Hands an intent, sent from the home screen, to a running singleTask activity, as Android would. */
    public static void deliver(Activity running, Intent intent) {
        controllers.get(running).pause().stop().newIntent(intent).restart().resume();
    }

    /** Lets main-thread time pass, e.g. the splash delay. */
    public static void idle(Duration duration) {
        ShadowLooper.idleMainLooper(duration.toMillis(), TimeUnit.MILLISECONDS);
    }

    /** Starts the activity that the app last asked for, as Android would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow(Activity from) throws ClassNotFoundException {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        Class<T> activity = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return start(activity, intent);
    }

    /** Hands the result that the callee finished with back to the caller, as Android would. */
    public static void returnResult(Activity caller, Activity callee) {
        shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
    }

    /** Runs the main looper until the condition holds, while the network and tunnel threads work. */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }
}
