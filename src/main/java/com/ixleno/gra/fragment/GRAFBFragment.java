/*
 * Ties a Facebook UiLifecycleHelper to this fragment's lifecycle. The helper is built in onCreate
 * with the host activity and callback. Each later lifecycle hook, the saved state and every
 * activity result are passed on to it after the superclass call. When the helper reports the
 * OPENED state, the subclass's FBLogin receives the session; other states and any exception are
 * ignored.
 */
package com.ixleno.gra.fragment;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;

/**
 * Base for fragments that log in with Facebook. It forwards the lifecycle to UiLifecycleHelper and
 * calls FBLogin when a session opens. A session opened elsewhere must be given callback to reach it.
 */
public abstract class GRAFBFragment extends GRAFragment {

    /**
     * Null until onCreate; every other hook here calls it and assumes onCreate has run.
     */
    UiLifecycleHelper uiHelper;

    protected Session.StatusCallback callback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            // Compared by identity against the enum constant, so only the exact OPENED state
            // triggers a login.
            if (state == SessionState.OPENED) {
                FBLogin(session);
            }
        }
    };

    public abstract void FBLogin(Session session);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        uiHelper = new UiLifecycleHelper(getActivity(), callback);
        uiHelper.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        uiHelper.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        uiHelper.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        uiHelper.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        uiHelper.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The activity result of the login flow reaches the helper only through this call.
        uiHelper.onActivityResult(requestCode, resultCode, data);
    }
}
