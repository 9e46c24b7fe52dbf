/*
 * Reads and writes the app's user and connection settings as separate keys in the default shared
 * preferences, pairing each save or set method with a getter for the same key. Writes use apply(),
 * which updates the in-memory values at once and saves to disk in the background, so a getter
 * called right after a save already sees the new value.
 */
package com.quararel.sbclient.manager;

import android.content.Context;
import android.preference.PreferenceManager;

public class UserManager {

    public static void saveUuid(Context context, String uuid) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("identifier", uuid).apply();
    }

    /**
     * Every string getter here returns "" for a missing key, except getDatabaseVersion, which
     * returns "0".
     */
    public static String getUuid(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("identifier", "");
    }

    public static void saveUserRemember(Context context, boolean save) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("remember_user", save).apply();
    }

    /**
     * Defaults to false, so no user counts as remembered until saveUserRemember(context, true) has
     * run.
     */
    public static boolean isUserSaved(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("remember_user", false);
    }

    public static void saveUsername(Context context, String username) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("username", username).apply();
    }

    public static String getUsername(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("username", "");
    }

    /**
     * The response is kept as one opaque string, and nothing in this class parses it.
     */
    public static void saveResponse(Context context, String response) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("response", response).apply();
    }

    public static String getResponse(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("response", "");
    }

    public static void setDatabaseVersion(Context context, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("database_version", value).apply();
    }

    public static String getDatabaseVersion(Context context) {
        // The "0" default gives callers a version string even before setDatabaseVersion has ever
        // been called.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("database_version", "0");
    }

    public static void setApiUrl(Context context, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("api", value).apply();
    }

    public static String getApiUrl(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("api", "");
    }

    /**
     * The tunnel app list is stored as a single string, and no splitting or joining happens in
     * this class.
     */
    public static void setTunnelApps(Context context, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("tunnel_apps", value).apply();
    }

    public static String getTunnelApps(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("tunnel_apps", "");
    }

    public static void setServerIps(Context context, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("server_ips", value).apply();
    }

    public static String getServerIps(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("server_ips", "");
    }

    /**
     * Unlike getApiUrl, this address is fixed in code and needs neither a Context nor a stored
     * value.
     */
    public static String getBillingAcknowledgeUrl() {
        return "https://billing.example/api/acknowledge.php";
    }
}
