/*
 * Covers member sign-up from the Login screen's sign-up tab. The user either looks up a reward
 * card or takes the phone route, picks mobile or e-mail OTP in a list dialog, then fills and
 * submits the SignUpManager form and answers the OTP. Helpers at the bottom drive the UI as a user
 * would: `pick` turns a picker wheel and taps Done, `dialog` waits for the latest alert that is
 * not a progress dialog, and `msg` reads that alert and dismisses it. Private managers are reached
 * through ReflectionHelpers. Results are checked on screen and in the test server's members, cards
 * and OTPs.
 */
package com.ixleno.gra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.ixleno.gra.activity.GRAFragmentActivity;
import com.ixleno.gra.activity.LoginActivity;
import com.ixleno.gra.activity.PrivacyActivity;
import com.ixleno.gra.activity.TermsAndConditionActivity;
import com.ixleno.gra.fragment.LoginFragment;
import com.ixleno.gra.manager.SignUpManager;
import com.ixleno.gra.manager.SignUpTypeSelectionManager;
import com.ixleno.gra.widget.DropDownViewItem;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Arrays;
import java.util.function.Supplier;

import backend.Store;

public class SignUpTest extends GraTestBase {
    /**
     * Item positions in the OTP choice dialog, passed to `clickOnItem`: 0 is mobile OTP and 1 is
     * e-mail OTP.
     */
    static final int MOBILE = 0, EMAIL = 1;

    @Test
    public void signsUpWithCardAndMobileOtp() {
        LoginActivity a = openSignUp();
        SignUpManager f = lookUpCard(a, "Resort World Genting", "1000000003", "14", "2", "1992", "556677", MOBILE);
        // the form holds the card member's data, locked
        assertEquals(Arrays.asList("60", "134567890", "farah@example.com", "Farah", "Malaysian", "Malaysia", "14", "2", "1992"),
                Arrays.asList(f.mobileCodeBtnView.getText(), f.mobileTextView.getText(), f.emailTextView.getText(), f.firstNameTextView.getText(),
                        f.nationalityBtnView.getText(), f.residenceBtnView.getText(), f.dateBtnView.getText(), f.monthBtnView.getText(), f.yearBtnView.getText()));
        // The locked fields have their input disabled.
        assertFalse(f.firstNameTextView.edit_input.isEnabled());
        f.nationalityBtnView.getView().performClick();
        // Tapping the locked nationality picker shows the disallow message instead of opening the
        // picker.
        assertEquals(a.getString(R.string.TXT_Msg_Disallow_Nationality), msg());

        setPasswords(f, "Farah2024", "Farah2024");
        f.termsLabelView.getView().performClick();
        f.regBtnView.getView().performClick();
        // The OTP is looked up by country code plus number, so 60 and 134567890 give
        // "60134567890".
        enterOtp(() -> server.lastOtpFor("60134567890"));
        assertEquals(a.getString(R.string.TXT_MEMBER_Login_Success), msg());
        // The login button is back on screen, so sign-up ended on the login tab. `openSignUp`
        // asserts it is absent while sign-up is shown.
        assertNotNull(a.findViewById(R.id.btn_login));
        Store.Member m = member("farah@example.com");
        assertTrue(m.verified);
        // The new member is linked to the looked-up card, which has registered card id 306.
        assertTrue(server.store().cards.stream().anyMatch(c -> c.memberId == m.id && c.regCardId == 306));
    }

    @Test
    public void cardWithoutEmailSignsUpByEmailOtp() {
        LoginActivity a = openSignUp();
        SignUpManager f = lookUpCard(a, "Resort World Sentosa", "2000000002", "8", "8", "1988", "667788", EMAIL);
        // This card has no e-mail on file, so the field is left empty for the user to fill.
        assertEquals("", f.emailTextView.getText());
        assertEquals("91234567", f.mobileTextView.getText());
        f.emailTextView.edit_input.setText("gina.ong@example.com");
        setPasswords(f, "GinaOng88", "GinaOng88");
        f.termsLabelView.getView().performClick();
        f.regBtnView.getView().performClick();
        // With e-mail OTP, the reply is the register-success message rather than a logged-in one.
        assertEquals(a.getString(R.string.TXT_MEMBER_Register_Success), msg());
        assertNotNull(a.findViewById(R.id.btn_login));
        // The OTP went to the typed address.
        assertNotNull(server.lastOtpFor("gina.ong@example.com"));
    }

