/*
 * Each test starts a fresh process, registers the VPN service binder, presets the port, encryption
 * and DNS choices, and logs in as alice, so it begins on home. Helpers choose a server through the
 * locations screen and return its result to home, build the widget's views, and watch the connect
 * button. The button is the only view of connection state that the tests read: waitForButton polls
 * until it is enabled and shows a given text, and buttonTexts records every text it shows. The
 * After method cancels home's timer so it cannot fire into a later test.
 */
package com.bratalor;

import static com.bratalor.Screens.follow;
import static com.bratalor.Screens.logIn;
import static com.bratalor.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bratalor.activities.HomeActivity;
import com.bratalor.activities.LocationListActivity;
import com.bratalor.activities.LoginActivity;
import com.bratalor.base.ConfigManager;
import com.bratalor.dialogs.LogoutDialog;
import com.bratalor.widget.AppWidget;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubs.StubServers;

/**
 * Locations, connecting, the widget, settings, launch on boot, reconnecting, support mail and log
 * out, against the stubs/ VPN servers.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VpnTest {
    /**
     * Replaced when a test ends the process and starts home again from an intent.
     */
    private HomeActivity home;
    private ConfigManager config;

    @Before
    public void logInAsAlice() throws Exception {
        Screens.newProcess();
        Screens.registerVpnService();
        config = ConfigManager.getInstance(Screens.app());
        // These IDs index the settings spinners; the settings test reads them back as TCP,
        // AES-256-CBC and Google.
        config.setOvpnID(1);
        config.setEncryptionID(2);
        config.setDnsId(1);
        home = logIn("alice@mail.example", "alice-pass");
    }

    @After
    public void cancelTimers() {
        // The timer is null unless a connection was started.
        if (home.timer != null) home.timer.cancel();
    }

    private LocationListActivity openLocations() throws ClassNotFoundException {
        home.findViewById(R.id.textViewSelectLocation).performClick();
        return follow(home);
    }

    private void choose(int server) throws ClassNotFoundException {
        LocationListActivity locations = openLocations();
        // The row position is the server's index in the account's list, and ticking its checkbox
        // selects it.
        row(locations, server).findViewById(R.id.checkBoxServer).performClick();
        locations.findViewById(R.id.buttonAddSelectLocation).performClick();
        // Robolectric does not deliver activity results by itself, so the finished screen's result
        // is handed to home here.
        Screens.returnResult(home, locations);
    }

    private static View row(Activity locations, int position) {
        // getChildAt sees only laid-out rows, which is enough while all three servers fit on
        // screen.
        return ((RecyclerView) locations.findViewById(R.id.recyclerViewLocations)).getChildAt(position);
    }

    private Button connectButton() {
        return home.findViewById(R.id.buttonConnect);
    }

    private void waitForButton(String text) throws InterruptedException {
        // Both conditions must hold, so a text shown while the button is still disabled does not
        // count.
        waitFor(text, () -> connectButton().isEnabled() && connectButton().getText().toString().equals(text));
    }

    /** Every text that the connect button shows from now on. */
    private List<String> buttonTexts() {
        List<String> texts = new ArrayList<>();
        // Only afterTextChanged records, once for each text set, repeats included.
        connectButton().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable text) {
                texts.add(text.toString());
            }
        });
        return texts;
    }

    private static int flagColour(ImageView flag) {
        // Flags are told apart by their top-left pixel, which needs the drawable to be a
        // BitmapDrawable.
        return ((BitmapDrawable) flag.getDrawable()).getBitmap().getPixel(0, 0);
    }

    @Test
    public void chooseLocationListsTheAccountsServersAndTicksTheCurrentOne() throws Exception {
        LocationListActivity locations = openLocations();
        assertEquals(3, ((RecyclerView) locations.findViewById(R.id.recyclerViewLocations)).getChildCount());
        CheckBox frankfurt = row(locations, 0).findViewById(R.id.checkBoxServer);
        assertEquals("Frankfurt", frankfurt.getText().toString());
        assertFalse(frankfurt.isChecked());
        // The Frankfurt and Amsterdam rows must show different flags, and home later shows the
        // Amsterdam one.
        assertEquals(0xFF212121, flagColour(row(locations, 0).findViewById(R.id.imageViewFlag)));
        assertEquals(0xFFF57C00, flagColour(row(locations, 1).findViewById(R.id.imageViewFlag)));
        // Saving with nothing ticked only shows a toast and leaves the screen open.
        locations.findViewById(R.id.buttonAddSelectLocation).performClick();
        assertEquals("Please Select any one Server", ShadowToast.getTextOfLatestToast());
        assertFalse(locations.isFinishing());

        row(locations, 1).findViewById(R.id.checkBoxServer).performClick();
        locations.findViewById(R.id.buttonAddSelectLocation).performClick();
        Screens.returnResult(home, locations);
        assertEquals("Amsterdam", ((TextView) home.findViewById(R.id.textViewServerName)).getText().toString());
        assertEquals("Change Location", ((TextView) home.findViewById(R.id.textViewSelectLocation)).getText().toString());
        assertEquals(0xFFF57C00, flagColour(home.findViewById(R.id.imageViewFlagImage)));

        locations = openLocations();
        // Reopening ticks the chosen server and only that one.
        assertTrue(((CheckBox) row(locations, 1).findViewById(R.id.checkBoxServer)).isChecked());
        assertFalse(((CheckBox) row(locations, 0).findViewById(R.id.checkBoxServer)).isChecked());
    }

    @Test
    public void connectAsksPermissionFirstThenConnectsAndDisconnects() throws Exception {
        // Without a chosen server a click on connect only shows a toast.
        connectButton().performClick();
        assertEquals("Please select any one Server", ShadowToast.getTextOfLatestToast());
        choose(0);

        connectButton().performClick();
        // The button must show Connecting before the permission request appears.
        waitFor("Connecting", () -> connectButton().getText().toString().equals("Connecting"));
        waitFor("the VPN permission request", () -> shadowOf(home).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult permission = shadowOf(home).getNextStartedActivityForResult();
        // A refused permission must bring the button back to Connect.
        shadowOf(home).receiveResult(permission.intent, Activity.RESULT_CANCELED, null);
        waitForButton("Connect");
        // The connect timer's second try, 22 s on, asks no more.
        ShadowActivity.IntentForResult last = shadowOf(home).peekNextStartedActivityForResult();
        // This waits in real time rather than looper time, then idles the looper to run whatever
        // the timer posted.
        Thread.sleep(23_000);
        shadowOf(Looper.getMainLooper()).idle();
        // The same pending entry must still be the latest, so no new permission request was
        // queued.
        assertSame(last, shadowOf(home).peekNextStartedActivityForResult());

        connectButton().performClick();
        waitFor("the VPN permission request", () -> shadowOf(home).peekNextStartedActivityForResult() != null);
        permission = shadowOf(home).getNextStartedActivityForResult();
        // Granting permission lets the connection reach Disconnect.
        shadowOf(home).receiveResult(permission.intent, Activity.RESULT_OK, null);
        waitForButton("Disconnect");
        home.findViewById(R.id.textViewSelectLocation).performClick();
        // Changing location is refused with a toast while the tunnel is up.
        assertEquals("Cannot Switch location while Connected", ShadowToast.getTextOfLatestToast());

        connectButton().performClick();
        waitForButton("Connect");
    }

    @Test
    public void wrongVpnPasswordEndsInConnect() throws Exception {
        // A null prepare result makes VpnService.prepare report that permission is already
        // granted, so no request screen is started.
        ShadowVpnService.setPrepareResult(null);
        // A wrong tunnel password makes the connection fail after it starts.
        config.setActivePasswordForOvpn("not-alices");
        choose(1);
        List<String> texts = buttonTexts();
        connectButton().performClick();
        waitForButton("Connect");
        // The recorded texts are the failure message: Connecting must appear and Disconnect never.
        assertTrue(texts.toString(), texts.contains("Connecting"));
        assertFalse(texts.toString(), texts.contains("Disconnect"));
    }

    /**
     * The widget as onUpdate hands it to the home screen. The AppWidgetManager that Robolectric gives
     * keeps no views that are updated by the provider's name.
     */
    private View widget() {
        // A one-element array lets the anonymous override pass the views out.
        RemoteViews[] shown = new RemoteViews[1];
        new AppWidget().onUpdate(home, new AppWidgetManager(home, null) {
            @Override
            public void updateAppWidget(ComponentName provider, RemoteViews views) {
                shown[0] = views;
            }
        }, new int[]{1});
        // apply inflates the RemoteViews into real views under a parent, so their buttons can be
        // clicked.
        return shown[0].apply(home, new FrameLayout(home));
    }

    /** The intent that a tap on the widget's button starts. */
    private Intent pressWidget(View widget, int button) {
        // The button's pending intent starts the activity, which is recorded on the application.
        widget.findViewById(button).performClick();
        return shadowOf(Screens.app()).getNextStartedActivity();
    }

    @Test
    public void widgetButtonsConnectAndDisconnectOnceWhetherHomeIsOpenOrNot() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        choose(0);
        View widget = widget();
        // deliver hands the widget's intent to the running home as a new intent.
        Screens.deliver(home, pressWidget(widget, R.id.btnWidgetConnct));
        waitForButton("Disconnect");
        Screens.deliver(home, pressWidget(widget, R.id.btnWidgetDisconnect));
        waitForButton("Connect");
        Screens.deliver(home, pressWidget(widget, R.id.btnWidgetConnct));
        waitForButton("Disconnect");
        connectButton().performClick();
        waitForButton("Connect");
        // Bringing home back must not run the last widget intent again; a second connect would
        // leave the button disabled.
        Screens.reopen(home, () -> { });
        assertTrue("the widget's Connect acted again", connectButton().isEnabled());

        // After the process ends, a home started cold from the widget's intent must connect on its
        // own.
        Screens.endProcess(home);
        home = Screens.start(HomeActivity.class, pressWidget(widget, R.id.btnWidgetConnct));
        waitForButton("Disconnect");
        connectButton().performClick();
        waitForButton("Connect");
    }

    /** Turns a switch of the Settings tab on or off and saves, as the user would. */
    private void saveSwitch(int id, boolean on) {
        // The settings tab is opened so that its checkboxes are shown, and the dashboard is
        // restored afterwards so that the connect button is in view.
        BottomNavigationView navigation = home.findViewById(R.id.bottomNavigationMenu);
        navigation.setSelectedItemId(R.id.navigation_settings);
        ((CheckBox) home.findViewById(id)).setChecked(on);
        home.findViewById(R.id.buttonSave).performClick();
        navigation.setSelectedItemId(R.id.navigation_dashboard);
    }

    @Test
    public void bootOpensHomeOnlyWhileItsSwitchIsOn() throws Exception {
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        new OnBootReceiver().onReceive(Screens.app(), boot);
        // Before the switch is saved, boot starts nothing.
        assertNull(shadowOf(Screens.app()).getNextStartedActivity());
        saveSwitch(R.id.checkBoxAutoLaunch, true);

        // Ending the process makes the switch's state come from saved preferences.
        Screens.endProcess(home);
        new OnBootReceiver().onReceive(Screens.app(), boot);
        Intent started = shadowOf(Screens.app()).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), started.getComponent().getClassName());
        home = Screens.start(HomeActivity.class, started);
        assertTrue(((CheckBox) home.findViewById(R.id.checkBoxAutoLaunch)).isChecked());
        // Only the switch that was toggled changed, so reconnect stays off.
        assertFalse(((CheckBox) home.findViewById(R.id.checkBoxReconnect)).isChecked());
        saveSwitch(R.id.checkBoxAutoLaunch, false);
        new OnBootReceiver().onReceive(Screens.app(), boot);
        assertNull(shadowOf(Screens.app()).getNextStartedActivity());
    }

    @Test
    public void aDroppedConnectionComesBackOnlyWithTheReconnectSwitchOn() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        choose(0);
        connectButton().performClick();
        waitForButton("Disconnect");
        List<String> dropped = buttonTexts();
        // The stub servers drop the connection from their side.
        StubServers.outage();
        waitForButton("Connect");
        // With reconnect off, the button goes to Connect exactly once and nothing more follows.
        assertEquals(List.of("Connect"), dropped);

        saveSwitch(R.id.checkBoxReconnect, true);
        connectButton().performClick();
        waitForButton("Disconnect");
        connectButton().performClick();
        waitForButton("Connect");
        connectButton().performClick();
        waitForButton("Disconnect");
        List<String> droppedAgain = buttonTexts();
        StubServers.outage();
        // The condition requires Connect to have been seen and the button to show Disconnect again
        // afterwards.
        waitFor("the connection back", () -> droppedAgain.contains("Connect") && connectButton().isEnabled()
                && connectButton().getText().toString().equals("Disconnect"));
        connectButton().performClick();
        waitForButton("Connect");

        // Disconnected by the user, the app in the background: a network change connects nothing.
        int bound = shadowOf(Screens.app()).getBoundServiceConnections().size();
        // After a user disconnect, a connectivity broadcast while home is in the background must
        // not bind the service again.
        Screens.reopen(home, () -> Screens.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));
        assertEquals(bound, shadowOf(Screens.app()).getBoundServiceConnections().size());
    }

    @Test
    public void savedSettingsReachTheNextConnectionsConfig() throws Exception {
        BottomNavigationView navigation = home.findViewById(R.id.bottomNavigationMenu);
        navigation.setSelectedItemId(R.id.navigation_settings);
        Spinner port = home.findViewById(R.id.spinnerPort);
        Spinner encryption = home.findViewById(R.id.spinnerEncryption);
        Spinner dns = home.findViewById(R.id.spinnerDNS);
        assertEquals("TCP", port.getSelectedItem());
        assertEquals("AES-256-CBC", encryption.getSelectedItem());
        assertEquals("Google", dns.getSelectedItem().toString());
        // Chooses the first port, the second encryption and the third DNS entry.
        port.setSelection(0);
        encryption.setSelection(1);
        dns.setSelection(2);
        home.findViewById(R.id.buttonSave).performClick();
        assertEquals("Updated Successfully", ShadowToast.getTextOfLatestToast());

        ShadowVpnService.setPrepareResult(null);
        navigation.setSelectedItemId(R.id.navigation_dashboard);
        choose(1);
        connectButton().performClick();
        waitForButton("Disconnect");
        // Both the template and the final config written to the cache directory are checked.
        String template = new String(Files.readAllBytes(new File(home.getCacheDir(), "ovpn.template").toPath()));
        String conf = new String(Files.readAllBytes(new File(home.getCacheDir(), "ovpn.conf").toPath()));
        for (String config : new String[]{template, conf}) {
            // The chosen port's two udp remotes, its cipher and its DNS pair must all appear,
            // using the chosen server's address.
            assertTrue(config, config.contains("remote 127.0.0.3 1194 udp\nremote 127.0.0.3 1195 udp\n"));
            assertTrue(config, config.contains("\ncipher AES-256-GCM\n"));
            assertTrue(config, config.contains("dhcp-option DNS 208.67.222.222\ndhcp-option DNS 208.67.220.220\n"));
        }
        connectButton().performClick();
        waitForButton("Connect");
    }

    @Test
    public void messageTabMailsSupport() {
        ((BottomNavigationView) home.findViewById(R.id.bottomNavigationMenu)).setSelectedItemId(R.id.navigation_message);
        // The message tab starts a chooser that wraps a SENDTO mailto intent addressed to support.
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("support@mail.example", mail.getData().getSchemeSpecificPart());
    }

    @Test
    public void logOutAsksFirstThenClearsAllButTheTermsAgreed() throws Exception {
        BottomNavigationView navigation = home.findViewById(R.id.bottomNavigationMenu);
        navigation.setSelectedItemId(R.id.navigation_logout);
        LogoutDialog dialog = (LogoutDialog) ShadowDialog.getLatestDialog();
        // No closes the dialog and leaves the login and the screen as they were.
        dialog.findViewById(R.id.buttonNo).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(config.isLogin());
        assertFalse(home.isFinishing());

        navigation.setSelectedItemId(R.id.navigation_logout);
        // Yes logs out, clears the server list and returns to login, but keeps the terms flag.
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonYes).performClick();
        assertTrue(follow(home) instanceof LoginActivity);
        assertTrue(home.isFinishing());
        assertFalse(config.isLogin());
        assertNull(config.getServerList());
        assertTrue(config.prefBoolForKey(ConfigManager.TERMS_AND_CONDITION_SHOWED));
    }
}
