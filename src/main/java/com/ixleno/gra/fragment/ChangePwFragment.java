/*
 * Lets the member change their password. Three masked fields take the old, new and confirmation
 * values, and Save sends all three by PUT. On success the screen is replaced by HomeActivity and
 * the member info is refreshed. On failure the server's message is shown, or a generic load error
 * when the server gives none.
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
import com.ixleno.gra.widget.PasswordViewItem;

import java.util.HashMap;

public class ChangePwFragment extends GRAFragment {
	
	LinearLayout layout_container; 
	
	PasswordViewItem oldPwInputView, newPwInputView, confirmPwInputView;
	ButtonViewItem saveBtnView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_base, container, false);
		super.onCreateView(inflater, container, savedInstanceState);
		layout_container = rootView.findViewById(R.id.layout_container);
		
		// init must run before setview, which lays out and wires the views that init creates.
		init();
		setview();
		
		return rootView;
	}
	
	public void init() {
		
		oldPwInputView = new PasswordViewItem(getFragmentActivity(), layout_container, getString(R.string.TXT_MEMBER_Password_Old));
		newPwInputView = new PasswordViewItem(getFragmentActivity(), layout_container, getString(R.string.TXT_MEMBER_Password_New));
		confirmPwInputView = new PasswordViewItem(getFragmentActivity(), layout_container, getString(R.string.TXT_MEMBER_Password_Confirmation));
		saveBtnView = new ButtonViewItem(getFragmentActivity(), layout_container, getString(R.string.TXT_ALL_Save));
	}
	
	public void setview() {
		// Applies the same layout call to each of the three password fields that init added to
		// layout_container.
		oldPwInputView.setlayoutParams();
		newPwInputView.setlayoutParams();
		confirmPwInputView.setlayoutParams();
		
		saveBtnView.getView().setOnClickListener(new View.OnClickListener(){public void onClick(View arg0) {save();}});
	}
	
	public void save() {
		// The fields are checked in order, and the first rejected one stops the save before any
		// request is made.
		if (checkInputValue(oldPwInputView.getText(), R.string.TXT_MEMBER_Password_Old) == true) return;
		if (checkInputValue(newPwInputView.getText(), R.string.TXT_MEMBER_Password_New) == true) return;
		if (checkInputValue(confirmPwInputView.getText(), R.string.TXT_MEMBER_Password_Confirmation) == true) return;
		
		HashMap<String, String> params = App.me.serverParams();
		params.put("OldPassword", oldPwInputView.getText());
		params.put("NewPassword", newPwInputView.getText());
		// All three values are sent exactly as typed, under the keys OldPassword, NewPassword and
		// ConfirmPassword.
		params.put("ConfirmPassword", confirmPwInputView.getText());
		new ServerTaskManager().startPut(ServerLink.SERVER_PREFIX + ServerLink.CHANGE_PW, params, new GRAServerTaskListener() {
			public void onStart() {
				super.onStart();
				showLoading();
			}
			
			public void onSuccess(String jsonString) {
				try {
					hideLoading();
					// Starts HomeActivity and finishes the current activity before refreshing the
					// member info. Any exception thrown here is only printed.
					Intent i = new Intent(getFragmentActivity(), HomeActivity.class);
					getFragmentActivity().startActivity(i);
					getFragmentActivity().finish();
					
					App.me.updateMemberInfo();
				} catch (Exception e) {e.printStackTrace();}
			}
			
			public void onError(String result, String errorTitle, String errorMsg) {
				hideLoading();
				// Falls back to the generic load-error text when the server supplies no message.
				showMsg(errorMsg == null ? getString(R.string.TXT_MSG_Load_Error) : errorMsg);
			};
		});
	}
}
