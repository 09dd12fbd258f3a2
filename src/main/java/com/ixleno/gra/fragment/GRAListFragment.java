/*
 * Base for screens that show a server-backed list in pages. onCreateView inflates layoutRes and
 * wires pull-to-refresh and bottom-of-list paging. reload restarts at page 1 and checkNextPage
 * advances one page; both go through loadFromServer. That request then runs onSTMStart and, on the
 * result, onSTMSuccess or onSTMError. isLoading is set before each request and cleared by the
 * result handlers, so requests never overlap. Subclasses turn each response into rows in
 * onLoadSuccess and set isLoadAll when no more pages remain.
 */
package com.ixleno.gra.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garmerel.androidbase.util.Common;
import com.ixleno.gra.R;
import com.ixleno.gra.activity.GRAFragmentActivity;
import com.ixleno.gra.app.App;
import com.ixleno.gra.app.ServerLink;
import com.ixleno.gra.event.GridEvent;
import com.ixleno.gra.network.GRAServerTaskListener;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

abstract public class GRAListFragment extends GRAFragment {
	
	/**
	 * Subclasses replace this before calling onCreateView; the layout must hold list_view and
	 * txt_no_result, while swipe_container is optional.
	 */
	int layoutRes = R.layout.page_list_base;
	ListView listView;
	String apiPath;
	/**
	 * Scroll paging only happens while this is true, and it starts false, so a subclass must turn
	 * it on.
	 */
	boolean needLoadMore = false;
	boolean isLoading = false;
	/**
	 * Set by a subclass when a page comes back empty; it blocks further paging until reload clears
	 * it.
	 */
	boolean isLoadAll = false;
	int page = 1;
	int pageSize = 10;
	/**
	 * Number of rows the subclass holds; scroll paging waits while it is 0, so an empty list never
	 * asks for page 2.
	 */
	int curSize = 0;
	public SwipeRefreshLayout swipeLayout;
	TextView txt_no_result;
	
