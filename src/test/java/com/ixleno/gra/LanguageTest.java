package com.ixleno.gra;

import static com.ixleno.gra.LoginTest.BEN;
import static com.ixleno.gra.LoginTest.BEN_PW;
import static com.ixleno.gra.LoginTest.content;
import static com.ixleno.gra.LoginTest.message;
import static com.ixleno.gra.LoginTest.openLogin;
import static com.ixleno.gra.LoginTest.shows;
import static com.ixleno.gra.LoginTest.tapLogin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.TextView;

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

/**
 * The language buttons on the login form and in Settings, the app's own texts in the
 * chosen language, and the Accept-Language requests carry.
 */
public class LanguageTest extends MemberSteps {

    /** The bottom tabs' texts, one after another. */
    private static String tabs(HomeActivity home) {
        StringBuilder s = new StringBuilder();
        for (TextView t : PromoUi.all(home.findViewById(R.id.layout_bot_tab), TextView.class)) s.append(t.getText()).append('|');
        return s.toString();
    }

    /** The login form's button, and the message that an empty form gets. */
    private static String loginTexts(LoginActivity login) {
        return ((TextView) login.findViewById(R.id.btn_login)).getText() + "|" + message(tapLogin(login, "", ""));
    }

    /** The restart a language change asks for: Landing, then Home and, from the login form, Login again. */
    private static HomeActivity restart() {
        follow(LandingActivity.class);
        idleFor(1000);
        return follow(HomeActivity.class);
    }

    @Test
    public void loginFormButtonsRestartInTraditionalChineseAndBackInEnglish() {
        LoginActivity login = openLogin(startApp());
        login.findViewById(R.id.btn_cn_t).performClick();
        assertTrue(login.isFinishing());
        HomeActivity home = restart();
        assertEquals("優惠|卡片|禮券|收藏|通知|聯絡我們|", tabs(home));
        // the promotions grid's texts come from the layout, not from code
        assertEquals("清除|找不到優惠", ((TextView) home.findViewById(R.id.txt_clear_search_query)).getText() + "|"
                + ((TextView) home.findViewById(R.id.txt_no_search_result)).getText());
        LoginActivity again = follow(LoginActivity.class);
        assertTrue(again.findViewById(R.id.btn_cn_t).isSelected());
        assertEquals("登入|請輸入電子郵件地址", loginTexts(again));

        again.findViewById(R.id.btn_en).performClick();
        assertEquals("Promotions|Cards|Vouchers|Favourite|Notifications|Contact Us|", tabs(restart()));
        assertEquals("Login|Please enter Email Address", loginTexts(follow(LoginActivity.class)));
    }

    @Test
    public void settingsDialogRestartsInSimplifiedChinese() {
        SettingActivity settings = openSettings(startAs(BEN, BEN_PW));
        assertTrue(shows(content(settings), "English"));
        tap(content(settings), "Language");
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
        assertTrue(settings.isFinishing());
        HomeActivity home = restart();
        // the saved language is read back as Simplified, not Traditional
        waitFor(() -> "zh".equals(server.lastLanguage(ServerLink.GET_MEMBER_INFO)));
        assertEquals("优惠|卡片|礼券|收藏|通知|联系我们|", tabs(home));
        settings = openSettings(home);
        assertTrue(shows(content(settings), "简体中文 >"));

        // a guest again, on the login form
        tap(content(settings), "退出登录");
        assertEquals("登录|请输入电子邮箱地址", loginTexts(openLogin(restart())));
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
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.US);
        try {
            startApp();
            assertEquals("en", server.lastLanguage(ServerLink.REG_DEVICE));
        } finally {
            Locale.setDefault(before);
        }
    }
}
