/*
 * Shows the member's linked cards in a one-column grid. The base grid fragment loads
 * GET_LINKED_CARDS with type "All". onLoadSuccess turns each "content" entry into a Card, then
 * sends a chain of PUT requests that refreshes each card's points one at a time. Each reply
 * advances updatePointApiCallCount until the list ends and the grid is redrawn. onResume reloads
 * on every visit, and onReload kills requests still in flight and clears the cards so that a fresh
 * chain starts. The add button and relinkCard both open CardAddActivity.
 */
package com.ixleno.gra.fragment;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garmerel.androidbase.util.Common;
import com.ixleno.gra.R;
import com.ixleno.gra.activity.CardAddActivity;
import com.ixleno.gra.adapter.CardGridAdapter;
import com.ixleno.gra.app.App;
import com.ixleno.gra.app.ServerLink;
import com.ixleno.gra.manager.RelinkCardView;
import com.ixleno.gra.manager.RelinkWithMobileView;
import com.ixleno.gra.model.Card;
import com.ixleno.gra.network.GRAServerTaskListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CardGridFragment extends GRAGridFragment {
	TextView txt_point;
	TextView btn_addcard;
	CardGridAdapter cardGridAdapter;
	ArrayList<Card> cards = new ArrayList<Card>();
	/**
	 * Position last passed to relinkCard.
	 */
	int curCard = 0;
	public RelinkWithMobileView relinkWithMobileView;
    public RelinkCardView relinkCardView;
	/**
	 * Index of the card whose points request is in flight. It goes back to 0 when a chain starts,
	 * ends or fails.
	 */
	int updatePointApiCallCount = 0;
    int updateCount;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The path and layout are assigned ahead of super.onCreateView, so both fields are already
		// set when it runs.
		this.apiPath = ServerLink.GET_LINKED_CARDS;
		this.layoutRes = R.layout.page_grid_grc;
		super.onCreateView(inflater, container, savedInstanceState);
		
		// rootView is set by the super call, so these lookups must come after it.
		txt_point = rootView.findViewById(R.id.txt_point);

		btn_addcard =rootView.findViewById(R.id.btn_addcard);
		
		cardGridAdapter = new CardGridAdapter(this);
		
		gridView.setAdapter(cardGridAdapter);
		
		btn_addcard.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				App.me.trackEvent("GRC_tap_add");
				Intent intent = new Intent(getFragmentActivity(), CardAddActivity.class);
				getFragmentActivity().startActivity(intent);
			}
		});
		
		// One column; onConfigurationChanged re-applies this after each configuration change.
		gridView.setNumColumns(1);
		txt_no_result.setText(getString(R.string.TXT_PROMO_Select_Card_Empty));
		
		return rootView;
	}

	@Override
	public void onLoadSuccess(Map objs, Map keys) {

		// Serializes "content" back to JSON and parses it as a list of maps; each map becomes one
		// card's json.
		String objsJson = new Gson().toJson(objs.get("content"));
		
		Common.d("objsJson" + objsJson);
		ArrayList<Map<String, Object>> objArray = new Gson().fromJson(objsJson, new TypeToken<ArrayList<Map<String, Object>>>(){}.getType());
		// Appends to cards, which onReload has emptied before the load.
		for(int i = 0; i < objArray.size(); i++){
			Card card = new Card();
			card.json = objArray.get(i);
			cards.add(card);
		}
		
		// curSize drives the empty-result message in setView.
		this.curSize = cards.size();
		setView();
		// Passes the same list, so loadUpdatePoints reassigns cards to itself.
		loadUpdatePoints(cards);
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		gridView.setNumColumns(1);
	}

	@Override
	void gridEventOnClick(View view, int position, Bundle data) {
	}
	
	@Override
	public void onPrepareParams(HashMap<String, String> requestParams) {
		super.onPrepareParams(requestParams);
		
		requestParams.put("type", "All");
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Reloading on every resume refreshes the list after returning from CardAddActivity.
		this.reload();
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onReload() {
		super.onReload();
		// Drops the points chain still in flight; the reload starts a new one.
		stm.killAll();
		cards.clear();
		cardGridAdapter.notifyDataSetChanged();
	}

	public void relinkCard(int position){
		curCard = position;
		Common.d("curCard :" + cards.get(position).json.toString());
		Intent intent = new Intent(getFragmentActivity(), CardAddActivity.class);
		Bundle b = new Bundle();
		// The tapped Card travels to CardAddActivity as the serializable extra "targetCard".
		b.putSerializable("targetCard", cards.get(position));
		intent.putExtras(b);
		getFragmentActivity().startActivity(intent);
	}
	
	public void setView(){
		
		cardGridAdapter.setData(cards);
		txt_no_result.setVisibility(curSize == 0 ? View.VISIBLE : View.GONE);
	}

	public void loadUpdatePoints(ArrayList<Card> objArray){
		// Counters reset before a chain starts; a null or empty list hides loading and shows the
		// empty state without sending any request.
		updateCount = 0;
		updatePointApiCallCount = 0;
		cards = objArray;
		if(null == cards){
			hideLoading();
			setView();
			return;
		}

		if(cards.size() == 0){
			hideLoading();
			setView();
			return;
		}
		
		callUpdatePointApi();
	}

	// Updates the points of one card per request, then moves on to the next card
	public void callUpdatePointApi(){
		// The card at the current chain index supplies the id; for example, index 2 requests the
		// third card.
		String fullPath = ServerLink.UPDATE_POINTS + "?id=" + cards.get(updatePointApiCallCount).identifier();
		GRAServerTaskListener taskListener = new GRAServerTaskListener() {
			@Override
			public void onStart() {
				super.onStart();
			}
			
			@Override
			public void onSuccess(String result) {
				try {
					// Either balance may be missing from the reply, and the card then keeps its
					// earlier value.
					if(null != json.get("PointsBalance")){
						cards.get(updatePointApiCallCount).updatePoints = App.me.formatPoint(json.get("PointsBalance").toString());
					}
					
					if(null != json.get("LimitedPointsBalance")){
						cards.get(updatePointApiCallCount).updateLimitedPoints = App.me.formatPoint(json.get("LimitedPointsBalance").toString());
					}
					
					// With 3 cards, successes at indexes 0 and 1 start the next request. After the
					// third success the index reaches 3, which is not below 3, so it resets to 0
					// and the grid redraws.
					updatePointApiCallCount ++;
					
                    if(updatePointApiCallCount < cards.size()){
                    	callUpdatePointApi();
					}else{
						updatePointApiCallCount = 0;
						hideLoading();
						setView();
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Ends the chain as an error does, and shows the points refreshed so far.
					onError(null, "900", null);
					setView();
				}
			}
			
			@Override
			public void onError(String requestPath, String resultCode, String responseContent) {
				// An error stops the chain, so later cards are not requested.
				updatePointApiCallCount = 0;
				hideLoading();
				showMsg((responseContent != null) ? responseContent : getString(R.string.TXT_MSG_Load_Error));
			}
		};
		
		// Api
		HashMap<String, String> requestParams = App.me.serverParams();
		
		// Sent on the fragment's shared stm so that onReload's killAll can cancel it.
		stm.startPut(ServerLink.SERVER_PREFIX + fullPath, requestParams, taskListener);
	}
}
