package com.ixleno.gra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.ixleno.gra.activity.HomeActivity;
import com.ixleno.gra.activity.PromotionDetailActivity;
import com.ixleno.gra.activity.PromotionRedemptionConfirmActivity;
import com.ixleno.gra.activity.PromotionRedemptionSelectCardViewActivity;
import com.ixleno.gra.app.App;
import com.ixleno.gra.model.Promotion;
import com.ixleno.gra.widget.PasswordView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.Store;

/** The redemption screens as RedemptionTest's user steps through them (tap by shown text, wait for the stand-in). */
abstract class RedemptionSteps extends GraTestBase {
    static final String PASSWORD = "Zoe-2024x";

    static HomeActivity ann() {
        HomeActivity home = startApp();
        login(home, "ann@example.com", "Passw0rd!");
        return home;
    }

    /** A member of this test's own, with or without e-mail, with one active RWG card (5,000 points) per limited balance given. */
    static Store.Member newMember(boolean withEmail, int... limitedPoints) {
        Store s = server.store();
        Store.Member m = new Store.Member();
        for (Store.Member o : s.members) m.id = Math.max(m.id, o.id + 1);
        m.firstName = "Zoe"; m.lastName = "Tan"; m.email = withEmail ? "zoe" + m.id + "@example.com" : "";
        m.phoneCountryCode = "65"; m.phoneNumber = String.valueOf(97000000 + m.id);
        m.nationality = "Malaysian"; m.residence = "Malaysia"; m.dob = "1991-01-01"; m.gender = "Female";
        m.loginType = "Both"; m.password = PASSWORD;
        s.members.add(m);
        for (int points : limitedPoints) {
            Store.RegCard r = new Store.RegCard();
            for (Store.RegCard o : s.regCards) r.id = Math.max(r.id, o.id + 1);
            r.number = String.valueOf(1900000000L + r.id); r.propertyCode = "RWG"; r.cardType = "Classic";
            r.points = 5000; r.limitedPoints = points;
            s.regCards.add(r);
            Store.LinkedCard c = new Store.LinkedCard();
            for (Store.LinkedCard o : s.cards) c.id = Math.max(c.id, o.id + 1);
            c.memberId = m.id; c.regCardId = r.id; c.status = "Active";
            s.cards.add(c);
        }
        return m;
    }

    static List<String> cardNumbers(Store.Member m) {
        List<String> l = new ArrayList<>();
        for (Store.LinkedCard c : server.store().cards) {
            if (c.memberId == m.id) for (Store.RegCard r : server.store().regCards) if (r.id == c.regCardId) l.add(r.number);
        }
        return l;
    }

    static Store.Voucher lastVoucherOf(int memberId) {
        Store.Voucher last = null;
        for (Store.Voucher v : server.store().vouchers) if (v.memberId == memberId) last = v;
        return last;
    }

    static String str(int id) { return App.me.getString(id); }

    static String text(View v, int id) { return ((TextView) v.findViewById(id)).getText().toString(); }

    static String lastMessage() { return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString(); }

    static TextView find(Activity a, String s) { return find(a.getWindow().getDecorView(), s); }

