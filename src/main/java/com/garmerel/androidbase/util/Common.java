/*
 * Logs through android.util.Log under the shared TAG, with String.valueOf turning a null message
 * into the text "null", and checks e-mail syntax.
 */
package com.garmerel.androidbase.util;

import android.util.Log;
import android.util.Patterns;

/**
 * Logging through android.util.Log under one tag, and small checks.
 */
public class Common {

    /**
     * Public and mutable, so setting it re-tags every later log call.
     */
    public static String TAG = "AndroidBase";

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void i(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void e(Throwable t) {
        Log.e(TAG, String.valueOf(t), t);
    }

    public static boolean isValidEmail(CharSequence target) {
        // Null gives false, and the whole sequence must match Patterns.EMAIL_ADDRESS.
        return target != null && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }
}
