/*
 * Lists the user's vouchers in a grid split into three tabs, loaded from the redemption path
 * through the GRAGridFragment base class. onCreateView sets apiPath and layoutRes before the super
 * call, then builds the adapter and tab bar and selects the current tab. changeTab stores the tab
 * and reloads. onReload empties the list, onPrepareParams sends the tab's type, and onLoadSuccess
 * appends each returned page. Tapping a voucher opens its detail screen with the voucher's JSON
 * and that type.
 */
package com.ixleno.gra.fragment;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garmerel.androidbase.util.Common;
import com.ixleno.gra.R;
import com.ixleno.gra.activity.HomeActivity;
import com.ixleno.gra.activity.VoucherDetailActivity;
import com.ixleno.gra.adapter.VoucherGridAdapter;
import com.ixleno.gra.app.App;
import com.ixleno.gra.app.ServerLink;
import com.ixleno.gra.manager.VoucherTabManager;
import com.ixleno.gra.model.Voucher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class VouchersGridFragment extends GRAGridFragment {

    VoucherGridAdapter voucherGridAdapter;
    VoucherTabManager voucherTabManager;
    ArrayList<Voucher> vouchers = new ArrayList();

    LinearLayout tab_container;

    String type;
    int curTab = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both values must be set before super.onCreateView, which runs next and uses them.
        apiPath = ServerLink.GET_REDEMPTION;
        layoutRes = R.layout.page_grid_voucher;

        super.onCreateView(inflater, container, savedInstanceState);

        tab_container = rootView.findViewById(R.id.tab_container);

        voucherGridAdapter = new VoucherGridAdapter(getFragmentActivity(), gridEvent);
        gridView.setAdapter(voucherGridAdapter);

        // The host must be a HomeActivity, or the cast throws. Its top bar's left button is
        // rewired to act as back.
        HomeActivity homeActivity = ((HomeActivity) getFragmentActivity());
        homeActivity.topNavBarManager.getLeftButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HomeActivity) getFragmentActivity()).onBackPressed();
            }
        });

        voucherTabManager = new VoucherTabManager(this, tab_container);

        App.me.setGridColumn(gridView);

        txt_no_result.setText(getString(R.string.TXT_VOUCHER_Empty));

        // Starts on curTab, which is 0 for a new fragment.
        voucherTabManager.changeTab(curTab);

        return rootView;
    }

    /**
     * Records the tab before reload so that onPrepareParams builds the request for the new tab.
     */
    public void changeTab(int i) {
        curTab = i;
        reload();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        App.me.setGridColumn(gridView);
    }

    @Override
    public void onLoadSuccess(Map content, Map json) {

        // The page's content value is turned back into JSON text and parsed as a list of Voucher,
        // so it must be a JSON array or null.
        String objsJson = new Gson().toJson(content.get("content"));

        Common.d("objsJson" + objsJson);
        ArrayList<Voucher> items = new Gson().fromJson(objsJson, new TypeToken<ArrayList<Voucher>>() {
        }.getType());

        // A null or empty page sets isLoadAll, the flag marking the list as fully loaded.
        if (items == null || items.size() == 0) {
            isLoadAll = true;
        }

        if (items != null) {
            vouchers.addAll(items);
        }

        // curSize counts every voucher loaded so far. The no-result text shows only when that
        // count is 0.
        curSize = vouchers.size();
        txt_no_result.setVisibility(curSize == 0 ? View.VISIBLE : View.GONE);

        // The adapter is refreshed only when this page added items. An empty page leaves it
        // unchanged.
        if (items != null && items.size() != 0) voucherGridAdapter.setData(vouchers);
    }

    @Override
    public void onPrepareParams(HashMap<String, String> pa) {
        super.onPrepareParams(pa);

        // Maps tab 0 to Active, tab 1 to Consumed, and any other index to Expired. The value is
        // also kept in type for the detail screen.
        if (curTab == 0)
            type = "Active";
        else if (curTab == 1)
            type = "Consumed";
        else
            type = "Expired";

        pa.put("type", type);
    }

    @Override
    public void gridEventOnClick(View v, int position, Bundle bundle) {

        String action = bundle.getString("action");

        // The bundle must hold an action, because a null one throws here. Only goVoucherDetail is
        // handled, and it passes the tapped voucher's JSON and the type from the last request.
        if (action.equals("goVoucherDetail")) {
            Intent intent = new Intent(getFragmentActivity(), VoucherDetailActivity.class);
            Bundle b = new Bundle();
            b.putString("type", type);
            b.putString("target", bundle.getString("target"));

            intent.putExtras(b);
            getFragmentActivity().startActivity(intent);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onReload() {
        super.onReload();
        // Clears the stored vouchers and notifies the adapter, so items from the old tab are
        // dropped before the new tab's pages are appended.
        vouchers.clear();
        voucherGridAdapter.notifyDataSetChanged();
    }
}
