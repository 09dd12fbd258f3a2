/*
 * Base class for the app's activities. It hides the action bar, attaches a TopNavBarManager when
 * the layout has a top tab view, and locks phones to portrait. On each resume it records itself as
 * the current activity and reports a screen view named after the concrete class. It also offers
 * blocking message dialogs and a required-field check for subclasses to use.
 */
package com.ixleno.gra.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.facebook.AppEventsLogger;
import com.garmerel.androidbase.activity.BaseFragmentActivity;
import com.garmerel.androidbase.util.Common;
import com.ixleno.gra.GRANotificationServiceExtension;
import com.ixleno.gra.R;
import com.ixleno.gra.app.App;
import com.ixleno.gra.fragment.GRAFragment;
import com.ixleno.gra.manager.TopNavBarManager;

public abstract class GRAFragmentActivity extends BaseFragmentActivity {
    GRAFragment fragment;

    public TopNavBarManager topNavBarManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        this.init();
    }

    public void onCreate(Bundle savedInstanceState, int resId){
        // init runs after the base onCreate because it searches the current layout with
        // findViewById.
        super.onCreate(savedInstanceState, resId);
        getSupportActionBar().hide();
        this.init();
    }

    @Override
    public void onResume() {
        super.onResume();
        // This is cleared again in onPause, so the notification extension sees this activity only
        // while it is in the foreground.
        GRANotificationServiceExtension.setCurActivity(this);
        App.me.setCurActivity(this);
        Common.d("[GA]Track Screen :" + getClass().getSimpleName());
        // Screen names are simple class names, for example "HomeActivity".
        App.me.trackScreenView(getClass().getSimpleName());
        AppEventsLogger.activateApp(this);
    }

    public void init() {
        if (findViewById(R.id.layout_top_tab) != null) {
            // topNavBarManager stays null when the layout has no layout_top_tab view, so a
            // subclass that calls setBackButton needs a layout that includes it.
            topNavBarManager = new TopNavBarManager(this, findViewById(R.id.layout_top_tab));
        }

        // SET orientation
        if(App.me.getDeviceType().equals("phone")) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    public void setFragment(GRAFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void showToast(String toastString) {
        super.showToast(toastString);
    }

    public void showMsg(int resId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Because it is not cancelable, the dialog closes only through its Back button.
        builder.setCancelable(false);
        builder.setMessage(resId);
        builder.setPositiveButton(getString(R.string.TXT_ALL_Back), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                paramDialogInterface.dismiss();
            }
        });
        builder.show();
    }

    public void showMsg(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setMessage(msg);
        builder.setPositiveButton(getString(R.string.TXT_ALL_Back), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                paramDialogInterface.dismiss();
            }
        });
        builder.show();
    }

    @Override
    public void showLoading() {
        super.showLoading();
    }

    @Override
    public void hideLoading() {
        super.hideLoading();
    }

    public TopNavBarManager getTopNavBar() {
        return topNavBarManager;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only the notification extension's reference is cleared here; App.me keeps the activity
        // set in onResume.
        GRANotificationServiceExtension.setCurActivity(null);
    }

    /**
     * Returns true when the value is missing, after showing a dialog built from
     * TXT_MSG_Input_Field and the label string idValue. Both null and "" count as missing, while "
     * " passes and returns false.
     */
    public boolean checkInputValue(String value, int idValue){
        if(value==null){
            showMsg(getString(R.string.TXT_MSG_Input_Field,getString(idValue)));
            return true;
        }else if(value.equals("")){
            showMsg(getString(R.string.TXT_MSG_Input_Field,getString(idValue)));
            return true;
        }
        return false;
    }
}
