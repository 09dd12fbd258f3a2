/*
 * Exercises the home screen's promotions grid and PromotionDetailActivity against the test server.
 * It covers paging and pull-to-refresh for a guest, the guest login panel, detail sections and
 * sharing, a promotion with several lines, and error answers. Detail screens open either from a
 * grid cell or through OneSignal.openNotification with a promoID in the notification data. Errors
 * are forced by changing a Store promotion, restored in a finally block, or by queueing a one-off
 * answer with answerNext.
 */
package com.ixleno.gra;

import static com.ixleno.gra.PromoUi.cell;
import static com.ixleno.gra.PromoUi.cellText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.ixleno.gra.activity.HomeActivity;
import com.ixleno.gra.activity.LoginActivity;
import com.ixleno.gra.activity.PromotionDetailActivity;
import com.ixleno.gra.app.App;
import com.ixleno.gra.app.ServerLink;
import com.onesignal.OSNotification;
import com.onesignal.OneSignal;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import backend.Store;

/** The promotions tab and the promotion detail. */
public class PromotionsTest extends GraTestBase {

    @Test
    public void guestScrollsForMorePagesAndPullsToRefresh() throws Exception {
        HomeActivity home = startApp();
        GridView grid = home.findViewById(R.id.grid_view);
        assertEquals("Table games starter pack", cellText(grid, 0, R.id.txt_desc));
        assertEquals("100", cellText(grid, 0, R.id.txt_value));
        assertEquals("MYRGP", cellText(grid, 0, R.id.txt_type));
        // A guest's cells hide the favourite button.
        assertEquals(View.GONE, grid.getChildAt(0).findViewById(R.id.btn_fav).getVisibility());
        // The first page holds ten promotions, and later pages load as the grid scrolls to its
        // last cell.
        assertEquals(10, grid.getAdapter().getCount());

        // A next page that fails (here the server errs on a promotion without images) is asked for again.
        Store.Promotion buffet = server.store().promotions.stream().filter(p -> p.name.equals("Buffet for two at Coffee Terrace")).findFirst().get();
        // The original list is kept so the finally block can put it back even if the wait fails,
        // and later tests see the seeded promotion.
        List<String> images = buffet.images;
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        try {
            buffet.images = new ArrayList<>();
            // Scrolling to the last cell asks for the next page. With the images emptied the
            // server errs, and a new alert dialog is the sign the failure arrived.
            grid.setSelection(9);
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        } finally {
            buffet.images = images;
        }
        // Scrolling away and back to the last cell asks for the same page again, now with the
        // images restored. It loads, taking the count from 10 to 12.
        grid.setSelection(0);
        idleFor(200);
        grid.setSelection(9);
        waitFor(() -> grid.getAdapter().getCount() == 12);
        assertEquals("Buffet for two at Coffee Terrace", cellText(grid, 11, R.id.txt_desc));
        assertEquals("Popular", cellText(grid, 11, R.id.txt_expired));

        grid.setSelection(0);
        idleFor(200);
        // The grid is back at the top before the pull. pullToRefresh drags the layout down and
        // ends the spinner's animation by hand. The refresh drops the second page, leaving the
        // first ten.
        PromoUi.pullToRefresh((SwipeRefreshLayout) home.findViewById(R.id.swipe_container));
        waitFor(() -> grid.getAdapter().getCount() == 10);
        assertEquals("Table games starter pack", cellText(grid, 0, R.id.txt_desc));
    }

