package com.ixleno.gra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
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

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import backend.Store;

public class RedemptionTest extends GraTestBase {

    /** Ann redeems concert seats (1,650 points) with card 1000000001 and a coupon; the voucher shows in Vouchers. */
    @Test
    public void memberRedeemsWithCouponAndFindsTheVoucher() {
        HomeActivity home = startApp();
        login(home, "ann@example.com", "Passw0rd!");
        Activity select = redeem(open(home, "Live concert tickets", "Two concert seats"));
        View card = cardRow(select, "1000000001");
        int points = regCard("1000000001").points;
        assertEquals(App.me.formatPoint("" + points), text(card, R.id.txt_point));
        assertEquals("1,650", text(card, R.id.txt_redem_point));
        card.performClick();
        PromotionRedemptionConfirmActivity confirm = await(PromotionRedemptionConfirmActivity.class);
        assertEquals("1,650", row(confirm, "Two concert seats"));
        assertEquals(1650, num(row(confirm, str(R.string.TXT_App_Total))));
        assertEquals(points, num(row(confirm, str(R.string.TXT_PROMO_Point_Current))));
        assertEquals(points - 1650, num(row(confirm, str(R.string.TXT_PROMO_Point_After))));
        assertNull(find(confirm.getWindow().getDecorView(), str(R.string.TXT_REDEEM_Age_Agreement)));

        TextView error = confirm.findViewById(R.id.errorHintView);
        coupon(confirm, "STAY500", () -> error.getVisibility() == View.VISIBLE);
        assertEquals("This coupon cannot be used for this promotion.", error.getText().toString().trim());
        View applied = confirm.findViewById(R.id.promoCodeContainer);
        coupon(confirm, "SAVE100", () -> applied.getVisibility() == View.VISIBLE);
        assertEquals(1550, num(row(confirm, str(R.string.TXT_App_Total))));
        assertEquals(points - 1550, num(row(confirm, str(R.string.TXT_PROMO_Point_After))));
        confirm.findViewById(R.id.editButton).performClick();
        assertEquals(1650, num(row(confirm, str(R.string.TXT_App_Total))));
        assertEquals(points - 1650, num(row(confirm, str(R.string.TXT_PROMO_Point_After))));
        coupon(confirm, "SAVE100", () -> applied.getVisibility() == View.VISIBLE);

        AlertDialog success = confirmWithPassword(confirm, "Passw0rd!");
        assertEquals(str(R.string.TXT_PROMO_Redeem_Success), shadowOf(success).getMessage().toString());
        success.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(confirm::isFinishing);
        home = follow(HomeActivity.class);
        Store.Voucher voucher = lastVoucherOf(1001);
        assertEquals(1550, voucher.points);
        ViewGroup tabs = (ViewGroup) ((ViewGroup) home.findViewById(R.id.layout_bot_tab)).getChildAt(0);
        tabs.getChildAt(2).performClick();
        HomeActivity h = home;
        waitFor(() -> h.findViewById(R.id.tab_container) != null);
        GridView grid = home.findViewById(R.id.grid_view);
        waitFor(() -> { idleFor(100); return grid.getChildCount() > 0 && find(grid.getChildAt(0), voucher.code) != null; });
        assertEquals("Live concert tickets", text(grid.getChildAt(0), R.id.txt_desc));
    }

    // ---------------------------------------------------------------------------------------------

    private static String str(int id) { return App.me.getString(id); }

    private static int num(String points) { return Integer.parseInt(points.replace(",", "")); }

    private static String text(View v, int id) { return ((TextView) v.findViewById(id)).getText().toString(); }

    /** The first TextView under root whose text contains s, or null. */
    private static TextView find(View root, String s) {
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(s)) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView t = find(((ViewGroup) root).getChildAt(i), s);
                if (t != null) return t;
            }
        }
        return null;
    }

    private static void all(View root, int id, List<View> out) {
        if (root.getId() == id) out.add(root);
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) all(((ViewGroup) root).getChildAt(i), id, out);
    }

    /** Taps the view showing s: the nearest clickable view around its text. */
    private static void tap(Activity a, String s) {
        View v = find(a.getWindow().getDecorView(), s);
        assertNotNull("no view shows " + s, v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }

    /** The points shown in the confirm screen's row labelled label. */
    private static String row(Activity a, String label) {
        View v = find(a.getWindow().getDecorView(), label);
        while (v.findViewById(R.id.txt_point) == null) v = (View) v.getParent();
        return text(v, R.id.txt_point);
    }

    /** Waits for the app to start an activity, then builds it, asserting its class. */
    private static <T extends Activity> T await(Class<T> cls) {
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return follow(cls);
    }

    private static Store.RegCard regCard(String number) {
        for (Store.RegCard r : server.store().regCards) if (r.number.equals(number)) return r;
        return null;
    }

    private static Store.Voucher lastVoucherOf(int memberId) {
        Store.Voucher last = null;
        for (Store.Voucher v : server.store().vouchers) if (v.memberId == memberId) last = v;
        return last;
    }

    /** Opens a promotion from Home's grid by its name, scrolling on to later pages as a user would; waits for its line. */
    private static PromotionDetailActivity open(HomeActivity home, String name, String line) {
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
        waitFor(() -> find(detail.findViewById(R.id.layout_container), line) != null);
        return detail;
    }

    /** Taps Redeem on the detail of a one-line promotion and waits for the card choice with its fresh points. */
    private static PromotionRedemptionSelectCardViewActivity redeem(PromotionDetailActivity detail) {
        detail.findViewById(R.id.btn_redeem).performClick();
        PromotionRedemptionSelectCardViewActivity select = follow(PromotionRedemptionSelectCardViewActivity.class);
        waitFor(() -> find(select.getWindow().getDecorView(), str(R.string.TXT_PROMO_Select_Card_Hint)).isShown()
                || find(select.getWindow().getDecorView(), str(R.string.TXT_PROMO_Select_Card_Empty)).isShown());
        return select;
    }

    private static View cardRow(Activity select, String number) {
        List<View> cards = new ArrayList<>();
        all(select.getWindow().getDecorView(), R.id.card_root, cards);
        for (View c : cards) if (text(c, R.id.txt_number).endsWith(number)) return (View) c.getParent();
        return null;
    }

    /** Opens the coupon field from the hint's link when needed, types code and taps Apply. */
    private static void coupon(Activity confirm, String code, java.util.function.BooleanSupplier answered) {
        if (confirm.findViewById(R.id.couponView).getVisibility() != View.VISIBLE) {
            TextView hint = confirm.findViewById(R.id.hintView);
            ((Spanned) hint.getText()).getSpans(0, hint.length(), ClickableSpan.class)[0].onClick(hint);
        }
        ((EditText) confirm.findViewById(R.id.inputView)).setText(code);
        confirm.findViewById(R.id.applyBtn).performClick();
        waitFor(answered);
    }

    /** Taps Confirm, types the password in its dialog and taps Done; returns the dialog that answers. */
    private static AlertDialog confirmWithPassword(Activity confirm, String password) {
        tap(confirm, str(R.string.TXT_PROMO_Redeem_Confirm));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((PasswordView) dialog.findViewById(R.id.input)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
