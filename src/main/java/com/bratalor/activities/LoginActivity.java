/*
 * Signs the user in. After validating email and password, it POSTs to the login endpoint with the
 * email in the query string and the password as a form body, and expects a JSON object back. A
 * good reply stores the client id and VPN credentials, parses the numbered server list, and saves
 * the servers and login details in configManager. It then opens HomeActivity and finishes. Parse
 * failures and network errors both show the invalid-credential message and refocus the email
 * field. The sign-up and forgot-password links open their own screens.
 */
package com.bratalor.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bratalor.R;
import com.bratalor.base.ActivityBase;
import com.bratalor.base.AddInitialize;
import com.bratalor.base.AppUtils;
import com.bratalor.base.LogUtil;
import com.bratalor.beans.ServerDetails;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class LoginActivity extends ActivityBase implements View.OnClickListener
{
    private EditText editTextEmail, editTextPassword;
    private List<ServerDetails> serverDetailsList;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initialiseAllView();
    }

    private void initialiseAllView()
    {
        TextView textViewSignUP = findViewById(R.id.textViewSignUP);
        SpannableString spannableString = new SpannableString(getResources().getString(R.string.sign_up_string));
        // The offsets 0–21 and 21–29 split sign_up_string into a hint-coloured prompt and a bold
        // primary-coloured link. setSpan throws if the string is shorter than 29 characters, so
        // these numbers must change whenever the text does.
        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.hint_text_color)), 0, 21, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorPrimaryDark)), 21, 29, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new StyleSpan(Typeface.BOLD), 21, 29, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textViewSignUP.setText(spannableString);
        serverDetailsList = new ArrayList<>();
        editTextEmail = findViewById(R.id.editTextEmail);
        editTextPassword = findViewById(R.id.editTextPassword);
        findViewById(R.id.buttonLogin).setOnClickListener(this);
        findViewById(R.id.textViewForgotPassword).setOnClickListener(this);
        textViewSignUP.setOnClickListener(this);

    }

    private void processToLogin()
    {
        if (!Validate()){
            return;
        }
        String strEmail = editTextEmail.getText().toString();
        String strPassword = editTextPassword.getText().toString();
        showProgressDialog();
        // The email is URL-encoded so characters such as + or & in it stay part of the single
        // email parameter.
        String urlLogin="https://vpn-service.example/api/tv/login.php?email="+Uri.encode(strEmail);
        // The password goes in the POST body, not the URL, which server and proxy logs record.
        String passwordParameter="password="+Uri.encode(strPassword);
        LogUtil.debug("New Service URL"+urlLogin);

        // The request body is null here, so what gets sent comes only from the getBody override
        // below.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, urlLogin, null, response -> {
            dismissProgressDialog();
            LogUtil.debug("New Service Response received");
            if (response.toString().equalsIgnoreCase("(Email or Password Invalid)")) {
                showMessage(getApplicationContext().getString(R.string.invalid_credential));
                editTextEmail.requestFocus();
                return;
            }else {
                // If any of these keys is missing, getString throws into the outer catch. The VPN
                // keys are read after setClientId, so a reply without them can still leave a new
                // client id saved.
                try {
                    String clientId = response.getString("clientid");
                    String product_Status = response.getString("product_status");
                    String product_Name=response.getString("product_name");
                    configManager.setClientId(clientId);
                    configManager.setActiveUserNameForOvpn(response.getString("vpn_username"));
                    configManager.setActivePasswordForOvpn(response.getString("vpn_password"));
                    try {
                        // servers are keyed "1", "2", ...; the loop ends when the next key is missing
                        int j=1;
                        while (true){
                            // For example, with keys "1" and "2" present, two servers are added
                            // and the lookup of "3" throws, ending the loop. A missing "servers"
                            // object also throws here, on the first pass.
                            JSONObject servers = response.getJSONObject("servers").getJSONObject(String.valueOf(j));
                            ServerDetails serverDetails=new ServerDetails();
                            serverDetails.ipAddress=servers.getString("ipaddress");
                            serverDetails.name=servers.getString("Name").trim();
                            serverDetails.location_for_image=servers.getString("Location").trim();

                            serverDetailsList.add(serverDetails);
                            j++;
                        }
                    }catch (Exception e){
                        // Reaching this catch is the normal exit from the server loop, so the
                        // whole success path sits inside it. An entry missing ipaddress, Name or
                        // Location also ends up here. That entry is dropped, because it is added
                        // only after all three fields are read, while earlier entries are kept.
                        LogUtil.debug("New Service List Size"+e.getLocalizedMessage());
                        configManager.setServersList(serverDetailsList);
                        configManager.setActiveUsername(strEmail);
                        configManager.setActivePassword(strPassword);
                        // Signing in with an email different from lastUserName resets lastSuccess
                        // to false; the same email leaves that flag as it was.
                        if (!strEmail.equals(configManager.prefStringForKey("lastUserName")))
                        {
                            configManager.setPrefBool("lastSuccess", false);
                        }
                        showMessage("Login Successful");
                        startActivity(new Intent(this, HomeActivity.class));
                        finish();
                    }
                }
                catch (Exception ex){
                    dismissProgressDialog();
                    LogUtil.debug("New Service Error 1"+ ex.getLocalizedMessage());
                    showMessage(getApplicationContext().getString(R.string.invalid_credential));
                    editTextEmail.requestFocus();
                }

            }
        }, error -> {
            dismissProgressDialog();
            LogUtil.debug("New Service Error 3"+ error.getLocalizedMessage());
            showMessage(getApplicationContext().getString(R.string.invalid_credential));
            editTextEmail.requestFocus();
        }) {
            @Override
            public byte[] getBody() {
                // The password is URL-encoded into a form field, so an & cannot start a new field.
                // For example, p&ss becomes the body password=p%26ss.
                return passwordParameter.getBytes(StandardCharsets.UTF_8);
            }

            @Override
            public String getBodyContentType() {
                // JsonObjectRequest declares a JSON content type by default, so this override is
                // what makes the server read the body as form data matching getBody.
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };
        AddInitialize.getInstance().addToRequestQueue(jsonObjectRequest);

    }

    private boolean Validate()
    {
        // Short-circuits: the password is checked only once the email passes.
        return AppUtils.isEmailAddress(editTextEmail, true) && AppUtils.hasText(editTextPassword);
    }

    @Override
    public void onClick(View view)
    {
        Intent intent;
        switch (view.getId())
        {
            case R.id.textViewSignUP:
                // Sign-up leads through ChoosePlanActivity and PaymentDetailActivity, which ends
                // by starting a new LoginActivity.
                intent = new Intent(this, ChoosePlanActivity.class);
                startActivity(intent);
                break;

            case R.id.buttonLogin:
                // Offline taps do nothing here, so no progress dialog or request is started.
                if (isOnline())
                {
                    processToLogin();
                }

                break;

            case R.id.textViewForgotPassword:
                intent = new Intent(this, ForgotPasswordActivity.class);
                startActivity(intent);
                break;

        }
    }
}
