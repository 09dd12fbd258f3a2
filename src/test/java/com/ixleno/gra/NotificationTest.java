/*
 * Tests for the member's notifications tab, the system notification posted when a push arrives,
 * and what opening a push starts. The list test adds three messages for member 1001 to the shared
 * store and removes them in finally; the push tests call OneSignal's receive and open entry points
 * directly and read the results through Robolectric's shadows of the notification manager and the
 * started intents. showsPromotion ties each promotion check to promotion 102, whose title PROMO
 * must appear on the detail screen.
 */
package com.ixleno.gra;

import static com.ixleno.gra.HomeTest.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.ixleno.gra.activity.HomeActivity;
import com.ixleno.gra.activity.LandingActivity;
import com.ixleno.gra.activity.PromotionDetailActivity;
import com.ixleno.gra.app.App;
import com.onesignal.OSNotification;
import com.onesignal.OneSignal;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import backend.Store;

/** Notifications and push. */
public class NotificationTest extends GraTestBase {
    /**
     * Title of promotion 102; showsPromotion waits for this text to appear.
     */
    static final String PROMO = "One night stay at Genting Grand";

    @Test
    public void notificationsTabShowsEachMessageAndOpensItsPromotionOrLink() {
        // Each message goes in at index 0, so after these three the list reads link, deal, blank,
        // which is why rows 0, 1 and 2 are checked in that order.
        Store.Notification blank = message(null, 102, null);
        // The source holds a backslash and an n, not a newline; the row is expected to show a real
        // line break.
        Store.Notification deal = message("Flash deal today\\nTap to see it.", 102, null);
        // A link keeps every ".0" in it; only promotion ids are trimmed.
        Store.Notification link = message("Read more on our site.", null, "https://www.loyalty.example/v1.0/offers.0.html");
        try {
            HomeActivity home = startApp();
            login(home, "ann@example.com", "Passw0rd!");
            tab(home, 4).performClick();
            idleFor(100);
            ListView list = home.findViewById(R.id.list_view);
            // At least three rows are needed for the added messages; the idle afterwards lets the
            // list lay out children so getChildAt works.
            waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 3);
            idleFor(100);

            assertEquals("Read more on our site.", text(list.getAdapter().getView(0, null, list)));
            assertEquals("Flash deal today\nTap to see it.", text(list.getAdapter().getView(1, null, list)));

            list.getChildAt(1).performClick();
            assertEquals("102", showsPromotion().getIntent().getStringExtra("targetId"));

            list.getChildAt(0).performClick();
            Intent web = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, web.getAction());
            assertEquals("https://www.loyalty.example/v1.0/offers.0.html", web.getDataString());

            // A message without content, bound into the link's recycled row, shows empty and opens its own promotion.
            android.view.View row = list.getAdapter().getView(2, list.getChildAt(0), list);
            // Passing the link's row as convertView checks that binding clears the old text and
            // replaces the old click target.
            assertEquals("", text(row));
            row.performClick();
            assertEquals("102", showsPromotion().getIntent().getStringExtra("targetId"));
        } finally {
            // Removed whatever the outcome so other tests see Ann's original list.
            server.store().notifications.remove(blank);
            server.store().notifications.remove(deal);
            server.store().notifications.remove(link);
        }
    }

    @Test
    public void incomingPushIsPostedAndItsTapOpensTheNotificationsTab() {
        HomeActivity home = startApp();
        login(home, "ann@example.com", "Passw0rd!");

        // The push title "Club news" is not kept: the posted notification is titled with the app
        // name.
        OneSignal.receiveNotification(App.me, "Club news", "Your points were updated.", null, null);
        NotificationManager nm = (NotificationManager) App.me.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        Notification posted = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(R.mipmap.notification_icon_material_design, posted.getSmallIcon().getResId());
        assertEquals(App.me.getString(R.string.TXT_APP_Name), posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(App.me.getColor(R.color.main_red), posted.color);
        // Bit test: the auto-cancel flag must be set among any others.
        assertTrue((posted.flags & Notification.FLAG_AUTO_CANCEL) != 0);

        PendingIntent tap = posted.contentIntent;
        assertEquals("goMessageList", shadowOf(tap).getSavedIntent().getStringExtra("action"));
        try {
            // send's checked CanceledException is rethrown as an AssertionError so the method
            // needs no throws clause and the test fails with the cause.
            tap.send();
        } catch (PendingIntent.CanceledException e) {
            throw new AssertionError(e);
        }
        follow(LandingActivity.class);
        // Landing starts the next screen after a delay, so time is advanced in 100 ms steps until
        // an activity start is queued.
        waitFor(() -> { idleFor(100); return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null; });
        HomeActivity messages = follow(HomeActivity.class);
        assertTrue(tab(messages, 4).isSelected());
        ListView list = messages.findViewById(R.id.list_view);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
    }

    @Test
    public void openingAPushShowsItsPromotion() throws Exception {
        startApp();
        // The promotion id travels as the string "102" in the push's extra data.
        OneSignal.openNotification(new OSNotification(null, "A deal for you", new JSONObject().put("promoID", "102"), null));
        PromotionDetailActivity detail = showsPromotion();
        assertEquals("102", detail.getIntent().getStringExtra("targetId"));
        assertTrue((detail.getIntent().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void aPushLaunchUrlWinsOverItsPromotionAndAPushWithNeitherOpensNothing() throws Exception {
        startApp();
        OneSignal.openNotification(new OSNotification(null, "See this", new JSONObject().put("promoID", "102"),
                "https://www.loyalty.example/#!promotions"));
        Intent web = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://www.loyalty.example/#!promotions", web.getDataString());

        // After the previous start was taken by getNextStartedActivity, null here means this push,
        // with neither promoID nor a launch URL, started nothing.
        OneSignal.openNotification(new OSNotification(null, "Hello", new JSONObject().put("campaign", "x"), null));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    // ---------------------------------------------------------------------------------------------

    /** A message for Ann, put first in her list. */
    private static Store.Notification message(String content, Integer promoId, String url) {
        Store.Notification n = new Store.Notification();
        n.memberId = 1001;
        n.content = content;
        n.promoId = promoId;
        n.url = url;
        server.store().notifications.add(0, n);
        return n;
    }

    /** Opens the promotion detail the app started and waits until it shows promotion 102. */
    private static PromotionDetailActivity showsPromotion() {
        PromotionDetailActivity detail = follow(PromotionDetailActivity.class);
        waitFor(() -> HomeTest.find(detail.getWindow().getDecorView(), TextView.class,
                t -> t.getText().toString().equals(PROMO)) != null);
        return detail;
    }

    /**
     * Reads the row's message label; a message with null content is expected to show "".
     */
    private static String text(android.view.View row) {
        return ((TextView) row.findViewById(R.id.pushContentLabel)).getText().toString();
    }
}
