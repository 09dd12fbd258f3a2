// Stand-in for com.google.android.gms.tasks.Task of Google Play services Tasks (not served by any registry
// here): the result of an asynchronous operation. Every task here is complete before it is handed out
// and none fails, so a success listener is posted to the main looper at once and a failure listener is
// never called; a listener added with an Activity is skipped once that activity is destroyed. A task is
// completed through TaskCompletionSource.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Task<T> {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private T result;

    Task() {
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        return addOnSuccessListener(null, listener);
    }

    public Task<T> addOnSuccessListener(Activity activity, OnSuccessListener<? super T> listener) {
        mainHandler.post(() -> {
            if (activity == null || !activity.isDestroyed()) {
                listener.onSuccess(result);
            }
        });
        return this;
    }

    public Task<T> addOnFailureListener(OnFailureListener listener) {
        return this;
    }

    public Task<T> addOnFailureListener(Activity activity, OnFailureListener listener) {
        return this;
    }

    void complete(T result) {
        this.result = result;
    }
}
