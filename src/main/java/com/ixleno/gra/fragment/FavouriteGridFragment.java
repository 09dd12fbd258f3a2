/*
 * Shows the member's favourite promotions in a paged grid built on GRAGridFragment. A logged-in
 * member with at least one card uses the card-aware endpoint, and each request then carries the
 * selected card's id. Each page is appended to promotions, and an empty or missing page marks the
 * list as fully loaded. Grid clicks either toggle a favourite or open the promotion detail, and
 * both promotion reload broadcasts restart loading from page one.
 */
package com.ixleno.gra.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garmerel.androidbase.util.Common;
import com.ixleno.gra.R;
import com.ixleno.gra.activity.PromotionDetailActivity;
import com.ixleno.gra.adapter.PromotionGridAdapter;
import com.ixleno.gra.app.App;
import com.ixleno.gra.app.Notification;
import com.ixleno.gra.app.ServerLink;
import com.ixleno.gra.model.Promotion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FavouriteGridFragment extends GRAGridFragment {

	PromotionGridAdapter promotionGridAdapter;
	ArrayList<Promotion> promotions = new ArrayList<Promotion>();
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// apiPath and layoutRes have to be set before super.onCreateView, because the base class
		// inflates layoutRes there and later requests apiPath.
		if(App.me.isLogined() && App.me.allCards!=null && App.me.allCards.size()>0){
			apiPath = ServerLink.GET_FAV_WITH_CARDID;
		}else{
			apiPath = ServerLink.GET_FAV;
		}
		layoutRes = R.layout.page_grid_promotion;
		
		super.onCreateView(inflater, container, savedInstanceState);
		
		promotionGridAdapter = new PromotionGridAdapter(getFragmentActivity(), this.gridEvent);
		gridView.setAdapter(promotionGridAdapter);
		App.me.setGridColumn(gridView);
		txt_no_result.setText(getString(R.string.TXT_FAV_HINT));
		return rootView;
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		App.me.setGridColumn(gridView);
	}
	@Override
	public void onLoadSuccess(Map json, Map meta) {

		// The "content" entry is serialized back to JSON so Gson can read it as a typed list of
		// Promotion.
		String objsJson = new Gson().toJson(json.get("content"));
		Common.d("objsJson"+objsJson);

		ArrayList<Promotion> objs = new Gson().fromJson(objsJson, new TypeToken<ArrayList<Promotion>>(){}.getType());

		// An empty or missing page sets isLoadAll, which stops the base scroll listener from
		// asking for more pages.
		if(objs==null || objs.size() ==0){
			isLoadAll = true;
		}
		if(objs==null)
			objs = new ArrayList<Promotion>();
		for(int i =0;i<objs.size();i++){
			// Promotions are cached only for a logged-in member.
			if(App.me.isLogined())
				objs.get(i).putCache();
		}

		promotions.addAll(objs);

		// curSize counts every promotion gathered so far, not just this page; the base scroll
		// listener pages only while it is non-zero.
		curSize = promotions.size();
		txt_no_result.setVisibility(curSize==0 ? View.VISIBLE : View.GONE);
		// The adapter gets the list again only when this page added items.
		if(objs.size()!=0)
			promotionGridAdapter.setData(promotions);

	}

	@Override
	public void onPrepareParams(HashMap<String, String> params) {
		super.onPrepareParams(params);
		// Uses the same condition as the endpoint choice in onCreateView, but it is checked again
		// on each request against the currently selected card.
		if(App.me.isLogined() && App.me.allCards!=null && App.me.allCards.size()>0)
			params.put("cardID",App.me.currentFilter.selectedCard.identifier());
	}

	@Override
	public void onResume() {
		super.onResume();

	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void onReload() {
		super.onReload();
		// The old results are cleared before page one reloads, so new pages are not appended onto
		// stale ones.
		promotions.clear();
		promotionGridAdapter.notifyDataSetChanged();
	}
	@Override
	public void gridEventOnClick(View view, int position,
			Bundle bundle) {
		String action = bundle.getString("action");
		String targetId = App.me.formatInteger(bundle.getString("targetId"));
		if(action.equals("fav")){
			// isFav "yes" adds the favourite through the server; any other value removes it.
			if(bundle.getString("isFav").equals("yes"))
				App.me.addFavApi(targetId);
			else
				App.me.delFavApi(targetId);

		}

		if(action.equals("goPromotionDetail")){
			Intent intent = new Intent(getFragmentActivity(), PromotionDetailActivity.class);
			Bundle mBundle = new Bundle();
			mBundle.putString("targetId", targetId);
			intent.putExtras(mBundle);
			getFragmentActivity().startActivity(intent);
		}
	}

	@Override
	public void onNotificationReceive(Context context, Intent intent) {
		super.onNotificationReceive(context, intent);
		String action = intent.getStringExtra("action");
		if(action == null)
			return;
		// Either reload broadcast causes the same full reload.
		if(action.equals(Notification.kNotificationReloadPromotions))
			reload();

		if(action.equals(Notification.kNotificationReloadPromotionsData))
			reload();
	}
}
