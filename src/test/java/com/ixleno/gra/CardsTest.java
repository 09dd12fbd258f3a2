/*
 * Robolectric tests of the Cards tab and the add-card flow, run against the server object's store
 * of registered and linked cards. A member logs in and opens the tab through the bottom bar. The
 * tests then read the grid adapter's cells, fill the add-card fragment's fields and pickers, press
 * save and answer the alerts, while editing the store to steer what the server answers. Card 503
 * is set back to Pending before each test, and the points test restores the values it changes in a
 * finally block. Steps that follow the clock, such as the five-minute OTP countdown, are moved on
 * with idleFor.
 */
package com.ixleno.gra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixleno.gra.activity.CardAddActivity;
import com.ixleno.gra.activity.HomeActivity;
import com.ixleno.gra.app.App;
import com.ixleno.gra.activity.PromotionDetailActivity;
import com.ixleno.gra.fragment.CardAddFragment;
import com.ixleno.gra.fragment.CardGridFragment;
import com.ixleno.gra.model.Card;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import backend.Store;

/** The Cards tab, adding a card (link, then mobile OTP or member PIN) and relinking a pending one. */
public class CardsTest extends GraTestBase {

    /** Ann's card 503 (3000000001) is pending at the start of every test; the relink test verifies it. */
    @Before
    public void card503Pending() { linked(503).status = "Pending"; }

