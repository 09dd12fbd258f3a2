/*
 * Shows a privacy document in a web view. It fetches every document from the document endpoint and
 * looks for an entry whose Key is "Privacy", or "PrivacyUS" when the hosting activity's intent has
 * isUs set. It then hands that entry's Value to a WebViewItem inside the fragment's container. A
 * spinner covers the request, and errors show a message.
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

public class PrivacyFragment extends GRAFragment {
	LinearLayout layout_container;
	WebViewItem webViewItem;
	boolean isUs;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// rootView is set before super.onCreateView runs.
		rootView = inflater.inflate(R.layout.fragment_base, container, false);
		super.onCreateView(inflater, container, savedInstanceState);
		
		layout_container = rootView.findViewById(R.id.layout_container);
		webViewItem = new WebViewItem(getFragmentActivity(), layout_container);
		// Read from the hosting activity's intent, with false when the extra is absent.
		isUs = this.getActivity().getIntent().getBooleanExtra("isUs", false);
		loadData();
		return rootView;
	}
	
	
	public void loadData(){
		HashMap<String, String> params = App.me.serverParams();
		// All documents are requested, and the wanted one is picked out on the device.
		params.put("docType", "All");
		// A new task manager is made for each load.
		ServerTaskManager stm = new ServerTaskManager();
		stm.startGet(ServerLink.SERVER_PREFIX+ServerLink.GET_DOC, params, new GRAServerTaskListener(){
			@Override
			public void onStart() {
				super.onStart();
				showLoading();
			}
			
			@Override
			public void onSuccess(String response) {
				try{
					hideLoading();
					String content = new Gson().toJson(json.get("content"));
					ArrayList<Map<String,Object>> docs = new Gson().fromJson(content, new TypeToken<ArrayList<Map<String,Object>>>(){}.getType());
					
					// For example, with isUs true the key is "PrivacyUS".
					String key = "Privacy" + (isUs ? "US" : "");
					// Each entry with a matching Key is passed to setWebView in order; if none
					// matches, the web view is left untouched.
					for(int i = 0; i < docs.size(); i++){
						if(docs.get(i).get("Key").toString().equals(key)){
							webViewItem.setWebView(docs.get(i).get("Value").toString());
						}
					}
				}
				catch(Exception e){
					// A failure while parsing or reading Key and Value ends here, after the
					// spinner has already been hidden.
					e.printStackTrace();
				}
			}
			
			@Override
			public void onError(String siCode, String title, String desc) {
				hideLoading();
				// Falls back to the generic load-error text when the server gives no description.
				showMsg(desc == null ? getString(R.string.TXT_MSG_Load_Error) : desc);
			}
		});

		
	}


	
}
