// Stand-in for com.onesignal.OSNotification of the OneSignal Android SDK v4 (not served by any registry
// here): a received push with its title, body, additional data and launch URL.
package com.onesignal;

import androidx.core.app.NotificationCompat;

import org.json.JSONObject;

public class OSNotification {
    private final String title;
    private final String body;
    private final JSONObject additionalData;
    private final String launchURL;
    NotificationCompat.Extender extender;

    public OSNotification(String title, String body, JSONObject additionalData, String launchURL) {
        this.title = title;
        this.body = body;
        this.additionalData = additionalData;
        this.launchURL = launchURL;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public JSONObject getAdditionalData() {
        return additionalData;
    }

    public String getLaunchURL() {
        return launchURL;
    }

    public OSMutableNotification mutableCopy() {
        return new OSMutableNotification(this);
    }
}
