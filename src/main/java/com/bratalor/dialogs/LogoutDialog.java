/*
 * Non-cancelable confirmation dialog: No only closes it, while Yes calls the optional
 * LogoutListener and then closes it.
 */
package com.bratalor.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import androidx.annotation.NonNull;

import com.bratalor.R;

public class LogoutDialog extends Dialog implements View.OnClickListener {

    private LogoutListener logoutListener;

    public interface LogoutListener {
        void onLogout();
    }

    public LogoutDialog(@NonNull Context context, LogoutListener logoutCallBack) {
        super(context, R.style.DBTheme);
        setContentView(R.layout.dialog_logout);
        // Back presses and outside taps do nothing, so the user must close the dialog with one of
        // its two buttons.
        setCancelable(false);
        if (getWindow() != null)
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.logoutListener = logoutCallBack;
        initialiseAllView();
    }

    private void initialiseAllView() {
        findViewById(R.id.buttonNo).setOnClickListener(this);
        findViewById(R.id.buttonYes).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.buttonNo) {
            dismiss();
        } else if (id == R.id.buttonYes) {
            // A null listener is allowed; Yes then only dismisses.
            if (logoutListener != null) {
                logoutListener.onLogout();
            }
            dismiss();
        }
    }
}
