/*
 * Robolectric tests that drive the account screens through the member's own taps, then check what
 * the app shows, what reaches the shared server object and what the account stores. Each test logs
 * a member in, follows the started activity, types into form rows by their index and reads the
 * message shown after each save, so the row indices must match the form layouts. The document
 * pages are checked by the URL their WebView loads. The promotion test also checks how the terms
 * WebView's client routes links, and that overlapping page loads leave no loading dialog showing.
 */
package com.ixleno.gra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.ixleno.gra.activity.BrowserActivity;
import com.ixleno.gra.activity.ChangeEmailActivity;
import com.ixleno.gra.activity.ChangeMobileActivity;
import com.ixleno.gra.activity.ContactActivity;
import com.ixleno.gra.activity.HomeActivity;
import com.ixleno.gra.activity.PrivacyActivity;
import com.ixleno.gra.activity.PromotionDetailActivity;
import com.ixleno.gra.app.App;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import backend.Store;

/**
 * The account screens, reached by the member's taps: change e-mail and mobile from Profile's rows, the
 * contact form from Settings; and the document pages: Privacy (as the sign-up link starts it) and the
 * in-app browser.
 */
public class AccountScreensTest extends MemberSteps {

    /**
     * Points the given intent at cls and runs the activity through setup(), so extras set by the
     * caller reach it.
     */
    private static <T extends Activity> T start(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent.setClass(RuntimeEnvironment.getApplication(), cls)).setup().get();
    }

    /**
     * Text of the view with that id inside the form row at that index.
     */
    private static String text(Activity act, int row, int id) {
        return ((TextView) row(act, row).findViewById(id)).getText().toString();
    }

    @Test
    public void changeEmailSavesTheNewAddress() {
        Store.Member m = newMember();
        // Profile's e-mail row must start ChangeEmailActivity, which follow then picks up.
        row(openProfile(startAs(m.email, m.password)), EMAIL).performClick();
        ChangeEmailActivity change = follow(ChangeEmailActivity.class);
        // The form opens filled with the current address.
        assertEquals(m.email, text(change, 0, R.id.input));

        // An empty field is refused first with its own prompt, then a malformed address with the
        // validity message; only the third save goes through.
        type(row(change, 0), "");
        row(change, 1).performClick();
        assertEquals("Please enter Email", awaitMessage());

        type(row(change, 0), "not-an-address");
        row(change, 1).performClick();
        assertTrue(awaitMessage().contains("Please enter a valid e-mail address."));

        // The "new." prefix keeps the address valid and different from the current one.
        String email = "new." + m.email;
        type(row(change, 0), email);
        row(change, 1).performClick();
        // The save closes the form and returns to Home. The account's display e-mail changes
        // later, so the test waits for it instead of asserting at once.
        waitFor(change::isFinishing);
        follow(HomeActivity.class);
        waitFor(() -> email.equals(App.me.account.displayEmail()));
    }

    @Test
    public void changeMobileSendsTheChosenCallingCodeAndVerifiesTheOtp() {
        Store.Member m = newMember();
        row(openProfile(startAs(m.email, m.password)), MOBILE).performClick();
        ChangeMobileActivity change = follow(ChangeMobileActivity.class);
        ViewGroup line = (ViewGroup) row(change, 0);
        // The calling code button starts at 63, and the number field holds the member's stored
        // phone number.
        assertEquals("63", ((TextView) line.getChildAt(0).findViewById(R.id.btn)).getText().toString());
        assertEquals(m.phoneNumber, ((EditText) line.getChildAt(1).findViewById(R.id.input)).getText().toString());

        // The click is repeated until a dialog shows.
        waitFor(() -> { line.getChildAt(0).performClick(); return shownDialog() != null; });
        // Choosing the second entry, "65(Singapore)", leaves only the code on the button.
        assertEquals("65(Singapore)", pick(1)[1]);
        assertEquals("65", ((TextView) line.getChildAt(0).findViewById(R.id.btn)).getText().toString());
        // Drops the first three digits and puts 8 in front, e.g. "9171234567" becomes "81234567",
        // a different number to change to.
        String number = "8" + m.phoneNumber.substring(3);
        type(line.getChildAt(1), number);
        row(change, 1).performClick();

        // The OTP is kept under the code and number joined with no separator, e.g. "6581234567".
        waitFor(() -> server.lastOtpFor("65" + number) != null);
        String otp = server.lastOtpFor("65" + number);
        enterOtp(wrong(otp));
        assertTrue(awaitMessage().contains("incorrect"));

        row(change, 1).performClick();  // saves again for a fresh OTP
        enterOtp("");
        // An empty OTP is refused with its own prompt.
        assertEquals("Please enter OTP", awaitMessage());
        // Keeps the current code, so the wait below can tell when a new one has been sent.
        String sent = server.lastOtpFor("65" + number);
        row(change, 1).performClick();
        waitFor(() -> !sent.equals(server.lastOtpFor("65" + number)));
        enterOtp(server.lastOtpFor("65" + number));
        waitFor(change::isFinishing);
        follow(HomeActivity.class);
        // The saved mobile shows as the code, a hyphen and the number, e.g. "65-81234567".
        waitFor(() -> ("65-" + number).equals(App.me.account.displayMobile()));
    }

    @Test
    public void contactFormIsFilledFromTheAccountAndSent() {
        // Settings' row at index 4 opens the contact form.
        row(openSettings(startAs("dana@example.com", "Manila2024")), 4).performClick();
        ContactActivity contact = follow(ContactActivity.class);
        // The form fills from the account after it opens, so a non-empty name row marks that the
        // data is in.
        waitFor(() -> text(contact, 2, R.id.input).length() > 0);
        assertEquals("Dana Cruz", text(contact, 2, R.id.input));
        assertEquals("dana@example.com", text(contact, 3, R.id.input));
        assertEquals("Filipino", text(contact, 4, R.id.btn));
        // Row 6 holds the calling code button and the number field side by side.
        ViewGroup line = (ViewGroup) row(contact, 6);
        assertEquals("63", ((TextView) line.getChildAt(0).findViewById(R.id.btn)).getText().toString());
        assertEquals("9171234567", ((EditText) line.getChildAt(1).findViewById(R.id.input)).getText().toString());

        // With the other fields filled from the account, the empty Additional Information field
        // (row 9) is the first one flagged.
        row(contact, 10).performClick();
        assertEquals("Please enter Additional Information", awaitMessage());

        // A malformed address is reported with the same prompt as a missing one.
        type(row(contact, 3), "dana-at-example");
        type(row(contact, 9), "Where can I use my points?");
        row(contact, 10).performClick();
        assertEquals("Please enter Email Address", awaitMessage());

        // Once the address is valid again, the form sends and returns to Home.
        type(row(contact, 3), "dana@example.com");
        row(contact, 10).performClick();
        assertEquals(contact.getString(R.string.TXT_MSG_Contact_Us_Successfully), awaitMessage());
        follow(HomeActivity.class);
    }

    @Test
    public void privacyPageShowsTheDocumentForTheResidence() {
        startApp();
        // Without the isUs extra the general privacy document loads; with isUs true, the US one.
        assertTrue(loadedUrl(start(PrivacyActivity.class, new Intent())).endsWith("/GRA/Doc/PrivacyAPI/"));
        assertTrue(loadedUrl(start(PrivacyActivity.class, new Intent().putExtra("isUs", true))).endsWith("/GRA/Doc/PrivacyUSAPI/"));
    }

    @Test
    public void termsLinkInAPromotionOpensTheInAppBrowser() {
        HomeActivity home = startApp();
        GridView grid = home.findViewById(R.id.grid_view);
        // Clicking the first cell the grid adapter builds opens that promotion's detail page.
        grid.getAdapter().getView(0, null, grid).performClick();
        PromotionDetailActivity detail = follow(PromotionDetailActivity.class);
        ViewGroup form = detail.findViewById(R.id.layout_container);
        WebView terms = null;
        // The terms WebView can sit inside any child of the form; if there are several, the last
        // one wins.
        for (int i = 0; i < form.getChildCount(); i++) {
            WebView w = form.getChildAt(i).findViewById(R.id.webview);
            if (w != null) terms = w;
        }
        WebView web = terms;
        // Waits for the page to install its WebViewClient, then checks that the loaded HTML holds
        // the terms link.
        waitFor(() -> shadowOf(web).getWebViewClient() != null);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("https://www.loyalty.example/terms-of-use/"));

        WebViewClient client = shadowOf(web).getWebViewClient();
        // True means the app handles the link itself: it opens BrowserActivity on the members
        // site's terms document, not on the link's own URL.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://www.loyalty.example/terms-of-use/"));
        BrowserActivity browser = follow(BrowserActivity.class);
        assertEquals("https://members.loyalty.example/GRA/Doc/TermsOfUseAPI/", loadedUrl(browser));

        // A mail link with no mail app opens nothing, and a link that only mentions mailto: loads in place.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With checkActivities on, starting an activity that nothing can handle would throw, so
        // this shows the mail link is taken without a crash.
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:club@loyalty.example"));
        String share = "https://www.loyalty.example/share?to=mailto:club@loyalty.example";
        // The link only mentions mailto: and is not a mail link, so it is loaded into the same
        // WebView.
        assertTrue(client.shouldOverrideUrlLoading(web, share));
        assertEquals(share, shadowOf(web).getLastLoadedUrl());

        // A page that starts before the last one finished leaves no loading dialog behind.
        WebView page = browser.findViewById(R.id.webview);
        WebViewClient pages = shadowOf(page).getWebViewClient();
        // A second start comes before the first page has finished, then a single finish follows.
        pages.onPageStarted(page, "https://members.loyalty.example/GRA/Doc/TermsOfUseAPI/", null);
        Dialog first = ShadowDialog.getLatestDialog();
        pages.onPageStarted(page, "https://members.loyalty.example/GRA/Doc/TermsOfUseAPI/zh-TW", null);
        pages.onPageFinished(page, "https://members.loyalty.example/GRA/Doc/TermsOfUseAPI/zh-TW");
        // Both the first dialog and the latest one are checked, since the second start may have
        // shown a new dialog.
        assertFalse(first.isShowing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
