/*
 * Restyles each incoming OneSignal push before it is shown, so it carries the app's icon, name,
 * colour and sound. Tapping it opens LandingActivity with the extras action=goMessageList and
 * isNotification=true. remoteNotificationReceived builds the styled copy through sendNotification
 * and hands it back through the event. The static curActivity is set by GRAFragmentActivity in
 * onResume and cleared in onPause, so it holds the foreground activity or null.
 */
package com.ixleno.gra;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.onesignal.OSMutableNotification;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationReceivedEvent;
import com.onesignal.OneSignal;
import com.garmerel.androidbase.util.Ran;
import com.ixleno.gra.activity.GRAFragmentActivity;
import com.ixleno.gra.activity.LandingActivity;
import com.ixleno.gra.app.App;

public class GRANotificationServiceExtension implements OneSignal.OSRemoteNotificationReceivedHandler {
    static GRAFragmentActivity curActivity;

    public static void setCurActivity(GRAFragmentActivity act) {
        curActivity = act;
    }

    public static GRAFragmentActivity getCurActivity(){
        return curActivity;
    }

    @Override
    public void remoteNotificationReceived(Context context, OSNotificationReceivedEvent event) {
        OSNotification notification=event.getNotification();
        OSMutableNotification mutableNotification=notification.mutableCopy();
        notification.getAdditionalData();
        try {
            // If building the styled copy throws, the unstyled copy made above is still passed to
            // complete, so the push is not dropped.
            mutableNotification=sendNotification(notification);
        } catch (Exception e) {
            e.printStackTrace();
        }
        event.complete(mutableNotification);
    }

    public OSMutableNotification sendNotification(OSNotification notification) throws Exception {
        NotificationManager notificationManager = (NotificationManager) App.me.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent notifyIntent = new Intent( App.me, LandingActivity.class);
        notifyIntent.putExtra("action", "goMessageList");
        notifyIntent.putExtra("isNotification", true);

        // Together, CLEAR_TOP and SINGLE_TOP make an already running LandingActivity receive the
        // intent in onNewIntent, with the activities above it finished, instead of starting a new
        // instance.
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notifyIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(App.me, Ran.ranInt(), notifyIntent, PendingIntent.FLAG_IMMUTABLE);

        OSMutableNotification mutableNotification = notification.mutableCopy();
        // OneSignal runs the extender when it builds the system notification. Auto-cancel removes
        // the notification once the user taps it and the content intent fires.
        mutableNotification.setExtender(builder -> {
            builder.setSmallIcon(R.mipmap.notification_icon_material_design);
            builder.setContentTitle(App.me.getString(R.string.TXT_APP_Name));
            builder.setDefaults(NotificationCompat.DEFAULT_SOUND);
            builder.setColor( App.me.getColor(R.color.main_red));
            builder.setAutoCancel(true);
            builder.setContentIntent(contentIntent);
            return builder;
        });
        return mutableNotification;
    }
}
