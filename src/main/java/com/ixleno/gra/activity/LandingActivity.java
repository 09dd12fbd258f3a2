/*
 * Opens the app: unless the launch intent carries appLoaded "1", it registers the device with the
 * server, starts a reCAPTCHA client, and then routes the user. The server reply decides the route:
 * an optional minor-upgrade prompt, a forced-upgrade prompt, or HomeActivity after a one-second
 * delay. The action and targetId extras read in onCreate are kept in fields so goHome can pass
 * them on. A reCAPTCHA "network error" is stored in the AppPrefs preference networkError, which
 * LoginActivity reads and clears on resume.
 */
package com.ixleno.gra.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.google.android.recaptcha.Recaptcha;
import com.google.android.recaptcha.RecaptchaTasksClient;
import com.garmerel.androidbase.util.Common;
import com.garmerel.androidbase.util.network.ServerTaskManager;
import com.ixleno.gra.R;
import com.ixleno.gra.app.App;
import com.ixleno.gra.app.ServerLink;
import com.ixleno.gra.network.GRAServerTaskListener;

import java.util.HashMap;

import me.leolin.shortcutbadger.ShortcutBadger;

public class LandingActivity extends GRAFragmentActivity {

  String appLoaded;
  /**
   * Passed to HomeActivity only when non-null; targetId goes along with it and may itself be null.
   */
  String action;
  String targetId;

  /**
   * Static, so other screens can reach the client once the asynchronous init succeeds; it stays
   * null until then and if init fails.
   */
  public static RecaptchaTasksClient recaptchaTasksClient;

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState, R.layout.activity_landing);
    action = getIntent().getStringExtra("action");
    targetId = getIntent().getStringExtra("targetId");
    appLoaded = getIntent().getStringExtra("appLoaded");
    // "1" skips both the server version check and reCAPTCHA setup and goes straight home; null or
    // any other value runs both.
    if (appLoaded != null && appLoaded.equals("1")) {
      goHome();
    } else {
      // checkVersion ends in goHome or an upgrade dialog once the server answers, so routing waits
      // on that request while reCAPTCHA starts alongside it.
      checkVersion();
      initializeRecaptchaClient();
    }
  }

  public void initializeRecaptchaClient() {
    Log.d("Initialize Recaptcha", "Initializing Recaptcha");

    Recaptcha.getTasksClient(getApplication(),
            "YOUR_RECAPTCHA_SITE_KEY")
        .addOnSuccessListener(
            client -> {
              recaptchaTasksClient = client;
              Log.d("LandingActivity-Recaptcha", "Initialize Recaptcha Successful");
            })
        .addOnFailureListener(e -> {
          // String.valueOf keeps the log call from receiving a null message.
          Log.e("LandingActivity-Recaptcha:", String.valueOf(e.getMessage()));

          // Handle network error
          if ("network error".equalsIgnoreCase(e.getMessage())) {
            // apply() writes asynchronously; LoginActivity.onResume reads this flag, shows a
            // no-network dialog and resets it to false.
            SharedPreferences sharedPreferences = getSharedPreferences("AppPrefs", MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("networkError", true);
            editor.apply();
          } else {
            // Handle other errors
            Log.e("LandingActivity-Recaptcha", "Unhandled error: " + e.getMessage());
          }
        });
  }

public void goHome() {
  // Waits 1000 ms before leaving, so the landing layout stays on screen for at least a second on
  // every route that reaches home.
  new Handler().postDelayed(new Runnable() {
    @Override public void run() {
      try {
        Intent intent = new Intent(me(), HomeActivity.class);
        // CLEAR_TOP removes any activities above an existing HomeActivity in the task, so home is
        // not stacked twice.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (action != null) {
          Bundle bundle = new Bundle();
          bundle.putString("action", action);
          bundle.putString("targetId", targetId);
          intent.putExtras(bundle);
        }
        startActivity(intent);
        // Finishing removes the landing screen, so Back from home does not return here.
        finish();
      } catch (Exception e) {

      }
    }
  }, 1000);
}

