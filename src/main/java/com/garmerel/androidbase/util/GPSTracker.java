package com.garmerel.androidbase.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * Reads the newest last known location of the enabled providers. It asks for no updates and no
 * permission: without the location permission canGetLocation is simply false.
 */
public class GPSTracker {

    private final Context mContext;
    private boolean canGetLocation = false;
    private double latitude;
    private double longitude;

    public GPSTracker(Context context) {
        mContext = context;
        updateLocation();
    }

    /**
     * Reads the location again, so a poll sees the latest fix. latitude and longitude keep their
     * previous values when there is none.
     */
    public boolean canGetLocation() {
        updateLocation();
        return canGetLocation;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    private void updateLocation() {
        canGetLocation = false;
        try {
            LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
            if (lm == null) {
                return;
            }
            Location best = null;
            for (String provider : lm.getProviders(true)) {
                Location l = lm.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime())) {
                    best = l;
                }
            }
            if (best != null) {
                latitude = best.getLatitude();
                longitude = best.getLongitude();
                canGetLocation = true;
            }
        } catch (SecurityException e) {
            Common.d("[GPSTracker] No location permission");
        }
    }
}
