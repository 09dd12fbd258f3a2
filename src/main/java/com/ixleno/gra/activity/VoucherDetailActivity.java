/*
 * Hosts VoucherDetailFragment under the top-nav bar with a back button. It passes scanner results
 * back to the fragment: when a result with the fragment's scanner request code returns OK, the
 * scanned value goes to useVoucher.
 */
package com.ixleno.gra.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixleno.gra.R;
import com.ixleno.gra.fragment.VoucherDetailFragment;

public class VoucherDetailActivity extends GRAFragmentActivity {

  /**
   * Kept as a field so onActivityResult can reach the same fragment instance that was added in
   * onCreate.
   */
  VoucherDetailFragment targetFragment;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState, R.layout.activity_with_topnav);

    targetFragment = new VoucherDetailFragment();
    FragmentManager fragmentManager = getSupportFragmentManager();
    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
    fragmentTransaction.replace(R.id.fragment_container_home, targetFragment);
    fragmentTransaction.commitAllowingStateLoss();

    topNavBarManager.setBackButton();
  }

  @Override public void onNewIntent(Intent newIntent) {

  }

  @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Results are matched on the fragment's CODE_SCANNER constant; other request codes and
    // cancelled scans are ignored here.
    if (requestCode == VoucherDetailFragment.CODE_SCANNER) {
      if (resultCode == Activity.RESULT_OK) {
        // The scanner must return its value in the "scanner_value" extra; a missing extra yields
        // null, which is still passed to useVoucher.
        String value = data.getStringExtra("scanner_value");
        targetFragment.useVoucher(value);
      }
    }
  }
}
