package com.quararel.sbclient.handlers;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A named shared preferences file, opened to "edit" or to "read".
 */
public class PrefManager {
    private final SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    public PrefManager(Context context, String name, String mode) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        if (mode.equals("edit")) {
            editor = preferences.edit();
        }
    }

    public void SaveStringData(String key, String value) {
        editor.putString(key, value).apply();
    }

    /**
     * Returns "" for a key that was never saved.
     */
    public String ReadString(String key) {
        return preferences.getString(key, "");
    }
}