    /** The first TextView under root whose text contains s, or null. */
    static TextView find(View root, String s) {
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(s)) return (TextView) root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView t = find(((ViewGroup) root).getChildAt(i), s);
            if (t != null) return t;
        }
        return null;
    }

    static void all(View root, int id, List<View> out) {
        if (root.getId() == id) out.add(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) all(((ViewGroup) root).getChildAt(i), id, out);
    }

    /** Taps the view showing s: the nearest clickable view around its text. */
    static void tap(Activity a, String s) {
        View v = find(a, s);
        assertNotNull("no view shows " + s, v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }

    /** The points shown in the confirm screen's row labelled label. */
    static String row(Activity a, String label) {
        View v = find(a, label);
        while (v.findViewById(R.id.txt_point) == null) v = (View) v.getParent();
        return text(v, R.id.txt_point);
    }

    static int num(String points) { return Integer.parseInt(points.replace(",", "")); }

    /** Total to pay, and the card's points now and after paying it. */
    static void assertTotals(Activity confirm, int total, int points) {
        assertEquals(total, num(row(confirm, str(R.string.TXT_App_Total))));
        assertEquals(points, num(row(confirm, str(R.string.TXT_PROMO_Point_Current))));
        assertEquals(points - total, num(row(confirm, str(R.string.TXT_PROMO_Point_After))));
    }

    /** Waits for the app to start an activity, then builds it, asserting its class. */
    static <T extends Activity> T await(Class<T> cls) {
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return follow(cls);
    }

    /** Opens a promotion from Home's grid by its name, scrolling on to later pages as a user would; waits for the line. */
    static PromotionDetailActivity open(HomeActivity home, String name, String line) {
        GridView grid = home.findViewById(R.id.grid_view);
        int[] pos = {-1};
        waitFor(() -> {
            idleFor(100);
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                if (name.equals(((Promotion) grid.getAdapter().getItem(i)).PromoName)) pos[0] = i;
            }
            if (pos[0] < 0 && grid.getAdapter().getCount() > 0) grid.setSelection(grid.getAdapter().getCount() - 1);
            return pos[0] >= 0;
        });
        grid.setSelection(pos[0]);
        waitFor(() -> { idleFor(100); return grid.getChildAt(pos[0] - grid.getFirstVisiblePosition()) != null; });
        grid.getChildAt(pos[0] - grid.getFirstVisiblePosition()).performClick();
        PromotionDetailActivity detail = follow(PromotionDetailActivity.class);
        waitFor(() -> find(detail, line) != null);
        return detail;
    }

    /** Taps Redeem on a one-line promotion's detail and waits for the card choice (after the fresh points). */
    static Activity redeem(PromotionDetailActivity detail) {
        detail.findViewById(R.id.btn_redeem).performClick();
        Activity select = follow(PromotionRedemptionSelectCardViewActivity.class);
        waitFor(() -> find(select, str(R.string.TXT_PROMO_Select_Card_Hint)).isShown());
        return select;
    }

    static View cardRow(Activity select, String number) {
        List<View> cards = new ArrayList<>();
        all(select.getWindow().getDecorView(), R.id.card_root, cards);
        for (View c : cards) if (text(c, R.id.txt_number).endsWith(number)) return (View) c.getParent();
        return null;
    }

    /** Taps a card that needs no delivery address and waits for the confirm screen. */
    static Activity pick(View card) {
        card.performClick();
        return await(PromotionRedemptionConfirmActivity.class);
    }

    /** Opens the coupon field from the hint's link when needed, types code, taps Apply and waits for the answer. */
    static void coupon(Activity confirm, String code, BooleanSupplier answered) {
        if (!confirm.findViewById(R.id.couponView).isShown()) {
            TextView hint = confirm.findViewById(R.id.hintView);
            ((Spanned) hint.getText()).getSpans(0, hint.length(), ClickableSpan.class)[0].onClick(hint);
        }
        ((EditText) confirm.findViewById(R.id.inputView)).setText(code);
        confirm.findViewById(R.id.applyBtn).performClick();
        waitFor(answered);
    }

    /** Taps Confirm, types the password in its dialog and taps Done; returns the dialog that answers. */
    static AlertDialog confirmWithPassword(Activity confirm, String password) {
        tap(confirm, str(R.string.TXT_PROMO_Redeem_Confirm));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((PasswordView) dialog.findViewById(R.id.input)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Taps Redeem, fills the e-mail dialog and confirms it. */
    static void giveEmail(PromotionDetailActivity detail, String email, String again) {
        detail.findViewById(R.id.btn_redeem).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.emailEditText)).setText(email);
        ((EditText) dialog.findViewById(R.id.emailConfirmEditText)).setText(again);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(100);
    }
}
