/*
 * Stand-in for the OpenVPN library's AIDL API (see README). The app always takes the internal
 * service's path, so this only has to compile.
 */
package de.blinkt.openvpn.api;

import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

public interface IOpenVPNAPIService {
    Intent prepare(String packageName) throws RemoteException;

    void startVPN(String inlineConfig) throws RemoteException;

    void disconnect() throws RemoteException;

    void registerStatusCallback(IOpenVPNStatusCallback callback) throws RemoteException;

    void unregisterStatusCallback(IOpenVPNStatusCallback callback) throws RemoteException;

    class Stub {
        public static IOpenVPNAPIService asInterface(IBinder binder) {
            return binder instanceof IOpenVPNAPIService ? (IOpenVPNAPIService) binder : null;
        }
    }
}
