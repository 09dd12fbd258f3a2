/*
 * Lets the member change the account email. The screen shows an input prefilled with the current
 * display email and a Save button inside the base layout's container. save validates the input,
 * then sends a GET to CHANGE_EMAIL with the server params plus Email. On success it opens
 * HomeActivity, finishes the current activity and asks App to refresh member info. On error it
 * shows the server's message, or a default load-error text when there is none.
 */
package com.ixleno.gra.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.garmerel.androidbase.util.network.ServerTaskManager;
import com.ixleno.gra.R;
import com.ixleno.gra.activity.HomeActivity;
import com.ixleno.gra.app.App;
import com.ixleno.gra.app.ServerLink;
import com.ixleno.gra.network.GRAServerTaskListener;
import com.ixleno.gra.widget.ButtonViewItem;
import com.ixleno.gra.widget.EditTextViewItem;

import java.util.HashMap;

public class ChangeEmailFragment extends GRAFragment {
	LinearLayout layout_container;
	EditTextViewItem emailInputView;
	ButtonViewItem saveBtnView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// rootView is inflated before super.onCreateView so that the base class receives it
		// already set.
		this.rootView = inflater.inflate(R.layout.fragment_base, container, false);
		super.onCreateView(inflater, container, savedInstanceState);
		
		layout_container = rootView.findViewById(R.id.layout_container);
		
		// init must run before setview, which uses the views that init creates.
		init();
		setview();
		
		return rootView;
	}
	
	public void init(){
		emailInputView = new EditTextViewItem(getFragmentActivity(), layout_container, "");
		saveBtnView = new ButtonViewItem(getFragmentActivity(), layout_container, getString(R.string.TXT_ALL_Save));
	}
	
	public void setview(){
		emailInputView.setlayoutParams();
		emailInputView.setText(App.me.account.displayEmail());
		
		saveBtnView.getView().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				save();
			}
		});
	}
	
	public void save(){ 
		// A true result from checkInputValue aborts the save before any request is sent.
		if(this.checkInputValue(this.emailInputView.getText(), R.string.TXT_MEMBER_Email)){
			return;
		}
		
		HashMap<String, String> requestParams = App.me.serverParams();
		requestParams.put("Email", this.emailInputView.getText());
		
		GRAServerTaskListener taskListener = new GRAServerTaskListener() {
			@Override
			public void onStart() {
				super.onStart();
				showLoading();
			}
			
			@Override
			public void onSuccess(String result) {
				try {
					hideLoading();
					
					Intent intent = new Intent(getFragmentActivity(), HomeActivity.class);
					getFragmentActivity().startActivity(intent);
					getFragmentActivity().finish();
					
					// The member-info refresh is started after the current activity is finished.
					App.me.updateMemberInfo();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onError(String requestPath, String resultCode, String responseContent) {
				hideLoading();
				showMsg((responseContent != null) ? responseContent : getString(R.string.TXT_MSG_Load_Error));
			}
		}; 
		
		// Api
		ServerTaskManager taskManager = new ServerTaskManager();
		taskManager.startGet(ServerLink.SERVER_PREFIX + ServerLink.CHANGE_EMAIL, requestParams, taskListener);
	}
}
