package com.ixleno.gra;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.ixleno.gra.activity.HomeActivity;
import com.ixleno.gra.activity.ProfileActivity;
import com.ixleno.gra.activity.SettingActivity;

import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import backend.Store;

/** Steps shared by the settings, profile and account-screen tests. */
abstract class MemberSteps extends GraTestBase {
    /** Profile's e-mail and mobile rows. */
    static final int EMAIL = 2, MOBILE = 3;
    private static final AtomicInteger seq = new AtomicInteger();

    /** A fresh member like Dana (US residence, both login types), for the steps that change the account. */
    static Store.Member newMember() {
        Store store = server.store();
        synchronized (store) {
            int n = seq.incrementAndGet();
            Store.Member m = new Store.Member();
            for (Store.Member o : store.members) m.id = Math.max(m.id, o.id + 1);
            m.firstName = "Dana" + n;
            m.lastName = "Cruz";
            m.email = "dana." + n + "." + m.id + "@example.com";
            m.phoneCountryCode = "63";
            m.phoneNumber = "9175" + String.format("%06d", m.id);
            m.nationality = "Filipino";
            m.residence = "United States";
            m.dob = "1993-07-21";
            m.gender = "Female";
            m.loginType = "Both";
            m.password = "Manila2024";
            store.members.add(m);
            return m;
        }
    }

    static HomeActivity startAs(String user, String password) {
        HomeActivity home = startApp();
        login(home, user, password);
        return home;
    }

    /** The top bar's profile button of a member's home opens Settings. */
    static SettingActivity openSettings(HomeActivity home) {
        home.findViewById(R.id.btn_right).performClick();
        return follow(SettingActivity.class);
    }

    /** Settings' name row opens Profile. */
    static ProfileActivity openProfile(HomeActivity home) {
        row(openSettings(home), 0).performClick();
        return follow(ProfileActivity.class);
    }

    /** Row i of a form or list built into layout_container. */
    static View row(Activity act, int i) {
        return ((ViewGroup) act.findViewById(R.id.layout_container)).getChildAt(i);
    }

    /** Types into a row's text field (a password row keeps it one level deeper). */
    static void type(View row, String text) {
        View input = row.findViewById(R.id.inputView);
        ((EditText) (input != null ? input : row.findViewById(R.id.input))).setText(text);
    }

    /** The dialog shown last that is still open (not the loading one), or null. */
    static Dialog shownDialog() {
        List<Dialog> all = ShadowDialog.getShownDialogs();
        for (int i = all.size() - 1; i >= 0; i--) {
            Dialog d = all.get(i);
            if (d.isShowing() && !(d instanceof ProgressDialog)) return d;
        }
        return null;
    }

    static Dialog awaitDialog() {
        waitFor(() -> shownDialog() != null);
        return shownDialog();
    }

    /** Taps a dialog's positive button. */
    static void confirm(Dialog d) {
        if (d instanceof android.app.AlertDialog) ((android.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        else ((androidx.appcompat.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for a message dialog, closes it with its button and gives its text. */
    static String awaitMessage() {
        Dialog d = awaitDialog();
        String text = ((TextView) d.findViewById(android.R.id.message)).getText().toString();
        confirm(d);
        return text;
    }

    /** Waits for the OTP dialog, types the code into it and confirms. */
    static void enterOtp(String code) {
        Dialog d = awaitDialog();
        editTextIn(d.getWindow().getDecorView()).setText(code);
        confirm(d);
    }

    /** A code that differs from otp. */
    static String wrong(String otp) {
        return (otp.startsWith("1") ? "2" : "1") + otp.substring(1);
    }

    private static EditText editTextIn(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = editTextIn(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    /** In the open picker dialog, scrolls to entry i and taps Done; gives the entries shown. */
    static String[] pick(int i) {
        Dialog d = awaitDialog();
        ViewGroup root = d.findViewById(R.id.root);
        NumberPicker picker = (NumberPicker) root.getChildAt(1);
        int old = picker.getValue();
        picker.setValue(i);
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, i);
        root.getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return picker.getDisplayedValues();
    }

    /** Waits until the screen's web view has been told to load a page and gives its address. */
    static String loadedUrl(Activity act) {
        WebView web = act.findViewById(R.id.webview);
        waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
        return shadowOf(web).getLastLoadedUrl();
    }
}
