/*
 * Hosts TermsAndConditionFragment in the shared top-nav layout with a back button. Intents
 * delivered to a running instance are ignored, and results pass to the superclass only.
 */
package com.ixleno.gra.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixleno.gra.R;
import com.ixleno.gra.fragment.TermsAndConditionFragment;

public class TermsAndConditionActivity extends GRAFragmentActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState, R.layout.activity_with_topnav);

    TermsAndConditionFragment targetFragment = new TermsAndConditionFragment();
    FragmentManager fragmentManager = getSupportFragmentManager();
    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
    fragmentTransaction.replace(R.id.fragment_container_home, targetFragment);
    // The replace is committed even if state was already saved, avoiding an exception but risking
    // the loss of the fragment on restore.
    fragmentTransaction.commitAllowingStateLoss();

    topNavBarManager.setBackButton();
  }

  /**
   * Because super is not called, a new intent delivered here leaves the displayed terms unchanged.
   */
  @Override public void onNewIntent(Intent newIntent) {

  }

  @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
  }
}
