/*
 * Checks the profile screen reached from Settings: the member details it shows, switching e-mail
 * and mobile login off and back on through an OTP, editing profile fields and changing the
 * password. Most tests create their own member through newMember and log in as it. Changes
 * therefore land in that member's Store record, which the assertions read directly. Rows are
 * addressed by index through row, with EMAIL and MOBILE taken from MemberSteps and EDIT and
 * CHANGE_PW defined here.
 */
package com.ixleno.gra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixleno.gra.activity.ChangePwActivity;
import com.ixleno.gra.activity.EditProfileActivity;
import com.ixleno.gra.activity.HomeActivity;
import com.ixleno.gra.activity.ProfileActivity;
import com.ixleno.gra.app.App;

import org.junit.Test;

import backend.Store;

/** Profile, opened from the Settings name row: login-type toggles, Edit profile, Change password. */
public class ProfileTest extends MemberSteps {
    /**
     * These are indexes into the profile's rows, counted the same way as the bare indexes 4 to 7
     * below.
     */
    private static final int EDIT = 10, CHANGE_PW = 11;

    private static String value(ProfileActivity p, int i) {
        return ((TextView) row(p, i).findViewById(R.id.txt_value)).getText().toString();
    }

    /**
     * The login-type toggle is the row's subIconImageView. Tapping it switches that login type,
     * and its drawable shows the state.
     */
    private static ImageView toggle(ProfileActivity p, int i) {
        return row(p, i).findViewById(R.id.subIconImageView);
    }

    private static boolean enabled(ProfileActivity p, int i) {
        // A toggle counts as on only when Robolectric reports its drawable was built from
        // btn_login_enable. Any other image counts as off.
        return shadowOf(toggle(p, i).getDrawable()).getCreatedFromResId() == R.drawable.btn_login_enable;
    }

    @Test
    public void danaOpensHerProfileFromTheSettingsNameRow() {
        // This seeded member has both login types on, and rows 4 to 7 hold nationality, residence,
        // first name and last name.
        ProfileActivity profile = openProfile(startAs("dana@example.com", "Manila2024"));
        assertEquals("dana@example.com", value(profile, EMAIL));
        assertEquals("63-9171234567", value(profile, MOBILE));
        assertEquals("Filipino", value(profile, 4));
        assertEquals("United States", value(profile, 5));
        assertEquals("Dana", value(profile, 6));
        assertEquals("Cruz", value(profile, 7));
        assertTrue(enabled(profile, EMAIL) && enabled(profile, MOBILE));
    }

    @Test
    public void emailLoginTurnsOffAndBackOnWithTheEmailedOtp() {
        Store.Member m = newMember();
        ProfileActivity profile = openProfile(startAs(m.email, m.password));
        toggle(profile, EMAIL).performClick();
        waitFor(() -> !enabled(profile, EMAIL));
        // Turning e-mail off leaves loginType "Mobile" in the member's store record.
        assertEquals("Mobile", m.loginType);

        toggle(profile, MOBILE).performClick();  // the only login type left stays on
        // The pause gives the app time to react. No dialog and an unchanged loginType show the tap
        // was refused.
        idleFor(500);
        assertNull(shownDialog());
        assertEquals("Mobile", m.loginType);

        toggle(profile, EMAIL).performClick();
        // Turning e-mail back on sends an OTP to the address. The test waits until the server has
        // recorded it.
        waitFor(() -> server.lastOtpFor(m.email) != null);
        String otp = server.lastOtpFor(m.email);
        // The code entered differs from the real one. The toggle must stay off after the error
        // message.
        enterOtp(wrong(otp));
        assertTrue(awaitMessage().contains("incorrect"));
        assertTrue(!enabled(profile, EMAIL));

        toggle(profile, EMAIL).performClick();
        // Tapping again requests a fresh OTP. Waiting until the last code differs from otp keeps
        // the test from entering the stale one.
        waitFor(() -> !otp.equals(server.lastOtpFor(m.email)));
        enterOtp(server.lastOtpFor(m.email));
        waitFor(() -> enabled(profile, EMAIL));
        assertEquals("Both", m.loginType);
    }

