/* Stand-in for the OpenVPN library (see README): a VPN profile with the fields the app sets. */
package de.blinkt.openvpn;

import android.content.Context;

import de.blinkt.openvpn.core.Connection;

/**
 * Plain profile fields. Here checkProfile only looks for a remote with a server and a port, and
 * getConfigFile writes a few lines; the library's versions check and emit far more.
 */
public class VpnProfile {
    public String mName;
    public String mServerName = "";
    public String mServerPort = "1194";
    public boolean mUseUdp = true;
    public String mUsername;
    public String mPassword;
    public int mAuthenticationType;
    public String mCaFilename;
    public boolean mUseTLSAuth;
    public String mTLSAuthFilename;
    public String mTLSAuthDirection;
    public boolean mPersistTun;
    public boolean mUsePull;
    public boolean mUseLzo;
    public boolean mUseRandomHostname;
    public boolean mNobind;
    public String mVerb = "1";
    public boolean mOverrideDNS;
    public String mSearchDomain;
    public boolean mAllowLocalLAN;
    public boolean mCheckRemoteCN;
    public Connection[] mConnections = new Connection[0];

    public VpnProfile(String name) {
        mName = name;
    }

    /** R.string.no_error_found when a connection names a server and a port. */
    public int checkProfile(Context context) {
        for (Connection connection : mConnections) {
            if (!isEmpty(connection.mServerName) && !isEmpty(connection.mServerPort)) {
                return R.string.no_error_found;
            }
        }
        return R.string.no_remote_defined;
    }

    /** 0 when nothing needs to be asked of the user, else the string id of what is missing. */
    public int needUserPWInput(String transientCertOrPkcs12Password, String transientAuthPassword) {
        // Ignores both arguments and mAuthenticationType, unlike the library.
        return isEmpty(mUsername) || isEmpty(mPassword) ? R.string.state_user_vpn_password : 0;
    }

    public String getConfigFile(Context context, boolean configForOvpn3) {
        StringBuilder config = new StringBuilder("client\n");
        for (Connection connection : mConnections) {
            config.append("remote ").append(connection.mServerName).append(' ')
                    .append(connection.mServerPort).append(connection.mUseUdp ? " udp\n" : " tcp\n");
        }
        if (mCaFilename != null) config.append("ca ").append(mCaFilename).append('\n');
        if (mUseTLSAuth) {
            config.append("tls-auth ").append(mTLSAuthFilename).append(' ').append(mTLSAuthDirection).append('\n');
        }
        if (mAuthenticationType == 3) config.append("auth-user-pass\n");
        return config.append("verb ").append(mVerb).append('\n').toString();
    }

    private static boolean isEmpty(String text) {
        return text == null || text.trim().isEmpty();
    }
}
