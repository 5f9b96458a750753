/*
 * Drives the main connect screen: shows the chosen server, starts or stops the tunnel through
 * HomeActivity, and restyles the connect button from connection-state broadcasts. Connect builds
 * the config with IPChecker, using the DNS entry at configManager's id and the ovpn asset and
 * cipher it names, then passes the protocol and port to HomeActivity. The receiver is registered
 * in onResume and removed in onPause, so state broadcasts sent while paused are missed. Within
 * this class, configManager.isConnected and canSwitchLocation change only in setConnectionState,
 * and they decide what the two controls do.
 */
package com.bratalor.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bratalor.R;
import com.bratalor.activities.HomeActivity;
import com.bratalor.activities.LocationListActivity;
import com.bratalor.base.AppUtils;
import com.bratalor.base.FragmentBase;
import com.bratalor.base.IPChecker;
import com.bratalor.base.LogUtil;
import com.bratalor.beans.DNSDetails;
import com.bratalor.beans.ServerDetails;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DashboardFragment extends FragmentBase implements View.OnClickListener {


    private TextView textViewSelectLocation;
    private TextView textViewServerName;
    private Button buttonConnect;
    /**
     * Each position must equal the id returned by configManager.getDnsId, because setButtonConnect
     * indexes by that id. Ids 0 to 3 match the insertion order below; any other id throws
     * IndexOutOfBoundsException.
     */
    private List<DNSDetails> dnsDetailsList;
    private IPChecker ipChecker;
    /**
     * The server a connect was last started for, while serverDetailsSelected is only the current
     * pick. Its address is saved as lastVpnServer when a connected state arrives.
     */
    public ServerDetails connectedServer;
    private ImageView imageViewFlagImage;
    private RelativeLayout relativeLayoutLoremImages;
    /**
     * False from connecting through connected, which blocks opening the location list.
     */
    private boolean canSwitchLocation = true;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Null unless IPChecker.init ran earlier in the process.
        ipChecker = IPChecker.getInstance();
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_dashboard, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        textViewSelectLocation = view.findViewById(R.id.textViewSelectLocation);
        textViewServerName = view.findViewById(R.id.textViewServerName);
        buttonConnect = view.findViewById(R.id.buttonConnect);
        imageViewFlagImage = view.findViewById(R.id.imageViewFlagImage);
        relativeLayoutLoremImages = view.findViewById(R.id.relativeLayoutLoremImages);

        List<ServerDetails> localServerList = new ArrayList<>(configManager.getServerList());
        dnsDetailsList = new ArrayList<>();
        dnsDetailsList.add(new DNSDetails("0", "e-VPN", "192.168.235.1",
                "192.168.234.1"));
        dnsDetailsList.add(new DNSDetails("1", "Google", "8.8.8.8", "8.8.4.4"));
        dnsDetailsList.add(new DNSDetails("2", "OpenDNS", "208.67.222.222",
                "208.67.220.220"));
        dnsDetailsList.add(new DNSDetails("3", "CloudFlare", "1.1.1.1",
                "1.1.1.1"));

        // Restores the last connected server by a case-insensitive address match, and each match
        // replaces the selection and redraws it. The flag view is shown even when no server
        // matches the stored address.
        if (configManager.prefStringForKey("lastVpnServer") != null) {
            for (ServerDetails serverDetails : localServerList) {
                if (serverDetails.ipAddress.equalsIgnoreCase(configManager.prefStringForKey("lastVpnServer"))) {
                    this.serverDetailsSelected = serverDetails;
                    processToSetSelectedServer();
                }
            }
            relativeLayoutLoremImages.setVisibility(View.GONE);
            imageViewFlagImage.setVisibility(View.VISIBLE);

        } else {
            relativeLayoutLoremImages.setVisibility(View.VISIBLE);
            imageViewFlagImage.setVisibility(View.GONE);
        }
        // The screen starts in the disconnected look until a state broadcast changes it.
        setConnectionState(R.string.disconnected_note);

        textViewSelectLocation.setOnClickListener(this);
        buttonConnect.setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.buttonConnect) {
            // isConnected decides the action, so Connect and Disconnect share this button.
            if (!configManager.isConnected) {
                processToConnectToServer();
            } else {
                processToDisconnectToServer();
            }
        } else if (id == R.id.textViewSelectLocation) {
            if (!canSwitchLocation) {
                showMessage("Cannot Switch location while Connected");
            } else {
                Intent intent = new Intent(getActivity(), LocationListActivity.class);
                if (serverDetailsSelected != null) {
                    intent.putExtra("serverDetail", serverDetailsSelected);
                }
                startActivityForResult(intent, AppUtils.ACTIVITY_FOR_RESULT_SELECT_SERVER);
            }
        }
    }

    private void processToDisconnectToServer() {
        // Clears onceConnected before asking the activity to disconnect, as the disconnected state
        // also does.
        if (getActivity() != null) {
            ((HomeActivity) getActivity()).onceConnected = false;
        }
        assert getActivity() != null;
        ((HomeActivity) getActivity()).disconnect();
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.bratalor.connection_state");
        filter.addAction("com.bratalor.connection_stats");
        assert getActivity() != null;
        // Registered before getConnectionState is called, so the receiver is in place for any
        // broadcast that follows.
        getActivity().registerReceiver(mStatusReceiver, filter);
        ((HomeActivity) getActivity()).getConnectionState();
        // The widget's buttons act once, as a tap on this button: Connect when not connected,
        // Disconnect when connected.
        Intent intent = getActivity().getIntent();
        String action = intent.getAction();
        // Replacing the activity's intent with a copy that has no action consumes the shortcut, so
        // a later resume does not act on it again.
        getActivity().setIntent(new Intent(intent).setAction(null));
        // The button must be enabled, so a shortcut does nothing while connecting. A connect
        // shortcut while already connected, or a disconnect shortcut while not connected, is also
        // ignored.
        if (buttonConnect.isEnabled() && (HomeActivity.SHORTCUT_CONNECT.equals(action) && !configManager.isConnected
                || HomeActivity.SHORTCUT_DISCONNECT.equals(action) && configManager.isConnected)) {
            onClick(buttonConnect);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        assert getActivity() != null;
        // Must unregister the same receiver object that onResume registered.
        getActivity().unregisterReceiver(mStatusReceiver);
    }

    private void processToConnectToServer() {
        if (serverDetailsSelected != null) {
            this.connectedServer = this.serverDetailsSelected;
            // Stays disabled until a state broadcast re-enables it, which blocks repeat taps while
            // the config is built.
            buttonConnect.setEnabled(false);
            setButtonConnect();
        } else {
            showMessage("Please select any one Server");
        }
    }

    /**
     * Only the connection_state action is handled; connection_stats arrives but is ignored. A
     * missing noteResourceId reads as 0, which matches no string id, so setConnectionState falls
     * to its last branch.
     */
    class StatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.bratalor.connection_state")) {
                int noteResourceId = intent.getIntExtra("noteResourceId", 0);
                setConnectionState(noteResourceId);
            }
        }
    }

    /**
     * The server is first stored on IPChecker, the cache config is rewritten next, and
     * HomeActivity then receives the result. The list holds the tokens after the host on the
     * asset's first remote line, and get(1) is passed before get(0): "remote host 443 tcp" sends
     * tcp, then 443. A list with fewer than two entries, as when the asset can't be read, throws
     * IndexOutOfBoundsException.
     */
    private void setButtonConnect() {
        if (connectedServer != null) {
            ipChecker.setSelectedServer(connectedServer);
            DNSDetails dnsDetails = dnsDetailsList.get(configManager.getDnsId());
            List<String> protocolPortList = ipChecker.setOvpnFile(configManager.getOvpn(), connectedServer.ipAddress, dnsDetails,
                    configManager.getEncryption());
            if (getActivity() != null) {
                ((HomeActivity) getActivity()).onSelectService(protocolPortList.get(1), protocolPortList.get(0),
                        configManager.getOvpn(), false, 22000);
            }
        }

    }


    /**
     * The server picked here or restored from lastVpnServer; while it is null, Connect only shows
     * a message.
     */
    private ServerDetails serverDetailsSelected;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results and other request codes are ignored. The returned server replaces the
        // current pick but leaves connectedServer unchanged.
        if (resultCode == Activity.RESULT_OK && data != null && requestCode == AppUtils.ACTIVITY_FOR_RESULT_SELECT_SERVER) {
            serverDetailsSelected = (ServerDetails) data.getSerializableExtra("serverDetail");
            processToSetSelectedServer();
        }
    }

    private void processToSetSelectedServer() {
        try {
            // The file name is location_for_image lowercased with Locale.ROOT, so DE opens
            // flags/de.png under any device locale. If that asset is missing, flags/us.png is
            // used. Only IOException is caught, so location_for_image must be non-null.
            InputStream ims = context.getAssets().open("flags/" + serverDetailsSelected.location_for_image.toLowerCase(Locale.ROOT) + ".png");
            Drawable d = Drawable.createFromStream(ims, null);
            imageViewFlagImage.setImageDrawable(d);
            ims.close();
        } catch (IOException e) {
            LogUtil.debug("No Image Found -- " + e.getLocalizedMessage());
            try {
                InputStream ims = context.getAssets().open("flags/us.png");
                Drawable d = Drawable.createFromStream(ims, null);
                imageViewFlagImage.setImageDrawable(d);
                ims.close();
            } catch (IOException exp) {
                LogUtil.debug("No Image Found -- " + exp.getLocalizedMessage());
            }
        }
        // Shown even when both loads failed; the view then keeps whatever image it had before.
        imageViewFlagImage.setVisibility(View.VISIBLE);
        textViewServerName.setText(serverDetailsSelected.name);
        textViewSelectLocation.setText(getResources().getString(R.string.change_location));
        relativeLayoutLoremImages.setVisibility(View.GONE);

    }

    /**
     * Maps a state string id to the button's text, background and enabled flag, and to
     * canSwitchLocation. Only connected and disconnected change configManager.isConnected;
     * not_connected re-enables the button but leaves that flag as it was. An unmatched id shows
     * the connecting text on the normal background with the button disabled.
     */
    private void setConnectionState(int noteResourceId) {
        LogUtil.debug("noteResourceId" + getString(noteResourceId));
        if (noteResourceId == R.string.connected_note) {
            buttonConnect.setText(getResources().getString(R.string.disconnect));
            canSwitchLocation = false;
            buttonConnect.setBackgroundResource(R.drawable.button_disconnect_back);
            // Lets the next onViewCreated restore this server.
            if (connectedServer != null)
                configManager.setPrefString("lastVpnServer", connectedServer.ipAddress);
            buttonConnect.setEnabled(true);
            configManager.isConnected = true;
            if (getActivity() != null) {
                ((HomeActivity) getActivity()).onceConnected = true;
                // HomeActivity's timer is cancelled once the tunnel is connected.
                if (((HomeActivity) getActivity()).timer != null) {
                    ((HomeActivity) getActivity()).timer.cancel();
                }
            }
        } else if (noteResourceId == R.string.connecting_note) {
            buttonConnect.setText(getResources().getString(R.string.connecting));
            buttonConnect.findFocus();
            buttonConnect.requestFocus();
            buttonConnect.setBackgroundResource(R.drawable.button_disconnect_back);
            buttonConnect.setEnabled(false);
            canSwitchLocation = false;
        } else if (noteResourceId == R.string.disconnected_note) {
            buttonConnect.setText(getResources().getString(R.string.connect));
            buttonConnect.setBackgroundResource(R.drawable.button_login_back);
            configManager.isConnected = false;
            canSwitchLocation = true;
            buttonConnect.setEnabled(true);
            if (getActivity() != null) {
                ((HomeActivity) getActivity()).onceConnected = false;
            }
        } else if (noteResourceId == R.string.not_connected) {
            buttonConnect.setText(getResources().getString(R.string.connect));
            buttonConnect.setBackgroundResource(R.drawable.button_login_back);
            buttonConnect.setEnabled(true);
            canSwitchLocation = true;
            if (getActivity() != null) {
                ((HomeActivity) getActivity()).onceConnected = false;
            }
        } else if (noteResourceId == R.string.connecting_note_second) {
            buttonConnect.setText(getResources().getString(R.string.connecting));
            canSwitchLocation = false;
            buttonConnect.setBackgroundResource(R.drawable.button_disconnect_back);
            buttonConnect.setEnabled(false);
        } else {
            buttonConnect.setText(getResources().getString(R.string.connecting));
            canSwitchLocation = false;
            buttonConnect.setBackgroundResource(R.drawable.button_login_back);
            buttonConnect.setEnabled(false);
        }
    }

    /**
     * A single instance for the fragment's life, so unregisterReceiver receives the same object
     * that registerReceiver did.
     */
    private StatusReceiver mStatusReceiver = new StatusReceiver();

}
