/*
 * Sends HTTP requests to the app's server addresses and returns the answer through a listener.
 * getApiUrl sends a GET, while login and billingAcknowledgement build ordered forms and POST them
 * URL-encoded. All three go through request, which starts a new thread for each call. Listener
 * methods run on that worker thread, so a caller that touches views must switch to the main thread
 * itself. The single instance keeps no state between calls.
 */
package com.quararel.sbclient.api.model;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.quararel.sbclient.R;
import com.quararel.sbclient.handlers.Utils;
import com.quararel.sbclient.manager.UserManager;
import com.quararel.sbclient.utils.Constants;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Talks to the app's servers. Every request runs on a thread of its own and answers there:
 * onSuccess with the body of a 200 answer, onFailure for any other answer or an I/O error.
 */
public class ApiManager {
    private static final String TAG = "ApiManager";
    /**
     * Created when the class loads; getInstance returns this same object every time.
     */
    private static final ApiManager instance = new ApiManager();

    public interface OnApiResultListener {
        void onSuccess(String data);

        void onFailure();
    }

    public static ApiManager getInstance() {
        return instance;
    }

    /**
     * Fetches the remote configuration from the address in the config_url setting.
     */
    public void getApiUrl(Activity activity, OnApiResultListener listener) {
        request(activity.getString(R.string.config_url), null, listener);
    }

    public void login(Context context, String username, OnApiResultListener listener) {
        // LinkedHashMap keeps insertion order, so the fields are sent in the order they are put
        // here.
        Map<String, String> form = new LinkedHashMap<>();
        form.put(Constants.KEY_PARAM_USERNAME, username);
        form.put(Constants.KEY_PARAM_PASSWORD, Constants.DEFAULT_PASSWORD);
        form.put(Constants.KEY_PARAM_IMEI, com.quararel.sbclient.utils.Utils.getImei(context, true));
        form.put(Constants.KEY_PARAM_UUID, com.quararel.sbclient.utils.Utils.getImei(context, false));
        form.put(Constants.KEY_PARAM_MAC, Utils.getMACAddress("wlan0"));
        form.put(Constants.KEY_PARAM_APP, Constants.DEFAULT_APPNAME);
        form.put(Constants.KEY_PARAM_TYPEX, String.valueOf(Constants.DEFAULT_TYPEX));
        request(UserManager.getApiUrl(context), form, listener);
    }

    public void billingAcknowledgement(Context context, String purchaseToken, String planDuration,
                                       String emailId, String productId, OnApiResultListener listener) {
        Map<String, String> form = new LinkedHashMap<>();
        form.put(Constants.KEY_PARAM_USER, emailId);
        form.put(Constants.KEY_PARAM_DURATION, planDuration);
        // The plan field is the paid plan whatever duration is passed.
        form.put(Constants.KEY_PARAM_PLAN, Constants.BillingPlan.PLAN_PAID);
        form.put(Constants.KEY_PARAM_TOKEN, purchaseToken);
        form.put(Constants.KEY_PARAM_PRODUCT, productId);
        request(UserManager.getBillingAcknowledgeUrl(), form, listener);
    }

    /**
     * GETs the address, or POSTs the form when there is one.
     */
    private void request(final String address, final Map<String, String> form, final OnApiResultListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String body;
                try {
                    // Any failure from here down, such as a malformed address or a timeout, is
                    // caught at the end and becomes onFailure.
                    HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
                    // 15 s to connect and 15 s between reads; a slower server ends in onFailure.
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(15000);
                    if (form != null) {
                        StringBuilder query = new StringBuilder();
                        for (Map.Entry<String, String> entry : form.entrySet()) {
                            // An ampersand goes before every pair but the first. For example, key
                            // "a b" with value 1 and key c with value x&y encode to a+b=1&c=x%26y.
                            if (query.length() > 0) query.append('&');
                            query.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                                    .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
                        }
                        // doOutput makes the connection send the body as a POST. Without a form
                        // the request stays a GET.
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        try (OutputStream out = connection.getOutputStream()) {
                            out.write(query.toString().getBytes(StandardCharsets.UTF_8));
                        }
                    }
                    // Any status but 200, even another 2xx such as 204, counts as a failure, and
                    // the body is never read.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        Log.e(TAG, "request: " + address + " answered " + connection.getResponseCode());
                        listener.onFailure();
                        return;
                    }
                    // The whole body is gathered in 4 KB chunks before decoding, so a multi-byte
                    // UTF-8 character split across two chunks still decodes correctly.
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    try (InputStream in = connection.getInputStream()) {
                        byte[] buffer = new byte[4096];
                        for (int n; (n = in.read(buffer)) != -1; ) {
                            bytes.write(buffer, 0, n);
                        }
                    }
                    body = bytes.toString("UTF-8");
                } catch (Exception e) {
                    Log.e(TAG, "request: " + address, e);
                    listener.onFailure();
                    return;
                }
                // Runs after the try, so an exception thrown inside onSuccess is not caught here
                // and does not also trigger onFailure.
                listener.onSuccess(body);
            }
        }).start();
    }
}