    @Test
    public void cardLookUpChecksItsFieldsAndTheCard() {
        LoginActivity a = openSignUp();
        // Fields are checked in a fixed order: property, then card number, then PIN.
        SignUpTypeSelectionManager s = ReflectionHelpers.getField(fragment(a), "signUpTypeSelectionManager");
        View register = a.findViewById(R.id.registerButton);
        rejects(register, missing(a, R.string.TXT_GRC_Property_Name));
        pick(s.propertyBtnView, "Resort World Genting");
        rejects(register, missing(a, R.string.TXT_GRC_Card_Number));
        s.cardNumberInputView.edit_input.setText("1000000001");
        rejects(register, missing(a, R.string.TXT_GRC_Drs_Pin));
        pick(s.dateBtnView, "7");
        pick(s.monthBtnView, "5");
        pick(s.yearBtnView, "1990");
        s.pinInputView.edit_input.setText("999999");
        // A wrong PIN gets the server's no-match reason.
        rejects(register, "No card matches this card number, PIN and date of birth.");
        s.pinInputView.edit_input.setText("123456");
        // The correct PIN is refused because the card is already registered.
        rejects(register, "This card is already registered. Please log in.");
    }

    @Test
    public void signsUpByPhoneWithMobileOtp() {
        LoginActivity a = openSignUp();
        SignUpManager f = byPhone(a, MOBILE);
        assertEquals("", f.mobileTextView.getText());
        fillForm(f, "81112233", "Ivy", "Goh");
        f.regBtnView.getView().performClick();
        // The OTP is looked up as 65 + 81112233.
        enterOtp(() -> server.lastOtpFor("6581112233"));
        assertEquals(a.getString(R.string.TXT_MEMBER_Login_Success), msg());
        assertNotNull(a.findViewById(R.id.btn_login));
        Store.Member m = member("ivy.goh@example.com");
        // The stored member keeps the picked code, nationality and gender, and the date of birth
        // in year-month-day form from the day, month and year pickers.
        assertEquals("65 81112233 Singaporean 1995-03-09 Female", m.phoneCountryCode + " " + m.phoneNumber + " " + m.nationality + " " + m.dob + " " + m.gender);
        assertTrue(m.verified);
    }

    @Test
    public void wrongSignUpOtpShowsTheServersReason() {
        LoginActivity a = openSignUp();
        SignUpManager f = byPhone(a, MOBILE);
        fillForm(f, "82223344", "Jon", "Lau");
        f.regBtnView.getView().performClick();
        // An OTP the server rejects shows the server's reason with the attempts left.
        enterOtp(() -> "000000");
        assertEquals("The OTP is incorrect. 2 attempt(s) left.", msg());
        // The login button stays absent, so the user is still in sign-up.
        assertNull(a.findViewById(R.id.btn_login));
    }

