/*
 * Process-wide store for login state, VPN credentials, chosen settings and the cached server list,
 * all kept in one private SharedPreferences file. getInstance creates the single instance on its
 * first call and returns the same one afterwards. Every setter writes one key with apply, which
 * updates memory at once and writes to disk in the background. Getters fall back to fixed defaults
 * when a key is absent, and clear removes every key, which also makes isLogin report false. The
 * two static methods copy bundled certificate and key assets into the cache directory so they can
 * be used as files.
 */
package com.bratalor.base;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.bratalor.beans.ServerDetails;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.List;

public class ConfigManager {

    /**
     * Key for the client id; a stored non-blank value is what isLogin treats as logged in.
     */
    private static final String CLIENT_ID = "client_id";
    public static final String DEFAULT_VPN_PROFILE = "eVPN";
    public static final String PK_LAST_USER = "lastUserName";
    public static final String PK_LAST_PROTO = "lastProtocol";
    public static final String PK_LAST_SUCCESS = "lastSuccess";
    public static final String PK_LAST_VPN_SERVER = "lastVpnServer";
    public static final String PK_LAST_VPN_PORT = "lastVpnPort";
    public static final String SETTING_AUTO_LAUNCH = "auto_launch";
    public static final String SETTING_AUTO_CONNECT_WHEN_OVPN_DISCONNECTS = "reconnectWhenOvpnDisconnects";
    private static final String OVPN = "ovpn";
    private static final String OVPN_ID = "ovpn_id";
    private static final String DNS = "dns";
    private static final String DNS_ID = "dns_id";
    private static final String Encryption = "encryption";
    private static final String EncryptionID = "encryption_id";
    private static final String ACTIVE_USERNAME = "username";
    private static final String ACTIVE_PASSWORD = "password";
    private static final String ACTIVE_USERNAME_FOR_OVPN = "usernameOvpn";
    private static final String ACTIVE_PASSWORD_FOR_OVPN = "passwordOvpn";
    public static final String TERMS_AND_CONDITION_SHOWED = "terms_and_condition_showed";
    private static final String PREF_NAME = "evpn_pref";
    private static final String SERVERS_LIST = "server_list";
    /**
     * The single shared instance, created lazily by getInstance.
     */
    private static ConfigManager instance;
    /**
     * Kept only in memory and not written to preferences, so it starts as false again in a new
     * process.
     */
    public Boolean isConnected = false;
    private SharedPreferences pref;

