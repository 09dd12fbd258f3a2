/*
 * Drives the promotion redemption flow against the test server. Each test logs in as a member or
 * starts as a guest, opens a promotion line, chooses a reward card, and confirms with a password.
 * Each test then checks both the screens and the server's store. Points, vouchers and addresses
 * are read back from `server.store()` rather than hard-coded, so assertions follow what the flow
 * actually wrote. The steps have to run in order, because each screen comes from the one before:
 * open a line, Redeem to reach card selection, pick a card to reach confirmation or the delivery
 * form, then confirm.
 */
package com.ixleno.gra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.ixleno.gra.activity.CardAddActivity;
import com.ixleno.gra.activity.HomeActivity;
import com.ixleno.gra.activity.LandingActivity;
import com.ixleno.gra.activity.LoginActivity;
import com.ixleno.gra.activity.ProfileDeliveryAddressActivity;
import com.ixleno.gra.activity.PromotionDetailActivity;
import com.ixleno.gra.activity.PromotionRedemptionConfirmActivity;
import com.ixleno.gra.activity.PromotionRedemptionSelectCardViewActivity;
import com.ixleno.gra.app.App;
import com.ixleno.gra.widget.PasswordView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import backend.Store;

public class RedemptionTest extends RedemptionSteps {

    /** Ann redeems concert seats (1,650 points) with a coupon; the voucher shows in Vouchers. */
    @Test
    public void memberRedeemsWithCouponAndFindsTheVoucher() {
        HomeActivity home = ann();
        // The row is found by card number, so the checks below hold for card 1000000001 wherever
        // it sits in the list.
        View card = cardRow(redeem(open(home, "Live concert tickets", "Two concert seats")), "1000000001");
        // The expected balance comes from the server's registered cards at run time, and `get()`
        // fails the test if that card is missing from the store.
        int points = server.store().regCards.stream().filter(r -> r.number.equals("1000000001")).findFirst().get().points;
        // The expected text goes through `App.me.formatPoint`, so the row is compared in the app's
        // own number format and not a hand-typed string.
        assertEquals(App.me.formatPoint("" + points), text(card, R.id.txt_point));
        assertEquals("1,650", text(card, R.id.txt_redem_point));
        Activity confirm = pick(card);
        assertEquals("1,650", row(confirm, "Two concert seats"));
        // `assertTotals` takes the line's cost and the card balance, and is repeated after each
        // coupon change to show that only the cost moves.
        assertTotals(confirm, 1650, points);
        // The age agreement text is absent for this line, unlike the table-games line in
        // `gamingLineNeedsAllThreeAgreements`.
        assertNull(find(confirm, str(R.string.TXT_REDEEM_Age_Agreement)));

        TextView error = confirm.findViewById(R.id.errorHintView);
        // The wait ends once the error hint is visible, so the text check below reads the server's
        // rejection and not an empty hint.
        coupon(confirm, "STAY500", () -> error.isShown());
        assertEquals("This coupon cannot be used for this promotion.", error.getText().toString().trim());
        View applied = confirm.findViewById(R.id.promoCodeContainer);
        // A coupon that is accepted shows the applied-coupon container, and the wait ends on it.
        coupon(confirm, "SAVE100", applied::isShown);
        // 1650 - 1550 = 100: the discount comes off the cost, while the card's balance stays at
        // `points`.
        assertTotals(confirm, 1550, points);
        // Edit removes the applied coupon, so the totals fall back to the full 1650.
        confirm.findViewById(R.id.editButton).performClick();
        assertTotals(confirm, 1650, points);
        // The coupon is applied again so the redemption below is charged at the discounted cost.
        coupon(confirm, "SAVE100", applied::isShown);

        AlertDialog success = confirmWithPassword(confirm, "Passw0rd!");
        assertEquals(str(R.string.TXT_PROMO_Redeem_Success), lastMessage());
        // Dismissing the success dialog finishes the confirmation screen, and the next activity
        // started is Home.
        success.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(confirm::isFinishing);
        HomeActivity back = follow(HomeActivity.class);
        Store.Voucher voucher = lastVoucherOf(1001);
        // The stored voucher records 1550 points, which shows the coupon reached the server and
        // not only the screen.
        assertEquals(1550, voucher.points);
        ((ViewGroup) ((ViewGroup) back.findViewById(R.id.layout_bot_tab)).getChildAt(0)).getChildAt(2).performClick();
        // Clicking the third child of the bottom tab bar's first group opens Vouchers, and the
        // wait ends once its tab container is inflated.
        waitFor(() -> back.findViewById(R.id.tab_container) != null);
        GridView grid = back.findViewById(R.id.grid_view);
        // The grid fills asynchronously. Each check idles 100 ms, and the wait ends only when the
        // first cell shows the new voucher's code.
        waitFor(() -> { idleFor(100); return grid.getChildCount() > 0 && find(grid.getChildAt(0), voucher.code) != null; });
        assertEquals("Live concert tickets", text(grid.getChildAt(0), R.id.txt_desc));
    }

