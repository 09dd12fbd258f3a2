/*
 * Starts HTTP requests on background threads and tracks which of them still count. startTask calls
 * the listener's onStart, registers a new ApiThread under an id in mThreads, gives the listener
 * that id and this manager, starts the thread and returns the id. The thread runs the request
 * through HttpRequestManager or HttpFileUploadHelper, each handed the listener. The static
 * timeouts, logging flag and defaultHeaders are shared by every manager instance.
 */
package com.garmerel.androidbase.util.network;

import android.net.Uri;
import android.os.Bundle;
import android.os.Message;

import com.garmerel.androidbase.util.Common;
import com.garmerel.androidbase.util.Ran;

import java.util.HashMap;

/**
 * Runs each request on its own thread, keyed by a random id. Killing a task only forgets the id.
 * The request still runs, and the listener discards the result by checking isTaskAlive. A task's
 * id is also forgotten once its listener has handled the result.
 */
public class ServerTaskManager {

    /**
     * Request kinds chosen in ApiThread.run; a value outside 1 to 5 matches no branch there, so no
     * request is made and no message is sent.
     */
    public static final int POST_TYPE = 1;
    public static final int GET_TYPE = 2;
    public static final int UPLOAD_TYPE = 3;
    public static final int PUT_TYPE = 4;
    public static final int DELETE_TYPE = 5;

    public static int connectTimeout = 60000;
    public static int readTimeout = 60000;
    public static boolean shouldLog = true;
    /**
     * Static, so one map serves every manager; each ApiThread captures the reference held when it
     * is constructed.
     */
    public static HashMap<String, String> defaultHeaders = new HashMap<>();

    /**
     * Written from the calling thread in startTask and killTask, and from the listener's looper
     * through dispatchMessage.
     */
    private HashMap<Integer, ApiThread> mThreads = new HashMap<>();

    public void free(){
        killAll();
    }

    /**
     * The convenience starters pass empty headers, no photo and forceParamsInUrl false; only the
     * seven-argument startTask can move POST, PUT or DELETE params into the URL.
     */
    public int startGet(String url, HashMap<String, String> params, ServerTaskListener listener){
        return startTask(url, params, new HashMap<String, String> (), listener, GET_TYPE, false, null);
    }

    public int startPost(String url, HashMap<String, String> params, ServerTaskListener listener){
        return startTask(url, params, new HashMap<String, String> (), listener, POST_TYPE, false, null);
    }

    public int startPut(String url, HashMap<String, String> params, ServerTaskListener listener){
        return startTask(url, params, new HashMap<String, String> (), listener, ServerTaskManager.PUT_TYPE, false, null);
    }

    public int startDel(String url, HashMap<String, String> params, ServerTaskListener listener){
        return startTask(url, params, new HashMap<String, String> (), listener, DELETE_TYPE, false, null);
    }

    public int startUploadPhotoTask(String url, HashMap<String, String> params, Uri photo, ServerTaskListener l){
        return startTask(url, params, new HashMap<String, String> (), l, UPLOAD_TYPE, false, photo);
    }

    /**
     * Defaults to GET, like the four-argument overload below.
     */
    public int startTask(String url, HashMap<String, String> params, ServerTaskListener l){
        return startTask(url, params, new HashMap<String, String> (), l, ServerTaskManager.GET_TYPE);
    }

    public int startTask(String url, HashMap<String, String> params, HashMap<String, String> headers, ServerTaskListener l){
        return startTask(url, params, headers, l, ServerTaskManager.GET_TYPE);
    }

    public int startTask(String url, HashMap<String, String> params, HashMap<String, String> headers, ServerTaskListener l, int type){
        return startTask(url, params, headers, l, type, false, null);
    }

    public int startTask(String url, HashMap<String, String> params, HashMap<String, String> headers, ServerTaskListener l, int type, boolean forceParamsInUrl, Uri photo){
        // onStart runs synchronously on the caller's thread, before the id exists or the request
        // begins.
        l.onStart();
        // If this id is already in mThreads, put replaces that entry, and the earlier task's
        // result is then judged by the new task's presence under the same key.
        int taskId = Ran.ranInt();
        ApiThread t = new ApiThread(url, params, headers, l, type);
        t.forceParamsInUrl = forceParamsInUrl;
        t.photo = photo;
        mThreads.put(taskId, t);
        // Must come before t.start(): the listener needs its manager and id before the thread can
        // post a result.
        l.setManager(this, taskId);
        t.start();
        return taskId;
    }