private void minorUpgrade(String version_code) {
  // The key includes the server's version code (for example "click_minorupgrade25"), and it is
  // saved before the dialog shows. The prompt therefore appears at most once per version code,
  // whichever button is pressed; later launches go straight home.
  if (!App.me.getPref("click_minorupgrade" + version_code).equals("1")) {
    App.me.savePref("click_minorupgrade" + version_code, "1");
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    // Not cancelable, so the user must choose: Confirm opens the store and finishes, Cancel
    // continues home.
    builder.setCancelable(false);
    builder.setMessage(R.string.TXT_APP_Msg_update_minor);
    builder.setPositiveButton(R.string.TXT_ALL_Confirm, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        LandingActivity.this.gotoPlayStore();
      }
    });
    builder.setNegativeButton(R.string.TXT_ALL_Cancel, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        goHome();
      }
    });

    builder.show();
  } else {
    goHome();
  }
}

/**
 * Has only a Confirm button and cannot be cancelled, so the only exit leads to the store; goHome
 * is never called on this path.
 */
private void forceUpgrade() {
  AlertDialog.Builder builder = new AlertDialog.Builder(this);
  builder.setCancelable(false);
  builder.setMessage(R.string.TXT_APP_Msg_update_force);
  builder.setPositiveButton(R.string.TXT_ALL_Confirm, new DialogInterface.OnClickListener() {
    public void onClick(DialogInterface dialog, int which) {
      LandingActivity.this.gotoPlayStore();
    }
  });
  builder.show();
}

public void gotoPlayStore() {
  // Links for download on PlayStore
  Uri uri = Uri.parse("market://details?id=" + App.me.getPackageName());
  // The market: scheme needs an app that handles it; without one startActivity throws
  // ActivityNotFoundException and the web URL is opened instead.
  Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
  // Downloading it on PlayStore
  try {
    startActivity(goToMarket);
  } catch (ActivityNotFoundException e) {
    startActivity((new Intent(Intent.ACTION_VIEW, Uri.parse(
        "http://play.google.com/store/apps/details?id=" + App.me.getPackageName()))));
  }
  // Runs after either branch, so this screen closes once the store is opened.
  finish();
}

public void checkVersion() {
  // Clears the launcher badge count on each launch that runs the version check.
  ShortcutBadger.with(App.me).remove();// clear badge when launching the  app.

  HashMap params = App.me.serverParams();
  params.put("device_token", App.me.getPref("notificationToken"));
  params.put("app_name", App.me.appName);
  params.put("is_dev", (App.isDev) ? "1" : "0");
  params.put("os_version", Build.VERSION.RELEASE);
  params.put("device_model", App.me.getDeviceName());
  params.put("deviceid", App.me.getDeviceIdStr());
  params.put("client_version", App.me.currentVersion);
  params.put("client_os", "android");
  // Push is reported disabled only when an account exists and its per-member preference (member id
  // followed by PREF_Disable_Push, e.g. "42PREF_Disable_Push") equals "1"; with no account it is
  // reported as enabled.
  if (App.me.account != null && App.me.getPref(App.me.account.memberId() + "PREF_Disable_Push").equals("1")) {
    params.put("enable_push", "0");
  } else {
    params.put("enable_push", "1");
  }
  if (App.me.account != null) {
    params.put("userid", App.me.formatInteger(App.me.account.memberId()));
  }

  ServerTaskManager stm = new ServerTaskManager();
  stm.startPut(ServerLink.SERVER_PREFIX + ServerLink.REG_DEVICE, params,
      new GRAServerTaskListener() {
        @Override public void onStart() {
          super.onStart();
        }

        @Override public void onSuccess(String result_string) {
          Log.d("checkVersion result", result_string);

          // minorupgrade is tested first, so if the reply has both keys the optional prompt wins
          // over the forced one.
          if (json.containsKey("minorupgrade")) {
            String version_code = String.valueOf(json.get("minorupgrade"));
            Common.d("minorupgrade: " + version_code);
            minorUpgrade(version_code);
          } else if (json.containsKey("forceupgrade")) {
            forceUpgrade();
          } else {
            goHome();
          }
        }

        // Any server failure still sends the user home, so a failed check never leaves the user on
        // the landing screen.
        @Override public void onError(String errorCode, String errorMsgTitle, String errorMsg) {
          goHome();
        }
      });
}
}
