/*
 * Static helpers for an Android app: a network check, the list of store product ids from
 * Constants, a device identifier kept through UserManager, a Google Play services check and hiding
 * the soft keyboard. The class keeps no state of its own, and getImei is the only method here that
 * reads and writes stored data, through UserManager.getUuid and saveUuid.
 */
package com.quararel.sbclient.utils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.quararel.sbclient.manager.UserManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Utils {

    public static boolean isConnected(Context context) {
        if (context == null) return false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            // From API 29 the active network's capabilities are checked, and cellular, Wi-Fi or
            // Ethernet transport counts as connected; a null result or any other transport falls
            // through to false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                NetworkCapabilities networkCapabilities = cm.getNetworkCapabilities(cm.getActiveNetwork());
                if (networkCapabilities != null) {
                    if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
                        return true;
                    else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
                        return true;
                    else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
                        return true;
                }
            } else {
                // Older releases query the Wi-Fi and mobile networks by their legacy types; an
                // exception is printed and the method then returns false.
                try {
                    NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    NetworkInfo mcon = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                    if (wifi != null && wifi.isConnected())
                        return true;
                    else if (mcon != null && mcon.isConnected())
                        return true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * The four plan getters only forward the Constants.SKUIds values.
     */
    public static String get1MonthPlan() {
        return Constants.SKUIds.SKU_ONE_MONTH;
    }

    public static String get3MonthPlan() {
        return Constants.SKUIds.SKU_THREE_MONTHS;
    }

    public static String get6MonthPlan() {
        return Constants.SKUIds.SKU_SIX_MONTHS;
    }

    public static String get1YearPlan() {
        return Constants.SKUIds.SKU_TWELVE_MONTHS;
    }

    /**
     * Builds a new list on each call, so a caller may change it without affecting later calls.
     */
    public static List<String> getSkuList() {
        List<String> skuList = new ArrayList<>();
        skuList.add(get1MonthPlan());
        skuList.add(get3MonthPlan());
        skuList.add(get6MonthPlan());
        skuList.add(get1YearPlan());
        return skuList;
    }

    // Returns the stored device id (created from ANDROID_ID or a random UUID on first use),
    // or a freshly read ANDROID_ID when necessary is set.
    public static String getImei(Context context, boolean necessary) {
        String imei;
        String uuID = UserManager.getUuid(context);
        // An empty stored id means none is saved yet; a null return from getUuid would throw here.
        if (uuID.equals("")) {
            try {
                // ANDROID_ID is preferred; if it is empty or the lookup throws, a random UUID is
                // used, and either value is saved so later calls reuse it.
                String base_uuid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                if (TextUtils.isEmpty(base_uuid)) {
                    base_uuid = UUID.randomUUID().toString();
                }
                uuID = base_uuid;
            } catch (Exception exc) {
                uuID = UUID.randomUUID().toString();
            }
            UserManager.saveUuid(context, uuID);
        }

        // When necessary is set, ANDROID_ID is read again and the stored id is ignored; its random
        // fallback is never saved, so two such calls can differ when ANDROID_ID is unavailable.
        if (necessary) {
            String androidId;
            try {
                androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                if (TextUtils.isEmpty(androidId)) {
                    androidId = UUID.randomUUID().toString();
                }
            } catch (Exception exc) {
                androidId = UUID.randomUUID().toString();
            }
            imei = androidId;
        } else {
            imei = uuID;
        }

        return imei;
    }

    public static boolean isPlayServiceAvailable(Context context) {
        // Any result other than SUCCESS counts as unavailable.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        // When nothing has focus a new View is created, but an unattached View has no window
        // token.
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
