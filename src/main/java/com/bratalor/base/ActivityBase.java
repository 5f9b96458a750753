/*
 * Base activity that gives subclasses shared helpers: a toolbar title with a back arrow, double
 * back press to exit, a network check that shows an alert when offline, a non-cancelable progress
 * dialog and short toasts. onCreate sets the application context, builds the progress dialog,
 * initializes IPChecker with the activity and fetches the shared ConfigManager. Subclasses must
 * call super.onCreate before they use these fields.
 */
package com.bratalor.base;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bratalor.R;
import com.bratalor.custome_class.EVpnProgressDialog;

public class ActivityBase extends AppCompatActivity {

    /**
     * Application context, used for toasts so they do not depend on this activity.
     */
    public Context context;
    public EVpnProgressDialog eVpnProgressDialog;
    public ConfigManager configManager;
    /**
     * Stays true for two seconds after a first back press in askForExit.
     */
    boolean doubleBackToExitPressedOnce = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getApplicationContext();
        initProgressDialog();
        IPChecker.init(this);
        configManager = ConfigManager.getInstance(context);
    }

    public void updateToolbar(String title) {
        // Requires the current layout to contain textViewToolBarTitle and imageViewBackArrow, so
        // it must be called after setContentView.
        TextView textViewToolBarTitle = findViewById(R.id.textViewToolBarTitle);
        textViewToolBarTitle.setText(title);
        findViewById(R.id.imageViewBackArrow).setOnClickListener(view -> finish());
    }

    /**
     * Double back press to exit.
     */
    public void askForExit() {
        if (doubleBackToExitPressedOnce) {
            // A second press inside the two-second window falls through to the normal back
            // behavior.
            super.onBackPressed();
            return;
        }
        doubleBackToExitPressedOnce = true;
        showMessage("Press again to exit E-Vpn.");

        // After 2000 ms the flag resets, so a press more than two seconds later counts as a first
        // press again.
        new Handler().postDelayed(() -> doubleBackToExitPressedOnce = false, 2000);
    }

    /**
     * Check for internet availability.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        assert cm != null;
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        //should check null because in airplane mode it will be null
        if (netInfo != null && netInfo.isConnected() && netInfo.isAvailable()) {
            return true;
        } else {
            // When offline, an alert with an OK button is shown and the method returns false at
            // once, without waiting for the user.
            final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle("Alert for Connection");
            alertDialog.setMessage("No Internet Connection");
            alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    alertDialog.dismiss();
                }
            });
            alertDialog.show();
            return false;
        }

    }

    /**
     * init e vpn progressBar for server call.
     */
    public void initProgressDialog() {
        // Built with the activity, because a dialog needs an activity window; non-cancelable, so a
        // back press or an outside tap cannot dismiss it.
        eVpnProgressDialog = new EVpnProgressDialog(
                ActivityBase.this);
        eVpnProgressDialog.setCancelable(false);
    }

    /**
     * show e vpn progressBar for server call.
     */
    public void showProgressDialog() {
        // The isShowing guard makes repeated show calls harmless; dismissProgressDialog uses the
        // same guard.
        if (eVpnProgressDialog != null && !eVpnProgressDialog.isShowing()) {
            eVpnProgressDialog.show();
        }
    }

    /**
     * dismiss e vpn progressBar for server call.
     */
    public void dismissProgressDialog() {
        if (eVpnProgressDialog != null && eVpnProgressDialog.isShowing()) {
            eVpnProgressDialog.dismiss();
        }
    }

    /**
     * show toast message
     *
     * @param message message
     */
    public void showMessage(String message) {
        // Null and empty messages are dropped; equalsIgnoreCase("") only tests for an empty
        // string.
        if (context != null && message != null && !message.equalsIgnoreCase("")) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }

    }

}
