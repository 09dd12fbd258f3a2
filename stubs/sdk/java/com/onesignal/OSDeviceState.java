// Stand-in for com.onesignal.OSDeviceState of the OneSignal Android SDK v4 (not served by any registry here):
// the device's push subscription state; its user id is made once and kept by OneSignal.getDeviceState().
package com.onesignal;

public class OSDeviceState {
    private final String userId;

    OSDeviceState(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
