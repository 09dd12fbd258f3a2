/*
 * Handles the result Message of a server task. An HTTP 200 reply is parsed as JSON whose "meta"
 * object carries its own code and error message, and only a meta code of 200 counts as success.
 * Replies for tasks the manager no longer holds alive are dropped with a log line. Other HTTP
 * codes and parse failures go to onError.
 */
package com.garmerel.androidbase.util.network;

import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.google.gson.Gson;
import com.garmerel.androidbase.util.Common;

import java.util.HashMap;
import java.util.Map;

public abstract class RSServerTaskListener extends ServerTaskListener {

	/**
	 * Static, so changing it affects every listener.
	 */
	public static String errorMsgKey = "error_msg"; 
	
	public RSServerTaskListener() {
		super();
	}
	
	public RSServerTaskListener(Looper loop) {
		super(loop);
	}
	
	//Backend_C API Results
	protected Map json, meta;
	
	@Override
	@SuppressWarnings("rawtypes")
	public void handleMessage(Message message) {
		try {
			
			Bundle bundle = message.getData();
			String response = bundle.getString("RESPONSE");
			String code = bundle.getString("CODE");
			int codeInt = Integer.parseInt(code);
			Log.e("", "codeInt" + codeInt + response);
			
			if (codeInt == 200){
				if (manager.isTaskAlive(taskId)) {
					// PARSE THE BACKEND_C API RESULT BODY
					json = new Gson().fromJson(response, HashMap.class);
					meta = (Map) json.get("meta");
					// Gson parses untyped JSON numbers as Double, hence the double cast before
					// truncating to int.
					double metaCode = (double) meta.get("code"); 
					String metaErrorMsg = (String) meta.get(errorMsgKey);

					int codeResponse = (int)metaCode;
					if (codeResponse == 200){

						manager.onSuccess(taskId, response);
						onSuccess(response);
					} else {
						Common.e(response);
						onError(response, codeResponse+"", metaErrorMsg);
					}
				} else {
					Common.i("Task killed: " + taskId);
				}
			} else {
				onError("", codeInt+"", "");
			}
		} catch (Exception e) {
			if (manager.isTaskAlive(taskId)) {
				onError("", "900", "Process Server Data Error");
				Common.e(e);
			} else {
				Common.i("Task killed: " + taskId);
			}
		}
	}

}
