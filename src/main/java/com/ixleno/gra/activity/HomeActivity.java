/*
 * Main screen, where a bottom tab bar swaps the main container between the promotion, card,
 * voucher, favourite and notification fragments, and a left drawer holds the side menu. onCreate
 * reads the extras action, curTab and targetId, builds the tab fragments, selects the starting
 * tab, and may jump to login, promotion detail or the notification tab. changeFragment does the
 * swapping; it requires login for tabs 1 to 4 and opens the contact link for tab 5. onResume shows
 * a one-time no-network dialog driven by a shared-preferences flag.
 */
package com.ixleno.gra.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixleno.gra.R;
import com.ixleno.gra.app.App;
import com.ixleno.gra.app.ServerLink;
import com.ixleno.gra.fragment.CardGridFragment;
import com.ixleno.gra.fragment.FavouriteGridFragment;
import com.ixleno.gra.fragment.GRAFragment;
import com.ixleno.gra.fragment.NotificationListFragment;
import com.ixleno.gra.fragment.PromotionGridFragment;
import com.ixleno.gra.fragment.SideMenuFragment;
import com.ixleno.gra.fragment.VouchersGridFragment;
import com.ixleno.gra.manager.BottomNavBarManager;

public class HomeActivity extends GRAFragmentActivity {

    public PromotionGridFragment promotionGridFragment;
    CardGridFragment cardGridFragment;
    VouchersGridFragment vouchersGridFragment;
    FavouriteGridFragment favouriteGridFragment;
    FragmentManager fragmentManager;
    SideMenuFragment sideMenuFragment;
    NotificationListFragment notificationListFragment;

    public BottomNavBarManager bottomNavBarManager;
    public DrawerLayout mDrawerLayout;