    @Test
    public void formChecksEachFieldInTurn() {
        LoginActivity a = openSignUp();
        SignUpManager f = byPhone(a, EMAIL);
        View register = f.regBtnView.getView();
        // Each click stops at the first unmet rule, in this order: terms, code, mobile, its
        // length, e-mail, password, confirmation, nationality, residence, names, then date of
        // birth.
        rejects(register, a.getString(R.string.TXT_MEMBER_Terms_Madatory));
        f.termsLabelView.getView().performClick();
        rejects(register, missing(a, R.string.TXT_MEMBER_Country_Code));
        pick(f.mobileCodeBtnView, "65(Singapore)");
        rejects(register, missing(a, R.string.TXT_MEMBER_Mobile_Number));
        f.mobileTextView.edit_input.setText("12345");
        // Five digits fail the phone length check.
        rejects(register, a.getString(R.string.TXT_MSG_Phone_Length));
        f.mobileTextView.edit_input.setText("83334455");
        rejects(register, missing(a, R.string.TXT_MEMBER_Email_Address));
        f.emailTextView.edit_input.setText("kim.tan@example.com");
        rejects(register, missing(a, R.string.TXT_MEMBER_Password));
        setPasswords(f, "KimTan2024", "");
        rejects(register, missing(a, R.string.TXT_MEMBER_Password_Confirmation));
        setPasswords(f, "KimTan2024", "KimTan2025");
        rejects(register, missing(a, R.string.TXT_MEMBER_Nationality));
        pick(f.nationalityBtnView, "Singaporean");
        rejects(register, missing(a, R.string.TXT_MEMBER_Country_Residence));
        pick(f.residenceBtnView, "Singapore");
        rejects(register, missing(a, R.string.TXT_MEMBER_First_Name));
        f.firstNameTextView.edit_input.setText("Kim");
        rejects(register, missing(a, R.string.TXT_MEMBER_Last_Name));
        f.lastNameTextView.edit_input.setText("Tan");
        rejects(register, missing(a, R.string.TXT_MEMBER_Hint_Dob));
        pick(f.dateBtnView, "9");
        // Neither the year nor the gender is set, yet the next reply is the server's. The form
        // does not stop on either before sending.
        pick(f.monthBtnView, "3");
        // the passwords' match is the server's check
        rejects(register, "The password and confirmation password do not match.");
        // `member` returns null, so the refused sign-up stored no member.
        assertNull(member("kim.tan@example.com"));
    }

    @Test
    public void formLinksOpenPrivacyAndTerms() {
        LoginActivity a = openSignUp();
        SignUpManager f = byPhone(a, MOBILE);
        Spanned text = (Spanned) f.termsLabelView.text.getText();
        // The label's first link opens the privacy document and its second the terms of use.
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        links[0].onClick(f.termsLabelView.text);
        assertTrue(document(follow(PrivacyActivity.class)).endsWith("/GRA/Doc/PrivacyAPI/"));
        links[1].onClick(f.termsLabelView.text);
        assertTrue(document(follow(TermsAndConditionActivity.class)).endsWith("/GRA/Doc/TermsOfUseAPI/"));
    }

    @Test
    public void cardWithoutSomeDetailsLetsTheUserPickThem() {
        // no mobile, nationality, gender or date of birth on file, and a residence the list lacks
        Store.RegCard c = new Store.RegCard();
        c.id = 399; c.number = "9000000001"; c.propertyCode = "RWG"; c.pin = "990011"; c.dob = "";
        c.firstName = "Lia"; c.lastName = "Wong"; c.residence = "Atlantis"; c.email = "lia.wong@example.com";
        server.store().regCards.add(c);
        LoginActivity a = openSignUp();
        SignUpManager f = lookUpCard(a, "Resort World Genting", "9000000001", "1", "1", "1990", "990011", EMAIL);
        pick(f.mobileCodeBtnView, "65(Singapore)");
        f.mobileTextView.edit_input.setText("84445566");
        pick(f.nationalityBtnView, "Singaporean");
        // `pick` with null taps Done on whatever the wheel shows, and the member's stored
        // residence must equal that.
        String residence = pick(f.residenceBtnView, null);  // Done at once: what the wheel shows
        pick(f.dateBtnView, "9");
        pick(f.monthBtnView, "3");
        pick(f.yearBtnView, "1995");
        f.femaleBtnView.getView().performClick();
        setPasswords(f, "LiaWong2024", "LiaWong2024");
        f.termsLabelView.getView().performClick();
        f.regBtnView.getView().performClick();
        assertEquals(a.getString(R.string.TXT_MEMBER_Register_Success), msg());
        Store.Member m = member("lia.wong@example.com");
        assertEquals("65 84445566 Singaporean " + residence + " 1995-03-09 Female",
                m.phoneCountryCode + " " + m.phoneNumber + " " + m.nationality + " " + m.residence + " " + m.dob + " " + m.gender);
    }

