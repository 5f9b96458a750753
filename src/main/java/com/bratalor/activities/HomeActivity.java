/*
 * Shows a two-page pager (dashboard and settings) under a bottom navigation bar, and runs the VPN
 * connection for the dashboard. onSelectService turns the cached ovpn template and the chosen
 * server into the stored "eVPN" profile. It then hands the profile to ServiceSwitcher, which binds
 * the OpenVPN service, gets the system VPN consent and launches. Status changes come back through
 * updateState, which keeps lastState and configManager.isConnected and broadcasts a note resource
 * id. requestState separates a user-requested disconnect from a dropped link, so the two
 * auto-reconnect paths (updateState and the connectivity receiver) skip a requested stop. A Timer
 * retries each attempt once with a second protocol and port, then gives up with an alert.
 */
package com.bratalor.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.view.MenuItem;

import com.bratalor.R;
import com.bratalor.adapters.ViewPagerCardsAdapter;
import com.bratalor.base.ActivityBase;
import com.bratalor.base.AppUtils;
import com.bratalor.base.ConfigManager;
import com.bratalor.base.IPChecker;
import com.bratalor.base.LogUtil;
import com.bratalor.beans.ServerDetails;
import com.bratalor.custome_class.NonSwipeableViewPager;
import com.bratalor.dialogs.LogoutDialog;
import com.bratalor.fragments.DashboardFragment;
import com.bratalor.fragments.SettingsFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.api.IOpenVPNAPIService;
import de.blinkt.openvpn.api.IOpenVPNStatusCallback;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.Connection;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.IOpenVPNServiceInternal;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VPNLaunchHelper;
import de.blinkt.openvpn.core.VpnStatus;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Home Activity to show all the Tabs available on the dashboard screen
 */
