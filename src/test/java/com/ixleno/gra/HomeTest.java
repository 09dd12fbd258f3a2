/*
 * Tests cover start-up through LandingActivity, the minor and forced upgrade prompts, the bottom
 * tabs for guests and members, the drawer and Back, reporting the push choice, and how receivers
 * and fragments are registered. Some tests change fields on the shared backend store
 * (latestVersion, minimumVersion) inside try/finally, so later tests see the values they started
 * with. started() consumes the next started-activity intent, while peekStarted() only looks at it.
 * Waits therefore use the peek, and assertions take the intent, which also keeps one tab's intent
 * from being seen by the next check.
 */
package com.ixleno.gra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.ixleno.gra.activity.HomeActivity;
import com.ixleno.gra.activity.LandingActivity;
import com.ixleno.gra.activity.LoginActivity;
import com.ixleno.gra.activity.SettingActivity;
import com.ixleno.gra.app.App;
import com.ixleno.gra.app.ServerLink;
import com.ixleno.gra.fragment.CardGridFragment;
import com.ixleno.gra.fragment.FavouriteGridFragment;
import com.ixleno.gra.fragment.NotificationListFragment;
import com.ixleno.gra.fragment.PromotionGridFragment;
import com.ixleno.gra.fragment.SideMenuFragment;
import com.ixleno.gra.fragment.VouchersGridFragment;
import com.ixleno.gra.network.GRAServerTaskListener;
import com.garmerel.androidbase.util.network.ServerTaskManager;
import com.onesignal.OneSignal;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;
import java.util.function.Predicate;

/** Start-up, landing and the home shell. */
public class HomeTest extends MemberSteps {

    /**
     * Drives ServerTaskManager directly, outside any screen. The listener sets done on either
     * outcome, so the wait ends whether the countries request succeeds or fails. The id must then
     * no longer be alive.
     */
    @Test
    public void finishedRequestIsForgottenByItsManager() {
        ServerTaskManager stm = new ServerTaskManager();
        // A one-element array lets the anonymous listener write the flag, since a captured local
        // must be effectively final.
        boolean[] done = {false};
        int id = stm.startGet(ServerLink.SERVER_PREFIX + ServerLink.GET_COUNTRIES, App.me.serverParams(), new GRAServerTaskListener() {
            @Override public void onSuccess(String result) { done[0] = true; }
            @Override public void onError(String code, String msg, String extra) { done[0] = true; }
        });
        waitFor(() -> done[0]);
        assertFalse(stm.isTaskAlive(id));
    }

    @Test
    public void startUpRegistersThePushIdsAndLoadsTheSideMenuAndPromotions() {
        HomeActivity home = startApp();
        // The OneSignal user id must match both stored preferences and the device_token the server
        // recorded for this device id.
        String pushId = OneSignal.getDeviceState().getUserId();
        assertEquals(pushId, App.me.getPref("notificationToken"));
        assertEquals(pushId, App.me.getPref("PUSH_USERID"));
        Map<String, String> device = server.device(App.me.getDeviceIdStr());
        assertEquals(pushId, device.get("device_token"));
        assertEquals("1.35", device.get("client_version"));
        assertTrue(badgeCleared());
        assertNotNull(LandingActivity.recaptchaTasksClient);
        View sideMenu = home.findViewById(R.id.search_fragment_container);
        // The side menu fills in asynchronously, so the test waits for the country text to appear.
        waitFor(() -> find(sideMenu, TextView.class, t -> t.getText().toString().equals("Malaysia")) != null);
        assertEquals(10, ((GridView) home.findViewById(R.id.grid_view)).getAdapter().getCount());
    }

