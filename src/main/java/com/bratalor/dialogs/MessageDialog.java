/*
 * Non-cancelable message dialog with a single Yes button, which calls the optional YesListener and
 * then dismisses.
 */
package com.bratalor.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import androidx.annotation.NonNull;

import com.bratalor.R;

public class MessageDialog extends Dialog implements View.OnClickListener {
    private YesListener yesListener;

    public interface YesListener {
        void onYes();
    }

    public MessageDialog(@NonNull Context context, YesListener yesListener) {
        super(context, R.style.DBTheme);
        setContentView(R.layout.dialog_message);
        // The user can close this dialog only with Yes.
        setCancelable(false);
        if (getWindow() != null)
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        initialiseAllView();
        // Set after the click handler is wired; onClick reads it only when a click arrives.
        this.yesListener = yesListener;
    }

    private void initialiseAllView() {
        findViewById(R.id.buttonYes).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.buttonYes) {
            if (yesListener != null) {
                yesListener.onYes();
            }
            dismiss();
        }
    }
}