    @Test
    public void guestPanelFromTheRightButtonOpensLoginOrSignUp() {
        HomeActivity home = startApp();
        // The right top button toggles the hidden login panel open and closed.
        View panel = home.findViewById(R.id.layout_login_module);
        assertEquals(View.GONE, panel.getVisibility());
        home.findViewById(R.id.btn_right).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        home.findViewById(R.id.btn_right).performClick();
        assertEquals(View.GONE, panel.getVisibility());

        home.findViewById(R.id.btn_right).performClick();
        home.findViewById(R.id.btn_signup).performClick();
        // Sign up starts LoginActivity with loginMode false. Each check reads the extra with the
        // opposite default, so a missing extra fails.
        Intent signUp = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), signUp.getComponent().getClassName());
        assertFalse(signUp.getBooleanExtra("loginMode", true));
        home.findViewById(R.id.btn_login).performClick();
        Intent login = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(login.getBooleanExtra("loginMode", false));
    }

    @Test
    public void tapOpensDetailWithItsLineSectionsAndShare() {
        HomeActivity home = startApp();
        GridView grid = home.findViewById(R.id.grid_view);
        // cell scrolls the grid to the named promotion before returning its view, so the click
        // reaches a laid-out cell.
        cell(grid, "Table games starter pack").performClick();
        PromotionDetailActivity detail = follow(PromotionDetailActivity.class);
        View page = detail.findViewById(R.id.layout_container);
        // The detail loads its content after starting, so the test waits for the line text before
        // reading the header.
        waitFor(() -> find(page, "100 MYRGP, Starter pack") != null);
        assertEquals("Table games starter pack", ((TextView) page.findViewById(R.id.txt_title)).getText().toString());
        assertEquals("100", ((TextView) page.findViewById(R.id.txt_value)).getText().toString());
        assertEquals("MYRGP", ((TextView) page.findViewById(R.id.txt_type)).getText().toString());
        // The pause lets the web views receive their HTML before it is inspected.
        idleFor(100);
        List<WebView> texts = PromoUi.all(page, WebView.class);
        // WebViews are taken in layout order: index 0 is the description and index 2 the terms.
        WebView description = texts.get(0), terms = texts.get(2);
        assertTrue(shadowOf(description).getLastLoadDataWithBaseURL().data.contains("Table games starter pack. A member reward"));

        // Description section: folds its options and details away and opens them again
        tap(page, "Description");
        // Folding Description hides both its line options and the Options heading, not only the
        // web view.
        assertNull(find(page, "100 MYRGP, Starter pack"));
        assertNull(find(page, "Options"));
        assertFalse(description.isShown());
        tap(page, "Description");
        assertNotNull(find(page, "100 MYRGP, Starter pack"));
        assertTrue(description.isShown());
        // Folding Terms hides only its own text. The description stays shown.
        tap(page, "Terms and Conditions");
        assertFalse(terms.isShown());
        assertTrue(description.isShown());
        assertTrue(shadowOf(terms).getLastLoadDataWithBaseURL().data.contains("Valid for one use only."));

        detail.findViewById(R.id.btn_right).performClick();
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is the promotion name on one line, then the share prefix followed by
        // this promotion's id, 112.
        assertEquals("Table games starter pack\n" + ServerLink.SHARE_PREFIX + "112", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void detailOfAPromotionWithSeveralLines() {
        GridView grid = startApp().findViewById(R.id.grid_view);
        // This promotion is on the second page, so scrolling to the last cell loads it first.
        grid.setSelection(9);
        waitFor(() -> grid.getAdapter().getCount() == 12);
        cell(grid, "Buffet for two at Coffee Terrace").performClick();
        PromotionDetailActivity detail = follow(PromotionDetailActivity.class);
        View page = detail.findViewById(R.id.layout_container);
        waitFor(() -> find(page, "450 MYRGP, Weekend buffet") != null);
        assertNotNull(find(page, "350 MYRGP, Weekday buffet"));
        // With two lines priced 450 and 350, the header shows the lower price as "From 350".
        assertEquals("From 350", ((TextView) page.findViewById(R.id.txt_value)).getText().toString());
        assertEquals("Popular", ((TextView) page.findViewById(R.id.txt_expired)).getText().toString());
        // the first image is the grid's picture; the banner pager shows the others, so no arrows
        assertEquals(1, ((ViewPager) page.findViewById(R.id.bannerContainer)).getAdapter().getCount());
        assertEquals(View.GONE, page.findViewById(R.id.btn_next).getVisibility());
    }

    @Test
    public void detailErrorShowsItsMessageAndARefusalGoesBack() throws Exception {
        startApp();
        // Promotion 999 is one the server does not have, so the detail opened from the
        // notification gets an error answer.
        OneSignal.openNotification(new OSNotification("Gone", "Old deal", new JSONObject().put("promoID", "999"), null));
        PromotionDetailActivity missing = follow(PromotionDetailActivity.class);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog notFound = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(missing.getString(R.string.TXT_Msg_Default_Error), shadowOf(notFound).getMessage().toString());
        notFound.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleFor(100);
        // Dismissing this generic error leaves the screen open, unlike the country refusal below.
        assertFalse(missing.isFinishing());

        OneSignal.openNotification(new OSNotification("SG", "Day pass", new JSONObject().put("promoID", "113"), null));
        PromotionDetailActivity detail = follow(PromotionDetailActivity.class);
        // The dismissed dialog from before is still non-null, so the test also requires a showing
        // dialog to catch the new one.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("This promotion is not available in your country.", shadowOf(dialog).getMessage().toString().trim());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming the country refusal closes the detail screen.
        waitFor(detail::isFinishing);
    }

    @Test
    public void memberSharesOrRedeemsNothingUntilAPromotionLoadsAndSeesOneBeforeTheCards() throws Exception {
        HomeActivity home = startApp();
        login(home, "ann@example.com", "Passw0rd!");
        OneSignal.openNotification(new OSNotification("Gone", "Old deal", new JSONObject().put("promoID", "999"), null));
        PromotionDetailActivity missing = follow(PromotionDetailActivity.class);
        settle();
        // With no promotion loaded, share and redeem must start nothing, which the next assertion
        // checks.
        missing.findViewById(R.id.btn_right).performClick();
        missing.findViewById(R.id.btn_redeem).performClick();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        App.me.updateApp();  // as each start leaves it until the side menu's cards arrive
        OneSignal.openNotification(new OSNotification("MY", "Starter", new JSONObject().put("promoID", "112"), null));
        View page = follow(PromotionDetailActivity.class).findViewById(R.id.layout_container);
        settle();
        // The detail of 112 now loads fully for the logged-in member.
        assertNotNull(find(page, "100 MYRGP, Starter pack"));
        assertEquals("100", ((TextView) page.findViewById(R.id.txt_value)).getText().toString());
    }

    @Test
    public void detailWhoseAnswerLacksItsContentShowsTheLoadError() throws Exception {
        startApp();
        settle();
        // The next public promotions request gets an empty map instead of the promotion. The
        // detail receives an answer that lacks its content.
        server.answerNext("GET", "/IPromos/GetPublicPromos", Map.of());
        OneSignal.openNotification(new OSNotification("MY", "Starter", new JSONObject().put("promoID", "112"), null));
        PromotionDetailActivity detail = follow(PromotionDetailActivity.class);
        settle();
        // A missing promotion in an otherwise valid answer is reported with the load error, not
        // the generic one.
        assertEquals(detail.getString(R.string.TXT_MSG_Load_Error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
