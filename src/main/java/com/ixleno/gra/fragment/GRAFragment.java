/*
 * Base fragment that registers itself with its host GRAFragmentActivity in onCreateView. In
 * onResume it registers, only once, a broadcast receiver for ACTION_MAIN intents, which forwards
 * each one to onNotificationReceive for subclasses to override. onDestroy unregisters that
 * receiver. It also provides non-cancelable alert dialogs and input checks that return true after
 * showing a message when a value is missing, so callers can simply return.
 */
package com.ixleno.gra.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmerel.androidbase.activity.BaseFragment;
import com.garmerel.androidbase.util.Common;
import com.ixleno.gra.R;
import com.ixleno.gra.activity.GRAFragmentActivity;

public abstract class GRAFragment extends BaseFragment {
    public String TAG = "GRAFragment";
    View rootView;
    public boolean needReload = false;
    /**
     * Keeps onResume from registering the receiver a second time; onDestroy resets it.
     */
    boolean receiverRegistered = false;

    public void onNotificationReceive(Context context, Intent intent) {
        Common.d("onNotificationReceive :" + getClass().getSimpleName() + "__" + intent.getStringExtra("action"));
    }

    public GRAFragmentActivity getFragmentActivity() {
        return (GRAFragmentActivity) getActivity();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        getFragmentActivity().setFragment(this);
        super.onCreateView(inflater, container, savedInstanceState);
        // Returns null; subclasses inflate rootView themselves and return their own view.
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
        Common.d("GRAFragment:" + this.getClass().getSimpleName());
        // Registered once, so each broadcast arrives once; it stays registered while paused and
        // onDestroy unregisters it.
        if (receiverRegistered) return;
        receiverRegistered = true;
        // Only intents with ACTION_MAIN reach the receiver; their "action" extra tells subclasses
        // which notification it is.
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MAIN);
        // From API 33 a receiver registered at runtime must state whether it is exported;
        // RECEIVER_NOT_EXPORTED keeps out broadcasts from other apps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getFragmentActivity().registerReceiver(notificationReceiver, intentFilter, android.content.Context.RECEIVER_NOT_EXPORTED);
        } else {
            getFragmentActivity().registerReceiver(notificationReceiver, intentFilter);
        }
    }


    private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onNotificationReceive(context, intent);
        }
    };

    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (notificationReceiver != null) {
            try {
                // The flag is cleared before unregistering; if unregisterReceiver throws, for
                // example because the receiver was never registered, the stack trace is printed
                // and onDestroy still returns normally.
                receiverRegistered = false;
                getFragmentActivity().unregisterReceiver(notificationReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The dialog cannot be dismissed with Back or an outside tap, only with the OK button.
     */
    public void showMsg(int txtId) {
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(me().getActivity());
        dlgAlert.setCancelable(false);
        dlgAlert.setMessage(txtId);

        dlgAlert.setPositiveButton(getString(R.string.TXT_ALL_Ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        dlgAlert.show();

    }

    public void showMsg(String message) {
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(me().getActivity());
        dlgAlert.setCancelable(false);
        dlgAlert.setMessage(message);

        dlgAlert.setPositiveButton(getString(R.string.TXT_ALL_Ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        dlgAlert.show();

    }

    /**
     * Returns true when the value is null or empty, after showing the input-field message with the
     * named field filled in; false means the value is present.
     */
    public boolean checkInputValue(String value,int fieldNameId){

        if(value==null){
            showMsg(getString(R.string.TXT_MSG_Input_Field,getString(fieldNameId)));
            return true;
        }
        if(value.equals("")){
            showMsg(getString(R.string.TXT_MSG_Input_Field,getString(fieldNameId)));
            return true;
        }

        return false;
    }

    /**
     * Unlike checkInputValue, the resource text is shown as the whole message, not inserted into
     * the input-field template.
     */
    public boolean checkInputValueSingleString(String value,int fieldNameId){

        if(value==null){
            showMsg(getString(fieldNameId));
            return true;
        }
        if(value.equals("")){
            showMsg(getString(fieldNameId));
            return true;
        }

        return false;
    }

    public boolean checkInputValue(String value,String fieldName){

        if(value==null){
            showMsg(getString(R.string.TXT_MSG_Input_Field,fieldName));
            return true;
        }
        if(value.equals("")){
            showMsg(getString(R.string.TXT_MSG_Input_Field,fieldName));
            return true;
        }

        return false;
    }

    /**
     * Fewer than 6 characters shows the phone-length message and returns true; 6 or more returns
     * false.
     */
    public boolean checkPhoneLengthInvalid(String phone) {
        if (phone.length() < 6) {
            showMsg(getString(R.string.TXT_MSG_Phone_Length));
            return true;
        }

        return false;
    }


    /**
     * Writes nothing to outState and does not call the superclass, so no instance state is saved
     * here.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    }
}