    @Test
    public void pickersStoreTheShownCodeAndResidence() {
        Store.CallingCode blank = new Store.CallingCode();
        blank.name = "None"; blank.code = "";
        // Two copies of a calling code with an empty code go in at position 1, and a null
        // residence goes first. The pickers must still store the code and residence of the shown
        // item.
        server.store().callingCodes.addAll(1, Arrays.asList(blank, blank));
        server.store().residences.add(0, null);
        try {
            SignUpManager f = byPhone(openSignUp(), MOBILE);
            pick(f.mobileCodeBtnView, "65(Singapore)");
            pick(f.residenceBtnView, "Singapore");
            assertEquals("65 Singapore", f.mobileCodeBtnView.getText() + " " + f.residenceBtnView.getText());
        } finally {
            // `removeAll` drops both copies of `blank`, and `remove(0)` drops the null residence,
            // so the shared lists are left as they were.
            server.store().callingCodes.removeAll(Arrays.asList(blank));
            server.store().residences.remove(0);
        }
    }

    // Home -> top bar right -> Sign up: the Login screen on its "Sign up now" tab, countries loaded.
    private static LoginActivity openSignUp() {
        android.app.Activity home = startApp();
        // The top bar's right button opens the menu holding Sign up.
        home.findViewById(R.id.btn_right).performClick();
        home.findViewById(R.id.btn_signup).performClick();
        LoginActivity a = follow(LoginActivity.class);
        // A non-null `countriesAllType` marks the end of the countries load, which the pickers
        // need.
        waitFor(() -> fragment(a).countriesAllType != null);
        // During sign-up the login button is absent. Tests later use its return as a sign that
        // sign-up ended.
        assertNull(a.findViewById(R.id.btn_login));
        return a;
    }

    private static LoginFragment fragment(LoginActivity a) {
        return (LoginFragment) a.getSupportFragmentManager().findFragmentById(R.id.fragment_container_home);
    }

    private static SignUpManager lookUpCard(LoginActivity a, String property, String card, String day, String month, String year, String pin, int otp) {
        // The card-lookup manager is a private field of LoginFragment, read by reflection.
        SignUpTypeSelectionManager s = ReflectionHelpers.getField(fragment(a), "signUpTypeSelectionManager");
        pick(s.propertyBtnView, property);
        s.cardNumberInputView.edit_input.setText(card);
        pick(s.dateBtnView, day);
        pick(s.monthBtnView, month);
        pick(s.yearBtnView, year);
        s.pinInputView.edit_input.setText(pin);
        // Register here submits the lookup. On success the OTP choice dialog opens, and
        // `chooseOtp` answers it.
        a.findViewById(R.id.registerButton).performClick();
        return chooseOtp(a, otp);
    }

    private static SignUpManager byPhone(LoginActivity a, int otp) {
        // The phone route needs no lookup fields: Register goes straight to the OTP choice.
        a.findViewById(R.id.signupWithPhoneButton).performClick();
        a.findViewById(R.id.registerButton).performClick();
        return chooseOtp(a, otp);
    }

    private static SignUpManager chooseOtp(LoginActivity a, int otp) {
        // `clickOnItem` picks the OTP method by its position, `MOBILE` or `EMAIL`.
        shadowOf(dialog()).clickOnItem(otp);
        SignUpManager f = ReflectionHelpers.getField(fragment(a), "signUpManager");
        // The sign-up form must be attached to the window, which shows the choice opened it.
        assertTrue(f.getView().isAttachedToWindow());
        return f;
    }

