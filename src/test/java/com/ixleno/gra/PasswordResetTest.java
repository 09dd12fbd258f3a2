/*
 * Walks the forgotten-password flow from the login screen against the test server: one address
 * gets an OTP dialog whose code leads to the set-new-password screen, and an e-mail address gets a
 * reset link that can be sent again. Both tests go through forgetPw, which taps the login form's
 * link, fills the first field of the dialog that opens and returns the dialog that answers. The
 * first test changes a stored password, so an @After method puts it back before the next test.
 */
package com.ixleno.gra;

import static com.ixleno.gra.LoginTest.BEN;
import static com.ixleno.gra.LoginTest.BEN_PW;
import static com.ixleno.gra.LoginTest.await;
import static com.ixleno.gra.LoginTest.message;
import static com.ixleno.gra.LoginTest.openLogin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ixleno.gra.activity.LoginActivity;
import com.ixleno.gra.activity.SetNewPasswordActivity;
import com.ixleno.gra.app.App;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import backend.Store;

/** The in-app password reset, from the login form's "Forgot Password?". */
public class PasswordResetTest extends GraTestBase {

    /**
     * Runs after every test because resetByMobileOtpThenLogIn leaves a new password in the shared
     * store, and later logins with BEN_PW would fail. It matches on id 1002 and does nothing if no
     * such member exists.
     */
    @After
    public void restoreBensPassword() {
        for (Store.Member m : server.store().members) if (m.id == 1002) m.password = BEN_PW;
    }

    @Test
    public void resetByMobileOtpThenLogIn() {
        LoginActivity login = openLogin(startApp());
        AlertDialog otp = forgetPw(login, BEN);
        // The subtitle shows the server chose the OTP path for BEN rather than the e-mailed link.
        assertTrue(((TextView) otp.findViewById(R.id.subTitle)).getText().toString().startsWith("An OTP was sent to"));
        ((EditText) otp.findViewById(R.id.input)).setText(server.lastOtpFor(BEN));
        otp.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming the OTP starts SetNewPasswordActivity asynchronously, so the test waits until
        // Robolectric records a started activity before follow builds it.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        SetNewPasswordActivity set = follow(SetNewPasswordActivity.class);
        ViewGroup form = set.findViewById(R.id.layout_container);
        // The form's first two EditTexts in layout order are the new password and its
        // confirmation. editTexts walks the view tree again on each call.
        editTexts(form)[0].setText("Fresh456");
        editTexts(form)[1].setText("Fresh456");
        AlertDialog done = await(() -> tap(form, set.getString(R.string.TXT_ALL_Save)));
        assertEquals("Your password has been updated. Please log in with your new password.", message(done));
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(set::isFinishing);

        // The login screen from the start is still open under the finished screen, so logging in
        // with the new password proves the store took it.
        LoginTest.fill(login, BEN, "Fresh456");
        login.findViewById(R.id.btn_login).performClick();
        waitFor(() -> login.isFinishing() && App.me.isLogined());
    }

    @Test
    public void pendingResetOffersToResend() {
        LoginActivity login = openLogin(startApp());
        AlertDialog mailed = forgetPw(login, "chris@example.com");
        assertEquals("A link to reset your password was sent to chris@example.com", message(mailed));
        // The second request for the same address gets a different answer because the first one is
        // still pending.
        AlertDialog again = forgetPw(login, "chris@example.com");
        assertEquals("A password reset was already requested. Send it again?", message(again).trim());
        // This is kept so the last assertion can show that resending issued a new code.
        String before = server.lastOtpFor("chris@example.com");
        AlertDialog sent = await(() -> again.getButton(AlertDialog.BUTTON_POSITIVE).performClick());
        assertEquals(login.getString(R.string.TXT_MEMBER_Send_Success), message(sent));
        assertTrue(!server.lastOtpFor("chris@example.com").equals(before));
    }

    /** Taps "Forgot Password?", types mobileOrEmail in its dialog, taps Done and returns the answer's dialog. */
    private static AlertDialog forgetPw(LoginActivity login, String mobileOrEmail) {
        // await performs the click and returns the dialog it opens, so the dialog is read only
        // after it is shown.
        Dialog ask = await(() -> login.findViewById(R.id.btn_forget_pw).performClick());
        View root = ask.findViewById(R.id.root);
        editTexts((ViewGroup) root)[0].setText(mobileOrEmail);
        return await(() -> tap(root, login.getString(R.string.TXT_ALL_Done)));
    }

    /**
     * This collects every EditText under root, depth first, in layout order. With none, the array
     * is empty and indexing [0] throws.
     */
    private static EditText[] editTexts(ViewGroup root) {
        List<EditText> found = new ArrayList<>();
        collect(root, found);
        return found.toArray(new EditText[0]);
    }

    private static void collect(View v, List<EditText> found) {
        if (v instanceof EditText) found.add((EditText) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), found);
    }
}
