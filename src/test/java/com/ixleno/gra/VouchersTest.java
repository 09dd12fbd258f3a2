package com.ixleno.gra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.ixleno.gra.activity.HomeActivity;
import com.ixleno.gra.activity.ScannerActivity;
import com.ixleno.gra.activity.ShowBarcodeActivity;
import com.ixleno.gra.activity.VoucherDetailActivity;
import com.ixleno.gra.model.Voucher;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;

/** Ann's Vouchers tab, a voucher's detail, using it at a merchant, its barcode and a dmcGO PDF. */
public class VouchersTest extends GraTestBase {
    static final int UNUSED = 0, USED = 1, VOID = 2;

    @Test
    public void annUsesVoucherByScanningMerchantCode() {
        HomeActivity home = annAtHome();
        ActivityController<VoucherDetailActivity> detailCtl = openVoucher(home, UNUSED, "R7K2M9QX");
        VoucherDetailActivity detail = detailCtl.get();
        scanChosenAfterPassword(detail, "Passw0rd!");
        detailCtl.pause();
        ScannerActivity scanner = scan(detail, "M-RWG-001");
        assertTrue(scanner.isFinishing());
        detailCtl.resume();

        AlertDialog done = waitForAlert();
        assertEquals(detail.getString(R.string.TXT_VOUCHER_Use_Success), shadowOf(done).getMessage().toString());
        click(done, DialogInterface.BUTTON_POSITIVE);
        HomeActivity back = follow(HomeActivity.class);
        assertStamp(cell(showTab(back, USED, "R7K2M9QX"), "R7K2M9QX"), R.drawable.chop_used);
    }

    @Test
    public void tabsAskForTheirVouchersAndStampThem() {
        HomeActivity home = annAtHome();
        GridView unused = showTab(home, UNUSED, "H4TZ8WQP");
        assertEquals(View.GONE, cell(unused, "H4TZ8WQP").findViewById(R.id.img_icon).getVisibility());
        assertFalse(codes(home).contains("D9MC6GOX"));

        GridView used = showTab(home, USED, "D9MC6GOX");
        assertStamp(cell(used, "D9MC6GOX"), R.drawable.chop_used);
        assertFalse(codes(home).contains("H4TZ8WQP"));

        GridView voided = showTab(home, VOID, "E2XP7RDV");
        assertStamp(cell(voided, "E2XP7RDV"), R.drawable.chop_expired);
        View stamped = cell(voided, "V5KD3LMN");
        assertStamp(stamped, R.drawable.chop_voided);
        assertFalse(codes(home).contains("D9MC6GOX"));

        // a voucher that comes without a status, drawn into that recycled cell, shows no stamp
        ((Voucher) voided.getAdapter().getItem(0)).Status = null;
        assertEquals(View.GONE, voided.getAdapter().getView(0, stamped, voided).findViewById(R.id.img_icon).getVisibility());
    }

    @Test
    public void detailShowsBarcodeAndSectionsAndShowBarcodeOpensLargeBarcode() {
        HomeActivity home = annAtHome();
        VoucherDetailActivity offline = openVoucher(home, UNUSED, "H4TZ8WQP").get();
        View root = offline.findViewById(R.id.layout_container);
        assertEquals("H4TZ8WQP", ((TextView) root.findViewById(R.id.codeValueView)).getText().toString());
        assertBarcode(root);
        String sections = texts(root);
        for (int label : new int[]{R.string.TXT_PROMO_Valid_From, R.string.TXT_VOUCHER_Redemption_Code,
                R.string.TXT_PROMO_Details, R.string.TXT_PROMO_More_Information, R.string.TXT_PROMO_Terms}) {
            assertTrue(sections.contains(offline.getString(label)));
        }
        // An offline voucher has no Use button.
        assertEquals(View.GONE, offline.findViewById(R.id.btn_use).getVisibility());

        VoucherDetailActivity online = openVoucher(home, USED, "U8SD4NBC").get();
        ShadowDialog.reset();
        online.findViewById(R.id.btn_use).performClick();
        chooseUseOption(1);
        Intent shown = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        ShowBarcodeActivity big = follow(ShowBarcodeActivity.class);
        assertEquals("U8SD4NBC", shown.getStringExtra("value"));
        assertEquals(shown.getStringExtra("title"), ((TextView) big.findViewById(R.id.txt_title)).getText().toString());
        assertBarcode(big.findViewById(R.id.fragment_container_home));
    }

