/*
 * Application object that owns the app's shared state: login token, account, filters, cached
 * server lists and GPS position. onCreate sets up OneSignal push and stores the push ids. It then
 * reads the installed version name, starts GPS polling and begins a chain of server calls.
 * loadProperties fills allProperties and then calls loadCountryFilters. That call's success runs
 * loadGeoLocation, which picks a country through setDefaultCountry and then lets updateMemberInfo
 * fetch the account and register the device token. Screens reach the instance through the static
 * me field, read and write preferences through savePref and getPref, and learn of changes from
 * sendNotification broadcasts.
 */
package com.ixleno.gra.app;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.GridView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.onesignal.OSDeviceState;
import com.onesignal.OSNotificationOpenedResult;
import com.onesignal.OneSignal;
import com.garmerel.androidbase.app.BaseApp;
import com.garmerel.androidbase.util.Common;
import com.garmerel.androidbase.util.GPSTracker;
import com.garmerel.androidbase.util.network.ServerTaskManager;
import com.ixleno.gra.R;
import com.ixleno.gra.activity.GRAFragmentActivity;
import com.ixleno.gra.activity.HomeActivity;
import com.ixleno.gra.activity.LoginActivity;
import com.ixleno.gra.activity.PromotionDetailActivity;
import com.ixleno.gra.model.Account;
import com.ixleno.gra.model.Card;
import com.ixleno.gra.model.CountryFilter;
import com.ixleno.gra.model.FilterConfig;
import com.ixleno.gra.model.Promotion;
import com.ixleno.gra.network.GRAServerTaskListener;
import com.ixleno.gra.util.UtilLang;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONObject;

/**
 * There is one instance per process, published in me by onCreate. Its fields are plain public
 * state read and written by activities and by the network callbacks below.
 */
public class App extends BaseApp {
    private static final String ONESIGNAL_APP_ID = "YOUR_ONESIGNAL_APP_ID";



    /**
     * Assigned as the first step of onCreate, so it stays null until the application has started.
     * Methods here call through me and through this interchangeably.
     */
    public static App me = null;
    /**
     * The application context. getDeviceType reads the screen configuration through it.
     */
    public static Context context;
    /**
     * Sent to the device-registration endpoint as is_dev, with "1" when true and "0" otherwise.
     */
    public static boolean isDev;
    public static GPSTracker gps;
    /**
     * The versionName of the installed package, or null if the package lookup fails. It is sent as
     * client_version.
     */
    public String currentVersion;
    /**
     * Null while logged out or before member info arrives. updateMemberInfo sets it on success and
     * logout clears it.
     */
    public Account account;
    public Account regAccount = new Account();
    /**
     * The last fix read by getGps. These keep their previous values, 0.0 at first, whenever no
     * location is available.
     */
    public double latitude;
    public double longitude;
    /**
     * A string cache. Favourite state is stored under "FavList_" plus the promo id as "true" or
     * "false". It is replaced by an empty map when member info loads and cleared on logout.
     */
    public HashMap<String, String> objCache = new HashMap<String, String>();
    /**
     * Created in onCreate before any server call, because setDefaultCountry saves the country and
     * currency into it.
     */
    public FilterConfig currentFilter;
    public ArrayList<Card> allCards;
    public ArrayList<Promotion> allPromos;
    /**
     * Raw maps from the properties endpoint. getAllCurrencies and getAllProperties loop over it,
     * so it must be non-null when they run. updateApp replaces it with an empty list.
     */
    public ArrayList<Map<String,Object>> allProperties;
    /**
     * Filled by loadCountryFilters. setDefaultCountry loops over it, so it must be loaded before a
     * default country is chosen.
     */
    public ArrayList<CountryFilter> countryFilters;
    public static String APP_VER = "4.0";
    public String appName = "gra_app";
    /**
     * The activity that goLogin and goHome start from and then finish. It is set through
     * setCurActivity.
     */
    GRAFragmentActivity curActivity;
    /**
     * Passed to HomeActivity as the "curTab" extra by goHome.
     */
    public int homeCurTab;
    public String push_regid = "";
    public String push_userid = "";