    @Test
    public void cardsTabShowsRefreshedPointsLastUpdateAndPendingCardWithRelink() {
        // Card 502 is the member's linked record; reg is the registered card whose balances the
        // server reports.
        Store.LinkedCard card = linked(502);
        Store.RegCard reg = regCard("2000000001");
        int points = reg.points, limited = reg.limitedPoints;
        // Clearing the stored points means the wait below ends only once the first refresh has
        // written them back.
        card.points = null;
        HomeActivity home = annCards();
        waitFor(() -> card.points != null);
        try {
            // the property system moves on; the list answers what the last refresh saw
            reg.points += 1234;
            reg.limitedPoints += 1000;
            tab(home, 0);
            GridView grid = openCardsTab(home);
            // The balance is shown grouped in US format, e.g. 5000 points plus 1234 must read
            // "6,234".
            waitFor(() -> text(row(grid, "2000000001"), R.id.txt_point).equals(String.format(Locale.US, "%,d", points + 1234)));
            View row = row(grid, "2000000001");
            assertEquals(String.format(Locale.US, "%,d", limited + 1000), text(row, R.id.txt_limited_point));
            assertEquals("SGDRP", text(row, R.id.txt_limited_point_currrency));
            // The last-update cell shows today's date in English medium style, so the expected
            // text is worked out when the test runs.
            assertEquals(DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.ENGLISH).format(new Date()), text(row, R.id.txt_time));
            assertFalse(visible(row, R.id.btn_relink));

            // A pending card shows the status text instead of its type, shows the relink button
            // and hides the points.
            View pending = row(grid, "3000000001");
            assertEquals("Pending Verification", text(pending, R.id.txt_type));
            assertTrue(visible(pending, R.id.btn_relink));
            assertFalse(visible(pending, R.id.txt_point));
            // scrolled off, the pending card's cell comes back for a verified card without the pending icon
            assertNotNull(((ImageView) pending.findViewById(R.id.img_tick)).getDrawable());
            // Passing the pending cell as the recycled view checks that binding a verified card
            // clears the tick icon.
            assertNull(((ImageView) row(grid, "2000000001", pending).findViewById(R.id.img_tick)).getDrawable());
            assertEquals("12", App.me.formatPoint("12.05")); // the fraction is cut, its digits not merged
        } finally {
            // Puts the registered balances back and clears the linked card's, whether or not the
            // asserts passed.
            reg.points = points;
            reg.limitedPoints = limited;
            card.points = card.limitedPoints = null;
        }
    }

    /** A points answer the app can't read ends the refresh with a message; a reload refreshes every card from the first. */
    @Test
    public void pointsRefreshEndsOnABadAnswerAndStartsOverOnReload() throws Exception {
        // The next UpdatePoints call gets a balance that is not a number; the refresh must stop
        // and show the failure alert, which answer then dismisses.
        server.answerNext("PUT", "/ILinkedCards/UpdatePoints", Map.of("PointsBalance", "n/a"));
        HomeActivity home = annCards();
        answer("Failed to load. Please try again.");

        // With all three cleared, the loop and the asserts below can see which cards a refresh has
        // reached.
        for (int id : new int[] {501, 502, 503}) linked(id).points = null;
        CardGridFragment cards = (CardGridFragment) home.getSupportFragmentManager().findFragmentById(R.id.fragment_container_home);
        cards.reload(); // as a pull to refresh or a resume does
        // Runs the main looper one task at a time and stops as soon as card 502 has points, before
        // the refresh can move on to card 503.
        while (linked(502).points == null) { // one step at a time, so the chain is still on its way
            shadowOf(Looper.getMainLooper()).runOneTask();
            Thread.sleep(5);
        }
        // Clearing 501 again shows whether the new reload starts over from the first card.
        linked(501).points = null;
        // Reset, so the assert below sees only alerts raised after this point.
        ShadowAlertDialog.reset();
        cards.reload();
        settle();
        assertNull("the dropped chain shows no error", ShadowAlertDialog.getLatestAlertDialog());
        assertNotNull("the reload refreshed the first card", linked(501).points);
        GridView grid = cardsGrid(home);
        // Each cell must show its registered card's balance, formatted with %,d in the US locale.
        for (String number : new String[] {"1000000001", "2000000001"})
            assertEquals(String.format(Locale.US, "%,d", regCard(number).points), text(row(grid, number), R.id.txt_point));
    }

    @Test
    public void addCardLinksItAndVerifiesByMobileOtp() {
        HomeActivity home = annCards();
        home.findViewById(R.id.btn_addcard).performClick();
        CardAddActivity add = follow(CardAddActivity.class);
        CardAddFragment f = form(add);
        // Links card 1000000002 with the ID number and a date of birth of 20/11/1985.
        fill(f, "Ethan Lim", "1000000002", "Resort World Genting", "E7654321", "20", "11", "1985");
        // With Mobile OTP chosen, the first save links the card and starts the countdown.
        pick(f.verifyBtnView.getView(), "Mobile OTP");
        save(f);
        waitFor(() -> f.countDownView.getView().isShown());
        // Once the OTP step starts, the card number can no longer be edited.
        assertFalse(f.cardNumberInputView.edit_input.isEnabled());
        // Reads the code the server sent to the card's phone, under the calling code and number
        // joined.
        f.verificationInputView.setText(server.lastOtpFor("60176543210"));
        save(f);
        answer("Added successfully");
        waitFor(add::isFinishing);

        tab(home, 0);
        View row = row(openCardsTab(home), "1000000002");
        assertEquals("Sliver", text(row, R.id.txt_type));
        // The card is verified straight away, so its row has no relink button.
        assertFalse(visible(row, R.id.btn_relink));
    }

    /** The picker leaves GHK out, so Manila is third there but fourth among the properties. */
    @Test
    public void linkFormFlagsMissingAndMismatchedFieldsThenLinksAtThePickedProperty() {
        // Added only when absent, so running the test again still finds just one card with this
        // number.
        if (regCard("3000000014") == null) { // a card of our own at RWM, free to link
            Store.RegCard c = new Store.RegCard();
            c.id = 314; c.number = "3000000014"; c.propertyCode = "RWM"; c.cardType = "Gold"; c.pin = "341414"; c.identityNo = "J1414141";
            c.dob = "1991-01-14"; c.firstName = "Jia"; c.lastName = "Reyes"; c.phoneCountryCode = "63"; c.phoneNumber = "9171414141";
            server.store().regCards.add(c);
        }
        CardAddFragment f = addForm();
        // Saving the empty form must show the hint under every required field.
        save(f);
        for (View hint : new View[] {f.memberNameInputView.hintView, f.cardNumberInputView.hintView, f.propertyBtnView.hintView,
                f.passportNumberInputView.hintView, f.dateBtnView.hintView, f.monthBtnView.hintView, f.yearBtnView.hintView, f.verifyBtnView.hintView}) {
            assertTrue(hint.isShown());
        }
        f.propertyBtnView.getView().performClick();
        // The property picker shows exactly these three values, in this order.
        assertArrayEquals(new String[] {"Resort World Genting", "Resort World Sentosa", "Resort World Manila"}, picker().getDisplayedValues());
        ShadowDialog.getLatestDialog().dismiss();
        // Number and property match the card's record, but the name, the ID number and the day of
        // birth (15, against the record's 14) do not.
        fill(f, "Jia Lee", "3000000014", "Resort World Manila", "X0000000", "15", "01", "1991");
        // Picking a property clears its hint at once, with no save.
        assertFalse(f.propertyBtnView.hintView.isShown());
        pick(f.verifyBtnView.getView(), "Member PIN");
        save(f);
        // The mismatch hints come from the server's answer, so the test waits for them.
        waitFor(() -> f.dobHintLabel.getView().isShown() || f.cardNumberInputView.hintView.isShown());
        assertEquals("[The name does not match the card holder.]", f.memberNameInputView.hintView.getText().toString());
        assertEquals("[The ID or passport number does not match the card.]", f.passportNumberInputView.hintView.getText().toString());
        assertEquals("[The date of birth does not match the card.]", f.dobHintLabel.text.getText().toString());
        assertTrue(f.passportNumberInputView.hintView.isShown());

        f.memberNameInputView.setText("Jia Reyes");
        f.passportNumberInputView.setText("J1414141");
        // Day 14 now matches the record's 1991-01-14, and its hint goes away at once.
        pick(f.dateBtnView.getView(), "14");
        assertFalse(f.dobHintLabel.getView().isShown());
        save(f);
        waitFor(() -> f.verificationInputView.getView().isShown());
        // After the link, the property button shows the property with a "-Main" suffix and the
        // card number is locked.
        assertEquals("Resort World Manila-Main", f.propertyBtnView.getText());
        assertFalse(f.cardNumberInputView.edit_input.isEnabled());
    }

    @Test
    public void otpCountdownEndsInResendAndThreeWrongCodesEndWithTheLimit() {
        // The pending card's relink button opens the form for card 3000000001.
        row(cardsGrid(annCards()), "3000000001").findViewById(R.id.btn_relink).performClick();
        CardAddActivity add = follow(CardAddActivity.class);
        CardAddFragment f = form(add);
        pick(f.verifyBtnView.getView(), "Mobile OTP");
        waitFor(() -> f.countDownView.getView().isShown());
        // One second into five minutes leaves "4 mins 59 seconds"; the number 60123456789 is shown
        // as code 60 with only its first two and last three digits, "60-12****789".
        idleFor(1000);
        assertEquals("4 mins 59 seconds\nAn OTP has been sent to 60-12****789", f.countDownView.text.getText().toString());
        assertFalse(f.resendOTPView.getView().isShown());
        // 301 more seconds pass the five-minute mark, so the countdown gives way to the resend
        // link.
        idleFor(301_000);
        assertTrue(f.resendOTPView.getView().isShown());
        assertFalse(f.countDownView.getView().isShown());

        String first = server.lastOtpFor("60123456789");
        // Resend hides itself at once, then the countdown starts again with a new code.
        f.resendOTPView.getView().performClick();
        assertFalse(f.resendOTPView.getView().isShown());
        waitFor(() -> f.countDownView.getView().isShown());
        String[] wrong = {first, "0"}; // the first code no longer counts after the resend
        for (int i = 0; i < 2; i++) {
            f.verificationInputView.setText(wrong[i]);
            save(f);
            // Each wrong code lowers the count: 2 attempts left after the first, 1 after the
            // second.
            String hint = "Incorrect OTP. You have " + (2 - i) + " attempts left.";
            waitFor(() -> f.verificationInputView.hintView.getText().toString().equals(hint));
        }
        // A third wrong code ends with the limit alert and closes the form.
        f.verificationInputView.setText("1");
        save(f);
        answer("You have reached the maximum number of attempts. Please try again later.");
        waitFor(add::isFinishing);
    }

    /** Leaving the form before its properties are in, and again during the OTP countdown, which then goes on. */
    @Test
    public void otpCountdownGoesOnAfterLeavingTheFormAndComingBack() {
        row(cardsGrid(annCards()), "3000000001").findViewById(R.id.btn_relink).performClick();
        ActivityController<CardAddActivity> add;
        synchronized (server.store()) { // the stand-in answers once the user has left and come back
            // Builds the started activity here, so the test holds its controller and can pause and
            // resume it.
            add = Robolectric.buildActivity(CardAddActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
            CardAddFragment f = (CardAddFragment) add.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container_home);
            // A null countDownView shows the form's fields are not built yet.
            assertNull("the properties are not in yet", f.countDownView);
            // Paused and resumed while the properties request still has no answer.
            add.pause().resume();
        }
        CardAddFragment f = form(add.get());
        pick(f.verifyBtnView.getView(), "Mobile OTP");
        waitFor(() -> f.countDownView.getView().isShown());
        // Paused for 60 s in the middle of the countdown; on resume, the time shown must count
        // that minute.
        add.pause();
        idleFor(60_000);
        add.resume();
        // 61 s after the start, 239 s remain, that is 3 mins 59 seconds, which matches the "3 mins
        // 5" prefix.
        idleFor(1000);
        String shown = f.countDownView.text.getText().toString();
        assertTrue(shown, f.countDownView.getView().isShown() && shown.startsWith("3 mins 5")); // a minute less than at the pause
        // 61 + 241 = 302 s, past the five minutes, so the resend link shows.
        idleFor(241_000);
        assertTrue(f.resendOTPView.getView().isShown());
    }

    @Test
    public void relinkPendingCardOpensLockedFormThenWrongAndRightPin() {
        row(cardsGrid(annCards()), "3000000001").findViewById(R.id.btn_relink).performClick();
        CardAddFragment f = form(follow(CardAddActivity.class));
        // The relink form arrives filled from the pending card: number, ID number, property and
        // date of birth.
        assertEquals("3000000001 A1234567 Resort World Manila-Main 1990-05-07", f.cardNumberInputView.getText() + " " + f.passportNumberInputView.getText()
                + " " + f.propertyBtnView.getText() + " " + f.yearBtnView.getText() + "-" + f.monthBtnView.getText() + "-" + f.dateBtnView.getText());
        assertFalse(f.cardNumberInputView.edit_input.isEnabled() || f.passportNumberInputView.edit_input.isEnabled());
        // Tapping the locked year must open no dialog, so the latest dialog stays the same object.
        Object before = ShadowDialog.getLatestDialog();
        f.yearBtnView.getView().performClick();
        assertSame("the locked DOB opens no picker", before, ShadowDialog.getLatestDialog());

        pick(f.verifyBtnView.getView(), "Member PIN");
        f.verificationInputView.setText("111111");
        save(f);
        waitFor(() -> f.verificationInputView.hintView.isShown());
        // A wrong PIN leaves 2 attempts, the same count as for OTP.
        assertEquals("Incorrect PIN. You have 2 attempts left.", f.verificationInputView.hintView.getText().toString());
        // The right PIN verifies the card, and Home then shows it as Platinum with no relink
        // button.
        f.verificationInputView.setText("334455");
        save(f);
        answer("Added successfully");
        View row = row(cardsGrid(follow(HomeActivity.class)), "3000000001");
        assertEquals("Platinum", text(row, R.id.txt_type));
        assertFalse(visible(row, R.id.btn_relink));
    }

    // ---- the user's steps

    /** Starts the app, logs Ann in and opens the Cards tab. */
    private static HomeActivity annCards() {
        HomeActivity home = startApp();
        login(home, "ann@example.com", "Passw0rd!");
        openCardsTab(home);
        return home;
    }

    private static CardAddFragment addForm() {
        HomeActivity home = annCards();
        home.findViewById(R.id.btn_addcard).performClick();
        return form(follow(CardAddActivity.class));
    }

    /** Taps a bottom tab once the screen has settled. */
    private static void tab(HomeActivity home, int i) {
        settle();
        ((ViewGroup) ((ViewGroup) home.findViewById(R.id.layout_bot_tab)).getChildAt(0)).getChildAt(i).performClick();
    }

    /**
     * Tab index 1 is Cards.
     */
    private static GridView openCardsTab(HomeActivity home) { tab(home, 1); return cardsGrid(home); }

    /** The Cards tab's list once the member's cards are in. */
    private static GridView cardsGrid(HomeActivity home) {
        GridView[] grid = new GridView[1];
        // Ready only when the first item is a Card, so an empty grid, or one holding anything
        // else, keeps the wait going.
        waitFor(() -> {
            Fragment fr = home.getSupportFragmentManager().findFragmentById(R.id.fragment_container_home);
            // The one-element array lets the lambda hand the grid back to the caller.
            grid[0] = fr == null || fr.getView() == null ? null : fr.getView().findViewById(R.id.grid_view);
            return grid[0] != null && grid[0].getAdapter() != null && grid[0].getAdapter().getCount() > 0 && grid[0].getAdapter().getItem(0) instanceof Card;
        });
        return grid[0];
    }

    /** The add-card form once its properties have loaded. */
    private static CardAddFragment form(CardAddActivity add) {
        CardAddFragment f = (CardAddFragment) add.getSupportFragmentManager().findFragmentById(R.id.fragment_container_home);
        // saveBtnView is set only once the form has been built, which marks the properties as
        // loaded.
        waitFor(() -> f.saveBtnView != null);
        return f;
    }

    private static void fill(CardAddFragment f, String name, String number, String property, String passport, String day, String month, String year) {
        f.memberNameInputView.setText(name);
        f.cardNumberInputView.setText(number);
        pick(f.propertyBtnView.getView(), property);
        f.passportNumberInputView.setText(passport);
        pick(f.dateBtnView.getView(), day);
        pick(f.monthBtnView.getView(), month);
        pick(f.yearBtnView.getView(), year);
    }

    /** Opens a picker, scrolls it to value and taps Done. */
    private static void pick(View dropDown, String value) {
        dropDown.performClick();
        NumberPicker p = picker();
        // Looks the value up by its displayed text. setValue alone fires no change listener, so
        // the shadow's listener is called with the old and new index.
        int i = Arrays.asList(p.getDisplayedValues()).indexOf(value);
        assertTrue("no " + value + " in the picker", i >= 0);
        int old = p.getValue();
        p.setValue(i);
        shadowOf(p).getOnValueChangeListener().onValueChange(p, old, i);
        ((View) find(ShadowDialog.getLatestDialog().findViewById(R.id.root), "Done").getParent()).performClick();
    }

    private static NumberPicker picker() {
        ViewGroup root = ShadowDialog.getLatestDialog().findViewById(R.id.root);
        // Returns the first NumberPicker among the dialog root's direct children.
        for (int i = 0; i < root.getChildCount(); i++) if (root.getChildAt(i) instanceof NumberPicker) return (NumberPicker) root.getChildAt(i);
        throw new AssertionError("no picker");
    }

    private static void save(CardAddFragment f) { f.saveBtnView.getView().performClick(); }

    /** Waits for the alert with that message and taps its button. */
    private static void answer(String message) {
        waitFor(() -> {
            AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            // Compares the message as text, so any other alert that is showing keeps the wait
            // going.
            return d != null && d.isShowing() && message.equals(String.valueOf(shadowOf(d).getMessage()));
        });
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main looper until it is idle, so whatever the button set off is done before the
        // test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ---- reading the screen and the stand-in

    /** The row the grid shows for that card number. */
    private static View row(GridView grid, String number) { return row(grid, number, null); }

    /** The same, drawn into a recycled cell. */
    private static View row(GridView grid, String number, View recycled) {
        // Searches the adapter, not the visible children, so a card scrolled off screen is still
        // found, and builds its cell through getView.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // The recycled view is passed as convertView, so a test can see what a reused cell
            // keeps.
            if (((Card) grid.getAdapter().getItem(i)).cardNumber().equals(number)) return grid.getAdapter().getView(i, recycled, grid);
        }
        throw new AssertionError("no card " + number);
    }

    private static boolean visible(View row, int id) { return row.findViewById(id).getVisibility() == View.VISIBLE; }

    private static String text(View v, int id) { return ((TextView) v.findViewById(id)).getText().toString(); }

    private static Store.LinkedCard linked(int id) {
        // Matches the linked record by id; an id that is not there fails the test.
        for (Store.LinkedCard c : server.store().cards) if (c.id == id) return c;
        throw new AssertionError("no linked card " + id);
    }

    private static Store.RegCard regCard(String number) {
        for (Store.RegCard r : server.store().regCards) if (r.number.equals(number)) return r;
        // Returns null when absent, unlike linked; the link-form test relies on this to add its
        // card.
        return null;
    }
}
