// Stand-in for com.google.android.gms.tasks.OnFailureListener of Google Play services Tasks (not served by
// any registry here): the failure callback of a Task.
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