    /** A line sent by post: the prefilled address form, its checks, SET_ADDRESS; one wrong password leaves attempts. */
    @Test
    public void deliveryLineTakesAnAddressAndSurvivesAWrongPassword() {
        HomeActivity home = ann();
        // The row is clicked directly instead of through `pick`, because this line leads to the
        // delivery address form rather than to confirmation.
        cardRow(redeem(open(home, "Branded umbrella", "Umbrella, delivered to you")), "1000000001").performClick();
        ProfileDeliveryAddressActivity form = await(ProfileDeliveryAddressActivity.class);
        List<View> fields = new ArrayList<>();
        // `all()` gathers the form's `R.id.input` fields into the list. The indexes used here (4
        // for the city, and 0 and 1 in a later test) depend on their order in the layout.
        all(form.findViewById(R.id.layout_container), R.id.input, fields);
        EditText city = (EditText) fields.get(4);
        // Waits until the saved address has been filled in, so clearing the city is not undone by
        // a late prefill.
        waitFor(() -> city.length() > 0);
        city.setText("");
        tap(form, str(R.string.TXT_ALL_Save));
        // With the city empty, Save is blocked with the input-field message naming the delivery
        // city.
        assertEquals(App.me.getString(R.string.TXT_MSG_Input_Field, str(R.string.TXT_MEMBER_Delivery_City)), lastMessage());
        city.setText("Genting Highlands");
        tap(form, str(R.string.TXT_ALL_Save));
        Activity confirm = await(PromotionRedemptionConfirmActivity.class);
        // The last address in the store carries the new city, showing that Save sent the edited
        // form before confirmation opened.
        assertEquals("Genting Highlands", server.store().addresses.get(server.store().addresses.size() - 1).city);

        confirmWithPassword(confirm, "Wrong-one1");
        // A first wrong password reports two attempts left and keeps the member logged in.
        assertTrue(lastMessage().contains("Attempts left:\n2"));
        assertTrue(App.me.isLogined());
        confirmWithPassword(confirm, "Passw0rd!");
        assertEquals(str(R.string.TXT_PROMO_Redeem_Success), lastMessage());
        // The voucher for this delivery line records 180 points.
        assertEquals(180, lastVoucherOf(1001).points);
    }

