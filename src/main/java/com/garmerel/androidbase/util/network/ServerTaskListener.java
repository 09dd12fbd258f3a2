/*
 * Receives the result of one server request as a Message whose data Bundle holds RESPONSE and CODE
 * strings, and turns it into a call to onSuccess or onError on the looper this handler is bound
 * to. A ServerTaskManager first calls onStart, then setManager with the task's id, and only then
 * starts the request thread, so manager and taskId are set before any message can arrive. A
 * successful result reaches onSuccess only while the manager still holds the id.
 */
package com.garmerel.androidbase.util.network;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.garmerel.androidbase.R;
import com.garmerel.androidbase.app.BaseApp;
import com.garmerel.androidbase.util.Common;

public abstract class ServerTaskListener extends Handler {

    protected ServerTaskManager manager;
    protected int taskId;

    public ServerTaskListener(){
    }

    public ServerTaskListener(Looper looper) {

        super(looper);
    }

    public void setManager(ServerTaskManager manager, int taskId){
        this.manager = manager;
        this.taskId = taskId;
    }

    @Override
    public void handleMessage(Message msg) {
        try {
            Bundle b = msg.getData();
            String response = b.getString("RESPONSE");
            String code = b.getString("CODE");

            // A CODE of "900", which ApiThread sends when its request throws, falls outside 200 to
            // 299 and so ends as onError with "901" and the network message; a missing CODE makes
            // parseInt throw and lands in the catch below.
            int statusCode = Integer.parseInt(code);

            if(statusCode >= 200 && statusCode <300) {

                if(response.equals("timeout")){
                    onError(response, "901", BaseApp.me.getString(R.string.error_network));
                }else if (response.equals("connectionError")){
                    onError(response, "901", BaseApp.me.getString(R.string.error_network));
                }else if (response.equals("fail")){
                    //Reported as a server failure rather than a connection error
                    onError(response, "900", BaseApp.me.getString(R.string.error_server));
                }else{
                    // Only this branch and the catch consult isTaskAlive; the timeout, connection,
                    // fail and non-2xx branches call onError even for a killed task.
                    if(manager.isTaskAlive(taskId)){
                        onSuccess(response);
                    }else{
                        Common.i("[ServerTaskManager] Task killed: " + taskId);
                    }
                }
            }else{
                // any non-2xx status is reported as a network error
                onError("", "901", BaseApp.me.getString(R.string.error_network));
            }
        }catch (Exception ex){
            if(manager.isTaskAlive(taskId)) {
                onError("", "900", BaseApp.me.getString(R.string.error_server));
                Common.e(ex);
            }else{
                Common.i("[ServerTaskManager] Task killed: " + taskId);
            }
        }
    }

    /** After the result is handled the task is done, so its manager forgets it. */
    @Override
    public void dispatchMessage(Message msg) {
        super.dispatchMessage(msg);
        if (manager != null) manager.killTask(taskId);
    }

    public abstract void onStart();
    public abstract void onSuccess(String response);
    public abstract void onError(String response, String errorCode, String errorMessage);
}
