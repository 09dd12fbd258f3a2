/*
 * Shows a paged grid of public promotions from the promotion API, with sort, currency, card,
 * search, category and country read from the shared filter on App.me. onCreateView sets the API
 * path, layout and load-more flag, then calls the superclass. After that it binds the search bar,
 * the no-result text and the login panel, and wires the top bar and login buttons. onPrepareParams
 * builds each request. onLoadSuccess appends each returned page to promotions and keeps curSize
 * equal to its length, while onReload empties the list first. Notifications either reload from the
 * server or only redraw the current items.
 */
package com.ixleno.gra.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garmerel.androidbase.util.Common;
import com.ixleno.gra.R;
import com.ixleno.gra.activity.HomeActivity;
import com.ixleno.gra.activity.LoginActivity;
import com.ixleno.gra.activity.PromotionDetailActivity;
import com.ixleno.gra.activity.SettingActivity;
import com.ixleno.gra.adapter.PromotionGridAdapter;
import com.ixleno.gra.app.App;
import com.ixleno.gra.app.Notification;
import com.ixleno.gra.app.ServerLink;
import com.ixleno.gra.model.Promotion;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class PromotionGridFragment extends GRAGridFragment {

    /**
     * Receives the whole accumulated promotions list through setData after each page loads.
     */
    PromotionGridAdapter promotionGridAdapter;
    /**
     * Holds every page loaded since the last clearView, in arrival order.
     */
    ArrayList<Promotion> promotions = new ArrayList<>();
    LinearLayout layout_search_query;
    TextView txt_search_query;
    TextView txt_clear_search_query;
    TextView txt_no_search_result;
    LinearLayout layout_login_module;
    TextView btn_login;
    LinearLayout btn_signup;
    /**
     * Toggled by the profile button only while logged out, and reset to false by hideLoginModule
     * on every resume.
     */
    boolean showLoginModule;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputes the column count for the new screen orientation.
        App.me.setGridColumn(gridView);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // These fields are set before super.onCreateView so they are in place when the superclass
        // builds the view; rootView and gridView are used only after that call.
        this.apiPath = ServerLink.GET_PROMOTION_PUBLIC;
        this.layoutRes = R.layout.page_grid_promotion;
        this.needLoadMore = true;

        super.onCreateView(inflater, container, savedInstanceState);

        layout_search_query = this.rootView.findViewById(R.id.layout_search_query);
        txt_search_query = this.rootView.findViewById(R.id.txt_search_query);
        txt_clear_search_query = this.rootView.findViewById(R.id.txt_clear_search_query);
        txt_no_search_result = this.rootView.findViewById(R.id.txt_no_search_result);
        layout_login_module = this.rootView.findViewById(R.id.layout_login_module);
        btn_login = this.rootView.findViewById(R.id.btn_login);
        btn_signup = this.rootView.findViewById(R.id.btn_signup);

        // Registers a layout listener once for each view creation.
        setSearchViewMaxWidth();

        this.promotionGridAdapter = new PromotionGridAdapter(this.getFragmentActivity(), this.gridEvent);
        this.gridView.setAdapter(this.promotionGridAdapter);

        ((HomeActivity)this.getFragmentActivity()).topNavBarManager.getLeftButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HomeActivity)getFragmentActivity()).drawerOnOff();
            }
        });

        ((HomeActivity)this.getFragmentActivity()).topNavBarManager.getRightButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Profile taps are ignored while the left drawer is open.
                if (!((HomeActivity)getActivity()).mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {

                    Common.d(" App.me.account != null:" + (App.me.account != null) );
                    Common.d("App.me.isLogined():" + App.me.isLogined());
                    // A logged-in user with an account goes to settings and the panel is forced
                    // hidden; otherwise each tap flips the panel, so two taps while logged out
                    // show it and then hide it.
                    if (App.me.isLogined() && App.me.account != null) {
                        Intent intent = new Intent(getFragmentActivity(), SettingActivity.class);
                        getFragmentActivity().startActivity(intent);
                        showLoginModule = false;
                        layout_login_module.setVisibility(showLoginModule ? View.VISIBLE : View.GONE);
                    } else {
                        App.me.trackEvent("Home_tap_profile");
                        showLoginModule = !showLoginModule;
                        layout_login_module.setVisibility(showLoginModule ? View.VISIBLE : View.GONE);
                    }
                }
            }
        });

        btn_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getFragmentActivity(), LoginActivity.class);
                Bundle bundle = new Bundle();
                // LoginActivity receives loginMode true here and false from the sign-up button,
                // which picks the form it opens with.
                bundle.putBoolean("loginMode", true);
                intent.putExtras(bundle);
                getFragmentActivity().startActivity(intent);
            }
        });

        btn_signup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getFragmentActivity(), LoginActivity.class);
                Bundle bundle = new Bundle();
                bundle.putBoolean("loginMode", false);
                intent.putExtras(bundle);
                getFragmentActivity().startActivity(intent);
            }
        });

        layout_search_query.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the search banner clears the search text and broadcasts a filter change
                // for the app to react to.
                App.me.currentFilter.searchText = "";
                App.me.sendNotification(Notification.kNotificationFilterChanged);
            }
        });

        // Reapplies the flag, so a view rebuilt while the panel was open shows it again.
        this.layout_login_module.setVisibility(showLoginModule ? View.VISIBLE : View.GONE);
        App.me.setGridColumn(gridView);
        return this.rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Every return to this screen, such as back from login or settings, starts with the panel
        // hidden.
        hideLoginModule();
    }

    @Override
    public void reload() {
        // Null check because reload can run before onCreateView has bound the views.
        if (txt_no_search_result != null) {
            txt_no_search_result.setVisibility(View.GONE);
        }

        // No request is started until the shared filter reports ready.
        if (!App.me.currentFilter.isReady()) return;
        super.reload();
    }

    @Override
    public void onPrepareParams(HashMap<String, String> params) {
        super.onPrepareParams(params);

        // When the filter is not ready, it broadcasts a filter change and leaves params with only
        // the superclass entries.
        if (!App.me.currentFilter.isReady()) {
            App.me.sendNotification(Notification.kNotificationFilterChanged);
            return;
        }

        // Without chosen options the sort defaults to newest published first; with options, both
        // the sort and sortDir keys are read from the map.
        if (App.me.currentFilter.selectedOptions==null) {
            params.put("sort", "published");
            params.put("sortDir", "DESC");
        } else {
            params.put("sort", App.me.currentFilter.selectedOptions.get("sort").toString());
            params.put("sortDir", App.me.currentFilter.selectedOptions.get("sortDir").toString());
        }

        // A logged-in user with at least one card sends the selected card's currency, property and
        // card id. Otherwise the currency comes from the selected currency map and propertyID is
        // "0".
        if (App.me.isLogined() && App.me.allCards != null
                && App.me.allCards.size() > 0) {
            params.put("currency", App.me.currentFilter.selectedCard.currencyCode());
            params.put("propertyID", App.me.currentFilter.selectedCard.propertyCode());
            params.put("cardID", App.me.currentFilter.selectedCard.identifier());
        } else {
            params.put("currency", App.me.currentFilter.selectedCurrency.get("CurrencyCode").toString());
            params.put("propertyID", "0");
        }
        // The search parameter is sent only for non-empty text.
        if (!App.me.currentFilter.searchText.equals("")) {
            params.put("search", App.me.currentFilter.searchText);
        }

        params.put("categoryID", App.me.currentFilter.selectedCategory.identifier());
        params.put("countryCode", App.me.currentFilter.selectedCountry.countryCode);
        params.put("publicPromo", "yes");
    }

    @Override
    public void onReload() {
        super.onReload();

        clearView();
    }

    /**
     * Empties the list and sets curSize to 0, then redraws the grid so no stale cards remain.
     */
    public void clearView() {
        if (this.promotions != null) {
            this.promotions.clear();
            this.curSize = this.promotions.size();
        }
        if (this.promotionGridAdapter != null) {
            this.promotionGridAdapter.notifyDataSetChanged();
        }
    }

    // Limits the search query text so that the clear button stays visible
    public void setSearchViewMaxWidth() {
        ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The available width is the screen width less 32dp and 16dp of spacing and the
                // clear button's current width. For example, on a 1080px screen at density 3 with
                // a 150px button: 1080 - 96 - 48 - 150 = 786px.
                int searchTextMaxWidth = App.screenWidth() - App.dpToPx(32) - App.dpToPx(16) -
                        txt_clear_search_query.getWidth();
                Common.d("txt_clear_search_query.getMeasuredWidth()" +txt_clear_search_query.getWidth());
                Common.d("searchTextMaxWidth" + searchTextMaxWidth);
                // Only changes the width when it differs, because setMaxWidth requests another
                // layout and would otherwise repeat the work on every pass.
                if (txt_search_query.getMaxWidth() != searchTextMaxWidth) txt_search_query.setMaxWidth(searchTextMaxWidth);
            }
        };
        // The listener is never removed, so it recomputes after every global layout of this view
        // tree.
        txt_clear_search_query.getViewTreeObserver().addOnGlobalLayoutListener(listener);
    }

    @Override
    public void onSTMError(Map error, final Map meta) {
        super.onSTMError(error, meta);
        // The search banner is updated even on error, so it still shows what was searched.
        layout_search_query.setVisibility(App.me.currentFilter.searchText.equals("") ? View.GONE : View.VISIBLE);
        txt_search_query.setText(getString(R.string.TXT_PROMO_Search_For) + " ' "+ App.me.currentFilter.searchText + " ' ");
    }

    @Override
    public void onLoadSuccess(Map payload, final Map meta) {
        layout_search_query.setVisibility(App.me.currentFilter.searchText.equals("") ? View.GONE : View.VISIBLE);
        txt_search_query.setText(getString(R.string.TXT_PROMO_Search_For) + " ' "+ App.me.currentFilter.searchText + " ' ");

        // Logs wall-clock times when the response arrives, after parsing and after the adapter
        // update, to measure each stage.
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        Date date = new Date(timestamp.getTime());

        SimpleDateFormat  simpleDateFormat = new SimpleDateFormat("HH:mm:ss:SSS");
        String time = simpleDateFormat.format(date);

        Common.d("Promotion_List_LoadSuccess_Time :" + time);


        // Converts the untyped content back to JSON, then parses it into a typed Promotion list.
        String payloadStr = new Gson().toJson(payload.get("content"));

        ArrayList<Promotion> tempPromotions = (new Gson()).fromJson(payloadStr, new TypeToken<ArrayList<Promotion>>(){}.getType());

        Timestamp timestamp1 = new Timestamp(System.currentTimeMillis());
        Date date1 = new Date(timestamp1.getTime());

        SimpleDateFormat  simpleDateFormat1 = new SimpleDateFormat("HH:mm:ss:SSS");
        String time1 = simpleDateFormat1.format(date1);

        Common.d("Promotion_List_Parse_Data_Time :" + time1);

        // An empty or missing page sets isLoadAll, marking that there are no more pages.
        if (tempPromotions==null ||tempPromotions.size()==0) {
            this.isLoadAll = true;
        }
        // A missing page becomes an empty list so the loop and addAll below still run.
        if (tempPromotions == null) {
            tempPromotions = new ArrayList<Promotion>();
        }

        for (int i = 0; i < tempPromotions.size(); i++) {
            // Promotions are cached only for a logged-in user.
            if (App.me.isLogined()) {
                tempPromotions.get(i).putCache();
            }
        }

        // Pages accumulate: a first page of 20 and a second of 20 give curSize 40.
        promotions.addAll(tempPromotions);
        this.curSize = promotions.size();

        // The no-result text depends on the whole list, not this page, so an empty later page
        // keeps earlier results visible.
        txt_no_search_result.setVisibility(promotions.size() > 0 ? View.GONE : View.VISIBLE);

        this.promotionGridAdapter.setData(promotions);

        Timestamp timestamp2 = new Timestamp(System.currentTimeMillis());
        Date date2 = new Date(timestamp2.getTime());

        SimpleDateFormat  simpleDateFormat2 = new SimpleDateFormat("HH:mm:ss:SSS");
        String time2 = simpleDateFormat2.format(date2);

        Common.d("Promotion_List_Set_Data_Time :" + time2);
    }

    @Override
    public void gridEventOnClick(View v, int position, Bundle bundle) {
        // The raw targetId is passed through formatInteger before use.
        String action = bundle.getString("action");
        String targetId = App.me.formatInteger(bundle.getString("targetId"));

        // A "fav" action adds the favourite when isFav is "yes" and removes it for any other
        // value.
        if (action.equals("fav")) {
            if (bundle.getString("isFav").equals("yes")) {
                App.me.addFavApi(targetId);
            } else {
                App.me.delFavApi(targetId);
            }
        }

        if (action.equals("goPromotionDetail")) {
            Common.d("goPromotionDetail_targetId" + targetId);
            this.goPromotionDetail(targetId);
        }
    }

    /**
     * Opens the detail screen, passing the identifier as the targetId extra.
     */
    public void goPromotionDetail(String identifier) {
        Intent intent = new Intent(this.getFragmentActivity(), PromotionDetailActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("targetId", identifier);
        intent.putExtras(bundle);
        this.getFragmentActivity().startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void hideLoginModule() {
        this.showLoginModule = false;
        // Null check lets this run before onCreateView has bound the panel.
        if(layout_login_module != null) layout_login_module.setVisibility(View.GONE);
    }

    @Override
    public void onNotificationReceive(Context context, Intent intent) {
        super.onNotificationReceive(context, intent);

        // ReloadPromotions runs a full reload, which still waits for a ready filter.
        // ReloadPromotionsData only redraws the items already held.
        if (intent.getStringExtra("action").equals(Notification.kNotificationReloadPromotions)) {
            this.reload();
        }
        if (intent.getStringExtra("action").equals(Notification.kNotificationReloadPromotionsData)) {
            this.promotionGridAdapter.notifyDataSetChanged();
        }
    }
}