public class HomeActivity extends ActivityBase implements BottomNavigationView.OnNavigationItemSelectedListener, VpnStatus.StateListener, VpnStatus.ByteCountListener {
    public static String SHORTCUT_CONNECT = "com.bratalor.SHORTCUT_CONNECT";
    public static String SHORTCUT_DISCONNECT = "com.bratalor.SHORTCUT_DISCONNECT";
    /**
     * Static, so every instance shares it. onPause sets it true and onResume sets it false, so the
     * connectivity receiver only reconnects while the activity is not in the foreground.
     */
    private static boolean backgroundMode;
    /**
     * Read by onSelectService and its timeout: while false, the connecting note is broadcast and a
     * timed-out attempt is retried or abandoned.
     */
    public boolean onceConnected = false;
    private ServiceSwitcher mServiceSwitcher;
    private DashboardFragment dashboardFragment;
    private SettingsFragment settingsFragment;
    private NonSwipeableViewPager viewPagerMainContainer;
    /**
     * Last status seen by updateState, starting as Disconnected in setUpViewPager. updateState
     * skips repeats by comparing against it and uses it to detect a Connected to Disconnected
     * drop.
     */
    private AppUtils.VpnStatusLocal lastState;
    /**
     * WantConnect is set before each start and WantDisconnect by disconnect(). Both reconnect
     * paths do nothing while it is WantDisconnect.
     */
    private AppUtils.RequestStatus requestState;
    private IPChecker ipChecker;
    /**
     * Timeout for the current attempt. Each onSelectService cancels the previous one, and it is
     * also cancelled in onDestroy and when the user refuses VPN consent.
     */
    public Timer timer;
    private ProfileManager profileManager;
    /**
     * Profile last passed to startVpn; the connectivity receiver reuses it to reconnect.
     */
    private VpnProfile activeVpnProfile = null;
    /**
     * Logs only messages whose what is 100 and ignores all others.
     */
    private Handler pingHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            if (message.what == 100) {
                LogUtil.debug("" + message.what);
            }
        }
    };
    /**
     * Runs on each connectivity change. It restarts the VPN only when all of these hold: a network
     * is connected, the activity is in the background, no VPN is connected, the last status is
     * Disconnected, the user has not asked to disconnect, and the reconnect preference is on.
     */
    private final BroadcastReceiver internetConnectionListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) return;
            if (connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnected() &&
                    backgroundMode && !configManager.isConnected && lastState == AppUtils.VpnStatusLocal.Disconnected
                    && requestState != AppUtils.RequestStatus.WantDisconnect
                    && configManager.prefBoolForKey("reconnectWhenOvpnDisconnects")
                    && !configManager.isConnected) {
                // With no profile used yet, the target is rebuilt from the server, port and
                // protocol that updateState saved on the last Connected state. Without a saved
                // success there is nothing to reconnect to, so it returns before starting.
                if (activeVpnProfile == null) {
                    activeVpnProfile = defaultProfile();
                    activeVpnProfile.mUsername = configManager.getActiveUsernameForOvpn();
                    activeVpnProfile.mPassword = configManager.getActivePasswordForOvpn();
                    if (!configManager.prefBoolForKey("lastSuccess")) return;
                    activeVpnProfile.mServerName = configManager.prefStringForKey("lastVpnServer");
                    activeVpnProfile.mServerPort = configManager.prefStringForKey("lastVpnPort");
                    // Only an exact "UDP" selects UDP; any other saved value, such as "TCP",
                    // selects TCP.
                    activeVpnProfile.mUseUdp = configManager.prefStringForKey("lastProtocol").equals("UDP");
                }

                // Marks this as a wanted connection, so that a later drop counts as unrequested
                // and may trigger a reconnect.
                requestState = AppUtils.RequestStatus.WantConnect;
                startVpn(activeVpnProfile);
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        ipChecker = IPChecker.getInstance();
        profileManager = ProfileManager.getInstance(getApplicationContext());
        // importOvpnTemplate and defaultProfile reach the cache directory through this field, so
        // it must be set before any connection attempt.
        context = getApplicationContext();
        // Opened logged out, from the widget, there is no server list: log in first.
        if (!configManager.isLogin()) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }

        // A fresh list on each create keeps a relaunch from adding the saved servers to the shared
        // singleton twice.
        ipChecker.serverList = new ArrayList<>();
        ipChecker.serverList.addAll(configManager.getServerList());
        // onSelectService, disconnect, getConnectionState and onActivityResult all dereference
        // mServiceSwitcher, so it is created before the views that can call them.
        mServiceSwitcher = new ServiceSwitcher();
        initialiseAllView();
    }

    /**
     * Initialise all the View Elements used in the Dashboard Screen
     */
    private void initialiseAllView() {
        //We Got the BottomNavigation View from the layout file
        BottomNavigationView bottomNavigationView = findViewById(R.id.bottomNavigationMenu);
        viewPagerMainContainer = findViewById(R.id.viewPagerMainContainer);

        bottomNavigationView.setOnNavigationItemSelectedListener(this);
        // Kept in fields because onSelectService reads dashboardFragment.connectedServer and
        // onActivityResult forwards results to it.
        dashboardFragment = new DashboardFragment();
        settingsFragment = new SettingsFragment();

        setUpViewPager();
    }

    /**
     * Set the Dashboard Fragments View Pager
     * and add Fragment in the View Pager Adapter
     */
    private void setUpViewPager() {
        ViewPagerCardsAdapter adapter = new ViewPagerCardsAdapter(getSupportFragmentManager());
        //attach fragment to the adapter
        adapter.addFragment(dashboardFragment, "Dashboard");
        // The add order fixes the page indexes: dashboard is 0 and settings is 1, matching
        // setCurrentItem in onNavigationItemSelected.
        adapter.addFragment(settingsFragment, "Settings");
        viewPagerMainContainer.setAdapter(adapter);
        // Starts from Disconnected with WantConnect, so the first drop after a connection counts
        // as unrequested.
        lastState = AppUtils.VpnStatusLocal.Disconnected;
        requestState = AppUtils.RequestStatus.WantConnect;

        onSignIn();
    }

    public void onSignIn() {
        registerInternetConnectionListener();
    }

    private void registerInternetConnectionListener() {
        // onCreate and every onResume call this: drop the earlier registration, so that each
        // broadcast arrives once.
        try {
            unregisterReceiver(internetConnectionListener);
        } catch (IllegalArgumentException ex) {
            // Not registered yet
        }
        // CONNECTIVITY_ACTION fires on network changes; the receiver itself decides whether a
        // reconnect is due.
        final IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(internetConnectionListener, filter);
    }

    /**
     * Override the navigationItemSelected method of BottomNavigationView.OnNavigationItemSelectedListener
     * @param item represent BottomNavigation menu item
     * @return always false
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Returning false tells BottomNavigationView not to show the item as selected by itself;
        // this explicit call checks every tapped item, including message and logout, which change
        // no page.
        item.setChecked(true);
        switch (item.getItemId()) {
            case R.id.navigation_message:
                processToSendMail();
                break;
            case R.id.navigation_logout:
                processToLoadLogoutDialog();
                break;
            case R.id.navigation_dashboard:
                viewPagerMainContainer.setCurrentItem(0);
                break;
            case R.id.navigation_settings:
                viewPagerMainContainer.setCurrentItem(1);
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Send email to the mail given in code
     */
    private void processToSendMail() {
        // ACTION_SENDTO with a mailto Uri offers only apps that handle email addresses, shown
        // through a chooser.
        Intent Email = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", "support@mail.example", null));
        startActivity(Intent.createChooser(Email, "Send email..."));
    }

    /**
     * Starts one connection attempt. protocol selects UDP case-insensitively and TCP otherwise,
     * port is the server port, and ovpn is passed on for the retry. timerInterVal is the timeout
     * in milliseconds. Example: a first call with isDoneSecondTimeCalling false times out with
     * onceConnected still false. callAgain then calls back with the "second" protocol and port,
     * true and 22000 ms. If that call also times out, the VPN is disconnected and an alert is
     * shown.
     */
    public void onSelectService(String protocol, String port, final String ovpn, final boolean isDoneSecondTimeCalling, int timerInterVal) {
        // May be null; the profile then keeps the server fields from the template or from
        // defaultProfile.
        ServerDetails serverOvpn = dashboardFragment.connectedServer;
        // Replaces the stored "eVPN" profile with a fresh parse of the template, so defaultProfile
        // below returns it. If the import fails, the old profile is still removed and
        // defaultProfile builds a new minimal one.
        onUpdateConfigTemplate();
        VpnProfile vpnProfile = defaultProfile();

        if (serverOvpn != null) {
            vpnProfile.mServerName = serverOvpn.ipAddress;
            vpnProfile.mUseUdp = protocol.equalsIgnoreCase("UDP");
            vpnProfile.mServerPort = port;
            vpnProfile.mUsername = configManager.getActiveUsernameForOvpn();
            vpnProfile.mPassword = configManager.getActivePasswordForOvpn();

            LogUtil.debug("Selected Server " + serverOvpn);
        }

        // Set before stopping the old session. A Disconnected state reported by that stop then
        // cannot match updateState's Connected to Disconnected test, which would otherwise start a
        // reconnect with defaultProfile.
        lastState = AppUtils.VpnStatusLocal.Connecting;
        // Tears down any earlier session; it is a no-op when ServiceSwitcher is not connected to
        // the service.
        mServiceSwitcher.stopVpn(false);

        if (!onceConnected)
            notifyConnectionState(R.string.connecting_note_second);
        requestState = AppUtils.RequestStatus.WantConnect;
        startVpn(vpnProfile);

        // Only the latest attempt's timeout may run.
        if (timer != null) timer.cancel();
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the Timer's own thread, so the dialog and fragment work are
                // moved to the main thread.
                runOnUiThread(() -> {
                    if (!onceConnected) {
                        if (!isDoneSecondTimeCalling) {
                            callAgain(ovpn);
                            LogUtil.debug("Second Try to connect VPN");
                        } else {
                            // disconnect() sets WantDisconnect, so neither reconnect path restarts
                            // the abandoned attempt.
                            disconnect();
                            mServiceSwitcher.stopVpn(false);
                            LogUtil.debug("Vpn is not Connecting thus Disconnected");
                            notifyConnectionState(R.string.not_connected);
                            showAlert("Server Offline or Connection Block.", "Ok");
                        }
                    }
                });
            }
        }, timerInterVal);
    }

    /**
     * Show dialog if failed vpn connection any server
     *
     * @param text    message to be show in dialog
     * @param btnText positive button text
     */
    public void showAlert(String text, String btnText) {
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        // Not cancelable, so only the button closes it.
        dialog.setCancelable(false);
        dialog.setTitle("Alert!");
        dialog.setMessage(text);
        dialog.setButton(btnText, (dialogInterface, i) -> dialog.dismiss());
        dialog.show();
    }

    /**
     * Sign the user out, stop the Vpn connection and go back to the login screen
     */
    public void onSignOut() {
        // Goes back to login and then tears down. It removes the status listener, clears the
        // connection flags and notification, and unregisters the connectivity receiver before
        // clearing preferences.
        startActivity(new Intent(this, LoginActivity.class));
        finish();
        mServiceSwitcher.removeStateListener();
        configManager.isConnected = false;
        dashboardFragment.connectedServer = null;
        cancelNotification();
        try {
            unregisterReceiver(internetConnectionListener);
        } catch (IllegalArgumentException ex) {
            // Ignore
        }

        configManager.clear();
        // Written after clear() so the terms flag survives the logout.
        configManager.setPrefBool("terms_and_condition_showed", true);
        mServiceSwitcher.stopVpn(false);
    }

    /**
     * Get the state of the connection either it is in connecting, connected or disconnected
     */
    public void getConnectionState() {
        // configManager.isConnected takes precedence over lastState. Only when idle, neither
        // connected nor connecting, is an all-zero statistics broadcast also sent.
        int finalState;
        if (configManager.isConnected) {
            finalState = R.string.connected_note;
        } else {
            switch (lastState) {
                case Connecting:
                    finalState = R.string.connecting_note;
                    break;
                case Connected:
                    finalState = R.string.connected_note;
                    break;
                default:
                    finalState = R.string.disconnected_note;
            }
        }

        if ((!configManager.isConnected && lastState != AppUtils.VpnStatusLocal.Connected
                && lastState != AppUtils.VpnStatusLocal.Connecting)) {
            notifyConnectionState(finalState);
            // The notAvailable extra carries mUseAidlService, which startVPN sets to false.
            notifyConnectionStatistics(0, 0, 1, mServiceSwitcher.mUseAidlService);
        } else {
            notifyConnectionState(finalState);
        }
    }

    /**
     * Cancel the ongoing notification related to connect and disconnect
     */
    public void cancelNotification() {
        mServiceSwitcher.cancelNotification();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Lets the connectivity receiver reconnect while the activity is not shown.
        backgroundMode = true;
    }

    private void removeListeners() {
        // Null when onCreate returned early for a logged-out user, yet onDestroy still calls this.
        if (mServiceSwitcher != null) {
            mServiceSwitcher.removeStateListener();
            cancelNotification();
            // With true, the AIDL path skips the remote disconnect; the internal service is still
            // stopped and unbound.
            mServiceSwitcher.stopVpn(true);
            try {
                unregisterReceiver(internetConnectionListener);
            } catch (IllegalArgumentException ex) {
                // Ignore
            }
        }
    }
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later getIntent() calls see the newest intent rather than the one that created the
        // activity.
        setIntent(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (timer != null) timer.cancel();
        // Clears the activity class that onServiceBind registered with the service.
        OpenVPNService.setNotificationActivityClass(null);
        removeListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();
        backgroundMode = false;
        // A logged-out onCreate finishes without setting up, so the receiver is only registered
        // for a logged-in user.
        if (configManager.isLogin())
            registerInternetConnectionListener();
    }

    private void callAgain(String ovpn) {
        // Index 0 is used as the port and index 1 as the protocol, following onSelectService's
        // parameter order. Passing true makes this the final attempt.
        List<String> protoValuesFromFile = IPChecker.getInstance().getProtocolAndPortFromFile("second", ovpn);
        onSelectService(protoValuesFromFile.get(1), protoValuesFromFile.get(0), ovpn, true, 22000);
    }

    private void onUpdateConfigTemplate() {
        // "eVPN" is the single profile name shared with defaultProfile and importOvpnTemplate.
        VpnProfile vp = profileManager.getProfileByName("eVPN");
        if (vp != null) profileManager.removeProfile(context, vp);
        vp = importOvpnTemplate();
        if (vp != null) profileManager.addProfile(vp);
    }

    /**
     * Splits cacheDir/ovpn.template into three files. The <ca> block goes to evpn.crt, a
     * <tls-auth> or <tls-crypt> block goes to evpn_tls.key without '#' lines, and lines containing
     * "%%" are dropped. The rest goes to ovpn.conf, which ConfigParser then turns into a profile.
     * Example: "client", "<ca>", "ABC", "</ca>", "remote %%X%%" gives ovpn.conf "client\n" and
     * evpn.crt "ABC\n". Any exception, including a missing template, returns null.
     */
    private VpnProfile importOvpnTemplate() {
        VpnProfile vp;
        try {
            File cacheFolder = context.getCacheDir();
            File template = new File(cacheFolder, "ovpn.template");
            LogUtil.debug(template.getAbsolutePath());
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(new FileInputStream(template)));
            // Old outputs are deleted first, so a template without a TLS block does not leave an
            // earlier key file behind.
            File caFile = new File(cacheFolder, "evpn.crt");
            if (caFile.exists()) {
                boolean result = caFile.delete();
                LogUtil.debug("result" + result);
            }

            File tlsAuthFile = new File(cacheFolder, "evpn_tls.key");
            if (tlsAuthFile.exists()) {
                boolean result = tlsAuthFile.delete();
                LogUtil.debug("result" + result);
            }
            boolean hasTlsAuth = false;
            // Stored as the profile's TLS direction. It stays "1" for tls-auth and becomes
            // "tls-crypt" when the block is tls-crypt.
            String tlsDirection = "1";

            File configFile = new File(cacheFolder, "ovpn.conf");
            if (configFile.exists()) {
                boolean result = configFile.delete();
                LogUtil.debug("result" + result);
            }
            FileWriter confWriter = new FileWriter(configFile);
            String str;
            while ((str = in.readLine()) != null) {
                // The inner loop consumes lines up to the closing tag, and the outer loop resumes
                // after it. Anything after "<ca>" on the opening line is not written.
                if (str.startsWith("<ca>")) {
                    FileWriter caWriter = new FileWriter(caFile);
                    try {
                        while ((str = in.readLine()) != null) {
                            if (str.equals("</ca>"))
                                break;
                            caWriter.write(str);
                            caWriter.write("\n");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        caWriter.flush();
                        caWriter.close();
                    }
                } else if (str.startsWith("<tls-auth>") || str.startsWith("<tls-crypt>")) {
                    hasTlsAuth = true;
                    if (str.startsWith("<tls-crypt>")) {
                        tlsDirection = "tls-crypt";
                    }
                    FileWriter tlsWriter = new FileWriter(tlsAuthFile);
                    try {
                        while ((str = in.readLine()) != null) {
                            // Either closing tag ends either kind of block.
                            if (str.equals("</tls-auth>") || str.equals("</tls-crypt>"))
                                break;
                            if (!str.startsWith("#")) {
                                tlsWriter.write(str);
                                tlsWriter.write("\n");
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        tlsWriter.flush();
                        tlsWriter.close();
                    }
                } else if (!str.contains("%%")) {
                    confWriter.write(str);
                    confWriter.write("\n");
                }
            }
            // ovpn.conf must be flushed and closed before it is reopened for parsing below.
            confWriter.flush();
            confWriter.close();
            in.close();
            ConfigParser cp = new ConfigParser();
            InputStreamReader isr =
                    new InputStreamReader(new FileInputStream(configFile));
            cp.parseConfig(isr);
            vp = cp.convertProfile();
            isr.close();
            // The name lets getProfileByName("eVPN") find this profile; the CA path points at the
            // file extracted above.
            vp.mName = "eVPN";
            vp.mCaFilename = caFile.getAbsolutePath();
            vp.mUseTLSAuth = hasTlsAuth;
            // The TLS file and direction are only set when ConfigManager.writeTlsFile(context)
            // returns true.
            if (vp.mUseTLSAuth)
                if (ConfigManager.writeTlsFile(context)) {
                    vp.mTLSAuthFilename = tlsAuthFile.getAbsolutePath();
                    vp.mTLSAuthDirection = tlsDirection;
                }
        } catch (Exception e) {
            vp = null;
            e.printStackTrace();
        }
        return vp;
    }

    /**
     * Confirmation dialog before executing logout from vpn connection
     */
    private void processToLoadLogoutDialog() {
        // onSignOut runs only after the user confirms in the dialog.
        LogoutDialog signOutDialog = new LogoutDialog(this, this::onSignOut);
        signOutDialog.show();
    }

    public void disconnect() {
        if (configManager.isLogin()) {
            // WantDisconnect stops both the receiver and updateState from reconnecting after this
            // stop.
            requestState = AppUtils.RequestStatus.WantDisconnect;
            mServiceSwitcher.stopVpn(false);
        } else {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // The task moves to the background instead of finishing, so the activity and its service
        // binding stay alive and onPause marks background mode.
        moveTaskToBack(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded. ServiceSwitcher reacts only to its own request codes, and the
        // dashboard gets the result only while it is visible.
        mServiceSwitcher.onActivityResult(requestCode, resultCode);
        if (dashboardFragment.isVisible())
            dashboardFragment.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Replaces the connection list with one Connection built from the profile-level server, port
     * and protocol. Fields set directly on the profile therefore take effect before checkProfile
     * and launch.
     */
    private void moveOptionsToConnection(VpnProfile vpnProfile) {
        vpnProfile.mConnections = new Connection[1];
        Connection conn = new Connection();
        conn.mServerName = vpnProfile.mServerName;
        conn.mServerPort = vpnProfile.mServerPort;
        conn.mUseUdp = vpnProfile.mUseUdp;
        conn.mCustomConfiguration = "";
        vpnProfile.mConnections[0] = conn;
    }

    /**
     * Maps the OpenVPN level to three states. LEVEL_CONNECTED means Connected; waiting for user
     * input, server replied and no reply yet mean Connecting; everything else means Disconnected.
     * On Connected it saves the server, port and protocol that the connectivity receiver
     * reconnects to. Example: lastState Connected, level LEVEL_NOTCONNECTED, requestState
     * WantConnect and the reconnect preference on give a disconnected note and
     * startVpn(defaultProfile()).
     */
    @Override
    public void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level) {

        // Status from a logged-out session is ignored.
        if (!configManager.isLogin()) return;
        AppUtils.VpnStatusLocal status;

        switch (level) {
            case LEVEL_CONNECTED:
                status = AppUtils.VpnStatusLocal.Connected;
                break;
            case LEVEL_WAITING_FOR_USER_INPUT:
            case LEVEL_CONNECTING_SERVER_REPLIED:
            case LEVEL_CONNECTING_NO_SERVER_REPLY_YET:
                status = AppUtils.VpnStatusLocal.Connecting;
                break;
            default:
                status = AppUtils.VpnStatusLocal.Disconnected;
        }

        // Repeated levels that map to the same state send no broadcast.
        if (lastState == status) return;

        int finalState;
        switch (status) {
            case Connecting:
                finalState = R.string.connecting_note;
                break;
            case Connected:
                finalState = R.string.connected_note;
                break;
            default:
                finalState = R.string.disconnected_note;
        }

        if (status == AppUtils.VpnStatusLocal.Connected || status == AppUtils.VpnStatusLocal.Connecting) {
            // The saved values come from the stored "eVPN" profile.
            VpnProfile vpnProfile = defaultProfile();
            if (status == AppUtils.VpnStatusLocal.Connected) {
                configManager.isConnected = true;
                configManager.setPrefBool("lastSuccess", true);
                configManager.setPrefString("lastVpnServer", vpnProfile.mServerName);
                configManager.setPrefString("lastVpnPort", vpnProfile.mServerPort);
                configManager.setPrefString("lastProtocol", vpnProfile.mUseUdp ? "UDP" : "TCP");
            } else {
                configManager.isConnected = false;
            }
        } else {
            configManager.isConnected = false;

        }
        notifyConnectionState(finalState);
        notifyConnectionStatistics(0, 0, 1, mServiceSwitcher.mUseAidlService);

        if (lastState == AppUtils.VpnStatusLocal.Connected && status == AppUtils.VpnStatusLocal.Disconnected &&
                requestState != AppUtils.RequestStatus.WantDisconnect) {
            if (configManager.prefBoolForKey("reconnectWhenOvpnDisconnects"))
                startVpn(defaultProfile());
        }

        // Updated last, so the reconnect test above compares the previous state with the new one.
        lastState = status;
    }

    @Override
    public void setConnectedVPN(String uuid) {

    }

    @Override
    public void updateByteCount(long in, long out, long diffIn, long diffOut) {
    }

    private void notifyConnectionState(int finalState) {
        // Carries the note's string resource id under "noteResourceId" for receivers of this
        // action.
        Intent intent = new Intent("com.bratalor.connection_state");
        intent.putExtra("noteResourceId", finalState);
        sendBroadcast(intent);
    }

    private void notifyConnectionStatistics(long dataInBytes, long dataOutBytes, int timeInterval, boolean mUseAidlService) {
        Intent intent = new Intent("com.bratalor.connection_stats");
        intent.putExtra("inbytes", dataInBytes);
        intent.putExtra("outbytes", dataOutBytes);
        intent.putExtra("timeInterval", timeInterval);
        intent.putExtra("notAvailable", mUseAidlService);
        sendBroadcast(intent);
    }

    private void startVpn(VpnProfile selectedVpnProfile) {
        // Recorded so the connectivity receiver can reconnect to the same profile. The ready note
        // is broadcast at once, before any state update arrives.
        activeVpnProfile = selectedVpnProfile;
        mServiceSwitcher.startVPN(selectedVpnProfile);
        notifyConnectionState(R.string.ready_note);
    }

    private VpnProfile defaultProfile() {
        // Returns the stored "eVPN" profile, or creates one with fixed defaults: UDP on port 443
        // with an empty server name and username/password authentication. The new profile is added
        // to the manager so later lookups find it. The CA file name is set only when
        // ConfigManager.writeCaFile returns true.
        VpnProfile profile = profileManager.getProfileByName("eVPN");
        if (profile == null) {
            profile = new VpnProfile("eVPN");
            profile.mPersistTun = true;
            profile.mUsePull = true;
            profile.mUseLzo = true;
            profile.mUseRandomHostname = true;
            profile.mNobind = true;
            profile.mVerb = "3";
            profile.mOverrideDNS = false;
            profile.mAuthenticationType = 3;//Username and Password
            profile.mSearchDomain = null;
            profile.mUseRandomHostname = false;
            if (ConfigManager.writeCaFile(context))
                profile.mCaFilename = context.getCacheDir() + "/evpn.crt";
            profile.mAllowLocalLAN = true;
            profile.mServerPort = "443";
            profile.mServerName = "";
            profile.mUseUdp = true;
            profile.mCheckRemoteCN = false;
            profileManager.addProfile(profile);
        }
        return profile;
    }

    /**
     * Runs the launch sequence for one profile. startVPN sets LAUNCHING and binds the service, and
     * onServiceBind calls requestPermissionAndLaunch. Next, launchVPN asks VpnService.prepare for
     * consent, and onActivityResult(START_VPN_CMD) starts OpenVPN and the status listener. stopVpn
     * resets the state and unbinds. startVPN always selects the internal service; the AIDL
     * branches handle the external API.
     */
    class ServiceSwitcher {
        /**
         * Request codes: 102 for the system VPN consent screen, 7 for the external API's
         * permission. HomeActivity.onActivityResult forwards results here.
         */
        private static final int START_VPN_CMD = 102;
        private static final int ICS_OPENVPN_PERMISSION = 7;
        private IOpenVPNAPIService mAidlService = null;
        private IOpenVPNServiceInternal vpnService;
        private VpnProfile mActiveVpnProfile = null;
        private boolean mUseAidlService;
        /**
         * Gates both launching in onServiceBind and stopping in stopVpn.
         */
        private AppUtils.ServiceSwitcherStatus state = AppUtils.ServiceSwitcherStatus.NOT_CONNECTED_TO_SERVICE;

        private final ServiceConnection mAidlConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                mAidlService = IOpenVPNAPIService.Stub.asInterface(service);
                onServiceBind();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mAidlService = null;
            }
        };

        private ServiceConnection vpnServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // The service is bound within the app, so its binder is cast directly to the
                // internal interface.
                vpnService = (IOpenVPNServiceInternal) iBinder;
                onServiceBind();
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                LogUtil.debug("VPNService Disconnected");
                vpnService = null;
            }
        };

        private void bindToService() {
            if (mUseAidlService) {

                Intent intent = new Intent(IOpenVPNAPIService.class.getName());
                intent.setPackage("de.blinkt.openvpn");
                bindService(intent, mAidlConnection, Context.BIND_AUTO_CREATE);
            } else {
                Intent intent = new Intent(HomeActivity.this, OpenVPNService.class);
                intent.setAction("de.blinkt.openvpn.START_SERVICE");
                bindService(intent, vpnServiceConn, Context.BIND_AUTO_CREATE);
            }
        }

        private void onServiceBind() {
            // Launches only while LAUNCHING, so a bind that completes after stopVpn starts
            // nothing.
            if (state == AppUtils.ServiceSwitcherStatus.LAUNCHING) {
                requestPermissionAndLaunch();
            }
            if (!mUseAidlService) {
                OpenVPNService.setNotificationActivityClass(HomeActivity.class);
            }
        }

        private void launchVPN() {
            if (mActiveVpnProfile == null) return;
            moveOptionsToConnection(mActiveVpnProfile);
            // checkProfile returns a string resource id; any value other than no_error_found
            // rejects the profile without launching.
            int vpnOk = mActiveVpnProfile.checkProfile(HomeActivity.this);
            if (vpnOk != R.string.no_error_found) {
                LogUtil.debug("checkProfile failed: " + HomeActivity.this.getString(vpnOk));
                return;
            }

            // prepare returns null when consent was already granted. Launch then continues
            // straight through onActivityResult with RESULT_OK.
            Intent intent = VpnService.prepare(HomeActivity.this);
            if (intent != null) {
                // updateState maps this waiting level to Connecting while the consent screen is
                // shown.
                VpnStatus.updateStateString("USER_VPN_PERMISSION", "", R.string.state_user_vpn_permission, ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT);
                try {
                    HomeActivity.this.startActivityForResult(intent, START_VPN_CMD);
                } catch (ActivityNotFoundException ane) {
                    VpnStatus.logError(R.string.no_vpn_support_image);
                }
            } else {
                onActivityResult(START_VPN_CMD, Activity.RESULT_OK);
            }
        }

        private void stopVpn(boolean activityDestroyed) {
            // Makes repeated calls harmless; the state is reset before teardown.
            if (state == AppUtils.ServiceSwitcherStatus.NOT_CONNECTED_TO_SERVICE) return;
            state = AppUtils.ServiceSwitcherStatus.NOT_CONNECTED_TO_SERVICE;
            if (mUseAidlService) {
                try {
                    if (mAidlService != null && !activityDestroyed)
                        mAidlService.disconnect();
                } catch (RemoteException e) {
                    LogUtil.debug("stopVpn()" + e);
                }
            } else {
                if (vpnService != null) {
                    try {
                        vpnService.stopVPN(false);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                cancelNotification();
                stopService(new Intent(HomeActivity.this, OpenVPNService.class));
            }
            // Unbinds the connection that matches mUseAidlService, the same one bindToService
            // used.
            mServiceSwitcher.unbindFromService();
        }

        void unbindFromService() {
            if (mUseAidlService) {
                unbindService(mAidlConnection);
            } else {
                unbindService(vpnServiceConn);
            }
        }

        void startStateListener() {
            if (mUseAidlService) {
                try {
                    mAidlService.registerStatusCallback(statusCallbackAidl);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            } else {
                // Registers this activity with VpnStatus, so updateState receives the internal
                // service's states.
                VpnStatus.addStateListener(HomeActivity.this);
            }
        }

        void removeStateListener() {
            if (mUseAidlService) {
                try {
                    mAidlService.unregisterStatusCallback(statusCallbackAidl);

                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            } else {
                VpnStatus.removeStateListener(HomeActivity.this);
            }
        }

        private void requestPermissionAndLaunch() {
            if (mUseAidlService) {
                try {
                    // Returns an intent when the external app needs the user's permission, and
                    // null when it is already granted.
                    Intent intent = mAidlService.prepare(getPackageName());
                    if (intent != null) {
                        HomeActivity.this.startActivityForResult(intent, ICS_OPENVPN_PERMISSION);
                    } else {
                        onActivityResult(ICS_OPENVPN_PERMISSION, Activity.RESULT_OK);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            } else { // Internal Service
                launchVPN();
            }
        }

        void startVPN(VpnProfile vpnProfile) {
            // A new call replaces the previous profile and restarts the launch; launch continues
            // in onServiceBind once the binding connects.
            mActiveVpnProfile = vpnProfile;
            mUseAidlService = false;
            state = AppUtils.ServiceSwitcherStatus.LAUNCHING;
            bindToService();
        }

        void onActivityResult(int requestCode, int resultCode) {
            if (!mUseAidlService) {
                if (requestCode == START_VPN_CMD) {
                    if (resultCode == Activity.RESULT_OK) {
                        // A non-zero value means the profile still needs a username or password.
                        // The AUTH_FAILED level is reported, which updateState maps to
                        // Disconnected, and nothing is launched.
                        int needUserPWInput = mActiveVpnProfile.needUserPWInput(null, null);
                        if (needUserPWInput != 0) {
                            VpnStatus.updateStateString("USER_VPN_PASSWORD", "", R.string.state_user_vpn_password, ConnectionStatus.LEVEL_AUTH_FAILED);
                        } else {
                            // OpenVPN starts on its own thread, off the main thread, and the state
                            // listener is registered right after.
                            new startOpenVpnThread().start();
                            startStateListener();
                        }
                    } else if (resultCode == Activity.RESULT_CANCELED) {
                        VpnStatus.updateStateString("USER_VPN_PERMISSION_CANCELLED", "", R.string.state_user_vpn_permission_cancelled, ConnectionStatus.LEVEL_NOTCONNECTED);
                        notifyConnectionState(R.string.disconnected_note);
                        // Cancelling the timer stops the retry and alert after the user refused
                        // consent.
                        if (timer != null) timer.cancel();
                    }
                }
            } else {
                if (requestCode == ICS_OPENVPN_PERMISSION && resultCode == Activity.RESULT_OK) {
                    startEmbeddedProfile(mActiveVpnProfile);
                    startStateListener();
                }
            }
        }

        void cancelNotification() {
            if (!mUseAidlService) {
                if (vpnService != null) {
                    try {
                        vpnService.cancelNotification();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * The external API receives the whole config text built from the checked profile.
         */
        private void startEmbeddedProfile(VpnProfile vpnProfile) {
            try {
                moveOptionsToConnection(vpnProfile);
                int vpnOk = vpnProfile.checkProfile(HomeActivity.this);
                if (vpnOk != R.string.no_error_found) {
                    LogUtil.debug("checkProfile failed: " + HomeActivity.this.getString(vpnOk));
                    return;
                }
                String config = vpnProfile.getConfigFile(HomeActivity.this, false);
                mAidlService.startVPN(config);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        private class startOpenVpnThread extends Thread {
            @Override
            public void run() {
                // Reads mActiveVpnProfile when the thread runs, not when it was created.
                VPNLaunchHelper.startOpenVpn(mActiveVpnProfile, getBaseContext());
            }
        }

        private IOpenVPNStatusCallback.Stub statusCallbackAidl = new IOpenVPNStatusCallback.Stub() {
            @Override
            public void newStatus(String uuid, String state, String message, String level) {
                // The external API sends the level as a string, converted here for updateState;
                // the localized resource id is passed as 0.
                HomeActivity.this.updateState(state, message, 0, parseConnectionStatus(level));
            }
        };

        @SuppressWarnings("SameParameterValue")
        private ConnectionStatus parseConnectionStatus(String level) {
            for (ConnectionStatus status : ConnectionStatus.values()) {
                if (status.name().equals(level)) {
                    LogUtil.debug("parseConnectionStatus: " + level + "=" + status.toString());
                    return status;
                }
            }

            LogUtil.debug("parseConnectionStatus: " + level + "=" + ConnectionStatus.UNKNOWN_LEVEL.toString());
            return ConnectionStatus.UNKNOWN_LEVEL;
        }
    }
}
