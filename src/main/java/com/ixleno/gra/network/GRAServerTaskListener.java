/*
 * Base listener for server tasks that sets up each request and routes each reply. onStart rebuilds
 * the static default headers shared by every ServerTaskManager request from the app's login,
 * location, country and language state. handleMessage reads the status code and body from the
 * message bundle and parses the body as JSON into json. It then calls onError with a collected
 * message, sends the user to the login screen, or calls the manager's and the subclass's
 * onSuccess. Replies for tasks the manager no longer holds as alive are logged and dropped.
 */
package com.ixleno.gra.network;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garmerel.androidbase.app.BaseApp;
import com.garmerel.androidbase.util.Common;
import com.garmerel.androidbase.util.network.ServerTaskListener;
import com.garmerel.androidbase.util.network.ServerTaskManager;
import com.ixleno.gra.R;
import com.ixleno.gra.app.App;
import com.ixleno.gra.util.UtilLang;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

abstract public class GRAServerTaskListener extends ServerTaskListener {
    /**
     * json holds the parsed reply body as a map; it is set on each handled reply before onError or
     * onSuccess run, so subclasses can read it there.
     */
    protected Map json, meta;
    /**
     * Status code text of the latest reply, as read from the message bundle.
     */
    public String code;
    static public String errorMsgKey = "error_msg";
    ServerTaskManager stm;

    public GRAServerTaskListener() {
        super();
    }

    public GRAServerTaskListener(ServerTaskManager stm) {
        this.stm = stm;
    }



    @Override
    public void onStart() {

        // A fresh map is assigned on every start, so headers left from an earlier task, such as
        // Authorization after logout or CountryCode after the country is cleared, are not carried
        // over.
        ServerTaskManager.defaultHeaders = new HashMap<String, String>();
        ServerTaskManager.defaultHeaders.put("IsWeb", "false");
        ServerTaskManager.defaultHeaders.put("isApp", "true");
        ServerTaskManager.defaultHeaders.put("APP_VER", App.APP_VER);
        ServerTaskManager.defaultHeaders.put("REL_VER", App.me.currentVersion);
        ServerTaskManager.defaultHeaders.put("DEVICE_ID", App.me.getDeviceIdStr());
        if (App.me.currentFilter.selectedCountry != null) {
            ServerTaskManager.defaultHeaders.put("CountryCode", App.me.currentFilter.selectedCountry.countryCode);
        }
        Log.d("GGRA REL_VER",App.me.currentVersion);
        if (App.me.isLogined()) {
            Log.d("GGRA GRAServerTaskListener","Authorization set");
            ServerTaskManager.defaultHeaders.put("Authorization", "bearer " + App.me.getPref("access_token"));
        }

        if (App.me.gps.canGetLocation()) {
            // Sent as "latitude, longitude"; when no location is available the header is still
            // sent, empty.
            ServerTaskManager.defaultHeaders.put("GPS", App.me.latitude + ", " + App.me.longitude);
        } else {
            ServerTaskManager.defaultHeaders.put("GPS", "");
        }

        // Every non-Chinese locale (e.g. the device's en_US before a language is set) is sent as
        // "en", simplified Chinese as "zh" and every other Chinese locale as "zh-tw".
        if(!UtilLang.getCurLang().getLanguage().equals("zh"))
            ServerTaskManager.defaultHeaders.put("Accept-Language", "en");
        else if(UtilLang.getCurLang().equals(Locale.SIMPLIFIED_CHINESE))
            ServerTaskManager.defaultHeaders.put("Accept-Language", "zh");
        else
            ServerTaskManager.defaultHeaders.put("Accept-Language", "zh-tw");


        // The bearer token stays out of the log.
        if (ServerTaskManager.shouldLog) {
            HashMap<String, String> logged = new HashMap<String, String>(ServerTaskManager.defaultHeaders);
            logged.remove("Authorization");
            Common.d("[ServerTaskManager] Default headers: " + logged.toString());
        }
    }

