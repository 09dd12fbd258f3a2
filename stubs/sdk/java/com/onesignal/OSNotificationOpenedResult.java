// Stand-in for com.onesignal.OSNotificationOpenedResult of the OneSignal Android SDK v4 (not served by any
// registry here): what the opened handler gets: the notification and the action taken on it.
package com.onesignal;

public class OSNotificationOpenedResult {
    private final OSNotification notification;
    private final OSNotificationAction action;

    OSNotificationOpenedResult(OSNotification notification, OSNotificationAction action) {
        this.notification = notification;
        this.action = action;
    }

    public OSNotificationAction getAction() {
        return action;
    }

    public OSNotification getNotification() {
        return notification;
    }
}
