package com.garmerel.androidbase.activity;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import com.garmerel.androidbase.util.network.ServerTaskManager;

/**
 * Base fragment: a request manager, and the host activity's loading dialog.
 */
public class BaseFragment extends Fragment {

    protected ServerTaskManager stm = new ServerTaskManager();

    // The activity the loading was shown on, so it can still be hidden after a detach.
    private BaseFragmentActivity loadingHost;

    public BaseFragment me() {
        return this;
    }

    /**
     * Does nothing when the fragment has no BaseFragmentActivity.
     */
    public void showLoading() {
        Activity activity = getActivity();
        if (activity instanceof BaseFragmentActivity) {
            loadingHost = (BaseFragmentActivity) activity;
            loadingHost.showLoading();
        }
    }

    /**
     * Hides the loading of the current activity, or, once detached, of the one it was shown on.
     */
    public void hideLoading() {
        Activity activity = getActivity();
        BaseFragmentActivity host = activity instanceof BaseFragmentActivity ? (BaseFragmentActivity) activity : loadingHost;
        loadingHost = null;
        if (host != null) {
            host.hideLoading();
        }
    }

    /**
     * Drops the results of this fragment's requests still running.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        stm.free();
    }
}
