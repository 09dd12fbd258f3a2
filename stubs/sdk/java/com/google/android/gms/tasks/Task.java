// Stand-in for com.google.android.gms.tasks.Task of Google Play services Tasks (not served by any registry
// here): the result of an asynchronous operation. Listeners are always called on the main looper, posted
// when the task is already complete, else posted when it completes; a listener added with an Activity is
// skipped once that activity is destroyed. A task is completed through TaskCompletionSource.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<T> {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Runnable> waiting = new ArrayList<>();
    private boolean complete;
    private T result;
    private Exception exception;

    Task() {
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        return addOnSuccessListener(null, listener);
    }

    public Task<T> addOnSuccessListener(Activity activity, OnSuccessListener<? super T> listener) {
        whenComplete(activity, () -> {
            if (exception == null) {
                listener.onSuccess(result);
            }
        });
        return this;
    }

    public Task<T> addOnFailureListener(OnFailureListener listener) {
        return addOnFailureListener(null, listener);
    }

    public Task<T> addOnFailureListener(Activity activity, OnFailureListener listener) {
        whenComplete(activity, () -> {
            if (exception != null) {
                listener.onFailure(exception);
            }
        });
        return this;
    }

    private synchronized void whenComplete(Activity activity, Runnable call) {
        Runnable guarded = () -> {
            if (activity == null || !activity.isDestroyed()) {
                call.run();
            }
        };
        if (complete) {
            mainHandler.post(guarded);
        } else {
            waiting.add(guarded);
        }
    }

    synchronized void complete(T result, Exception exception) {
        if (complete) {
            throw new IllegalStateException("Task is already complete");
        }
        this.result = result;
        this.exception = exception;
        complete = true;
        for (Runnable call : waiting) {
            mainHandler.post(call);
        }
        waiting.clear();
    }
}
