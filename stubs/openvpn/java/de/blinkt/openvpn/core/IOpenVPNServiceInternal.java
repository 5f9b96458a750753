/* Stand-in for the OpenVPN library (see README): what OpenVPNService's binder offers the app. */
package de.blinkt.openvpn.core;

import android.os.RemoteException;

public interface IOpenVPNServiceInternal {
    boolean stopVPN(boolean replaceConnection) throws RemoteException;

    void cancelNotification() throws RemoteException;
}
