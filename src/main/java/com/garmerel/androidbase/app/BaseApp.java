package com.garmerel.androidbase.app;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import java.util.UUID;

/**
 * Base application. me and instance are set first thing in onCreate, so a subclass can use them
 * right after calling super.onCreate().
 */
public class BaseApp extends Application {

    public static BaseApp me;
    public static BaseApp instance;

    /**
     * Name of the SharedPreferences file the app keeps its settings in.
     */
    public static String PREFS_NAME = "androidbase_prefs";

    private static final String PREF_DEVICE_ID = "base_device_id";

    @Override
    public void onCreate() {
        me = this;
        instance = this;
        super.onCreate();
    }

    /**
     * The ANDROID_ID. When the system gives none, a random id is made once and kept in the
     * PREFS_NAME preferences, so the value stays the same between launches. Never null.
     */
    public String getDeviceIdStr() {
        String id = null;
        try {
            id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
        }
        if (id != null && !id.isEmpty()) {
            return id;
        }
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        id = prefs.getString(PREF_DEVICE_ID, "");
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(PREF_DEVICE_ID, id).commit();
        }
        return id;
    }

    /**
     * Maker and model, e.g. "samsung SM-G991B".
     */
    public String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /**
     * Needs me, so only valid after onCreate. Rounded to the nearest pixel.
     */
    public static int dpToPx(int dp) {
        float density = me.getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    /**
     * Screen width in pixels, in the current orientation.
     */
    public static int screenWidth() {
        return me.getResources().getDisplayMetrics().widthPixels;
    }
}
