// Stand-in for com.google.android.gms.analytics.GoogleAnalytics of Google Analytics v4 for Android
// (play-services-analytics, not served by any registry here): one instance per process that makes trackers.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private final Context context;

    private GoogleAnalytics(Context context) {
        this.context = context;
    }

    /** One instance per application (a new Application, as in each Robolectric test, gets its own). */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new GoogleAnalytics(context.getApplicationContext());
        }
        return instance;
    }

    /** Makes a tracker configured by the XML resource xmlResId (its "ga_trackingId" string). */
    public Tracker newTracker(int xmlResId) {
        return new Tracker(Tracker.readTrackingId(context, xmlResId));
    }
}
