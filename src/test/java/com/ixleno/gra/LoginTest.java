/*
 * Robolectric tests that drive the login screen by taps against the fake server and check what
 * follows: Settings showing the member, error and resend dialogs, logout back to a guest home, and
 * the logout forced when the server stops accepting the saved token. The static helpers at the
 * bottom are imported by LanguageTest too, so a change to their steps affects both classes. Tests
 * that edit the shared `server.store()` put it back in a finally block so later tests see the same
 * data.
 */
package com.ixleno.gra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.ixleno.gra.activity.HomeActivity;
import com.ixleno.gra.activity.LandingActivity;
import com.ixleno.gra.activity.LoginActivity;
import com.ixleno.gra.activity.SettingActivity;
import com.ixleno.gra.app.App;
import com.ixleno.gra.widget.PasswordView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import backend.Store;

/** Login, logout from Settings, and the forced logout on a 401. */
public class LoginTest extends MemberSteps {
    /**
     * Login name and password of the member most tests sign in as, also imported by LanguageTest.
     */
    static final String BEN = "6587654321", BEN_PW = "Secret123";

    @Test
    public void memberLogsInAndHomeReloadsAsTheirs() {
        assertTrue(shows(content(openSettings(startAs(BEN, BEN_PW))), "Ben Tan"));
    }

    @Test
    public void bearerTokenStaysOutOfTheLog() {
        startAs(BEN, BEN_PW);
        // Builds the exact header text from the saved access_token, so the check fails only if the
        // real token itself was logged. String.valueOf turns a null message into "null" instead of
        // throwing, and the message is passed as the assertion text so a failure prints the
        // offending log line.
        String bearer = "bearer " + App.me.getPref("access_token");
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) assertFalse(item.msg, String.valueOf(item.msg).contains(bearer));
    }

    @Test
    public void accountLoadsWhenGeolocationFailsAtLogin() {
        HomeActivity home = startApp();
        // Copied first so the finally block can restore the shared list even when login throws.
        List<Store.Country> countries = new ArrayList<>(server.store().countries);
        server.store().countries.clear(); // the look-up then answers 500
        try {
            login(home, BEN, BEN_PW);
        } finally {
            server.store().countries.addAll(countries);
        }
        // Passing here shows the account was loaded even though the country look-up failed.
        assertEquals("Ben Tan", App.me.account.displayFullname());
    }

    @Test
    public void emptyFieldsAndWrongPasswordAreShown() {
        LoginActivity login = openLogin(startApp());
        // Expected texts come from resources rather than literals, so they hold in any locale; the
        // empty e-mail is reported before the password, and the second call fills the user to
        // reach the password check.
        assertEquals(login.getString(R.string.TXT_MSG_Input_Field, login.getString(R.string.TXT_MEMBER_Email_Address)),
                message(tapLogin(login, "", "")));
        assertEquals(login.getString(R.string.TXT_MSG_Input_Field, login.getString(R.string.TXT_MEMBER_Password)),
                message(tapLogin(login, BEN, "")));
        // This text comes from the server, not from resources.
        assertEquals("The user name or password is incorrect.", message(tapLogin(login, BEN, "Wrong999")).trim());
        assertFalse(login.isFinishing());
        assertFalse(App.me.isLogined());
    }

    @Test
    public void unverifiedAccountOffersToResendVerification() {
        LoginActivity login = openLogin(startApp());
        AlertDialog offer = tapLogin(login, "chris@example.com", "Welcome1");
        assertTrue(message(offer).startsWith("Your account has not been verified yet."));
        // May be null when no code was sent yet; the two checks below then prove a new, different
        // code was issued by the resend.
        String before = server.lastOtpFor("chris@example.com");
        AlertDialog sent = await(() -> offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick());
        assertEquals(login.getString(R.string.TXT_MEMBER_Send_Success), message(sent));
        assertNotNull(server.lastOtpFor("chris@example.com"));
        assertFalse(server.lastOtpFor("chris@example.com").equals(before));
        assertFalse(App.me.isLogined());
    }

    @Test
    public void logoutFromSettingsRestartsAsGuest() {
        SettingActivity settings = openSettings(startAs(BEN, BEN_PW));
        tap(content(settings), settings.getString(R.string.TXT_MEMBER_Logout));
        assertTrue(settings.isFinishing());
        assertFalse(App.me.isLogined());
        follow(LandingActivity.class);
        idleFor(1000);
        HomeActivity guestHome = follow(HomeActivity.class);
        // For a guest this button reveals the login module instead of opening Settings.
        guestHome.findViewById(R.id.btn_right).performClick();
        assertEquals(View.VISIBLE, guestHome.findViewById(R.id.layout_login_module).getVisibility());
    }

    @Test
    public void rejectedTokenLogsOutAndOpensLogin() {
        HomeActivity home = startApp();
        login(home, BEN, BEN_PW);
        // Deletes every token entry whose value is 1002, so the next member call with the saved
        // token is refused.
        server.store().tokens.values().removeIf(id -> id == 1002);
        // a member call: the first promotion's favourite heart
        GridView grid = home.findViewById(R.id.grid_view);
        waitFor(() -> grid.getAdapter().getCount() > 0);
        // getView with a null convertView builds a fresh row for item 0; tapping its heart makes
        // the member call.
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.btn_fav).performClick();
        // The logout happens on the call's response, not during the click, hence the wait.
        waitFor(() -> !App.me.isLogined());
        LoginActivity login = follow(LoginActivity.class);
        assertNotNull(login.findViewById(R.id.input_email));
    }

    // ---- helpers, shared with the other login and account tests

    static LoginActivity openLogin(HomeActivity home) {
        // Two taps: the top bar button reveals the login module, whose button then starts
        // LoginActivity.
        home.findViewById(R.id.btn_right).performClick();
        home.findViewById(R.id.btn_login).performClick();
        return follow(LoginActivity.class);
    }

    /** Fills the login form, taps Login and returns the dialog it answers with. */
    static AlertDialog tapLogin(LoginActivity login, String user, String password) {
        fill(login, user, password);
        return await(() -> login.findViewById(R.id.btn_login).performClick());
    }

    /**
     * The password text sits in the PasswordView's inner inputView, not in the view with
     * input_password.
     */
    static void fill(LoginActivity login, String user, String password) {
        ((EditText) login.findViewById(R.id.input_email)).setText(user);
        ((EditText) ((PasswordView) login.findViewById(R.id.input_password)).findViewById(R.id.inputView)).setText(password);
    }

    /** Runs the action and waits for the next dialog it shows (other than the loading spinner). */
    @SuppressWarnings("unchecked")
    static <T extends Dialog> T await(Runnable action) {
        // Taken before the action so a dialog left open by an earlier step is not mistaken for the
        // answer.
        Dialog before = ShadowDialog.getLatestDialog();
        action.run();
        waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // The loading spinner is skipped because it appears first while the request is
            // running.
            return d != before && d.isShowing() && !(d instanceof ProgressDialog);
        });
        // The cast is unchecked: a caller asking for the wrong dialog type gets a
        // ClassCastException where the result is used.
        return (T) ShadowDialog.getLatestDialog();
    }

    static String message(AlertDialog d) {
        return shadowOf(d).getMessage().toString();
    }

    static boolean shows(View root, String text) {
        // find returns null when no view under root shows the text.
        return find(root, text) != null;
    }

    static View content(Activity a) {
        // The decor view holds the whole window, so text searches cover the title bar as well as
        // the layout.
        return a.getWindow().getDecorView();
    }
}