    private ConfigManager(Context context) {
        // The context is used only here; later getInstance calls with other contexts reuse this
        // same preferences file.
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    private static void checkInstance(Context context) {
        if (instance == null) {
            instance = new ConfigManager(context);
        }
    }

    /**
     * synchronized so two threads cannot each create an instance; only the first caller's context
     * is used.
     */
    public static synchronized ConfigManager getInstance(Context context) {
        checkInstance(context);
        return instance;
    }

    public void setActiveUserNameForOvpn(String username) {
        @SuppressLint("CommitPrefEdits") SharedPreferences.Editor editor = pref.edit();

        editor.putString(ACTIVE_USERNAME_FOR_OVPN, username);
        editor.apply();
    }

    public String getActiveUsernameForOvpn() {
        return pref.getString(ACTIVE_USERNAME_FOR_OVPN, "username");
    }

    public void setActivePasswordForOvpn(String password) {
        @SuppressLint("CommitPrefEdits") SharedPreferences.Editor editor = pref.edit();

        editor.putString(ACTIVE_PASSWORD_FOR_OVPN, password);
        editor.apply();
    }

    public String getActivePasswordForOvpn() {
        return pref.getString(ACTIVE_PASSWORD_FOR_OVPN, "password");
    }

    public void setActiveUsername(String username) {
        @SuppressLint("CommitPrefEdits") SharedPreferences.Editor editor = pref.edit();

        editor.putString(ACTIVE_USERNAME, username);
        editor.apply();
    }

    public void setActivePassword(String password) {
        @SuppressLint("CommitPrefEdits") SharedPreferences.Editor editor = pref.edit();

        editor.putString(ACTIVE_PASSWORD, password);
        editor.apply();
    }

    public void setClientId(String client_id) {
        @SuppressLint("CommitPrefEdits") SharedPreferences.Editor editor = pref.edit();

        editor.putString(CLIENT_ID, client_id);
        editor.apply();
    }

    private String getClientId() {
        // The null default lets isLogin tell a never-set id apart from a stored one.
        return pref.getString(CLIENT_ID, null);
    }

    public void setServersList(List<ServerDetails> locationList) {
        Gson gson = new Gson();
        // The list is serialized to JSON with Gson so it fits in one string preference.
        String json = gson.toJson(locationList);

        @SuppressLint("CommitPrefEdits") SharedPreferences.Editor editor = pref.edit();

        editor.putString(SERVERS_LIST, json);
        editor.apply();
    }

    public List<ServerDetails> getServerList() {
        // "list" is the default for a missing key, so when nothing was stored (or the stored value
        // equals "list" ignoring case) the method returns null rather than an empty list.
        String json = pref.getString(SERVERS_LIST, "list");

        // TypeToken keeps the generic element type so that Gson builds ServerDetails objects.
        Type listOfMyClassObject = new TypeToken<List<ServerDetails>>() {
        }.getType();

        if (json.equalsIgnoreCase("list")) {
            return null;
        } else {
            return new Gson().fromJson(json, listOfMyClassObject);
        }
    }

    public void setOvpn(String ovpn) {
        @SuppressLint("CommitPrefEdits") SharedPreferences.Editor editor = pref.edit();

        // The key is written as a literal and must match the literal used in getOvpn; the other
        // setting setters and getters follow the same pattern.
        editor.putString("ovpn", ovpn);
        editor.apply();
    }

    public String getOvpn() {
        return pref.getString("ovpn", "AutoMobile.ovpn");
    }

    public void setOvpnID(int ovpn_id) {
        @SuppressLint("CommitPrefEdits") SharedPreferences.Editor editor = pref.edit();

        editor.putInt("ovpn_id", ovpn_id);
        editor.apply();
    }

    public Integer getOvpnID() {
        return pref.getInt("ovpn_id", 3);
    }

    public void setDns(String dns) {
        @SuppressLint("CommitPrefEdits") SharedPreferences.Editor editor = pref.edit();

        editor.putString("dns", dns);
        editor.apply();
    }

    public String getDns() {
        return pref.getString("dns", "e-VPN");
    }

    public void setDnsId(int dns_id) {
        @SuppressLint("CommitPrefEdits") SharedPreferences.Editor editor = pref.edit();

        editor.putInt("dns_id", dns_id);
        editor.apply();
    }

    public Integer getDnsId() {
        return pref.getInt("dns_id", 0);
    }

    public void setEncryption(String encryption) {
        @SuppressLint("CommitPrefEdits") SharedPreferences.Editor editor = pref.edit();

        editor.putString("encryption", encryption);
        editor.apply();
    }

    public String getEncryption() {
        return pref.getString("encryption", "AES-128-GCM");
    }

    public void setEncryptionID(int encryption_id) {
        @SuppressLint("CommitPrefEdits") SharedPreferences.Editor editor = pref.edit();

        editor.putInt("encryption_id", encryption_id);
        editor.apply();
    }

    public Integer getEncryptionID() {
        return pref.getInt("encryption_id", 0);
    }

    public boolean isLogin() {
        // Logged in only when a client id is stored and is not blank, e.g. "  " counts as logged
        // out.
        return getClientId() != null && getClientId().trim().length() > 0;
    }

    /**
     * clears all stored preferences
     */
    public void clear() {
        // Removes every key in the file, including the server list and all settings, not only
        // login data.
        @SuppressLint("CommitPrefEdits") SharedPreferences.Editor editor = pref.edit();
        editor.clear();
        editor.apply();
    }

    /**
     * A missing key reads as false, so boolean settings default to off.
     */
    public boolean prefBoolForKey(String key) {
        return pref.getBoolean(key, false);
    }

    public String prefStringForKey(String key) {
        // Returns null when the key is absent.
        return pref.getString(key, null);
    }

    public void setPrefBool(String key, boolean value) {
        @SuppressLint("CommitPrefEdits") SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public void setPrefString(String key, String value) {
        @SuppressLint("CommitPrefEdits") SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, value);
        editor.apply();
    }


    /**
     * copies the ca file from the assets into the cache directory
     *
     * @param context used to get the assets and the cache directory
     * @return always true
     */
    static public boolean writeCaFile(Context context) {
        int read;
        // The asset is copied in chunks of up to 512 bytes.
        byte[] buffer = new byte[512];

        File file = new File(context.getCacheDir(), "evpn.crt");
        // An existing file is left as it is, so a changed asset is copied again only after the
        // cache file is removed.
        if (file.exists())
            return true;

        try {
            InputStream is = context.getAssets().open("evpn.crt");
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            read = is.read(buffer);
            // read returns -1 at the end of the stream, which ends the loop.
            while (read > 0) {
                fileOutputStream.write(buffer, 0, read);
                read = is.read(buffer);
            }
            fileOutputStream.close();
        } catch (IOException ignored) {
        }
        return true;
    }

    /**
     * copies the tls key file from the assets into the cache directory
     *
     * @param context used to get the assets and the cache directory
     * @return always true
     */
    static public boolean writeTlsFile(Context context) {
        // Same copy steps as writeCaFile, for the TLS key asset.
        int read;
        byte[] buffer = new byte[512];

        File file = new File(context.getCacheDir(), "evpn_tls.key");
        if (file.exists())
            return true;

        try {
            InputStream is = context.getAssets().open("evpn_tls.key");
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            read = is.read(buffer);
            while (read > 0) {
                fileOutputStream.write(buffer, 0, read);
                read = is.read(buffer);
            }
            fileOutputStream.close();
        } catch (IOException ignored) {
        }
        return true;
    }


}