	@Override
	public void onResume() {
		super.onResume();
		if(this.needReload){
			// Cleared before reloading so one request to reload triggers exactly one reload.
			this.needReload = false;
			this.reload();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// rootView is set before super.onCreateView runs, and the views found here must exist
		// before initPTR and setScroll use them.
		rootView = inflater.inflate(layoutRes, container, false);
		listView = rootView.findViewById(R.id.list_view);
		txt_no_result = rootView.findViewById(R.id.txt_no_result);
		initPTR();
		setScroll();
		super.onCreateView(inflater, container, savedInstanceState);
		return rootView;
	}
	
	void initPTR(){
		swipeLayout = (SwipeRefreshLayout) rootView
		        .findViewById(R.id.swipe_container);
		// Without a swipe container pull-to-refresh is skipped, and showLoading and hideLoading
		// check for null too.
		if(swipeLayout == null) return;
		setPTR();
		swipeLayout.setColorScheme(R.color.main_red, R.color.black);
	}
	
	public void setPTR(){
		swipeLayout.setEnabled(true);
		swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
		    @Override
		    public void onRefresh() {
		        // The reload is posted 10 ms later on this thread's looper, and the listener is
		        // registered again afterwards.
		        new Handler().postDelayed(new Runnable() {
		            @Override
		            public void run() {
		                reload();
		                setPTR();
		            }
		        }, 10);
		    }
		});
	}
	
	/**
	 * With the defaults the first load sends pageSize=10 and page=1, and one checkNextPage makes
	 * it page=2.
	 */
	public void onPrepareParams(HashMap<String, String> params){
		params.put("pageSize", pageSize + "");
		params.put("page", page + "");
	}
	
	public void onSTMStart(){
		Common.d("onSTMStart");
		// Drops the list's empty view while the request runs.
		listView.setEmptyView(null);
		showLoading();
	}
	
	public void onSTMSuccess(Map json, Map meta){
		// The subclass takes in the data first, and isLoading is only cleared after that.
		this.onLoadSuccess(json, meta);
		hideLoading();
		this.isLoading = false;
		System.gc();
	}

	public void onSTMError(Map json, Map meta){
		hideLoading();
		// A failed next page is taken back, so the next scroll asks for it again.
		if(page > 1) page--;
		this.isLoading = false;
	}
	
	
	public void loadFromServer(){
		try{
			// With no API path the call is treated as an immediate error, so the page rolls back
			// and isLoading clears.
			if(this.apiPath == null || this.apiPath.equalsIgnoreCase("")){
				this.onSTMError(null, null);
				return;
			}
			HashMap<String, String> params = App.me.serverParams();
			this.onPrepareParams(params);
			// The full URL is the server prefix plus apiPath, with the shared base params and the
			// paging params as the query.
			stm.startGet(ServerLink.SERVER_PREFIX+this.apiPath, params, new GRAServerTaskListener(stm) {
				public void onStart(){
					super.onStart();
					onSTMStart();
				};
				public void onSuccess(String result) {
					onSTMSuccess(json, meta);
				}
				
				public void onError(String siCode, String title, String desc) {
					// The server's description is shown before the page number is rolled back.
					showMsg(desc);
					onSTMError(json, meta);
				};
				
			});
		}catch(Exception e){
		}
	}

	public GRAFragmentActivity getFragmentActivity(){
		return (GRAFragmentActivity)getActivity();
	}
	
	/**
	 * Does nothing and returns false while a load runs or all rows are loaded; otherwise it marks
	 * loading, moves page from 1 to 2, for example, and fetches.
	 */
	public boolean checkNextPage(){
		Common.d("life_checkNextPage");
		if(isLoading || isLoadAll) return false;
		this.isLoading = true;
		page++;
		showLoading();
		loadFromServer();
		return true;
	}
	
	/**
	 * Subclasses add the page's rows, update curSize and set isLoadAll when the page is empty.
	 */
	abstract public void onLoadSuccess(Map json, Map meta);
	
	public void reload(){

		Timestamp now = new Timestamp(System.currentTimeMillis());
        Date nowDate = new Date(now.getTime());
		Common.d("Reload_Time :" + new SimpleDateFormat("HH:mm:ss:SSS").format(nowDate));
		
		// cancel a running request before starting over from page 1
		if (isLoading) {
			stm.killAll();
			isLoading = false;
		}
		if(!isLoading){
			this.isLoading = true;
			// Paging state is reset before onReload so the subclass can clear its rows before page
			// 1 arrives.
			this.isLoadAll = false;
			this.page = 1;
			this.onReload();
			showLoading();
			loadFromServer();
		}
	}
	
	public void onReload(){
		
	}
	
	/**
	 * The spinner turns on 100 ms later. hideLoading uses the same delay, so a hide posted after a
	 * show also runs after it and the spinner ends off.
	 */
	public void showLoading() {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (swipeLayout != null) {
					swipeLayout.setRefreshing(true);
					Timestamp now = new Timestamp(System.currentTimeMillis());
					Date nowDate = new Date(now.getTime());
					Common.d("Load_Properties_Show_Loading_Time :"
							+ new SimpleDateFormat("HH:mm:ss:SSS").format(nowDate));
				}
			}
		}, 100);

	}

	public void hideLoading() {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (swipeLayout != null) {
					swipeLayout.setRefreshing(false);
				}
			}
		}, 100);

	}
	
	abstract void gridEventOnClick(View v, int index, Bundle bundle);
	
	/**
	 * Passed to adapters so row clicks reach the subclass's gridEventOnClick.
	 */
	GridEvent gridEvent =new GridEvent() {
		@Override
		public void onClick(View v, int index, Bundle bundle) {
			gridEventOnClick(v, index, bundle);
		};
	};

	public void setScroll(){
		Common.d("life_setScroll");
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView arg0, int arg1) {}

			@Override
			public void onScroll(AbsListView arg0, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// The last row is visible when first plus visible equals total, for example 5 + 5
				// = 10; the next page is only asked for when nothing is loading, paging is on,
				// rows exist and more remain.
				if (firstVisibleItem + visibleItemCount == totalItemCount
						&& !isLoading
						&& needLoadMore
						&& curSize != 0 
						&& !isLoadAll) {
					checkNextPage();
				}
			}
		});
	}
}