    public void killTask(int taskId){
        mThreads.remove(taskId);
    }

    public void killAll(){
        mThreads.clear();
    }

    public boolean isTaskAlive(int taskId){

        if(mThreads.containsKey(taskId)){
            return true;
        }else{
            return false;
        }
    }

    public void onSuccess(int taskId, String response) {
    }

    private static class ApiThread extends Thread {
        String host;
        HashMap<String, String> params;
        HashMap<String, String> headers;
        ServerTaskListener listener;
        int type;
        Uri photo;
        boolean forceParamsInUrl;
        // Taken on the starting thread, right after the listener's onStart built them for this task.
        HashMap<String, String> defaults = defaultHeaders;

        public ApiThread(String host, HashMap<String, String> params, HashMap<String, String> headers, ServerTaskListener listener, int type){
            this.host = host;
            this.params = params;
            this.headers = headers;
            this.listener = listener;
            this.type = type;
        }

        public void run() {
            try {
                //log request when logging is enabled
                if (shouldLog) {
                    Common.d("[ServerTaskManager] URL: " + host);
                    if (this.params != null) {
                        for (String key : this.params.keySet()) {
                            Common.d("[ServerTaskManager] Param: " + key + " | " + this.params.get(key));
                        }
                    }

                    if (this.headers != null) {
                        for (String key : this.headers.keySet()) {
                            Common.d("[ServerTaskManager] Header: " + key + " | " + this.headers.get(key));
                        }
                    }
                }

                // Built for every type, though an upload uses HttpFileUploadHelper instead and
                // leaves this one unused.
                HttpRequestManager manager = new HttpRequestManager();
                manager.handler = listener;
                manager.headers = headers;
                manager.defaultHeaders = defaults;
                // GET always places params in the URL, so forceParamsInUrl has no effect for it.
                if(this.type == GET_TYPE) {
                    manager.shouldSetParamsInUrl = true;
                    manager.performRequest(host, params, "GET");

                }

                // POST, PUT and DELETE default to a www-form body; forceParamsInUrl switches the
                // same params into the URL instead, for example a DELETE started through the
                // seven-argument startTask with true.
                if(this.type == POST_TYPE){
                    manager.shouldSetParamsInBodyUsingWww = true;

                    if(this.forceParamsInUrl) {
                        manager.shouldSetParamsInBodyUsingWww = false;
                        manager.shouldSetParamsInUrl = true;
                    }
                    manager.performRequest(host, params, "POST");
                }

                if(this.type == PUT_TYPE){
                    manager.shouldSetParamsInBodyUsingWww = true;

                    if(this.forceParamsInUrl) {
                        manager.shouldSetParamsInBodyUsingWww = false;
                        manager.shouldSetParamsInUrl = true;
                    }
                    manager.performRequest(host, params, "PUT");
                }

                if(this.type == DELETE_TYPE){
                    manager.shouldSetParamsInBodyUsingWww = true;

                    if(this.forceParamsInUrl) {
                        manager.shouldSetParamsInBodyUsingWww = false;
                        manager.shouldSetParamsInUrl = true;
                    }
                    manager.performRequest(host, params, "DELETE");
                }

                if(this.type == UPLOAD_TYPE){
                    HttpFileUploadHelper uploadHelper = new HttpFileUploadHelper(listener);
                    uploadHelper.defaultHeaders = defaults;
                    // params must be non-null here, since containsKey on null throws and the catch
                    // turns that into a CODE "900" message; the three optional file keys are
                    // copied onto the helper and params is still passed whole.
                    if(this.params.containsKey("file_param")) {
                        uploadHelper.file_param = this.params.get("file_param");
                    }
                    if(this.params.containsKey("file_name")) {
                        uploadHelper.file_name = this.params.get("file_name");
                    }
                    if(this.params.containsKey("file_type")) {
                        uploadHelper.file_type = this.params.get("file_type");
                    }
                    uploadHelper.performUpload(host, params, photo);
                }
            }catch(Exception e){
                // Reported as code "900" (no HTTP status), so the listener still hears the end.
                Common.e(e);
                // obtainMessage ties the message to the listener, so sendMessage delivers it on
                // the listener's looper, where handleMessage maps code 900 to a 901 network error.
                Message message = listener.obtainMessage();
                Bundle bundle = new Bundle();
                bundle.putString("CODE", "900");
                bundle.putString("RESPONSE", "");
                message.setData(bundle);
                listener.sendMessage(message);
            }
        }
    }
}
