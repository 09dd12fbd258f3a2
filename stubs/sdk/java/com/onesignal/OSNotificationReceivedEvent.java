// Stand-in for com.onesignal.OSNotificationReceivedEvent of the OneSignal Android SDK v4 (not served by
// any registry here): handed to the service extension; complete(notification) shows that notification,
// complete(null) shows nothing.
package com.onesignal;

import android.content.Context;

public class OSNotificationReceivedEvent {
    private final Context context;
    private final OSNotification notification;
    private boolean completed;

    OSNotificationReceivedEvent(Context context, OSNotification notification) {
        this.context = context;
        this.notification = notification;
    }

    public OSNotification getNotification() {
        return notification;
    }

    public synchronized void complete(OSNotification notification) {
        if (completed) {
            return;
        }
        completed = true;
        if (notification != null) {
            OneSignal.display(context, notification);
        }
    }
}