    @Test
    public void wrongPasswordAndRefusedUseShowTheServersMessage() {
        HomeActivity home = annAtHome();
        VoucherDetailActivity detail = openVoucher(home, USED, "U8SD4NBC").get();
        scanChosenAfterPassword(detail, "wrong-pass");
        AlertDialog wrong = waitForAlert();
        assertTrue(shadowOf(wrong).getMessage().toString().contains("password is incorrect"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        click(wrong, DialogInterface.BUTTON_POSITIVE);

        scanChosenAfterPassword(detail, "Passw0rd!");
        scan(detail, "M-RWG-001");
        AlertDialog refused = waitForAlert();
        assertEquals("This voucher cannot be used any more.", shadowOf(refused).getMessage().toString().trim());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        click(refused, DialogInterface.BUTTON_POSITIVE);

        server.answerNext("POST", "/IMemberAccount/VerifyLogin", Map.of()); // an answer without its Value
        scanChosenAfterPassword(detail, "Passw0rd!");
        assertEquals(detail.getString(R.string.TXT_MSG_Load_Error), shadowOf(waitForAlert()).getMessage().toString());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }

    @Test
    public void consumedDmcGoVoucherDownloadsItsPdf() throws Exception {
        HomeActivity home = annAtHome();
        VoucherDetailActivity detail = openVoucher(home, USED, "D9MC6GOX").get();
        TextView button = detail.findViewById(R.id.btn_use);
        assertEquals(detail.getString(R.string.TXT_VOUCHER_DMC), button.getText().toString());
        server.answerNext("PUT", "/IRedemptions/GenerateVoucher", Map.of("redemptionCode", "D9MC6GOX")); // no link yet
        ShadowAlertDialog.reset();
        button.performClick();
        AlertDialog noLink = waitForAlert();
        assertEquals(detail.getString(R.string.TXT_MSG_Load_Error), shadowOf(noLink).getMessage().toString());
        click(noLink, DialogInterface.BUTTON_POSITIVE);

        button.performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("PDF download started", ShadowToast.getTextOfLatestToast());

        ShadowDownloadManager downloads = shadowOf((DownloadManager) detail.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        assertEquals("D9MC6GOX", request.getUri().getQueryParameter("code"));
        assertEquals("D9MC6GOX.pdf", request.getTitle().toString());
        assertTrue(request.getDestination().toString().endsWith("/Download/D9MC6GOX.pdf"));
        try (InputStream pdf = new URL(request.getUri().toString()).openStream()) {
            assertEquals("%PDF", new String(pdf.readNBytes(4), "ISO-8859-1"));
        }
    }

    // ---- the user's steps

    private static HomeActivity annAtHome() {
        HomeActivity home = startApp();
        login(home, "ann@example.com", "Passw0rd!");
        ViewGroup bar = (ViewGroup) ((ViewGroup) home.findViewById(R.id.layout_bot_tab)).getChildAt(0);
        bar.getChildAt(2).performClick();
        waitFor(() -> home.findViewById(R.id.tab_container) != null);
        return home;
    }

    /** Taps the voucher tab (once the previous list has loaded) and waits until code is listed. */
    private static GridView showTab(HomeActivity home, int tab, String code) {
        waitFor(() -> !codes(home).isEmpty());
        ViewGroup tabs = (ViewGroup) ((ViewGroup) home.findViewById(R.id.tab_container)).getChildAt(0);
        tabs.getChildAt(tab).performClick();
        waitFor(() -> codes(home).contains("|" + code + "|"));
        return home.findViewById(R.id.grid_view);
    }

    private static ActivityController<VoucherDetailActivity> openVoucher(HomeActivity home, int tab, String code) {
        cell(showTab(home, tab, code), code).performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(VoucherDetailActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(VoucherDetailActivity.class, intent).setup();
    }

    /** Use (VERIFY_USER_SESSION), Scan barcode, then the password dialog's Done (LOGIN_VERIFY). */
    private static void scanChosenAfterPassword(VoucherDetailActivity detail, String password) {
        ShadowDialog.reset();
        detail.findViewById(R.id.btn_use).performClick();
        chooseUseOption(0);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ask.findViewById(R.id.input).findViewById(R.id.inputView)).setText(password);
        ShadowAlertDialog.reset();
        click(ask, DialogInterface.BUTTON_POSITIVE);
        settle();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void chooseUseOption(int which) {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        ListView options = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        options.performItemClick(options.getAdapter().getView(which, null, options), which, which);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The merchant's code comes back from the scanner to the detail screen. */
    private static ScannerActivity scan(VoucherDetailActivity detail, String merchantId) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ScannerActivity scanner = follow(ScannerActivity.class);
        scanner.handleResult(new Result(merchantId, null, null, BarcodeFormat.QR_CODE));
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        ShadowAlertDialog.reset();
        shadowOf(detail).receiveResult(new Intent(detail, ScannerActivity.class), shadowOf(scanner).getResultCode(),
                shadowOf(scanner).getResultIntent());
        return scanner;
    }

    // ---- what the screen shows

    /** The alert the answer shows (the loading one, an AlertDialog too, is gone by then). */
    private static AlertDialog waitForAlert() {
        settle();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        return alert;
    }

    /** The redemption codes the Vouchers grid lists, as "|code|code|". */
    private static String codes(HomeActivity home) {
        GridView grid = home.findViewById(R.id.grid_view);
        String s = "";
        for (int i = 0; grid != null && grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
            s += "|" + ((Voucher) grid.getAdapter().getItem(i)).RedemptionCode;
        }
        return s.isEmpty() ? s : s + "|";
    }

    /** The grid cell of that voucher, as the adapter draws it. */
    private static View cell(GridView grid, String code) {
        int i = 0;
        while (!code.equals(((Voucher) grid.getAdapter().getItem(i)).RedemptionCode)) i++;
        return grid.getAdapter().getView(i, null, grid);
    }

    private static void assertBarcode(View root) {
        assertNotNull(((BitmapDrawable) ((ImageView) root.findViewById(R.id.img_barcode)).getDrawable()).getBitmap());
    }

    private static void assertStamp(View cell, int drawable) {
        ImageView stamp = cell.findViewById(R.id.img_icon);
        assertEquals(View.VISIBLE, stamp.getVisibility());
        assertEquals(drawable, shadowOf(stamp.getDrawable()).getCreatedFromResId());
    }

    private static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        String s = "";
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) s += texts(((ViewGroup) v).getChildAt(i));
        return s;
    }
}
