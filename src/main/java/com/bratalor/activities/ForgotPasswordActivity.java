/*
 * Asks the server to email a password reset. After the email field passes validation, it sends a
 * GET with the URL-encoded address and shows a progress dialog until a reply arrives. Only a
 * trimmed body of exactly "success" counts as done, and it opens a MessageDialog with finish as
 * its callback. Any other body, or a network error, shows a failure message. The login link simply
 * finishes this screen.
 */
package com.bratalor.activities;

import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.bratalor.R;
import com.bratalor.base.ActivityBase;
import com.bratalor.base.AddInitialize;
import com.bratalor.base.AppUtils;
import com.bratalor.base.LogUtil;
import com.bratalor.dialogs.MessageDialog;

public class ForgotPasswordActivity extends ActivityBase implements View.OnClickListener
{
    private EditText editTextEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        initialiseAllView();
    }

    private void initialiseAllView()
    {
        TextView textViewLogin = findViewById(R.id.textViewLogin);
        editTextEmail = findViewById(R.id.editTextEmail);
        SpannableString spannableString = new SpannableString(getResources().getString(R.string.remember_pass));
        // Bolds from character 21 to the end of remember_pass. setSpan throws if that string is
        // shorter than 21 characters, so the offset must be recomputed whenever the text changes.
        spannableString.setSpan(new StyleSpan(Typeface.BOLD), 21, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textViewLogin.setText(spannableString);
        findViewById(R.id.buttonResetPassword).setOnClickListener(this);
        textViewLogin.setOnClickListener(this);
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.buttonResetPassword:
                // When isOnline is false, nothing is sent and the tap is dropped here.
                if (isOnline())
                {
                    processToResetPassword();
                }
                break;

            case R.id.textViewLogin:
                // LoginActivity opens this screen without finishing itself, so finish returns to
                // it.
                finish();
                break;

            default:
//                Do Nothing
        }
    }

    private void processToResetPassword()
    {
        // Returns before the progress dialog or any request when the address fails validation.
        if (!AppUtils.isEmailAddress(editTextEmail, true))
        {
            return;
        }
        showProgressDialog();
        String emailAddress = editTextEmail.getText().toString();

        String urlNewService = "https://vpn-service.example/mobile/resetpassword.php?email=" + Uri.encode(emailAddress) + "&action=Submit1231";
        LogUtil.debug("New Service URL" + urlNewService);

        StringRequest stringRequest = new StringRequest(Request.Method.GET, urlNewService, response ->
        {
            // Each callback dismisses the progress dialog first, so the dialog never stays up
            // after a reply or an error.
            dismissProgressDialog();
            LogUtil.debug("New Service Response " + response);
            // trim() lets a reply with a trailing newline still match. Any other text, including
            // an empty body, takes the failure branch.
            if (response.trim().equals("success"))
            {
                new MessageDialog(this, this::finish).show();
            } else
            {
                showMessage("Email sending failed");
            }
        }, error ->
        {
            dismissProgressDialog();
            LogUtil.debug("New Service Error 3" + error.getLocalizedMessage());
            showMessage("Email sending failed");
            editTextEmail.requestFocus();
        });

        // The request runs asynchronously on the shared queue, so this method returns at once and
        // the result arrives only through the callbacks above.
        AddInitialize.getInstance().addToRequestQueue(stringRequest);
    }
}
