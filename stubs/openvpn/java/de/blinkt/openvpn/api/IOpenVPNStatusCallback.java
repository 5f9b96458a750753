/* Stand-in for the OpenVPN library's AIDL status callback (see README); it only has to compile. */
package de.blinkt.openvpn.api;

import android.os.Binder;
import android.os.RemoteException;

public interface IOpenVPNStatusCallback {
    void newStatus(String uuid, String state, String message, String level) throws RemoteException;

    abstract class Stub extends Binder implements IOpenVPNStatusCallback {
    }
}