    @Test
    public void mobileLoginTurnsOffAndBackOnWithTheSmsOtp() {
        Store.Member m = newMember();
        ProfileActivity profile = openProfile(startAs(m.email, m.password));
        toggle(profile, MOBILE).performClick();
        waitFor(() -> !enabled(profile, MOBILE));

        toggle(profile, EMAIL).performClick();  // the only login type left stays on
        idleFor(500);
        assertNull(shownDialog());
        assertEquals("Email", m.loginType);

        toggle(profile, MOBILE).performClick();
        TextView hint = awaitDialog().findViewById(R.id.subTitle);
        // The expected hint keeps the stored phone number from index 7 onward and hides the rest
        // behind the fixed masked prefix.
        assertEquals("An OTP has been sent to 63-9******" + m.phoneNumber.substring(7), hint.getText().toString());
        enterOtp(server.lastOtpFor(m.phoneNumber));
        waitFor(() -> enabled(profile, MOBILE));
        assertEquals("Both", m.loginType);
    }

    @Test
    public void editProfileSavesNameNationalityAndGender() {
        Store.Member m = newMember();
        ProfileActivity profile = openProfile(startAs(m.email, m.password));
        row(profile, EDIT).performClick();
        EditProfileActivity edit = follow(EditProfileActivity.class);
        waitFor(() -> row(edit, 2).hasOnClickListeners());  // the drop-down lists have arrived
        assertEquals("Filipino", ((TextView) row(edit, 2).findViewById(R.id.btn)).getText().toString());

        ((ViewGroup) row(edit, 7)).getChildAt(0).performClick();
        assertEquals(edit.getString(R.string.TXT_Msg_Disallow_Change_DOB), awaitMessage());

        // Clearing the first-name row and saving with row 9 must stop at the first-name check
        // before anything is sent.
        type(row(edit, 4), "");
        row(edit, 9).performClick();
        assertEquals("Please enter First Name", awaitMessage());

        type(row(edit, 4), "Danica");
        row(edit, 2).performClick();
        // This opens the nationality list from row 2, and pick(4) returns the list's values with
        // the chosen one at index 4.
        assertEquals("American", pick(4)[4]);
        ((ViewGroup) row(edit, 8)).getChildAt(0).performClick();  // Male
        row(edit, 9).performClick();
        waitFor(edit::isFinishing);
        HomeActivity home = follow(HomeActivity.class);
        assertEquals("American", m.nationality);
        assertEquals("Male", m.gender);
        // App.me.account updates after the save finishes, so the test waits for the new first name
        // before reading the Settings name row.
        waitFor(() -> "Danica".equals(App.me.account.displayFirstName()));
        assertEquals("Danica Cruz", ((TextView) row(openSettings(home), 0).findViewById(R.id.txt_name)).getText().toString());
    }

    @Test
    public void changePasswordChecksTheFieldsAndTheCurrentPassword() {
        Store.Member m = newMember();
        ProfileActivity profile = openProfile(startAs(m.email, m.password));
        row(profile, CHANGE_PW).performClick();
        ChangePwActivity change = follow(ChangePwActivity.class);

        // The confirmation row (row 2) is left empty, so the first save attempt stops at its
        // check.
        type(row(change, 0), "Manila2024");
        type(row(change, 1), "Quezon2025");
        row(change, 3).performClick();
        assertEquals("Please enter Confirm Password", awaitMessage());

        // Fields keep their text between attempts, so row 1 still holds the new password while the
        // current one is wrong.
        type(row(change, 0), "Wrong2024");
        type(row(change, 2), "Quezon2025");
        row(change, 3).performClick();
        assertTrue(awaitMessage().contains("The current password is incorrect."));

        type(row(change, 0), "Manila2024");
        row(change, 3).performClick();
        waitFor(change::isFinishing);
        follow(HomeActivity.class);
        // After the successful change, the store holds the new password.
        assertEquals("Quezon2025", m.password);
    }
}
