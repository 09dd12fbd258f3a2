/*
 * Shows the terms of use in a web view. All documents are requested with docType All. Each entry
 * whose Key is TermOfUse, or TermOfUseUS when the launching activity's intent sets isUs, has its
 * Value passed to the WebViewItem.
 */
package com.ixleno.gra.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garmerel.androidbase.util.network.ServerTaskManager;
import com.ixleno.gra.R;
import com.ixleno.gra.app.App;
import com.ixleno.gra.app.ServerLink;
import com.ixleno.gra.network.GRAServerTaskListener;
import com.ixleno.gra.widget.WebViewItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TermsAndConditionFragment extends GRAFragment {


    LinearLayout layout_container;


    WebViewItem webViewItem;

    boolean isUs;


    /* *************************************************************************
     * LAYOUT FUNCTION
     * ******************************************************************* */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_base, container, false);
        super.onCreateView(inflater, container, savedInstanceState);

        layout_container = rootView.findViewById(R.id.layout_container);
        webViewItem = new WebViewItem(getFragmentActivity(), layout_container);

        // Read from the host activity's intent rather than fragment arguments; when the extra is
        // absent it defaults to false, which selects the plain TermOfUse key.
        isUs = getActivity().getIntent().getBooleanExtra("isUs",false);

        loadData();
        return rootView;
    }

    public void loadData() {
        HashMap params = App.me.serverParams();
        params.put("docType", "All");
        (new ServerTaskManager()).startGet(ServerLink.SERVER_PREFIX+ ServerLink.GET_DOC, params, new GRAServerTaskListener() {

            @Override
            public void onStart() {
                super.onStart();
                // Loading is shown here and hidden on both success and error.
                showLoading();
            }

            @Override
            public void onSuccess(String response) {
                try {
                    hideLoading();
                    String objsJson = new Gson().toJson(json.get("content"));
                    ArrayList<Map<String, Object>> objs = new Gson().fromJson(objsJson, new TypeToken<ArrayList<Map<String, Object>>>() {}.getType());
                    // Each matching entry is passed to setWebView in turn; with no match
                    // setWebView is never called.
                    for (int i=0; i<objs.size(); i++) {

                        String keyStr = "TermOfUse"+(isUs?"US":"");
                        // An entry without a Key throws on toString; the catch below then ends the
                        // scan, and later entries are not checked.
                        if(objs.get(i).get("Key").toString().equals(keyStr))
                        webViewItem.setWebView(objs.get(i).get("Value").toString());

                    }
                } catch (Exception e) {
                    // Only printed; the loading is already hidden because hideLoading runs first.
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String errorCode, String errorTitle, String errorContent) {
                hideLoading();
                showMsg(errorContent!=null?errorContent:getString(R.string.TXT_MSG_Load_Error));
            }

        });
    }

}
