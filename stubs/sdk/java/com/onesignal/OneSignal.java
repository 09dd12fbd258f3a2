// Stand-in for the OneSignal Android SDK v4 (com.onesignal:OneSignal, not served by any registry here):
// keeps the context, app id, logcat level, settings and the opened handler; makes a device state whose user
// id is made once and kept; reads the NotificationServiceExtension named in the manifest meta-data
// "com.onesignal.NotificationServiceExtension". With no push service here, two entries drive the push jobs:
// receiveNotification (an incoming push: runs the extension, posts what it completes through
// NotificationManager) and openNotification (a tap: calls the opened handler).
package com.onesignal;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import org.json.JSONObject;

import java.util.Random;
import java.util.UUID;

public class OneSignal {
    private static final String TAG = "OneSignal";
    private static final String EXTENSION_META_DATA = "com.onesignal.NotificationServiceExtension";
    private static final String CHANNEL_ID = "fcm_fallback_notification_channel";

    public enum LOG_LEVEL { NONE, FATAL, ERROR, WARN, INFO, DEBUG, VERBOSE }

    public interface OSNotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenedResult result);
    }

    public interface OSRemoteNotificationReceivedHandler {
        void remoteNotificationReceived(Context context, OSNotificationReceivedEvent event);
    }

    private static Context appContext;
    private static String appId;
    private static LOG_LEVEL logCatLevel = LOG_LEVEL.WARN;
    private static boolean unsubscribeWhenNotificationsDisabled;
    private static OSNotificationOpenedHandler openedHandler;
    private static OSRemoteNotificationReceivedHandler serviceExtension;
    private static final Random random = new Random();

    public static void setLogLevel(LOG_LEVEL logCatLevel, LOG_LEVEL visualLevel) {
        OneSignal.logCatLevel = logCatLevel;
    }

    public static void initWithContext(Context context) {
        appContext = context.getApplicationContext();
        serviceExtension = null;
        try {
            ApplicationInfo info = appContext.getPackageManager()
                    .getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            String className = metaData == null ? null : metaData.getString(EXTENSION_META_DATA);
            if (className != null) {
                serviceExtension = (OSRemoteNotificationReceivedHandler) Class.forName(className)
                        .getDeclaredConstructor().newInstance();
                log(LOG_LEVEL.VERBOSE, "service extension " + className);
            }
        } catch (Exception e) {
            log(LOG_LEVEL.ERROR, "cannot set up the service extension: " + e);
        }
    }

    public static void setAppId(String newAppId) {
        appId = newAppId;
        log(LOG_LEVEL.DEBUG, "app id " + appId);
    }

    public static void setLocationShared(boolean enable) {
    }

    public static void unsubscribeWhenNotificationsAreDisabled(boolean set) {
        unsubscribeWhenNotificationsDisabled = set;
    }

    public static void setNotificationOpenedHandler(OSNotificationOpenedHandler handler) {
        openedHandler = handler;
    }

    /** Null before initWithContext, as in the SDK. The user id is made on the first call and kept. */
    public static OSDeviceState getDeviceState() {
        if (appContext == null) {
            return null;
        }
        SharedPreferences prefs = appContext.getSharedPreferences("OneSignal", Context.MODE_PRIVATE);
        String userId = prefs.getString("userId", null);
        if (userId == null) {
            userId = UUID.randomUUID().toString();
            prefs.edit().putString("userId", userId).apply();
        }
        return new OSDeviceState(userId);
    }

    /**
     * An incoming push: runs the service extension on it (or shows it as it is when there is none).
     * Nothing is shown when the user has notifications off and unsubscribeWhenNotificationsAreDisabled is set.
     */
    public static void receiveNotification(Context context, String title, String body, JSONObject data, String launchUrl) {
        if (unsubscribeWhenNotificationsDisabled && !NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            log(LOG_LEVEL.INFO, "notifications disabled, push dropped");
            return;
        }
        OSNotification notification = new OSNotification(title, body, data, launchUrl);
        OSNotificationReceivedEvent event = new OSNotificationReceivedEvent(context, notification);
        if (serviceExtension != null) {
            serviceExtension.remoteNotificationReceived(context, event);
        } else {
            event.complete(notification);
        }
    }

    /** A tap on a notification: calls the opened handler with the notification and the Opened action. */
    public static void openNotification(OSNotification notification) {
        if (openedHandler != null) {
            openedHandler.notificationOpened(new OSNotificationOpenedResult(notification,
                    new OSNotificationAction(OSNotificationAction.ActionType.Opened)));
        }
    }

    static void display(Context context, OSNotification notification) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Miscellaneous",
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(notification.getTitle())
                .setContentText(notification.getBody())
                .setAutoCancel(true);
        if (notification.extender != null) {
            builder = notification.extender.extend(builder);
        }
        int androidNotificationId = random.nextInt();
        manager.notify(androidNotificationId, builder.build());
        log(LOG_LEVEL.DEBUG, "posted notification " + androidNotificationId);
    }

    private static void log(LOG_LEVEL level, String message) {
        if (level.compareTo(logCatLevel) <= 0) {
            // FATAL..VERBOSE (ordinals 1..6) map onto Log.ASSERT..Log.VERBOSE (7..2).
            Log.println(8 - level.ordinal(), TAG, message);
        }
    }
}