    @Override
    public void handleMessage(Message msg) {
        try {
            Bundle b = msg.getData();

            String result = b.getString("RESPONSE");
            code = b.getString("CODE");
            Log.d("GGRA GRAServerTaskListener", "handleMessage code" + code);
            Log.d("GGRA GRAServerTaskListener", "handleMessage result" + result);
            // A missing or non-numeric code throws here and ends in the catch, which reports code
            // "900" if the task is still alive.
            int statusCode = Integer.parseInt(code);
            // Codes 200 to 499 carry a JSON body to parse; any other code, such as 500, is
            // reported as "901" with the default error text.
            if (statusCode >= 200 && statusCode < 500) {

                //task could be killed
                if (manager.isTaskAlive(taskId)) {
                    // Gson is asked for a map, so a top-level array such as [1,2] is wrapped as an
                    // object whose content key holds it, and a subclass reads the list from json
                    // under "content".
                    if (result.length() > 0 && result.substring(0, 1).equalsIgnoreCase("["))
                        result = "{content:" + result + "}";

                    Gson gson = new Gson();
                    json = gson.fromJson(result, HashMap.class);

                    String error_msg = "";

                    // A 400 message is built from every ModelState string, then error_description,
                    // and Message only when nothing was found before; e.g.
                    // {"ModelState":{"Email":["Required"]}} gives "Required\n".
                    if (code.equals("400")) { //bad request
                        if (json.get("ModelState") != null) {
                            // Round-tripping through toJson turns Gson's loosely typed value into
                            // a map of field name to value; each value is then read as a list of
                            // strings, one line per string.
                            Map modelState = gson.fromJson(gson.toJson(json.get("ModelState")), new TypeToken<Map<String, Object>>() {
                            }.getType());
                            Iterator i = modelState.entrySet().iterator();
                            while (i.hasNext()) {
                                Map.Entry e = (Map.Entry) i.next();
                                ArrayList<String> v = gson.fromJson(gson.toJson(e.getValue()), new TypeToken<ArrayList<String>>() {
                                }.getType());
                                for (int j = 0; j < v.size(); j++) {
                                    error_msg += v.get(j) + "\n";
                                }

                            }
                        }
                        if (json.get("error_description") != null)
                            error_msg += json.get("error_description").toString() + "\n";
                        if (error_msg.equals("") && json.get("Message") != null)
                            error_msg += json.get("Message").toString() + "\n";
                        onError(result, code, error_msg);
                    } else if (code.equals("401")) {
                        // A 401 clears the login and opens the login screen; no onError is sent
                        // for it.
                        App.me.logout();
                        App.me.goLogin();
                    }
                    else if (code.equals("406")) { //Not Acceptable
                        // A 406 collects only ModelState lines and passes an empty body to
                        // onError.
                        if (json.get("ModelState") != null) {
                            Map modelState = gson.fromJson(gson.toJson(json.get("ModelState")), new TypeToken<Map<String, Object>>() {
                            }.getType());
                            Iterator i = modelState.entrySet().iterator();
                            while (i.hasNext()) {
                                Map.Entry e = (Map.Entry) i.next();
                                ArrayList<String> v = gson.fromJson(gson.toJson(e.getValue()), new TypeToken<ArrayList<String>>() {
                                }.getType());
                                for (int j = 0; j < v.size(); j++) {
                                    error_msg += v.get(j) + "\n";
                                }

                            }
                        }
                        onError("", code, error_msg);
                    } else if (code.equals("404")) { //notfound
                        onError(result, "404", BaseApp.instance.getString(R.string.TXT_Msg_Default_Error));
                    } else {
                        // Every other code from 200 to 499 reaches here, with the manager told
                        // first and then the subclass.
                        manager.onSuccess(taskId, result);
                        onSuccess(result);
                    }
                } else {
                    Common.i("[ServerTaskManager] Task killed: " + taskId);
                }
            } else {
                onError("", "901", BaseApp.instance.getString(R.string.TXT_Msg_Default_Error));
            }
        } catch (Exception e) {
            // Parse failures and exceptions thrown from onSuccess or onError also land here; only
            // a task that is still alive hears about them, as code "900".
            if (manager.isTaskAlive(taskId)) {
                onError("", "900", BaseApp.instance.getString(R.string.TXT_Msg_Default_Error));
                Common.e(e);
            } else {
                Common.i("[ServerTaskManager] Task killed: " + taskId);

            }
        }
    }
}