    /**
     * Index of the tab last shown by changeFragment. It starts as the curTab extra, which defaults
     * to 0.
     */
    int curTab = 0;
    String action, targetId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_home);

        this.action = getIntent().getStringExtra("action");
        this.curTab = getIntent().getIntExtra("curTab", 0);
        this.targetId = getIntent().getStringExtra("targetId");

        // LoginActivity is started on top, but this activity still builds its tabs underneath.
        if (action != null && action.equals("goLogin")) {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
        }

        bottomNavBarManager = new BottomNavBarManager(this, findViewById(R.id.layout_bot_tab));

        mDrawerLayout = findViewById(R.id.drawer_layout);
        mDrawerLayout.setFocusable(false);
        // The tab fragments are created once here, and the same instances are reused on every tab
        // switch.
        promotionGridFragment = new PromotionGridFragment();
        cardGridFragment = new CardGridFragment();
        vouchersGridFragment = new VouchersGridFragment();
        favouriteGridFragment = new FavouriteGridFragment();
        notificationListFragment = new NotificationListFragment();
        bottomNavBarManager.getView().setVisibility(View.VISIBLE);
        bottomNavBarManager.changeTab(this.curTab);

        // Promotion detail opens only when a targetId comes with the goPromotionDetail action, and
        // it is started on top of the home screen.
        if (action != null && action.equals("goPromotionDetail") && targetId != null) {
            goPromotionDetail(targetId);
        }

        // A recreated activity gets its side menu back from the saved state, so it is added only
        // the first time.
        if (savedInstanceState == null) {
            sideMenuFragment = new SideMenuFragment();
            FragmentTransaction ftT = getSupportFragmentManager().beginTransaction();
            ftT.add(R.id.search_fragment_container, sideMenuFragment);
            ftT.commit();
        } else {
            sideMenuFragment = (SideMenuFragment) getSupportFragmentManager().findFragmentById(R.id.search_fragment_container);
        }

        if(action !=null && action.equals("goMessageList")){
            Log.d("goMessageList","goMessageList");
            // goMessageList overrides any curTab extra, and the bar is switched again to tab 4,
            // the notification list.
            curTab=4;
            bottomNavBarManager.changeTab(curTab);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences prefs = getSharedPreferences("AppPrefs", MODE_PRIVATE);
        // The flag defaults to false, so the dialog appears only after networkError=true has been
        // stored in "AppPrefs".
        boolean networkError = prefs.getBoolean("networkError", false);
        if(networkError ) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.TXT_MSG_No_Network_Connection);
            builder.setPositiveButton(R.string.TXT_ALL_Ok, (dialog, which) -> dialog.dismiss());
            builder.show();

            final SharedPreferences.Editor editor = prefs.edit();
            // Resetting the flag makes the dialog show once for each time the flag is set; apply
            // writes the change in the background.
            editor.putBoolean("networkError", false);
            editor.apply();
        }

    }

    @Override
    public void onNewIntent(Intent intent) {

    }

    public void goPromotionDetail(String targetId) {
        Intent intent = new Intent(this, PromotionDetailActivity.class);
        Bundle args = new Bundle();
        args.putString("targetId", targetId);
        intent.putExtras(args);
        startActivity(intent);
    }

    /**
     * Swaps the fragment for tab index curTab into the main container and returns true, or returns
     * false when nothing is swapped. Tab 0 unlocks the drawer and tabs 1 to 4 lock it closed. For
     * example, changeFragment(2) while logged out locks the drawer, starts LoginActivity and
     * returns false, leaving the field curTab at its old value.
     */
    public boolean changeFragment(int curTab) {
        GRAFragment fragment = null;
        if (curTab == 0) {
            fragment = promotionGridFragment;
            // needReload is set every time a tab is selected, not only the first time.
            fragment.needReload = true;
            topNavBarManager.setHomeButton();
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }

        if (curTab == 1) {
            // The drawer is locked before the login check, so it stays locked even when the tab is
            // refused.
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            if (!App.me.isLogined()) {
                Intent intent = new Intent(this, LoginActivity.class);
                startActivity(intent);
                return false;
            } else {
                fragment = cardGridFragment;
                fragment.needReload = true;
                topNavBarManager.setNoButton();
            }
        }

        if (curTab == 2) {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            if (!App.me.isLogined()) {
                Intent intent = new Intent(this, LoginActivity.class);
                startActivity(intent);
                return false;
            } else {
                fragment = vouchersGridFragment;
                fragment.needReload = true;
                topNavBarManager.setNoButton();
            }
        }
        if (curTab == 3) {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            if (!App.me.isLogined()) {
                Intent intent = new Intent(this, LoginActivity.class);
                startActivity(intent);
                return false;
            } else {
                fragment = favouriteGridFragment;
                fragment.needReload = true;

                topNavBarManager.setNoButton();
            }
        }
        if(curTab == 4) {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            if (!App.me.isLogined()) {
                Intent intent = new Intent(this, LoginActivity.class);
                startActivity(intent);
                return false;
            } else {
                fragment = notificationListFragment;
                fragment.needReload = true;
                topNavBarManager.setNoButton();
            }
        }

        if(curTab==5){
            // Tab 5 opens ServerLink.SHARE_ContactUs in whatever app handles ACTION_VIEW, and the
            // current fragment and tab stay as they were.
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
            intent.setData(Uri.parse(ServerLink.SHARE_ContactUs));
            startActivity(intent);
            return false;
        }

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_container_home, fragment);
        // commitAllowingStateLoss lets the swap go ahead even after the activity state was saved,
        // at the cost that the swap may be lost if the activity is recreated.
        ft.commitAllowingStateLoss();
        // The field is updated only here, after a successful swap; above this line the parameter
        // of the same name shadows it.
        this.curTab=curTab;

        return true;
    }

    public void drawerOnOff() {
        if (mDrawerLayout.isDrawerOpen(Gravity.LEFT))
            closeDrawer();
        else
            openDrawer();
    }

    public void openDrawer() {
        if (mDrawerLayout != null)
            mDrawerLayout.openDrawer(Gravity.LEFT);
    }

    public void closeDrawer() {
        if (mDrawerLayout != null)
            mDrawerLayout.closeDrawer(Gravity.LEFT);
    }

    @Override
    public void onBackPressed() {

        // Back first closes an open drawer; only when the drawer is closed does back leave the
        // activity.
        if (mDrawerLayout.isDrawerOpen(Gravity.LEFT))
            mDrawerLayout.closeDrawer(Gravity.LEFT);
        else
            super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
