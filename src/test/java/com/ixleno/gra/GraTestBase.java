package com.ixleno.gra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.facebook.Session;
import com.ixleno.gra.activity.HomeActivity;
import com.ixleno.gra.activity.LandingActivity;
import com.ixleno.gra.activity.LoginActivity;
import com.ixleno.gra.app.App;
import com.ixleno.gra.util.UtilLang;
import com.ixleno.gra.widget.PasswordView;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/**
 * Runs the app under Robolectric against the backend stand-in. One server serves the whole run,
 * since ServerLink reads the system property gra.server once.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GraTestBase {
    protected static BackendServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        if (server == null) {
            server = new BackendServer(0);
            server.start();
            System.setProperty("gra.server", "http://127.0.0.1:" + server.getPort());
        }
    }

    /**
     * Lets the requests still running come back, so none lands in the next test, and forgets the
     * statics that outlive a Robolectric test but not the app's process: UtilLang's cached language,
     * Landing's reCAPTCHA client, the Facebook SDK's active session and its LocalBroadcastManager
     * (holding this test's receivers).
     */
    @After
    public void cleanUp() throws Exception {
        settle();
        forgetCachedLanguage();
        LandingActivity.recaptchaTasksClient = null;
        Session.setActiveSession(null);
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    protected static void forgetCachedLanguage() throws Exception {
        Field f = UtilLang.class.getDeclaredField("curLocale");
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Idles the main looper until no request thread runs and nothing is due. */
    protected static void settle() {
        waitFor(() -> { idleFor(100); return !requestRunning() && shadowOf(Looper.getMainLooper()).isIdle(); });
    }

    private static boolean requestRunning() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.isAlive() && t.getClass().getName().endsWith("ServerTaskManager$ApiThread")) return true;
        }
        return false;
    }

    /** Lets the main looper and the request threads run until cond holds. */
    protected static void waitFor(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    protected static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The user's way in: the launcher's LandingActivity, then Home once its promotions have loaded. */
    protected static HomeActivity startApp() {
        Robolectric.buildActivity(LandingActivity.class).setup();
        waitFor(() -> { idleFor(100); return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null; });
        HomeActivity home = follow(HomeActivity.class);
        GridView grid = home.findViewById(R.id.grid_view);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        return home;
    }

    /** Logs in from Home's guest panel (top bar's right button, then Login) and waits for the member's home to load. */
    protected static void login(HomeActivity home, String user, String password) {
        home.findViewById(R.id.btn_right).performClick();
        home.findViewById(R.id.btn_login).performClick();
        LoginActivity login = follow(LoginActivity.class);
        ((EditText) login.findViewById(R.id.input_email)).setText(user);
        ((EditText) ((PasswordView) login.findViewById(R.id.input_password)).findViewById(R.id.inputView)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        waitFor(() -> login.isFinishing() && App.me.account != null);
        settle();
    }

    /** The first shown TextView under root whose text is s, or null. */
    static TextView find(View root, String s) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(s)) return (TextView) root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView t = find(((ViewGroup) root).getChildAt(i), s);
            if (t != null) return t;
        }
        return null;
    }

    /** Taps the nearest clickable view around the text s. */
    static void tap(View root, String s) {
        View v = find(root, s);
        assertNotNull("no view shows '" + s + "'", v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }

    /** Starts the activity that the app last asked for, asserting its class. */
    protected static <T extends Activity> T follow(Class<T> cls) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }
}
