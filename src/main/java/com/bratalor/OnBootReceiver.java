/*
 * Opens the home screen after the device finishes booting, but only when the stored "auto_launch"
 * preference is true; any other broadcast action is ignored.
 */
package com.bratalor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bratalor.activities.HomeActivity;
import com.bratalor.base.ConfigManager;
import com.bratalor.base.LogUtil;

public class OnBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            launchVPNApp(context);
        }
    }
     /**
     * Launches the VPN app
     */
    void launchVPNApp(Context ctx) {

         //Check if user wants to start the app on boot
        ConfigManager config = ConfigManager.getInstance(ctx);
        if (!config.prefBoolForKey("auto_launch")) {
            return;
        }

          // Launching the VPN app
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.setClass(ctx, HomeActivity.class);
        // A broadcast receiver's context is not an activity, so starting an activity from it
        // requires FLAG_ACTIVITY_NEW_TASK or the start fails.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        LogUtil.debug("Here");
        ctx.startActivity(i);
    }
}
