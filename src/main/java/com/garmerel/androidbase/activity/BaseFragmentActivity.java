package com.garmerel.androidbase.activity;

import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.garmerel.androidbase.R;
import com.garmerel.androidbase.util.network.ServerTaskManager;
import com.garmerel.androidbase.widget.AppToast;

/**
 * Base activity: a request manager, a modal loading dialog and a toast.
 */
public class BaseFragmentActivity extends AppCompatActivity {

    protected ServerTaskManager stm = new ServerTaskManager();

    private ProgressDialog loadingDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Creates the activity and sets the layout. It goes straight to AppCompatActivity.onCreate,
     * not through this.onCreate(Bundle), because subclasses call this method from that one.
     */
    public void onCreate(Bundle savedInstanceState, int layoutResId) {
        super.onCreate(savedInstanceState);
        setContentView(layoutResId);
    }

    public BaseFragmentActivity me() {
        return this;
    }

    public void showToast(String toastString) {
        AppToast toast = new AppToast(this);
        toast.setText(toastString);
        toast.show();
    }

    /**
     * Shows one modal loading dialog. Does nothing when it is already shown or the activity is
     * finishing or destroyed.
     */
    public void showLoading() {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        if (loadingDialog != null && loadingDialog.isShowing()) {
            return;
        }
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.setIndeterminate(true);
        loadingDialog.setCancelable(false);
        loadingDialog.show();
    }

    /**
     * Does nothing when no loading dialog is shown.
     */
    public void hideLoading() {
        if (loadingDialog == null) {
            return;
        }
        try {
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        } catch (Exception e) {
            // the window may already be gone
        }
        loadingDialog = null;
    }

    /**
     * Closes the loading dialog with the window, and drops the results of requests still running.
     */
    @Override
    protected void onDestroy() {
        hideLoading();
        stm.free();
        super.onDestroy();
    }
}