    @Override
    public void onCreate() {
        super.onCreate();
        me = this;
        context = getApplicationContext();
        // Enable verbose OneSignal logging to debug issues if needed.
        OneSignal.setLogLevel(OneSignal.LOG_LEVEL.VERBOSE, OneSignal.LOG_LEVEL.NONE);
        // OneSignal Initialization
        OneSignal.initWithContext(this);
        OneSignal.setAppId(ONESIGNAL_APP_ID);

        OneSignal.setLocationShared(false);;
        OneSignal.unsubscribeWhenNotificationsAreDisabled(true);
        OneSignal.setNotificationOpenedHandler(new GRANotificationOpenedHandler());

        // The saved token is written only while none is stored, so the first id seen is kept and
        // later ids do not replace it. getPref returns "" for a missing key, which is why the
        // empty check decides. requireNonNull throws if OneSignal returns no device state.
        String userToken = Objects.requireNonNull(OneSignal.getDeviceState()).getUserId();
        String savedToken = me.getPref("notificationToken");

        if(savedToken == null || savedToken.isEmpty()){
            me.savePref("notificationToken",userToken);
        }

        // The push user id is cached under PUSH_USERID the same way. It is read from the device
        // state only while the preference is empty, and only if the device state already has a
        // user id.
        push_userid = me.getPref("PUSH_USERID");
        Log.d("App.java_start", push_userid);
        if(push_userid == null || push_userid.isEmpty()){
            OSDeviceState device = OneSignal.getDeviceState();
            if(device !=null && device.getUserId()!=null){
                me.savePref("PUSH_USERID", device.getUserId());
                push_userid = device.getUserId();
            }

        }
        // This must exist before loadProperties starts the chain, since the final step writes into
        // it.
        currentFilter = new FilterConfig();

        contextWrapper = new ContextWrapper(context);
        PackageInfo pInfo = null;
        try {
            // The package lookup is wrapped because getPackageInfo declares NameNotFoundException.
            // On failure currentVersion stays null.
            pInfo = contextWrapper.getPackageManager().getPackageInfo(contextWrapper.getPackageName(), 0);
            currentVersion = pInfo.versionName;
            Common.d("currentVersion"+currentVersion);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        // GPS is read once now and then re-read on a timer. loadProperties starts the properties →
        // countries → geolocation → member info chain.
        initGps();
        loadProperties();

    }
    /**
     * A non-empty launch URL takes priority and is opened with an ACTION_VIEW intent. Otherwise a
     * promoID in the additional data opens the promotion detail screen. With neither present,
     * nothing happens.
     */
    private class GRANotificationOpenedHandler implements OneSignal.OSNotificationOpenedHandler {
        @Override
        public void notificationOpened(OSNotificationOpenedResult result) {
            result.getAction().getType();
            JSONObject data = result.getNotification().getAdditionalData();

            String launchUrl = result.getNotification().getLaunchURL();
            if (launchUrl != null && !launchUrl.isEmpty()) {
                Log.i("OneSignalNotification", "launchUrl: " + launchUrl);

                Intent intent = new Intent(Intent.ACTION_VIEW);
                // NEW_TASK is required because the intent is started from the Application rather
                // than from an activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.setData(Uri.parse(launchUrl));
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            else if (data != null) {
                // The fallback makes this null when the key is absent, so only a notification
                // carrying promoID opens the detail screen.
                String promoID = data.optString("promoID", null);

                if (promoID != null) {
                    goPromotionDetail(promoID);
                }
            }


        }
    }
    /**
     * Opens PromotionDetailActivity with the id in the "targetId" extra. NEW_TASK is needed
     * because the start comes from the application context.
     */
    public void goPromotionDetail(String targetId) {
        Intent intent = new Intent(getApplicationContext(), PromotionDetailActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        Bundle bundle = new Bundle();
        bundle.putString("targetId", targetId);
        intent.putExtras(bundle);
        startActivity(intent);
    }
    /**
     * The first entry of the returned list is taken as the detected country. A logged-in user
     * always gets it. A logged-out user keeps a saved country filter when one parses. On a request
     * error, or an empty or unreadable answer, the country falls back to "MY". Member info is
     * refreshed either way.
     */
    public void loadGeoLocation() {
        Common.d(DebugManager.currentTag+"loadGeoLocation");
    	HashMap<String, String> params = me.serverParams();
        ServerTaskManager serverTaskManager = new ServerTaskManager();
        serverTaskManager.startGet(ServerLink.SERVER_PREFIX + ServerLink.GET_GEOLOCATION, params,
            new GRAServerTaskListener() {
                @Override
                public void onStart() {
                    super.onStart();

                }

                @Override
                public void onSuccess(String result) {
                    try {
                        // The response is read from the listener's inherited json field, not from
                        // result. Its content entry is serialized back to a string with Gson and
                        // parsed as a CountryFilter list.
                        String contentStr = new Gson().toJson(json.get("content"));
                        ArrayList<CountryFilter> defaultCountries = new Gson().fromJson(contentStr, new TypeToken<ArrayList<CountryFilter>>(){}.getType());
                        boolean isValid = defaultCountries!=null && (defaultCountries.size()>0) ;
                        if(isValid){
                            Common.d(DebugManager.currentTag+"defaultCountry"+contentStr);
                            CountryFilter selectedCountry = defaultCountries.get(0);
                            if(me.isLogined()){
                                Common.d(DebugManager.currentTag+"isLogined");
                                setDefaultCountry(selectedCountry);
                            }else {
                                String countryFilterJsonStr = me.getPref("currentCountryFilter");
                                // Gson returns null for an empty string. With no saved filter,
                                // getPref gives "" and the parse yields null, so the detected
                                // country is used. For example, a saved filter for "SG" wins over
                                // a detected "MY".
                                CountryFilter currentCountryFilter = new Gson().fromJson(countryFilterJsonStr, new TypeToken<CountryFilter>(){}.getType());
                                Common.d(DebugManager.currentTag+"!isLogined");
                                if(currentCountryFilter ==null){
                                    currentCountryFilter = selectedCountry;
                                }
                                setDefaultCountry(currentCountryFilter);
                            }

                            me.updateMemberInfo();


                        } else {
                            // An empty or null list is sent to the same fallback path as a request
                            // failure.
                            onError("", "900", "");
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        onError("", "900", "");
                    }
                }
                @Override
                public void onError(String code, String msg, String extra) {
                    // Passing null makes setDefaultCountry look for the "MY" entry.
                    setDefaultCountry(null);
                    me.updateMemberInfo();
                }
            });
    }
    /**
     * Searches countryFilters in order and stops at the first entry whose countryCode matches. It
     * saves that entry's country and currency, then reloads the saved language. For example, with
     * a selected "SG" and a list of [MY, SG], MY is skipped and SG is saved. If nothing matches,
     * currentFilter is left as it was. countryFilters must be non-null.
     */
    public void setDefaultCountry(CountryFilter selectedCountry) {
        for (CountryFilter countryFilter :countryFilters){

            if(selectedCountry == null){
                Common.d(DebugManager.currentTag+"selectedCountry == null");
                if(countryFilter.countryCode.equals("MY")){
                    currentFilter.saveCountryFilter(countryFilter);
                    currentFilter.saveCurrencyFilter(countryFilter.currency);
                    UtilLang.loadSavedLang();
                    break;
                }
                // continue skips the code comparison below, which would dereference the null
                // selectedCountry.
                continue;

            }

            if(countryFilter.countryCode.equals(selectedCountry.countryCode)){
                Common.d(DebugManager.currentTag+"countryFilter.countryCode.equals(selectedCountry.countryCode "+countryFilter.countryCode);
                currentFilter.saveCountryFilter(countryFilter);
                currentFilter.saveCurrencyFilter(countryFilter.currency);
                UtilLang.loadSavedLang();
                break;
            }
        }
    }
    /**
     * This is the first step of the startup chain. Only a successful parse stores allProperties
     * and goes on to load countries. An error or parse exception ends the chain, leaving
     * countryFilters and the default country unset.
     */
    public void loadProperties() {
        HashMap<String, String> params = me.serverParams();
        ServerTaskManager serverTaskManager = new ServerTaskManager();
        serverTaskManager.startGet(ServerLink.SERVER_PREFIX + ServerLink.GET_PROPERTIES, params,
                new GRAServerTaskListener() {
                    @Override
                    public void onStart() {
                        super.onStart();

                    }

                    @Override
                    public void onSuccess(String result) {
                        try {
                            String contentStr = new Gson().toJson(json.get("content"));
                            allProperties = new Gson().fromJson(contentStr, new TypeToken<ArrayList<Map<String, Object>>>(){}.getType());

                            loadCountryFilters();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    @Override
                    public void onError(String code, String msg, String extra) {
                    }
                });
    }
    public void loadCountryFilters() {
    	HashMap<String, String> params = me.serverParams();
        // Asks the countries endpoint for type=selection.
        params.put("type", "selection");

        ServerTaskManager serverTaskManager = new ServerTaskManager();
        serverTaskManager.startGet(ServerLink.SERVER_PREFIX + ServerLink.GET_COUNTRIES, params,
            new GRAServerTaskListener() {
                @Override
                public void onStart() {
                    super.onStart();

                }

                @Override
                public void onSuccess(String result) {
                    try {
                        String contentStr = new Gson().toJson(json.get("content"));
                        countryFilters = new Gson()
                            .fromJson(contentStr, new TypeToken<ArrayList<CountryFilter>>(){}.getType());

                        // This runs only after countryFilters is assigned, because
                        // setDefaultCountry loops over that list.
                        loadGeoLocation();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                @Override
                public void onError(String code, String msg, String extra) {
                }
            });
    }
    /**
     * Takes one reading now, then polls every 10 * 60 * 1000 = 600000 ms, which is ten minutes.
     */
    public void initGps() {
    	gps = new GPSTracker(context);
        getGps();
        final int interval = 10 * 60 * 1000;
        keepTrackGps(interval);
    }

    public void getGps() {
        // When no location can be read, latitude and longitude keep their previous values.
        if (gps.canGetLocation()) {
            latitude = gps.getLatitude();
            longitude = gps.getLongitude();
        }
    }

    public void setCurActivity(GRAFragmentActivity curActivity) {
        this.curActivity = curActivity;
    }

    /**
     * curActivity must have been set through setCurActivity. CLEAR_TASK together with NEW_TASK
     * drops the whole back stack before login.
     */
    public void goLogin() {
        Intent intent = new Intent(me, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        curActivity.startActivity(intent);
        // Finishing the current activity after starting login leaves nothing of the old screen
        // behind.
        curActivity.finish();
    }
    /**
     * CLEAR_TOP brings an existing HomeActivity to the front and drops the activities above it.
     * homeCurTab is passed as "curTab" and the current activity is then finished. curActivity must
     * have been set.
     */
    public void goHome() {
        Activity activity = curActivity;
        Intent intent = new Intent(activity, HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Bundle bundle = new Bundle();
        bundle.putInt("curTab", homeCurTab);
        intent.putExtras(bundle);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Each run reads GPS and then schedules the next run with the same delay, so the polling never
     * stops. Every extra call to this method starts another independent chain. new Handler() binds
     * to the calling thread's Looper, here the thread running onCreate.
     */
    public void keepTrackGps(final int time_ms) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                getGps();
                keepTrackGps(time_ms);
            }
        }, time_ms);
    }

/**
 * Returns a new empty map on every call, so each request can add its own keys without affecting
 * other requests.
 */
public HashMap<String, String> serverParams() {
    HashMap<String, String> params = new HashMap<String, String>();

    return params;
}

    /**
     * commit writes synchronously and returns only after the value is stored.
     */
    public void savePref(String key, String value) {
        SharedPreferences prefs = getSharedPreferences(BaseApp.PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * A missing key returns "" rather than null, which is why callers compare against the empty
     * string.
     */
    public String getPref(String key) {
        final SharedPreferences prefs = getSharedPreferences(BaseApp.PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString(key, "");
    }
    /**
     * Logged in means access_token holds a non-empty value. logout stores "" to end the session.
     */
    public boolean isLogined() {
        Common.d("login(\"access_token\")");
        return !getPref("access_token").toString().equals("");
    }

    /**
     * obj must contain access_token, or toString throws on null. After the token is saved,
     * loadGeoLocation refreshes the country and member info asynchronously. The filter-changed
     * broadcast goes out at once, before those calls return.
     */
    public void login(Map obj) {
        savePref("access_token", obj.get("access_token").toString());
        Common.d("login(\"access_token\")");
        loadGeoLocation();
        me.sendNotification(Notification.kNotificationFilterChanged);

    }

    public void logout() {
        Common.d("logout(\"access_token\")");
        savePref("access_token", "");
        account = null;
        if (objCache != null) objCache.clear();
        // updateApp clears the filter selections and the cached lists tied to the previous
        // session.
        updateApp();
    }
    /**
     * Clears the search and selection fields of currentFilter. allCards becomes null, while
     * promotions and properties become empty lists rather than null.
     */
    public void updateApp() {
        me.currentFilter.selectedOptions = null;
        me.currentFilter.searchText = "";
        me.currentFilter.selectedCategory = null;
        me.currentFilter.selectedCard = null;
        me.allCards = null;

        me.allPromos = new ArrayList<Promotion>();
        me.allProperties = new ArrayList<Map<String,Object>>();
    }
    /**
     * Resets the shared state through updateApp, then branches on login. When logged in, it
     * fetches member info. Success, error and the logged-out branch all end with
     * updateNotificationToken and a filter-changed broadcast, so listeners are notified in every
     * case.
     */
    public void updateMemberInfo() {
        Common.d(DebugManager.currentTag+"updateMemberInfo");
        updateApp();
        if (isLogined()) {
            Common.d(DebugManager.currentTag+"updateMemberInfo isLogined:");
            HashMap<String, String> params = me.serverParams();
            final ServerTaskManager serverTaskManager = new ServerTaskManager();
            serverTaskManager.startGet(ServerLink.SERVER_PREFIX + ServerLink.GET_MEMBER_INFO, params,
                new GRAServerTaskListener(serverTaskManager) {
                    @Override
                    public void onStart() {
                        super.onStart();

                    }

                    @Override
                    public void onSuccess(String result) {
                        account = new Account();
                        // The account wraps the inherited parsed response directly.
                        account.json = json;
                        Common.d(DebugManager.currentTag+"updateMemberInfo account:"+account.toString());
                        Common.d(DebugManager.currentTag+"updateMemberInfo:account.json "+account.json.toString());

                        // A fresh cache drops the favourite flags cached under the previous
                        // account.
                        objCache = new HashMap<String, String>();
                        // This runs after account is set, so the registration carries this
                        // member's userid and push setting.
                        updateNotificationToken();
                        me.sendNotification(Notification.kNotificationFilterChanged);
                    }

                    @Override
                    public void onError(String code, String msg, String extra) {
                        Common.d(DebugManager.currentTag+"updateMemberInfo onError");
                        updateNotificationToken();
                        me.sendNotification(Notification.kNotificationFilterChanged);
                    }
                });
        }else {
            Common.d(DebugManager.currentTag+"updateMemberInfo !isLogined:");
            updateNotificationToken();
            me.sendNotification(Notification.kNotificationFilterChanged);
        }


    }

    /**
     * Looks up a string resource by its name. An unknown name gives id 0 from getIdentifier,
     * getString then throws, and the catch returns "".
     */
    public String getStringResourceByName(String aString) {
        try {
            String packageName = getPackageName();
            int resId = getResources()
                    .getIdentifier(aString, "string", packageName);
            return getString(resId);
        } catch (Exception e) {
            Common.e("getStringResourceByName : " + aString);
            return "";
        }
    }
    /**
     * Masks screenLayout down to its size class. LARGE or XLARGE counts as "tablet", and SMALL or
     * NORMAL counts as "phone".
     */
    public String getDeviceType() {
        boolean xlarge = ((App.context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_XLARGE);
        boolean large = (((App.context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE));
        if (xlarge || large) {
            return "tablet";
        } else {
            return "phone";
        }

    }
    /**
     * Keeps only the text before "T", parses it as yyyy-MM-dd and formats it in the medium English
     * date style. Input that does not parse returns "".
     */
    public String formatServerTime(String s) {
        Common.d("formatServerTime"+s);
        s = s.split("T")[0];
        SimpleDateFormat serverDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.ENGLISH);
        String formattedDate = "";
        try {
            Date date = serverDateFormat.parse(s);
            formattedDate = dateFormat.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return formattedDate;
    }
    /**
     * Uses 1 column on phones, 2 on tablets in portrait and 3 on tablets in landscape. Any other
     * orientation leaves the grid unchanged.
     */
    public void setGridColumn(GridView grid) {
        if (me.getDeviceType().equals("phone")) {
            grid.setNumColumns(1);
        } else if (me.getDeviceType().equals("tablet")) {
            if (me.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                grid.setNumColumns(2);
            }else if (me.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                grid.setNumColumns(3);
            }
        }
    }
    /**
     * A trailing ".0" is removed, for example "1500.0" becomes "1500"; "12.05" stays as it is.
     */
    public String formatInteger(String s) {
        return "" + s.replaceAll("\\.0$", "");
    }
    /**
     * Removes every comma, for example "1,500" becomes "1500".
     */
    public String inStringRemoveSymbol(String s) {
        return "" + s.replace(",", "");
    }
    /**
     * Keeps the first property map for each distinct CurrencyCode, in list order. For example,
     * codes [MYR, SGD, MYR] keep the first and second entries. A map without CurrencyCode throws
     * on toString.
     */
    public ArrayList<Map<String,Object>> getAllCurrencies() {
        ArrayList<String> cacheArr = new ArrayList<String>();
        ArrayList<Map<String, Object>> datas = new ArrayList<Map<String, Object>>();
        for (int i = 0; i < allProperties.size(); i++) {
            String code = allProperties.get(i).get("CurrencyCode").toString();

            boolean isAdd = true;
            for (int j = 0; j < cacheArr.size(); j++) {
                if  (cacheArr.get(j).equals(code)) {
                    isAdd = false;
                }
            }
            if(isAdd) {
                cacheArr.add(code);
                datas.add(allProperties.get(i));
            }
        }
        return datas;
    }
    /**
     * Puts a synthetic first entry with ID "0" and the localized all-properties label in front of
     * the list. After it comes the first map for each distinct PropertyCode, in list order.
     */
    public ArrayList<Map<String,Object>> getAllProperties() {
        ArrayList<String> cacheArr = new ArrayList<String>();
        ArrayList<Map<String, Object>> datas = new ArrayList<Map<String, Object>>();

        Map<String, Object> obj = new HashMap<String, Object>();
        obj.put("ID", "0");
        obj.put("PropertyName", getString(R.string.TXT_ALL_All_Properties));

        datas = new ArrayList<Map<String, Object>>();
        datas.add(obj);
        for (int i = 0; i < allProperties.size(); i++) {
            String code = allProperties.get(i).get("PropertyCode").toString();

            boolean isAdd = true;
            for (int j = 0; j < cacheArr.size(); j++) {
                if  (cacheArr.get(j).equals(code)) {
                    isAdd = false;
                }
            }
            if(isAdd) {
                cacheArr.add(code);
                datas.add(allProperties.get(i));
            }
        }

        return datas;
    }

    /**
     * Builds five fixed sort choices in this order: published descending, price ascending, price
     * descending, views descending and redeems descending.
     */
    public ArrayList<Map<String,String>> getAllOptions() {
        ArrayList<Map<String, String>> datas = new ArrayList<Map<String, String>>();

        Map<String, String> obj = new HashMap<String, String>();
        obj.put("sort" , "published");
        obj.put("sortDir" , "DESC");
        datas.add(obj);

        obj = new HashMap<String, String>();
        obj.put("sort" , "price");
        obj.put("sortDir" , "ASC");
        datas.add(obj);
        obj = new HashMap<String, String>();
        obj.put("sort" , "price");
        obj.put("sortDir" , "DESC");
        datas.add(obj);

        obj = new HashMap<String, String>();
        obj.put("sort" , "views");
        obj.put("sortDir" , "DESC");
        datas.add(obj);

        obj = new HashMap<String, String>();
        obj.put("sort" , "redeems");
        obj.put("sortDir" , "DESC");
        datas.add(obj);
        return datas;
    }
    /**
     * Strips a trailing ".0", parses the text and truncates it to an int, then groups the digits.
     * For example, "1500.0" becomes 1500 and then "1,500", and "1234.56" becomes "1,234". The
     * grouping symbol comes from the default locale.
     */
    public String formatPoint(String point) {
        DecimalFormat formatter = new DecimalFormat("###,##0");
        int p = (int) Double.parseDouble(me.formatInteger(point));
        return formatter.format(p);
    }

    /**
     * Broadcasts ACTION_MAIN with the action string in the "action" extra, and receivers tell the
     * events apart by that extra.
     */
    public void sendNotification(String action) {
        Common.d("sendNotification: "+action);
        sendBroadcast(new Intent(Intent.ACTION_MAIN).putExtra("action", action));
    }
    /**
     * Sends a DELETE with the promo id in the query string. On success the cache records "false"
     * under FavList_ plus the id. The reload broadcast is sent on both success and error, so lists
     * refresh either way.
     */
    public void delFavApi(final String targetId) {
        final String api = ServerLink.DEL_FAV + "?promoID=" + targetId;
        final HashMap<String, String> params = me.serverParams();
        final ServerTaskManager serverTaskManager = new ServerTaskManager();
        serverTaskManager.startDel(ServerLink.SERVER_PREFIX + api, params, new GRAServerTaskListener() {
            @Override
            public void onStart() {
                super.onStart();
            }
            @Override
            public void onSuccess(String result) {
                try {
                    me.objCache.put("FavList_"+targetId, "false");
                    me.sendNotification(Notification.kNotificationReloadPromotionsData);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String code, String msg, String extra) {
                me.sendNotification(Notification.kNotificationReloadPromotionsData);
            }
        });
    }
    /**
     * Sends a POST with the promo id in the query string. On success "true" is recorded under
     * FavList_ plus the id, and the reload broadcast follows both success and error.
     */
    public void addFavApi(final String targetId) {
        String api = ServerLink.ADD_FAV + "?promoID=" + targetId;
        HashMap<String, String> params = me.serverParams();
        ServerTaskManager serverTaskManager = new ServerTaskManager();
        serverTaskManager.startPost(ServerLink.SERVER_PREFIX + api, params, new GRAServerTaskListener() {
                @Override
                public void onStart() {
                    super.onStart();
                }
                @Override
                public void onSuccess(String result) {
                try {
                    me.objCache.put("FavList_"+targetId, "true");
                    me.sendNotification(Notification.kNotificationReloadPromotionsData);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                }

                @Override
                public void onError(String code, String msg, String extra) {
                    me.sendNotification(Notification.kNotificationReloadPromotionsData);
                }
        });
    }
    /**
     * Clears the launcher badge and registers this device with enable_push "0". It sends the same
     * device fields as updateNotificationToken, and the server reply is ignored.
     */
    public void disableNotification() {

        Common.d("disableNotification");
        ShortcutBadger.with(me).remove();

        HashMap<String, String> params = me.serverParams();
        params.put("device_token", me.getPref("notificationToken"));
        params.put("app_name", me.appName);
        params.put("is_dev", isDev?"1":"0");
        params.put("client_version", currentVersion);
        params.put("os_version",  Build.VERSION.RELEASE);
        params.put("device_model", getDeviceName());
        params.put("deviceid", getDeviceIdStr());
        params.put("client_os", "android");
        params.put("enable_push", "0");
        if (me.account!=null)
            params.put("userid", me.formatInteger(me.account.memberId()));
        if (me.account!=null)
            params.put("userid", me.formatInteger(me.account.memberId()));

        ServerTaskManager serverTaskManager = new ServerTaskManager();
        serverTaskManager.startPut(ServerLink.SERVER_PREFIX + ServerLink.REG_DEVICE, params, new GRAServerTaskListener() {
            @Override
            public void onStart() {
                super.onStart();
            }
            @Override
            public void onSuccess(String result) {
            }
            @Override
            public void onError(String code, String msg, String extra) {
            }
        });
    }
    /**
     * Clears the launcher badge and registers the device token with device details. enable_push is
     * "1" only when an account is loaded and its per-member flag is not "1". With no account, it
     * is "0".
     */
    public void updateNotificationToken() {

        Common.d("updateNotificationToken");
        ShortcutBadger.with(me).remove();
        HashMap<String, String> params = me.serverParams();
        params.put("device_token", me.getPref("notificationToken"));
        params.put("app_name", me.appName);
        params.put("is_dev", isDev?"1":"0");
        params.put("client_version", currentVersion);
        params.put("os_version",  Build.VERSION.RELEASE);
        params.put("device_model", getDeviceName());
        params.put("deviceid", getDeviceIdStr());
        params.put("client_os", "android");
        if(me.account!=null){
            // The flag key uses the raw memberId, while userid is sent through formatInteger. For
            // example, memberId "42.0" reads "42.0PREF_Disable_Push" but sends userid "42".
            if(me.getPref(me.account.memberId() + "PREF_Disable_Push").equals("1")){
                params.put("enable_push", "0");
            }else {
                params.put("enable_push", "1");
            }
        }else {
            params.put("enable_push", "0");
        }

        Log.i("deviceId",getDeviceIdStr());
        if (me.account!=null) {
            params.put("userid", me.formatInteger(me.account.memberId()));
            Log.i("userid", me.formatInteger(me.account.memberId()));
        }

        ServerTaskManager serverTaskManager = new ServerTaskManager();
        serverTaskManager.startPut(ServerLink.SERVER_PREFIX + ServerLink.REG_DEVICE, params, new GRAServerTaskListener() {

            @Override
            public void onStart() {
                Common.d("updateNotificationToken start");
                super.onStart();
            }
            @Override
            public void onSuccess(String result) {
                Common.d("updateNotificationToken result");
            }
            @Override
            public void onError(String code, String msg, String extra) {
                Common.d("updateNotificationToken error: " + extra);
            }
        });
    }

    ContextWrapper contextWrapper;
    /**
     * The keys for the tracker cache. Both keys are built from the same global_tracker
     * configuration.
     */
    public enum TrackerName {
        APP_TRACKER,
        ECOMMERCE_TRACKER,
    }
    /**
     * Creates a tracker for a key on first use and returns the cached one afterwards. It is
     * synchronized, so concurrent first calls create only one tracker per key.
     */
    synchronized public Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {
            Tracker t = GoogleAnalytics.getInstance(this).newTracker(R.xml.global_tracker);
            mTrackers.put(trackerId, t);
        }
        return mTrackers.get(trackerId);
    }
    /**
     * Initialized when the object is constructed, so it exists before any getTracker call.
     */
    HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    /**
     * Sends an event hit that carries only a category.
     */
    public void trackEvent(String category) {
        Common.d("[GA]trackEvent :" + category);
        me.getTracker(App.TrackerName.APP_TRACKER).send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .build());
    }
    /**
     * setAll copies every entry of param onto the hit before it is built. The log line shows the
     * same map as JSON.
     */
    public void trackEvent(String category, Map<String, String> param) {
        Common.d("[GA]trackEvent :" + category + "_" + new Gson().toJson(param).toString());
        me.getTracker(App.TrackerName.APP_TRACKER).send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAll(param)
                .build());
    }
    /**
     * The screen name stays set on the shared tracker after this call, so later hits from the same
     * tracker carry it.
     */
    public void trackScreenView(String name) {
        Common.d("[GA]trackScreenView :" + name);
        Tracker mTracker = me.getTracker(App.TrackerName.APP_TRACKER);
        mTracker.setScreenName(name);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
