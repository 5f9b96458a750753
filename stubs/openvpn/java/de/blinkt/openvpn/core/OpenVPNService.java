/*
 * Stand-in for the OpenVPN library's service (see README): its binder stops the tunnel that
 * VPNLaunchHelper runs. It posts no notification, so there is none to cancel.
 */
package de.blinkt.openvpn.core;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class OpenVPNService extends Service {
    private static Class<? extends Activity> notificationActivityClass;
    private final IBinder binder = new InternalBinder();

    public static void setNotificationActivityClass(Class<? extends Activity> activityClass) {
        notificationActivityClass = activityClass;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private static class InternalBinder extends Binder implements IOpenVPNServiceInternal {
        @Override
        public boolean stopVPN(boolean replaceConnection) {
            return VPNLaunchHelper.stopOpenVpn();
        }

        @Override
        public void cancelNotification() {
        }
    }
}
