// Stand-in for com.onesignal.OSNotificationAction of the OneSignal Android SDK v4 (not served by any
// registry here): how a notification was acted on.
package com.onesignal;

public class OSNotificationAction {
    public enum ActionType { Opened, ActionTaken }

    private final ActionType type;

    OSNotificationAction(ActionType type) {
        this.type = type;
    }

    public ActionType getType() {
        return type;
    }
}
