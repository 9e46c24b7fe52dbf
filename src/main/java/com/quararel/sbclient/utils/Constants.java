/*
 * Holds shared string keys, default values, port numbers and integer codes as constants, with
 * nested classes for billing plans, billing durations and store product ids. The static final
 * strings and ints are compile-time constants, so they are inlined into the code that uses them,
 * and a changed value only reaches callers once those callers are recompiled.
 */
package com.quararel.sbclient.utils;

public class Constants {

    public final static String CUSTOM_HTTP   = "http";
    public final static String CUSTOM_PAYLOAD   = "customPayload";
    public final static String CUSTOM_NAME   = "customName";
    public final static String CUSTOM_CHOOSE = "choose";

    public final static String PROXY = "proxy";
    public final static String SERVER = "server";
    public final static String USERNAME = "username";
    public final static String PASSWORD = "password";
    public final static String SELECTED_NETWORK = "selectedNetwork";
    public final static String NETWORK = "network";
    public final static String PAYLOAD = "payload";

    public final static String DEFAULT_APPNAME  = "YOUR_APP_NAME";
    public final static String DEFAULT_PASSWORD = "YOUR_DEFAULT_PASSWORD";
    public final static int DEFAULT_TYPEX = 1;

    /**
     * Request parameter names; KEY_PARAM_USERNAME and KEY_PARAM_PASSWORD hold the same text as
     * USERNAME and PASSWORD above but are separate constants, so changing one pair does not change
     * the other.
     */
    public final static String KEY_PARAM_IMEI = "imei";
    public final static String KEY_PARAM_UUID = "uuid";
    public final static String KEY_PARAM_TYPEX = "typex";
    public final static String KEY_PARAM_USERNAME = "username";
    public final static String KEY_PARAM_PASSWORD = "password";
    public final static String KEY_PARAM_APP = "app";
    public final static String KEY_PARAM_DURATION = "duration";
    public final static String KEY_PARAM_PLAN = "plan";
    public final static String KEY_PARAM_USER = "user";
    public final static String KEY_PARAM_MAC = "mac";
    public final static String KEY_PARAM_TOKEN = "purchase_token";
    public final static String KEY_PARAM_PRODUCT = "product_id";

    public final static int HLPORT = 11111;
    public final static int SLPORT = 12222;

    public static final String W = "w";

    /**
     * Connection type codes numbered 0 to 3 with no gaps; any code that stores or compares these
     * ints depends on the exact numbers, so renumbering changes their meaning.
     */
    public static final int DIRECT = 0;
    public static final int HTTP = 1;
    public static final int SOCKS = 2;
    public static final int SSL = 3;

    public static class BillingPlan {
        public final static String PLAN_PURCHASE_RESTORE = "restore";
        public final static String PLAN_FREE = "free";
        public final static String PLAN_PAID = "paid";
    }

    public static class BillingDuration {
        public final static String UNKNOWN = "unknown";
        public final static String ONE_MONTH = "1 month";
        public final static String THREE_MONTHS = "3 months";
        public final static String SIX_MONTHS = "6 months";
        public final static String TWELVE_MONTHS = "12 months";
    }

    /**
     * Store product ids; Utils.getSkuList returns them in the one, three, six, twelve month order
     * of the Utils getters.
     */
    public static class SKUIds {
        public final static String SKU_ONE_MONTH = "sbloccare_1_month_s1";
        public final static String SKU_THREE_MONTHS = "sbloccare_1_month_s2";
        public final static String SKU_SIX_MONTHS = "sbloccare_6_month_s3";
        public final static String SKU_TWELVE_MONTHS = "sbloccare_1_year_s4";
    }
}
