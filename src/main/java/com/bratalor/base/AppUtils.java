/*
 * Holds shared constants (endpoint paths, intent extra keys, a request code, a template file name)
 * and static validators for EditText input. Each validator shows an error on the field when its
 * check fails and returns true when the input passes, so callers can chain them with && and stop
 * at the first failure.
 */
package com.bratalor.base;

import android.widget.EditText;

import java.util.regex.Pattern;

public class AppUtils {

    public static final String RESET_PASSWORD = "mobile/resetpassword.php";
    public static final String BASE_URL = "https://backend.example/";
    public static final String EMAIL = "support@mail.example";
    /**
     * Request code used when starting the server selection screen for a result.
     */
    public static final int ACTIVITY_FOR_RESULT_SELECT_SERVER = 101;
    public static final String Intent_Selected_server = "serverDetail";
    public static final String Intent_SubscriptionPlan = "subscriptionPlan";
    public static final String LOGIN = "api/tv/login.php";
    public static final String OVPN_TEMPLATE_FILENAME = "ovpn.template";
    private static final String REQUIRED_MSG = "Required";
    private static final String EMAIL_MSG = "Invalid Email ID";
    private static final String CONFIRM_PASSWORD = "Password Not Match ";
    private static final String EMAIL_REGEX = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@" + "[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

    public static boolean hasText(EditText editText) {
        // The text is trimmed, so whitespace-only input counts as empty.
        String text = editText.getText().toString().trim();
        editText.setError(null);
        if (text.length() == 0) {
            editText.setError(REQUIRED_MSG);
            return false;
        }

        return true;
    }

    public static boolean isConfirmPassword(EditText editText, EditText cfm_editText) {
        String text = editText.getText().toString().trim();
        String cfm_text = cfm_editText.getText().toString().trim();

        // Trimmed texts are compared, and on a mismatch the error is placed on the confirm field.
        if (!text.equals(cfm_text)) {
            cfm_editText.setError(CONFIRM_PASSWORD);
            return false;
        }

        return true;
    }

    /**
     * With required false, no check is made and any text returns true.
     */
    public static boolean isEmailAddress(EditText editText, boolean required) {
        String text = editText.getText().toString().trim();
        // clear error
        editText.setError(null);

        // hasText sets the "Required" error on the field itself before this returns.
        if (required && !hasText(editText)) {
            return false;
        }

        if (required && !Pattern.matches(EMAIL_REGEX, text)) {
            editText.setError(EMAIL_MSG);
            return false;
        }

        return true;
    }

    public enum RequestStatus {
        WantConnect,
        WantDisconnect
    }

    public enum ServiceSwitcherStatus {
        NOT_CONNECTED_TO_SERVICE,
        LAUNCHING
    }

    public enum VpnStatusLocal {
        Connecting,
        Connected,
        Disconnected
    }
}
