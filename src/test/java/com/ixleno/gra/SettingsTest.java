package com.ixleno.gra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ixleno.gra.activity.HomeActivity;
import com.ixleno.gra.activity.LandingActivity;
import com.ixleno.gra.activity.SettingActivity;
import com.ixleno.gra.activity.TermsAndConditionActivity;
import com.ixleno.gra.app.App;
import com.ixleno.gra.app.ServerLink;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import backend.Store;

/** Settings from the member's top bar: push switch, language, terms, contact page, logout (issue 17). */
public class SettingsTest extends MemberSteps {
    private static final int NAME = 0, PUSH = 1, LANGUAGE = 2, TERMS = 3, CONTACT = 4, LOGOUT = 5;

    private static Switch pushSwitch(SettingActivity settings) {
        return row(settings, PUSH).findViewById(R.id.switch_notification);
    }

    /** The push setting this device last registered with the server for that member. */
    private static String registeredPush(int memberId) {
        synchronized (server.store()) {
            Map<String, String> d = server.device(App.me.getDeviceIdStr());
            return d != null && String.valueOf(memberId).equals(d.get("userid")) ? d.get("enable_push") : null;
        }
    }

    /** Logout restarts the app at Landing, which goes on to a guest's Home. */
    private static HomeActivity logout(SettingActivity settings) {
        row(settings, LOGOUT).performClick();
        assertTrue(settings.isFinishing());
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        assertEquals("1", restart.getStringExtra("appLoaded"));
        follow(LandingActivity.class);
        waitFor(() -> { idleFor(100); return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null; });
        return follow(HomeActivity.class);
    }

    @Test
    public void danaUsesSettingsAndLogsOut() {
        SettingActivity settings = openSettings(startAs("dana@example.com", "Manila2024"));
        assertEquals("Dana Cruz", ((TextView) row(settings, NAME).findViewById(R.id.txt_name)).getText().toString());

        Switch push = pushSwitch(settings);
        assertTrue(push.isChecked());
        push.performClick();
        waitFor(() -> "0".equals(registeredPush(1004)));

        row(settings, TERMS).performClick();
        TermsAndConditionActivity terms = follow(TermsAndConditionActivity.class);
        assertTrue(loadedUrl(terms).endsWith("/GRA/Doc/TermsOfUseUSAPI/"));

        row(settings, CONTACT).performClick();
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(ServerLink.SHARE_ContactUs, page.getDataString());

        logout(settings);
        assertFalse(App.me.isLogined());
        assertNull(App.me.account);
    }

    @Test
    public void pushSwitchIsKeptPerMember() {
        HomeActivity home = startAs("dana@example.com", "Manila2024");
        SettingActivity settings = openSettings(home);
        pushSwitch(settings).performClick();
        waitFor(() -> "0".equals(registeredPush(1004)));
        settings = openSettings(home);
        assertFalse(pushSwitch(settings).isChecked());

        Store.Member other = newMember();
        home = logout(settings);
        login(home, other.email, other.password);
        assertTrue(pushSwitch(openSettings(home)).isChecked());
        waitFor(() -> "1".equals(registeredPush(other.id)));
    }

    @Test
    public void termsOutsideTheUsAreTheGeneralDocument() {
        Store.Member m = newMember();
        m.residence = "Malaysia";
        SettingActivity settings = openSettings(startAs(m.email, m.password));
        row(settings, TERMS).performClick();
        TermsAndConditionActivity terms = follow(TermsAndConditionActivity.class);
        assertFalse(terms.getIntent().hasExtra("isUs"));
        assertTrue(loadedUrl(terms).endsWith("/GRA/Doc/TermsOfUseAPI/"));
    }

    @Test
    public void languageDialogRestartsTheAppInTheChosenLanguage() {
        SettingActivity settings = openSettings(startAs("dana@example.com", "Manila2024"));
        row(settings, LANGUAGE).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(3, dialog.getListView().getAdapter().getCount());
        dialog.getListView().performItemClick(null, 1, 1);

        assertTrue(settings.isFinishing());
        follow(LandingActivity.class);
        waitFor(() -> { idleFor(100); return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null; });
        HomeActivity home = follow(HomeActivity.class);
        assertEquals("zh", home.getResources().getConfiguration().getLocales().get(0).getLanguage());
        TextView language = row(openSettings(home), LANGUAGE).findViewById(R.id.txt_lang);
        assertEquals(home.getString(R.string.TXT_ALL_Chinese_S) + " >", language.getText().toString());
    }
}
