// Stand-in for com.google.android.gms.tasks.OnSuccessListener of Google Play services Tasks (not served by
// any registry here): the success callback of a Task.
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
