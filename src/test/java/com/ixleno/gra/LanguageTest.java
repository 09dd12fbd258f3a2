package com.ixleno.gra;

import static com.ixleno.gra.LoginTest.BEN;
import static com.ixleno.gra.LoginTest.BEN_PW;
import static com.ixleno.gra.LoginTest.content;
import static com.ixleno.gra.LoginTest.openLogin;
import static com.ixleno.gra.LoginTest.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.ixleno.gra.activity.HomeActivity;
import com.ixleno.gra.activity.LandingActivity;
import com.ixleno.gra.activity.LoginActivity;
import com.ixleno.gra.activity.SettingActivity;
import com.ixleno.gra.app.App;
import com.ixleno.gra.app.ServerLink;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

/** Issue 12: the language buttons on the login form and in Settings, and the Accept-Language requests carry. */
public class LanguageTest extends GraTestBase {

    @Test
    public void loginFormButtonRestartsInSimplifiedChinese() {
        LoginActivity login = openLogin(startApp());
        login.findViewById(R.id.btn_cn_s).performClick();
        assertTrue(login.isFinishing());
        follow(LandingActivity.class);
        idleFor(1000);
        HomeActivity home = follow(HomeActivity.class);
        LoginActivity again = follow(LoginActivity.class);
        assertTrue(again.findViewById(R.id.btn_cn_s).isSelected());
        // logging in reloads the saved language: it must come back as Simplified, not Traditional
        LoginTest.fill(again, BEN, BEN_PW);
        again.findViewById(R.id.btn_login).performClick();
        waitFor(() -> again.isFinishing() && App.me.account != null);
        assertEquals("zh", server.lastLanguage(ServerLink.GET_MEMBER_INFO));
        home.findViewById(R.id.btn_right).performClick();
        SettingActivity settings = follow(SettingActivity.class);
        assertTrue(shows(content(settings), settings.getString(R.string.TXT_ALL_Chinese_S) + " >"));
    }

    @Test
    public void settingsDialogRestartsInTraditionalChinese() {
        HomeActivity home = startApp();
        login(home, BEN, BEN_PW);
        home.findViewById(R.id.btn_right).performClick();
        SettingActivity settings = follow(SettingActivity.class);
        assertTrue(shows(content(settings), settings.getString(R.string.TXT_ALL_English)));
        tap(content(settings), settings.getString(R.string.TXT_ALL_Language));
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(2);
        assertTrue(settings.isFinishing());
        follow(LandingActivity.class);
        idleFor(1000);
        home = follow(HomeActivity.class);
        waitFor(() -> "zh-tw".equals(server.lastLanguage(ServerLink.GET_MEMBER_INFO)));
        home.findViewById(R.id.btn_right).performClick();
        settings = follow(SettingActivity.class);
        assertTrue(shows(content(settings), settings.getString(R.string.TXT_ALL_Chinese_T) + " >"));
    }

    @Test
    public void firstRequestCarriesTheSavedOrTheDeviceLanguage() throws Exception {
        LoginActivity login = openLogin(startApp());
        login.findViewById(R.id.btn_cn_s).performClick();
        // the app is closed and started again
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        forgetCachedLanguage();
        startApp();
        assertEquals("zh", server.lastLanguage(ServerLink.REG_DEVICE));
        // a first start on an en_US device, nothing saved yet
        App.me.getSharedPreferences("Preference", Context.MODE_PRIVATE).edit().clear().commit();
        forgetCachedLanguage();
        Locale.setDefault(Locale.US);
        startApp();
        assertEquals("en", server.lastLanguage(ServerLink.REG_DEVICE));
    }
}
