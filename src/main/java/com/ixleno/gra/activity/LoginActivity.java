/*
 * Shows the login fragment under a top bar with a close button. On each resume it reads the
 * networkError flag that LandingActivity sets when reCAPTCHA setup fails, shows a one-time
 * no-network dialog, and resets the flag.
 */
package com.ixleno.gra.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixleno.gra.R;
import com.ixleno.gra.fragment.LoginFragment;

public class LoginActivity extends GRAFragmentActivity {
  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState, R.layout.activity_with_topnav);

    LoginFragment targetFragment = new LoginFragment();
    FragmentManager fragmentManager = getSupportFragmentManager();
    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
    fragmentTransaction.replace(R.id.fragment_container_home, targetFragment);
    // commitAllowingStateLoss lets the transaction go through even if the activity state has
    // already been saved, at the cost of losing it on restore.
    fragmentTransaction.commitAllowingStateLoss();

    topNavBarManager.setCloseButton();
  }

  @Override
  public void onResume() {
    super.onResume();

    SharedPreferences sharedPreferences = getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
    boolean networkError = sharedPreferences.getBoolean("networkError", false);

    // The flag is cleared right after the dialog is shown, so the warning appears only once per
    // failure recorded by LandingActivity.
    if (networkError) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setMessage(R.string.TXT_MSG_No_Network_Connection);
      builder.setPositiveButton(R.string.TXT_ALL_Ok, (dialogInterface, i) ->
          dialogInterface.dismiss());
      builder.show();

      SharedPreferences.Editor editor = sharedPreferences.edit();
      editor.putBoolean("networkError", false);
      editor.apply();
    }
  }

  /**
   * The empty override does not call super, so new intents delivered to a running instance leave
   * the screen as it is.
   */
  @Override public void onNewIntent(Intent newIntent) {

  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
  }
}
