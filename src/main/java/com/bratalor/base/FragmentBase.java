/*
 * Fragment counterpart of the activity base: gives subclasses the application context, the shared
 * ConfigManager, a network check that alerts when offline, toasts and a non-cancelable progress
 * dialog. onCreate sets these up in order, so subclasses should call super.onCreate before using
 * them. If the fragment has no activity when onCreate runs, context stays null and showMessage
 * shows nothing.
 */
package com.bratalor.base;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.bratalor.custome_class.EVpnProgressDialog;

public class FragmentBase extends Fragment {

    public Context context;
    protected ConfigManager configManager;
    /**
     * Private, so subclasses show and hide it through showProgressDialog and
     * dismissProgressDialog.
     */
    private EVpnProgressDialog eVpnProgressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getActivity returns null when the fragment is not attached; context then stays null.
        if (getActivity() != null) {
            context = getActivity().getApplicationContext();
        }
        initProgressDialog();
        IPChecker.init(context);
        configManager = ConfigManager.getInstance(context);
    }

    /**
     * Check for internet availability.
     */
    public boolean isOnline() {
        // Uses the application context set in onCreate.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        assert cm != null;
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        //should check null because in airplane mode it will be null
        if (netInfo != null && netInfo.isConnected() && netInfo.isAvailable()) {
            return true;
        } else {
            // The alert is built on the activity, which a dialog needs; the method returns false
            // without waiting for the user.
            final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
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

    protected void showMessage(String message) {
        // A toast is shown only when context is set and the message is non-empty.
        if (context != null && message != null && !message.equalsIgnoreCase("")) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * init e vpn progressBar for server call.
     */
    private void initProgressDialog() {
        // Created with the activity, whose window a dialog needs, and non-cancelable like the
        // activity version.
        eVpnProgressDialog = new EVpnProgressDialog(getActivity());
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
}
