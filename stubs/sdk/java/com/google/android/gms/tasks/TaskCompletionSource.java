// Stand-in for com.google.android.gms.tasks.TaskCompletionSource of Google Play services Tasks (not served
// by any registry here): makes a Task and completes it with a result.
package com.google.android.gms.tasks;

public class TaskCompletionSource<T> {
    private final Task<T> task = new Task<>();

    public Task<T> getTask() {
        return task;
    }

    public void setResult(T result) {
        task.complete(result);
    }
}
