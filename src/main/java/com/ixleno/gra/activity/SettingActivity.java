/*
 * Hosts SettingFragment under the top-nav bar with a back button. It also adds a hidden gesture on
 * the top-bar logo that shows the device id after a very long press.
 */
package com.ixleno.gra.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixleno.gra.R;
import com.ixleno.gra.app.App;
import com.ixleno.gra.fragment.SettingFragment;

public class SettingActivity extends GRAFragmentActivity {
  private long downTime;
  /**
   * In milliseconds: 20000 means the logo has to be held for more than 20 seconds.
   */
  private int longClickDuration = 20000;

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState, R.layout.activity_with_topnav);

    SettingFragment targetFragment = new SettingFragment();
    FragmentManager fragmentManager = getSupportFragmentManager();
    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
    fragmentTransaction.replace(R.id.fragment_container_home, targetFragment);
    fragmentTransaction.commitAllowingStateLoss();

    topNavBarManager.setBackButton();

    topNavBarManager.logo.setOnTouchListener(new View.OnTouchListener() {
      @Override public boolean onTouch(View pView, MotionEvent pEvent) {
        // DOWN records the start time and returns true; claiming the DOWN event is what makes the
        // matching UP event reach this listener.
        if (pEvent.getAction() == MotionEvent.ACTION_DOWN) {
          downTime = System.currentTimeMillis();
        } else if (pEvent.getAction() == MotionEvent.ACTION_UP) {
          // Fires on release only: a press starting at t=0 and released at t=20001 ms passes,
          // while one released at exactly 20000 ms does not.
          if (System.currentTimeMillis() - downTime > longClickDuration) {
            SettingActivity.this.showMsg("DeviceId: " + App.me.getDeviceIdStr());
          }
          // Returning false on UP leaves the release unconsumed for the view's own handling.
          return false;
        }
        return true;
      }
    });
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onNewIntent(Intent newIntent) {

  }

}
