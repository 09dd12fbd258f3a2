package com.ixleno.gra;

import static com.ixleno.gra.LoginTest.content;
import static com.ixleno.gra.LoginTest.openLogin;
import static com.ixleno.gra.LoginTest.shows;
import static org.junit.Assert.assertTrue;

import com.facebook.AccessToken;
import com.facebook.Session;
import com.ixleno.gra.activity.HomeActivity;
import com.ixleno.gra.activity.LoginActivity;
import com.ixleno.gra.app.App;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Facebook login. No Facebook app or network exists here, so a session is opened from an
 * existing access token (as the SDK allows); GRAFBFragment's UiLifecycleHelper joins its callback
 * to the new active session, which runs LoginFragment.FBLogin.
 */
@Config(shadows = FacebookLoginTest.ShadowRequest.class)
public class FacebookLoginTest extends MemberSteps {

    /**
     * Opens the SDK's Graph API connections (e.g. /me) on the backend stand-in's /graph, without the
     * chunked streaming the SDK asks for: the JDK's HttpURLConnection then refuses a GET, Android's doesn't.
     */
    @Implements(className = "com.facebook.Request", isInAndroidSdk = false)
    public static class ShadowRequest {
        @Implementation
        protected static HttpURLConnection createConnection(URL url) throws IOException {
            return (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + "/graph" + url.getFile()).openConnection();
        }
    }

    @Test
    public void linkedAccountLogsIn() {
        HomeActivity home = startApp();
        LoginActivity login = openLogin(home);
        openSession(login, "EAAGfbBenTan0001");
        waitFor(() -> login.isFinishing() && App.me.account != null);
        assertTrue(shows(content(openSettings(home)), "Ben Tan"));
        assertTrue(Session.getActiveSession().isClosed());
    }

    @Test
    public void unknownAccountGoesOnToThePrefilledSignUpForm() {
        LoginActivity login = openLogin(startApp());
        openSession(login, "EAAGfbIvyNg0002");
        waitFor(() -> shows(content(login), "ivy.ng@example.com"));
        assertTrue(shows(content(login), "Ivy"));
        assertTrue(shows(content(login), "Ng"));
        assertTrue(!login.isFinishing() && !App.me.isLogined());
        assertTrue(Session.getActiveSession().isClosed());
    }

    private static void openSession(LoginActivity login, String token) {
        Session.openActiveSessionWithAccessToken(login,
                AccessToken.createFromExistingAccessToken(token, null, null, null, null), null);
    }
}
