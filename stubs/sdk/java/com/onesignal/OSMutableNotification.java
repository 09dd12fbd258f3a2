// Stand-in for com.onesignal.OSMutableNotification of the OneSignal Android SDK v4 (not served by any
// registry here): a copy of a notification whose display a NotificationCompat.Extender changes.
package com.onesignal;

import androidx.core.app.NotificationCompat;

public class OSMutableNotification extends OSNotification {

    OSMutableNotification(OSNotification notification) {
        super(notification.getTitle(), notification.getBody(), notification.getAdditionalData(), notification.getLaunchURL());
        extender = notification.extender;
    }

    public void setExtender(NotificationCompat.Extender extender) {
        this.extender = extender;
    }
}
