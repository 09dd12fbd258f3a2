/*
 * Hosts a ContactFragment in the top-nav layout's main fragment container and gives the top bar a
 * back button; all the screen's behaviour lives in that fragment.
 */
package com.ixleno.gra.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.ixleno.gra.R;
import com.ixleno.gra.fragment.ContactFragment;

public class ContactActivity extends GRAFragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_with_topnav);

        ContactFragment fragment = new ContactFragment();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_container_home, fragment);
        ft.commitAllowingStateLoss();

        topNavBarManager.setBackButton();
    }

    @Override
    public void onNewIntent(Intent intent) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