    @Test
    public void gpsIsPolledEveryTenMinutesAndPicksTheMembersCountry() {
        HomeActivity home = startApp();
        // The permission and the last known GPS fix are set after start-up. Moving the main
        // looper's clock on by ten minutes lets a poll due in that span read the fix, so latitude
        // becomes 1.30 within 0.001.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location singapore = new Location(LocationManager.GPS_PROVIDER);
        singapore.setLatitude(1.30);
        singapore.setLongitude(103.85);
        singapore.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) App.me.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, singapore);
        idleFor(10 * 60 * 1000);
        assertEquals(1.30, App.me.latitude, 0.001);

        login(home, "ann@example.com", "Passw0rd!");
        View sideMenu = home.findViewById(R.id.search_fragment_container);
        // After login, the side menu shows the country that matches the Singapore fix.
        waitFor(() -> find(sideMenu, TextView.class, t -> t.getText().toString().equals("Singapore")) != null);
    }

    @Test
    public void minorUpgradeIsOfferedOncePerVersion() {
        String latest = server.store().latestVersion;
        try {
            // This raises the latest version above the reported client version "1.35" but leaves
            // the minimum alone, which gives the minor prompt.
            server.store().latestVersion = "1.40";
            LandingActivity landing = landing();
            AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(landing.getString(R.string.TXT_APP_Msg_update_minor), shadowOf(prompt).getMessage().toString());
            // The negative button declines the update, and Landing goes on to Home.
            prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            waitFor(() -> { idleFor(100); return peekStarted() != null; });
            follow(HomeActivity.class);

            landing();
            // The second launch with the same latest version shows no new dialog, so the latest
            // dialog is still the first prompt.
            assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
            follow(HomeActivity.class);

            // A newer latest version prompts again, and the positive button sends the user to the
            // store.
            server.store().latestVersion = "1.50";
            landing = landing();
            prompt = ShadowAlertDialog.getLatestAlertDialog();
            prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idleFor(100);
            assertStore(landing);
        } finally {
            server.store().latestVersion = latest;
        }
    }

    @Test
    public void forceUpgradeLeavesOnlyTheStore() {
        String minimum = server.store().minimumVersion;
        try {
            // A minimum above the client version forces the upgrade: the prompt can't be cancelled
            // and has no negative button.
            server.store().minimumVersion = "2.0";
            LandingActivity landing = landing();
            AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(landing.getString(R.string.TXT_APP_Msg_update_force), shadowOf(prompt).getMessage().toString());
            assertFalse(shadowOf(prompt).isCancelable());
            assertFalse(prompt.getButton(AlertDialog.BUTTON_NEGATIVE).isShown());
            // Three seconds of looper time with the prompt open must start no activity, so the
            // forced prompt blocks the way into Home.
            idleFor(3000);
            assertNull(started());
            prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idleFor(100);
            assertStore(landing);
        } finally {
            server.store().minimumVersion = minimum;
        }
    }

    @Test
    public void guestTabsSendToLoginAndContactUsOpensTheWebPage() {
        HomeActivity home = startApp();
        for (int i = 1; i <= 4; i++) {
            tab(home, i).performClick();
            // Tabs 1 to 4 send a guest to LoginActivity, while the selection and content stay on
            // tab 0, the promotions.
            assertEquals(LoginActivity.class.getName(), started().getComponent().getClassName());
            assertTrue(tab(home, 0).isSelected());
            assertTrue(content(home) instanceof PromotionGridFragment);
        }
        // Tab 5 opens the contact page as an ACTION_VIEW intent on ServerLink.SHARE_ContactUs.
        tab(home, 5).performClick();
        Intent web = started();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(ServerLink.SHARE_ContactUs, web.getDataString());
        assertTrue(tab(home, 0).isSelected());
    }

    @Test
    public void memberOpensEachTab() {
        HomeActivity home = startApp();
        login(home, "ann@example.com", "Passw0rd!");
        // Index i - 1 holds the fragment class expected for tab i.
        Class<?>[] fragments = {CardGridFragment.class, VouchersGridFragment.class, FavouriteGridFragment.class,
                NotificationListFragment.class};
        for (int i = 1; i <= 4; i++) {
            tab(home, i).performClick();
            idleFor(100);
            assertTrue(fragments[i - 1].isInstance(content(home)));
            assertTrue(tab(home, i).isSelected());
            // Away from the promotions tab, the left button is hidden and the drawer is locked
            // closed. Returning to tab 0 restores both.
            assertEquals(View.GONE, home.findViewById(R.id.btn_left).getVisibility());
            assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, home.mDrawerLayout.getDrawerLockMode(Gravity.LEFT));
        }
        // A member's tabs switch content in place and start no activity.
        assertNull(started());
        tab(home, 0).performClick();
        idleFor(100);
        assertTrue(content(home) instanceof PromotionGridFragment);
        assertEquals(View.VISIBLE, home.findViewById(R.id.btn_left).getVisibility());
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, home.mDrawerLayout.getDrawerLockMode(Gravity.LEFT));
        openSettings(home);
    }

    @Test
    public void topBarOpensTheDrawerAndBackClosesItFirst() {
        HomeActivity home = startApp();
        home.findViewById(R.id.btn_left).performClick();
        // Clicking only starts the drawer's slide; slide() runs its frames so isDrawerOpen
        // reflects the end state.
        slide(home.mDrawerLayout);
        assertTrue(home.mDrawerLayout.isDrawerOpen(Gravity.LEFT));
        home.findViewById(R.id.btn_right).performClick();
        // With the drawer open, the right button does not bring up the guest login panel.
        assertEquals(View.GONE, home.findViewById(R.id.layout_login_module).getVisibility());
        // The first Back closes the drawer without finishing Home; only the second finishes it.
        home.onBackPressed();
        slide(home.mDrawerLayout);
        assertFalse(home.mDrawerLayout.isDrawerOpen(Gravity.LEFT));
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    /** Landing sends the push choice the member made in Settings (memberId + "PREF_Disable_Push"). */
    @Test
    public void landingSendsThePushChoiceMadeInSettings() {
        HomeActivity home = startApp();
        login(home, "ann@example.com", "Passw0rd!");
        String deviceId = App.me.getDeviceIdStr();
        // Waits until the server has recorded the member against this device, so the later userid
        // check reflects a registration that has already happened.
        waitFor(() -> server.device(deviceId).get("userid") != null);
        SettingActivity settings = openSettings(home);
        // The first visible Switch in the settings window is taken as the push toggle, which
        // starts checked.
        Switch push = find(settings.getWindow().getDecorView(), Switch.class, s -> s.getVisibility() == View.VISIBLE);
        assertTrue(push.isChecked());
        push.performClick();
        // Turning the switch off is reported to the server as enable_push "0".
        waitFor(() -> "0".equals(server.device(deviceId).get("enable_push")));

        // A fresh launch sends the stored choice again, so the device keeps enable_push "0" and
        // userid "1001".
        landing();
        follow(HomeActivity.class);
        assertEquals("0", server.device(deviceId).get("enable_push"));
        assertEquals("1001", server.device(deviceId).get("userid"));
    }

    /** Leaving Home and coming back registers no second receiver; a recreated Home keeps one side menu. */
    @Test
    public void homeLeftAndRecreatedKeepsOneReceiverEachAndOneSideMenu() {
        Robolectric.buildActivity(LandingActivity.class).setup();
        waitFor(() -> { idleFor(100); return peekStarted() != null; });
        // Building Home through a controller, rather than with startApp, lets the test drive
        // pause, resume and recreate.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, started()).setup();
        GridView grid = home.get().findViewById(R.id.grid_view);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        // Counting receivers before and after pause/resume shows whether resuming registers a
        // second one.
        long receivers = receivers();
        home.pause().resume();
        assertEquals(receivers, receivers());

        home.recreate();
        // After recreate, restored fragments plus any the new Home adds must still come to exactly
        // one SideMenuFragment.
        assertEquals(1, home.get().getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof SideMenuFragment).count());
    }

    // ---------------------------------------------------------------------------------------------

    private static long receivers() {
        // Counts only registered receivers whose filter includes ACTION_MAIN.
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(r -> r.intentFilter.hasAction(Intent.ACTION_MAIN)).count();
    }

    /** Launches LandingActivity and waits for its answer: an upgrade prompt or the next screen. */
    private static LandingActivity landing() {
        // ShadowAlertDialog keeps the last dialog across launches, so the old one is remembered in
        // order to notice a new one.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        // The wait ends when either a new dialog appears or an activity start is pending.
        waitFor(() -> { idleFor(100); return ShadowAlertDialog.getLatestAlertDialog() != before || peekStarted() != null; });
        return landing;
    }

    /** Runs the drawer's slide frame by frame, as the screen's drawing would. */
    private static void slide(DrawerLayout drawer) {
        // 50 frames of 20 ms give one second of looper time. Each frame calls computeScroll, which
        // steps the drawer's scroller as a draw pass would.
        for (int i = 0; i < 50; i++) {
            idleFor(20);
            drawer.computeScroll();
        }
    }

    /**
     * The upgrade button must open the app's store page and finish Landing.
     */
    private static void assertStore(LandingActivity landing) {
        Intent store = started();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.ixleno.gra", store.getDataString());
        assertTrue(landing.isFinishing());
    }

    private static Intent peekStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
    }

    private static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * True if any broadcast with the badge-count action was sent during the test.
     */
    private static boolean badgeCleared() {
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(i.getAction())) return true;
        }
        return false;
    }

    /**
     * The bottom bar's first child holds the tabs in order: 0 is the promotions tab and 5 is the
     * contact page.
     */
    static View tab(HomeActivity home, int i) {
        return ((ViewGroup) ((ViewGroup) home.findViewById(R.id.layout_bot_tab)).getChildAt(0)).getChildAt(i);
    }

    private static Fragment content(HomeActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.fragment_container_home);
    }

    /**
     * A depth-first search that checks root before its children and returns null when nothing
     * matches. Unlike GraTestBase.find, it also looks inside hidden views.
     */
    static <T extends View> T find(View root, Class<T> cls, Predicate<T> match) {
        if (cls.isInstance(root) && match.test(cls.cast(root))) return cls.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), cls, match);
                if (found != null) return found;
            }
        }
        return null;
    }
}
