/*
 * Shows server notifications as a paged list, using the base class's paging against the
 * notification path. Each page's content is converted into Message objects and appended to one
 * list, which the adapter shows. A reload empties that list first. A row click delivers a bundle
 * whose action opens either a promotion detail screen or a browser.
 */
package com.ixleno.gra.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garmerel.androidbase.util.Common;
import com.ixleno.gra.R;
import com.ixleno.gra.activity.PromotionDetailActivity;
import com.ixleno.gra.adapter.NotificationListAdapter;
import com.ixleno.gra.app.App;
import com.ixleno.gra.app.ServerLink;
import com.ixleno.gra.model.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class NotificationListFragment extends GRAListFragment {
	NotificationListAdapter notificationListAdapter;
	ArrayList<Message> notifications = new ArrayList<>();
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Both must be set before super.onCreateView, which inflates layoutRes and later requests
		// from apiPath.
		super.apiPath = ServerLink.GET_NOTIFICATION;
		super.layoutRes = R.layout.page_list_notification;
		super.onCreateView(inflater, container, savedInstanceState);
		txt_no_result = rootView.findViewById(R.id.txt_no_result);
		// The adapter gets gridEvent so row clicks come back to gridEventOnClick.
		notificationListAdapter = new NotificationListAdapter(getFragmentActivity(), gridEvent);
		listView.setAdapter(notificationListAdapter);
		txt_no_result.setText(getString(R.string.TXT_MSG_Have_No_Message));
		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void reload() {
		super.reload();
	}
	
	@Override
	public void onPrepareParams(HashMap<String, String> params) {
		super.onPrepareParams(params);
	}
	

	@Override
	public void onReload() {
		super.onReload();
		clearView();
	}
	
	/**
	 * Empties the rows and sets curSize to 0, which keeps scroll paging off until a new page
	 * arrives.
	 */
	public void clearView(){
		if(this.notifications != null) {
			this.notifications.clear();
			this.curSize = this.notifications.size();
		}
		if(this.notificationListAdapter != null) this.notificationListAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onSTMError(Map json, Map meta) {
		super.onSTMError(json, meta);
	}
	
	@Override
	public void onLoadSuccess(Map json, Map meta) {
		// The content value is turned back into JSON text so Gson can rebuild it as a typed list
		// of Message.
		String content = new Gson().toJson(json.get("content"));
		Common.d("NotificationListFragment_onLoadSuccess" + content);
		ArrayList<Message> newsList = new Gson().fromJson(content, new TypeToken<ArrayList<Message>>(){}.getType());
			
		// An empty or absent page marks the list complete, and it stays so until the next reload.
		if(newsList == null || newsList.size() == 0) isLoadAll = true;
			
		if(newsList != null) this.notifications.addAll(newsList);
			
		// For example, 10 rows held plus a page of 10 gives curSize 20.
		curSize = this.notifications.size();
		// The no-result text shows only while the list is still empty after this page.
		this.txt_no_result.setVisibility(this.notifications.size() <= 0 ? View.VISIBLE : View.GONE);
		
		notificationListAdapter.setData( this.notifications);
	}


	@Override
	public void gridEventOnClick(View v, int index, Bundle bundle) {
		
		String action = bundle.getString("action");
		String targetId = bundle.getString("targetId");
		if(action.equals("goPromotionDetail")){
			Common.d("goPromotionDetail_targetId" + targetId);
			// The promotion id is passed through App.me.formatInteger before it goes into the
			// detail screen's extras.
			if(targetId != null) goPromotionDetail(App.me.formatInteger(targetId));
		}
		// For goBrowser the targetId is the URL itself and is opened as it came.
		if(action.equals("goBrowser")){
			Common.d("goBrowser_targetId" + targetId);
			if(targetId != null) goUrl(targetId);
		}
		
	}
	
	public void goUrl(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		// Opens the URL with whatever app handles ACTION_VIEW for it.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		getFragmentActivity().startActivity(intent);
	}
	
	public void goPromotionDetail(String targetId) {
		Intent intent = new Intent(getFragmentActivity(), PromotionDetailActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("targetId", targetId);//推廣ID
		intent.putExtras(bundle);
		getFragmentActivity().startActivity(intent);
	}
	
}
