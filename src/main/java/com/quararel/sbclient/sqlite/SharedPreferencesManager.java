/*
 * Keeps one static SharedPreferences handle, opened privately by init, through which setString
 * writes asynchronously with apply; calling setString before init throws NullPointerException.
 */
package com.quararel.sbclient.sqlite;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App-wide string settings; init must be called before setString.
 */
public class SharedPreferencesManager {
    private static SharedPreferences preferences;

    public static void init(Context context) {
        // The application context is used so the static field never holds the Context that was
        // passed in.
        preferences = context.getApplicationContext().getSharedPreferences("sbclient", Context.MODE_PRIVATE);
    }

    public static void setString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }
}
