/*
 * Collects the device facts that requests carry, namely the secure ANDROID_ID, the SDK level and
 * the model, and turns a reply string from the server into a JSONObject for the caller to read.
 */
package com.jalleria.android.deals.api;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device facts for the claim and share requests, and parsing of the server's replies.
 */
public class Utils {
    private static final String LOG_TAG = "ASHQ_REBATE::Utils";

    /**
     * Reads the secure setting ANDROID_ID, which is sent as the device id;
     * Settings.Secure.getString gives null when the setting is absent.
     */
    protected static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The context is not used; Build.VERSION.SDK is the API level as a string.
     */
    protected static String getOsLevel(Context context) {
        return Build.VERSION.SDK;
    }

    protected static String getDeviceType(Context context) {
        return Build.MODEL;
    }

    /**
     * An empty or non-JSON reply, such as the "" that HttpHelper returns on failure, gives an
     * empty object, so the caller reads no status.
     */
    protected static JSONObject strToJSONObject(String str) {
        try {
            return new JSONObject(str);
        } catch (JSONException e) {
            ExceptionLogger.log(LOG_TAG, e);
            return new JSONObject();
        }
    }
}
