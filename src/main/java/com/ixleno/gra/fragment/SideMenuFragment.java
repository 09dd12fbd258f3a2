/*
 * Loads the side menu's data through a chain of server requests and hands it to a SideMenuManager
 * to draw. reload starts the chain. Logged-in users fetch their linked cards first. With no cards,
 * or when logged out, properties are fetched instead. Both paths end in loadFilters, which fetches
 * categories for the chosen card or currency, settles the selected category, redraws the menu and
 * broadcasts a promotions reload. State is shared through App.me and its currentFilter, and a
 * filter-changed notification restarts the whole chain.
 */
package com.ixleno.gra.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garmerel.androidbase.util.Common;
import com.garmerel.androidbase.util.network.ServerTaskManager;
import com.ixleno.gra.R;
import com.ixleno.gra.activity.HomeActivity;
import com.ixleno.gra.app.App;
import com.ixleno.gra.app.Notification;
import com.ixleno.gra.app.ServerLink;
import com.ixleno.gra.manager.SideMenuManager;
import com.ixleno.gra.model.Card;
import com.ixleno.gra.model.Filter;
import com.ixleno.gra.network.GRAServerTaskListener;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class SideMenuFragment extends GRAFragment {
    /**
     * Container the SideMenuManager draws into; found in onCreateView.
     */
    LinearLayout layout_container;

    /**
     * Receives the properties and filters fetched here and renders them; rebuilt on each
     * onCreateView.
     */
    SideMenuManager sideMenuManager;

    /* *************************************************************************
     * LAYOUT FUNCTION
     * ******************************************************************* */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_base, container, false);
        super.onCreateView(inflater, container, savedInstanceState);


        layout_container = rootView.findViewById(R.id.layout_container);
        // The manager must exist before reload(), because the property and filter callbacks write
        // into it.
        sideMenuManager = new SideMenuManager(this, layout_container);
        reload();
        return rootView;
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    /**
     * Restarts the whole chain. The grid steps run only when the activity and its
     * promotionGridFragment both exist; closing the drawer needs only the activity.
     */
    public void reload(){
        if(getFragmentActivity()!=null && ((HomeActivity)getFragmentActivity()).promotionGridFragment!=null){
            ((HomeActivity)getFragmentActivity()).promotionGridFragment.showLoading();
            ((HomeActivity)getFragmentActivity()).promotionGridFragment.clearView();
        }
        if(getFragmentActivity()!=null)
            ((HomeActivity)getFragmentActivity()).closeDrawer();
        // Logged in goes through loadCards, which may still fall back to loadProperties; logged
        // out goes straight to loadProperties.
        if(App.me.isLogined()){
            loadCards();
        } else {
            loadProperties();
        }
    }



    //1 Load cards if logined
    public void loadCards(){
        Common.d("loadCards");
        HashMap params = App.me.serverParams();
        // Only active cards are requested.
        params.put("type", "Active");
        (new ServerTaskManager()).startGet(ServerLink.SERVER_PREFIX+ ServerLink.GET_LINKED_CARDS, params, new GRAServerTaskListener() {

            @Override
            public void onStart() {
                super.onStart();
            }

            @Override
            public void onSuccess(String response) {
                try {

                    // The content node is written back to JSON text and parsed again into a typed
                    // list of maps.
                    String objsJson = new Gson().toJson(json.get("content"));
                    Common.d("objsJson" + objsJson);
                    ArrayList<Map<String, Object>> objs = new Gson().fromJson(objsJson, new TypeToken<ArrayList<Map<String, Object>>>() {}.getType());
                    // The card list is replaced, not appended to, so cards from an earlier reload
                    // do not linger.
                    App.me.allCards = new ArrayList<Card>();
                    for (int i=0; i<objs.size(); i++) {
                        Card model = new Card();
                        model.json = objs.get(i);
                        App.me.allCards.add(model);
                    }
                    // Example: with 2 cards, filters go by the selected or first card; with 0
                    // cards, properties are fetched and filters then go by currency.
                    if(App.me.allCards.size()>0) {
                        loadFilters();
                    } else {
                        loadProperties();
                    }
                } catch (Exception e) {
                    // A failure here is only printed: no message shows and the chain stops.
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String errorCode, String errorTitle, String errorContent) {
                // The server's own message is preferred, else the generic load error.
                showMsg(errorContent!=null?errorContent:getString(R.string.TXT_MSG_Load_Error));
            }

        });
    }

    //2 Load properties if not logined or no cards
    public void loadProperties(){
        Timestamp startTimestamp = new Timestamp(System.currentTimeMillis());
        Date resultdate = new Date(startTimestamp.getTime());
        Common.d("Load_Properties_Time :"+new SimpleDateFormat("HH:mm:ss:SSS").format(resultdate));


        HashMap params = App.me.serverParams();

        (new ServerTaskManager()).startGet(ServerLink.SERVER_PREFIX+ ServerLink.GET_PROPERTIES, params, new GRAServerTaskListener() {

            @Override
            public void onStart() {
                super.onStart();
            }

            @Override
            public void onSuccess(String response) {
                try {
                    Timestamp startTimestamp = new Timestamp(System.currentTimeMillis());
                    Date resultdate = new Date(startTimestamp.getTime());
                    Common.d("Load_Properties_Success_Time :"+new SimpleDateFormat("HH:mm:ss:SSS").format(resultdate));
                    String objsJson = new Gson().toJson(json.get("content"));
                    // Parsed twice so App.me and the manager each get their own list objects, and
                    // a change to one does not show in the other.
                    App.me.allProperties = new Gson().fromJson(objsJson, new TypeToken<ArrayList<Map<String, Object>>>() {}.getType());
                    sideMenuManager.properties = new Gson().fromJson(objsJson, new TypeToken<ArrayList<Map<String, Object>>>() {}.getType());

                    // Properties always lead on to loadFilters, whatever the login state.
                    loadFilters();
                } catch (Exception e) {
                    e.printStackTrace();
                    // Properties that cannot be read end the chain: the grid's loading stops and
                    // the load error shows.
                    ((HomeActivity)getFragmentActivity()).promotionGridFragment.hideLoading();
                    showMsg(getString(R.string.TXT_MSG_Load_Error));
                }
            }

            @Override
            public void onError(String errorCode, String errorTitle, String errorContent){
                showMsg(errorContent!=null?errorContent:getString(R.string.TXT_MSG_Load_Error));
            }

        });
    }



    //Load filter categories for the selected card or currency
    public void loadFilters(){
        Timestamp startTimestamp = new Timestamp(System.currentTimeMillis());
        Date resultdate = new Date(startTimestamp.getTime());
        Common.d("Load_Filters_Time :"+new SimpleDateFormat("HH:mm:ss:SSS").format(resultdate));

        HashMap params = App.me.serverParams();

        // Card filtering needs a login and at least one card. Logged in with zero cards falls to
        // the currency branch, matching the properties fallback in loadCards.
        if(App.me.isLogined() && App.me.allCards!=null && App.me.allCards.size()>0)
        {
            //filter by card
            if(App.me.currentFilter.selectedCard==null)
            {
                if(App.me.allCards.size()>0)
                    App.me.currentFilter.selectedCard = App.me.allCards.get(0);
            }
            // The card branch sends no currency and no propertyID; the currency branch sends
            // propertyID "0".
            params.put("cardID", App.me.currentFilter.selectedCard.identifier());

        } else {

            //filter by currency
            String str = App.me.getPref("currentCurrencyFilter");
            // The saved preference replaces the in-memory currency on every load. A missing
            // preference parses to null, and then the first known currency is used; with none
            // known, the currency sent is empty.
            App.me.currentFilter.selectedCurrency = new Gson().fromJson(str, new TypeToken<Map>() {}.getType());
            if(App.me.currentFilter.selectedCurrency==null){
                if(App.me.getAllCurrencies().size()>0)
                    App.me.currentFilter.selectedCurrency = App.me.getAllCurrencies().get(0);
            }
            // Example: a saved currency {"CurrencyCode": "USD"} sends currency=USD.
            params.put("currency", App.me.currentFilter.selectedCurrency != null ? App.me.currentFilter.selectedCurrency.get("CurrencyCode").toString() : "");
            params.put("propertyID", "0");
        }

        params.put("search", App.me.currentFilter.searchText);
        // selectedCountry must be set before this runs, since its countryCode is read without a
        // check.
        params.put("countryCode", App.me.currentFilter.selectedCountry.countryCode);
        params.put("publicPromo", "yes");
        (new ServerTaskManager()).startGet(ServerLink.SERVER_PREFIX+ ServerLink.GET_CATEGORIES, params, new GRAServerTaskListener() {

            @Override
            public void onStart() {
                super.onStart();
            }

            @Override
            public void onSuccess(String response) {
                try {
                    // Runs before any parsing, so it takes effect even if the parse below fails.
                    hideLoading();
                    Timestamp startTimestamp = new Timestamp(System.currentTimeMillis());
                    Date resultdate = new Date(startTimestamp.getTime());
                    Common.d("Load_filter_Success_Time :"+new SimpleDateFormat("HH:mm:ss:SSS").format(resultdate));

                    String objsJson = new Gson().toJson(json.get("content"));
                    ArrayList<Map<String, Object>> objs = new Gson().fromJson(objsJson, new TypeToken<ArrayList<Map<String, Object>>>() {}.getType());
                    sideMenuManager.filters = new ArrayList<Filter>();
                    for (int i=0; i<objs.size(); i++) {
                        Filter model = new Filter();
                        model.json = objs.get(i);
                        sideMenuManager.filters.add(model);
                    }

                    //setCategory
                    if(App.me.currentFilter.selectedCategory==null)
                    {
                        if(sideMenuManager.filters.size()>0)
                            App.me.currentFilter.selectedCategory = sideMenuManager.filters.get(0);
                    }
                    else {
                        boolean isCurrentCategoryIncluded = false;
                        for (Filter category : sideMenuManager.filters)
                        {
                            if(App.me.currentFilter.selectedCategory.identifier().equals(category.identifier()))
                            {
                                isCurrentCategoryIncluded = true;
                            }
                        }
                        if(isCurrentCategoryIncluded==false)
                        {
                            if(sideMenuManager.filters.size()>0)
                                App.me.currentFilter.selectedCategory = sideMenuManager.filters.get(0);
                        }
                    }

                    // The menu is redrawn first. The promotions reload goes out last, once card,
                    // currency and category in currentFilter are final.
                    sideMenuManager.reload();
                    sideMenuManager.setView();

                    App.me.sendNotification(Notification.kNotificationReloadPromotions);

                    Timestamp startTimestamp2 = new Timestamp(System.currentTimeMillis());
                    Date resultdate2 = new Date(startTimestamp2.getTime());
                    Common.d("Trigger_Promotion_List_Reload_Time :" + new SimpleDateFormat("HH:mm:ss:SSS").format(resultdate2));
                } catch (Exception e) {
                    // On failure only the trace is printed, and no promotions reload is sent.
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String errorCode, String errorTitle, String errorContent){
                showMsg(errorContent!=null?errorContent:getString(R.string.TXT_MSG_Load_Error));
            }

        });
    }



	/* *************************************************************************
	 * NOTIFICATION RECIEVE FUNCTION
	 * ******************************************************************* */
    @Override
    public void onNotificationReceive(Context context, Intent intent) {
        super.onNotificationReceive(context, intent);

        // Only the filter-changed action reacts, rerunning the full chain. The action extra is
        // compared without a null check, so every intent reaching here must carry one.
        if (intent.getStringExtra("action").equals(Notification.kNotificationFilterChanged)) {
            reload();
        }
    }

}
