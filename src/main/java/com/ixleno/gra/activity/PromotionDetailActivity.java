/*
 * Hosts PromotionDetailFragment in the shared top-nav layout, with both a back button and a share
 * button on the top bar. New intents are ignored.
 */
package com.ixleno.gra.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixleno.gra.R;
import com.ixleno.gra.fragment.PromotionDetailFragment;

public class PromotionDetailActivity extends GRAFragmentActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState, R.layout.activity_with_topnav);

    PromotionDetailFragment targetFragment = new PromotionDetailFragment();
    FragmentManager fragmentManager = getSupportFragmentManager();
    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
    fragmentTransaction.replace(R.id.fragment_container_home, targetFragment);
    // commitAllowingStateLoss lets the replace go through after state has been saved instead of
    // throwing, trading restore fidelity for no crash.
    fragmentTransaction.commitAllowingStateLoss();

    topNavBarManager.setBackButton();
    // This is the only one of these promotion screens shown here that adds a share button next to
    // back.
    topNavBarManager.setShareButton();
  }

  @Override public void onNewIntent(Intent newIntent) {

  }

  @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
  }
}