    private static void fillForm(SignUpManager f, String mobile, String first, String last) {
        pick(f.mobileCodeBtnView, "65(Singapore)");
        f.mobileTextView.edit_input.setText(mobile);
        f.emailTextView.edit_input.setText(first.toLowerCase() + "." + last.toLowerCase() + "@example.com");
        setPasswords(f, "Secret2024", "Secret2024");
        pick(f.nationalityBtnView, "Singaporean");
        pick(f.residenceBtnView, "Singapore");
        f.firstNameTextView.edit_input.setText(first);
        f.lastNameTextView.edit_input.setText(last);
        pick(f.dateBtnView, "9");
        pick(f.monthBtnView, "3");
        pick(f.yearBtnView, "1995");
        f.femaleBtnView.getView().performClick();
        f.termsLabelView.getView().performClick();
    }

    private static void setPasswords(SignUpManager f, String password, String confirm) {
        f.passwordTextView.edit_input.setText(password);
        f.confirmPasswordTextView.edit_input.setText(confirm);
    }

    private static void rejects(View register, String message) {
        // Each click's message is read and dismissed, so the next call compares a fresh dialog.
        register.performClick();
        assertEquals(message, msg());
    }

    private static String missing(GRAFragmentActivity a, int field) {
        // The message is the input-field text with the field's label filled in.
        return a.getString(R.string.TXT_MSG_Input_Field, a.getString(field));
    }

    /** Opens a picker, turns its wheel to value (if given) as a user's scroll does, taps Done (the button under the wheel) and returns the value shown. */
    private static String pick(DropDownViewItem item, String value) {
        item.getView().performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ViewGroup root = d.findViewById(R.id.root);
        // The picker dialog's root has the NumberPicker as child 1 and the Done button as child 2.
        NumberPicker p = (NumberPicker) root.getChildAt(1);
        // With null, the index is the wheel's current value; otherwise it is the position of the
        // value among the displayed values.
        int i = value == null ? p.getValue() : Arrays.asList(p.getDisplayedValues()).indexOf(value);
        // An unknown value gives -1 and fails with the value as the message.
        assertTrue(value, i >= 0);
        // `setValue` does not notify the change listener, so the private `setValueInternal` is
        // called with notify true, as a scroll would.
        if (value != null) ReflectionHelpers.callInstanceMethod(p, "setValueInternal", ClassParameter.from(int.class, i), ClassParameter.from(boolean.class, true));
        root.getChildAt(2).performClick();
        // Done must close the picker.
        assertFalse(d.isShowing());
        return p.getDisplayedValues()[i];
    }

    /** The dialog the app shows now, once its request has answered (not the loading one). */
    private static AlertDialog dialog() {
        waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // ProgressDialog is an AlertDialog, so it is skipped to wait for the dialog shown once
            // the request answers.
            return d != null && d.isShowing() && !(d instanceof ProgressDialog);
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String msg() {
        AlertDialog d = dialog();
        // The message is trimmed before comparing.
        String m = shadowOf(d).getMessage().toString().trim();
        // Clicking the positive button dismisses the alert, so the next `dialog()` call waits for
        // a newer one instead of returning this.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return m;
    }

    private static void enterOtp(Supplier<String> otp) {
        AlertDialog d = dialog();
        ((EditText) d.findViewById(R.id.input)).setText(otp.get());
        // OK submits the OTP. The `Supplier` is read only here, after the OTP dialog is up, so the
        // OTP it fetches has already been sent.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static String document(GRAFragmentActivity screen) {
        WebView web = screen.findViewById(R.id.webview);
        // Waits until the web view has loaded a URL, then returns it.
        waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
        return shadowOf(web).getLastLoadedUrl();
    }

    private static Store.Member member(String email) {
        // Matches e-mails ignoring case and returns null when no member has the address.
        for (Store.Member m : server.store().members) if (email.equalsIgnoreCase(m.email)) return m;
        return null;
    }
}