    /** A gaming-related line: Confirm asks for the password only once all three agreements are ticked. */
    @Test
    public void gamingLineNeedsAllThreeAgreements() {
        HomeActivity home = ann();
        Activity confirm = pick(cardRow(redeem(open(home, "Table games starter pack", "Starter pack")), "1000000001"));
        // Each pass taps Confirm while at least one agreement is still unticked and expects the
        // mandatory-terms message, then ticks the next agreement.
        for (int term : new int[] {R.string.TXT_REDEEM_Age_Agreement, R.string.TXT_REDEEM_Non_Muslim_Agreement, R.string.TXT_REDEEM_TNC_Agreement}) {
            tap(confirm, str(R.string.TXT_PROMO_Redeem_Confirm));
            assertEquals(str(R.string.TXT_MEMBER_Terms_Madatory), lastMessage());
            tap(confirm, str(term));
        }
        // Only after all three ticks does Confirm open the password prompt, recognised by its
        // title below.
        tap(confirm, str(R.string.TXT_PROMO_Redeem_Confirm));
        TextView title = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.title);
        assertEquals(str(R.string.TXT_MEMBER_Password), title.getText().toString());
    }

    /** A guest's Redeem opens Login; once logged in there, the detail reloads and Redeem goes on to the card choice. */
    @Test
    public void guestLogsInFirst() {
        PromotionDetailActivity detail = open(startApp(), "Breakfast at the Lobby Lounge", "Breakfast for one");
        TextView redeem = detail.findViewById(R.id.btn_redeem);
        // A guest sees the login wording on the Redeem button.
        assertEquals(str(R.string.TXT_PROMO_Redeem_Login), redeem.getText().toString());
        redeem.performClick();
        // `peekNextStartedActivity` leaves the intent queued so `follow` can still start Login.
        // The intent must carry `reloadParent` set to true.
        Intent toLogin = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        assertTrue(toLogin.getBooleanExtra("reloadParent", false));
        LoginActivity login = follow(LoginActivity.class);
        ((EditText) login.findViewById(R.id.input_email)).setText("ann@example.com");
        ((PasswordView) login.findViewById(R.id.input_password)).setText("Passw0rd!");
        login.findViewById(R.id.btn_login).performClick();
        waitFor(login::isFinishing);
        // `receiveResult` hands RESULT_OK for the login intent to the detail screen, which is what
        // makes it reload its options.
        shadowOf(detail).receiveResult(toLogin, Activity.RESULT_OK, null);
        waitFor(() -> find(detail, "Breakfast for one") != null);
        // After the reload, Redeem leads straight to card selection, where the member's card row
        // is present.
        assertNotNull(cardRow(redeem(detail), "1000000001"));
    }

    /** A member without e-mail gives one (a mismatch first), picks the second of two lines and, having no card, gets Add Reward Card. */
    @Test
    public void memberWithoutEmailGivesOneThenHasNoCard() {
        Store.Member zoe = newMember(false);
        HomeActivity home = startApp();
        // This member logs in with country code plus phone number.
        login(home, zoe.phoneCountryCode + zoe.phoneNumber, PASSWORD);
        PromotionDetailActivity detail = open(home, "Buffet for two at Coffee Terrace", "Weekend buffet");
        // The address is built from the member id, so every new member gets a different one.
        String email = "zoe" + zoe.id + "@example.com";
        giveEmail(detail, email, "zoe@example.org");
        // A confirmation that differs from the address is refused with the not-match message
        // before anything is saved.
        assertEquals(str(R.string.TXT_MSG_Email_Not_Match), lastMessage());
        giveEmail(detail, email, email);
        // A matching pair is accepted, and the options dialog appears once its container is
        // present.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.container) != null);
        assertEquals(email, App.me.account.displayEmail());
        // Both the app's account and the stored member now hold the address, so it was saved on
        // the server as well.
        assertEquals(email, zoe.email);
        ViewGroup options = ShadowDialog.getLatestDialog().findViewById(R.id.container);
        assertEquals(2, options.getChildCount());
        // Two option rows are shown, and the second is the weekend buffet chosen below.
        assertEquals("Weekend buffet", text(options.getChildAt(1), R.id.txt_title));
        options.getChildAt(1).findViewById(R.id.btn_redeem).performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        // The selection screen is started with a `targetOption` extra that names the chosen
        // option.
        assertTrue(next.getStringExtra("targetOption").contains("Weekend buffet"));
        Activity select = follow(PromotionRedemptionSelectCardViewActivity.class);
        // With no cards, the empty-list text shows, and the Add Reward Card action below leads to
        // CardAddActivity.
        waitFor(() -> find(select, str(R.string.TXT_PROMO_Select_Card_Empty)).isShown());
        tap(select, str(R.string.TXT_GRC_Add_Reward_Card));
        follow(CardAddActivity.class);
    }

    /** A card short of limited points is greyed and ignores taps; the third wrong password logs the member out to Login. */
    @Test
    public void shortCardIsGreyedAndTheLastWrongPasswordLogsOut() {
        Store.Member zoe = newMember(true, 100, 1000);
        HomeActivity home = startApp();
        login(home, zoe.phoneCountryCode + zoe.phoneNumber, PASSWORD);
        Activity select = redeem(open(home, "Shopping voucher RM50", "RM50 voucher"));
        // The first card lacks the points this line needs, while the second has enough, as the
        // checks below show.
        View shortCard = cardRow(select, cardNumbers(zoe).get(0));
        // The cover overlay is how a card row is greyed. Each check idles 100 ms while the
        // balances load.
        waitFor(() -> { idleFor(100); return shortCard.findViewById(R.id.cover).isShown(); });
        shortCard.performClick();
        idleFor(500);
        // After a tap and 500 ms, no activity has been queued, so the greyed row ignored the tap.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        Activity confirm = pick(cardRow(select, cardNumbers(zoe).get(1)));
        // The wrong passwords count down: the first reports two attempts left, the second one.
        for (int left = 2; left >= 1; left--) {
            confirmWithPassword(confirm, "Wrong-one1");
            assertTrue(lastMessage().contains("Attempts left:\n" + left));
        }
        confirmWithPassword(confirm, "Wrong-one1");
        // The third wrong password finishes the confirmation screen and logs the member out.
        assertTrue(confirm.isFinishing());
        assertFalse(App.me.isLogined());
        // `getNextStartedActivity` takes the restart intent: Landing, with action `goLogin`.
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LandingActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals("goLogin", restart.getStringExtra("action"));
    }

    /** A member with no saved address finds the delivery form's recipient filled from the account. */
    @Test
    public void deliveryFormWithoutASavedAddressKeepsTheAccountsNameAndMobile() {
        Store.Member zoe = newMember(true, 1000);
        HomeActivity home = startApp();
        login(home, zoe.phoneCountryCode + zoe.phoneNumber, PASSWORD);
        cardRow(redeem(open(home, "Branded umbrella", "Umbrella, delivered to you")), cardNumbers(zoe).get(0)).performClick();
        ProfileDeliveryAddressActivity form = await(ProfileDeliveryAddressActivity.class);
        // There is no address to wait for, so `settle` lets pending loads finish before the fields
        // are read.
        settle();
        List<View> fields = new ArrayList<>();
        all(form.findViewById(R.id.layout_container), R.id.input, fields);
        assertEquals("Zoe Tan", ((EditText) fields.get(0)).getText().toString());
        // The recipient's mobile is the account's phone number without its country code.
        assertEquals(zoe.phoneNumber, ((EditText) fields.get(1)).getText().toString());
    }

    /** No attempts left, sent as two numbers: the wrong password logs out and restarts the app once. */
    @Test
    public void noAttemptsLeftAsNumbersLogOutOnce() {
        Store.Member zoe = newMember(true, 1000);
        // The server's reply gives attempts left as two numbers, both zero, so the first wrong
        // password ends the session.
        zoe.attemptsLeftReply = List.of(0, 0);
        HomeActivity home = startApp();
        login(home, zoe.phoneCountryCode + zoe.phoneNumber, PASSWORD);
        Activity confirm = pick(cardRow(redeem(open(home, "Shopping voucher RM50", "RM50 voucher")), cardNumbers(zoe).get(0)));
        confirmWithPassword(confirm, "Wrong-one1");
        assertTrue(confirm.isFinishing());
        assertFalse(App.me.isLogined());
        assertEquals(LandingActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        // The first `getNextStartedActivity` removed the Landing intent. The queue must now be
        // empty, so the logout restarted the app only once.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** Answers without their fields (eligible cards, points, the delivery flag) end the wait with the load error. */
    @Test
    public void answersMissingTheirFieldsShowTheLoadError() {
        PromotionDetailActivity detail = open(ann(), "Breakfast at the Lobby Lounge", "Breakfast for one");
        // Each route in turn gets one reply missing its fields, first for the eligible cards and
        // then for the card points.
        for (String[] route : new String[][] {{"GET", "/IPromos/GetEligibleCards"}, {"PUT", "/ILinkedCards/UpdatePoints"}}) {
            // `answerNext` replaces only the next reply on that route with an empty map, so later
            // requests get normal answers.
            server.answerNext(route[0], route[1], Map.of());
            detail.findViewById(R.id.btn_redeem).performClick();
            follow(PromotionRedemptionSelectCardViewActivity.class);
            settle();
            // The broken reply ends the selection screen's loading with the load error.
            assertEquals(str(R.string.TXT_MSG_Load_Error), lastMessage());
        }
        // With both one-off replies used up, Redeem reaches a normal card list again.
        Activity select = redeem(detail);
        server.answerNext("GET", "/IData/RedemptionRequireDeliveryAddress", Map.of());
        // Picking a card asks whether the line needs a delivery address, and the empty reply to
        // that ends in the load error too.
        cardRow(select, "1000000001").performClick();
        settle();
        assertEquals(str(R.string.TXT_MSG_Load_Error), lastMessage());
    }
}
