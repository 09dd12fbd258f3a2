/*
 * Lets the signed-in member change the phone number on their account. The calling code is picked
 * from a server-loaded list in a picker dialog and the number is typed beside it. Saving sends
 * both by PUT and then asks for a one-time code, which is verified by POST. init builds the row
 * and starts the country download, setview fills the fields from App.me.account.json and wires the
 * taps, and everything after that runs from user actions. mobileValue, mobilePos, tempValue and
 * countries carry the selection between getMobileList, toSelect and its Done button.
 */
package com.ixleno.gra.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garmerel.androidbase.util.Common;
import com.garmerel.androidbase.util.network.ServerTaskManager;
import com.ixleno.gra.R;
import com.ixleno.gra.activity.HomeActivity;
import com.ixleno.gra.app.App;
import com.ixleno.gra.app.ServerLink;
import com.ixleno.gra.model.CallingCode;
import com.ixleno.gra.model.DropDownList;
import com.ixleno.gra.network.GRAServerTaskListener;
import com.ixleno.gra.widget.ButtonViewItem;
import com.ixleno.gra.widget.DropDownViewItem;
import com.ixleno.gra.widget.EditTextViewItem;
import com.ixleno.gra.widget.TextViewItem;

import java.util.ArrayList;
import java.util.HashMap;

public class ChangeMobileFragment extends GRAFragment {
	
	LinearLayout layout_container; 
	
	EditTextViewItem mobileInputView;
	DropDownViewItem mobileBtnView;
	ButtonViewItem saveBtnView;
	
	/**
	 * Index into countries of the last code confirmed in the picker. It starts at 0, so the first
	 * picker opens on the first entry even though the button shows the account's code.
	 */
	int mobilePos = 0;
	/**
	 * Picker position while the dialog is open. Only Done copies it to mobilePos, so Cancel leaves
	 * the confirmed selection unchanged.
	 */
	int tempValue = 0;
	/**
	 * Stays null until loadCountries succeeds, and getMobileList reads it on every tap of the code
	 * button.
	 */
	public DropDownList dropDownList;
	
	/**
	 * Calling code that save sends as CountryCode. setview sets it from the account, and the
	 * picker's Done button replaces it.
	 */
	String mobileValue; 
	public LinearLayout mobileRowContainer;
	/**
	 * Set by getMobileList and indexed by the Done button in toSelect, so the picker's indices
	 * line up with this list.
	 */
	ArrayList<CallingCode> countries;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_base, container, false);
		super.onCreateView(inflater, container, savedInstanceState);
		layout_container = rootView.findViewById(R.id.layout_container);
		
		
		// init must run first, because setview sets text and listeners on the views that init
		// creates.
		init();
		setview();
		
		return rootView;
	}
	
	public void init() {
		mobileRowContainer = addRowContainer();
		mobileBtnView = new DropDownViewItem(getFragmentActivity(), mobileRowContainer, "");
		mobileInputView = new EditTextViewItem(getFragmentActivity(), mobileRowContainer, "");
		mobileBtnView.setEqualWidth();
		mobileInputView.setEqualWidth();
		layout_container.addView(mobileRowContainer);
		
		saveBtnView = new ButtonViewItem(getFragmentActivity(), layout_container, getString(R.string.TXT_ALL_Save));
		
		// The download starts here, so the list may still be absent when the user first taps the
		// code button.
		loadCountries();
	}
	
	public void setview() {
		// mobileValue starts as the account's current code, so saving without opening the picker
		// resends that code.
		mobileValue = App.me.account.json.get("PhoneCountryCode").toString(); 
		
		mobileBtnView.setText(App.me.account.json.get("PhoneCountryCode").toString());
		mobileInputView.setText(App.me.account.json.get("PhoneNumber").toString());
		
		// getMobileList is rebuilt on each tap, and mobilePos reopens the picker at the last
		// confirmed entry.
		mobileBtnView.getView().setOnClickListener(new View.OnClickListener(){public void onClick(View arg0) {toSelect(getMobileList(), getString(R.string.TXT_MEMBER_Country_Code), mobilePos);}});
		saveBtnView.getView().setOnClickListener(new View.OnClickListener(){public void onClick(View arg0) {save();}});
	}
	
	
	public void save() {
		// A true result from checkInputValue means the value was rejected, and no request is sent.
		if (checkInputValue(mobileValue, R.string.TXT_MEMBER_Country_Code) == true) return;
		if (checkInputValue(mobileInputView.getText(), R.string.TXT_MEMBER_Mobile_Number) == true) return;
		
		HashMap<String, String> params = App.me.serverParams();
		params.put("CountryCode", mobileValue);
		params.put("PhoneNumber", mobileInputView.getText());
		// The PUT only asks for the change. On success, checkOTPAlert prompts for the code that
		// checkOTP then sends for verification.
		new ServerTaskManager().startPut(ServerLink.SERVER_PREFIX + ServerLink.CHANGE_MOBILE, params, new GRAServerTaskListener() {
			public void onStart() {
				super.onStart();
				showLoading();
			}
			
			public void onSuccess(String jsonString) {
				try {
					hideLoading();
					checkOTPAlert();
				} catch (Exception e) {e.printStackTrace();}
			}
			
			public void onError(String result, String errorTitle, String errorMsg) {
				hideLoading();
				showMsg(errorMsg == null ? getString(R.string.TXT_MSG_Load_Error) : errorMsg);
			};
		});
	}
	
	/**
	 * Builds a full-width horizontal row with 8 dp padding on each side, which lets init place the
	 * code button and the number field side by side.
	 */
	public LinearLayout addRowContainer() {
    	LinearLayout rowContainer = new LinearLayout(getFragmentActivity());
    	rowContainer.setOrientation(LinearLayout.HORIZONTAL);
    	rowContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    	int padding = App.dpToPx(8);
    	rowContainer.setPadding(padding, padding, padding, padding);
    	return rowContainer;
    }
	
	public void loadCountries()
	{	
		HashMap<String, String> params = App.me.serverParams();
		params.put("type", "All");
		new ServerTaskManager().startGet(ServerLink.SERVER_PREFIX + ServerLink.GET_DROP_DOWN_LIST, params, new GRAServerTaskListener() 
		{	
			public void onStart(){
				super.onStart();
				showLoading();
			}
			
			public void onSuccess(String jsonString) {
				try {
					Common.d("loadCountries" + jsonString);
					hideLoading();
					// Turns the listener's parsed json field back into a string and reads that as
					// a DropDownList. The raw jsonString is only logged.
					String jsonString2 = new Gson().toJson(json);
					dropDownList = new Gson().fromJson(jsonString2, new TypeToken<DropDownList>() { }.getType());

				} catch (Exception e) {e.printStackTrace();}
				
			}
			
			// On failure only the spinner is hidden. dropDownList stays null, so tapping the code
			// button opens nothing.
			public void onError(String result, String errorTitle, String errorMsg) {
				hideLoading();
			};
		});
	}
	
	public String[] getMobileList() {
		// countries not loaded yet; toSelect ignores a null list
		if (dropDownList == null) return null;
		
		countries = dropDownList.CallingCodes;
		ArrayList<String> listInfo = new ArrayList<String>();
		for(int i = 0; i<countries.size(); i++)
		{
			// Each entry is the code followed by the name in brackets; for example, CallingCode
			// "+65" with Name "Singapore" gives "+65(Singapore)". Entry i matches countries index
			// i.
			listInfo.add(countries.get(i).CallingCode + "(" + countries.get(i).Name + ")");
		}
		
		return listInfo.toArray(new String[listInfo.size()]);
	}
	
	public void checkOTPAlert() {
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(getFragmentActivity());
    	builder.setTitle(getString(R.string.TXT_GRC_Otp));

    	final EditText editText = new EditText(getFragmentActivity());
    	editText.setText("");
    	builder.setView(editText);

    	builder.setMessage(getString(R.string.TXT_GRC_Otp_Input));

    	builder.setPositiveButton(getString(R.string.TXT_ALL_Done), new DialogInterface.OnClickListener() {
    	    @Override 
    	    public void onClick(DialogInterface dialog, int whichButton) {
    	    	// An empty entry is still passed on, and checkOTP's own checkInputValue call turns
    	    	// it back before any request is made.
    	    	checkOTP(editText.getText().toString());
    	        dialog.cancel();
    	    }
    	});

    	builder.setNegativeButton(getString(R.string.TXT_ALL_Back), new DialogInterface.OnClickListener() {
    	    @Override public void onClick(DialogInterface dialog, int which) {
    	        // Back only closes the prompt, and no verification request is sent.
    	        dialog.cancel();
    	    }
    	});

    	builder.show();
    }
	
	public void checkOTP(String text) {
		if (checkInputValue(text, R.string.TXT_GRC_Otp) == true) return;
		HashMap<String, String> params = App.me.serverParams();
		params.put("OTP", text);
		new ServerTaskManager().startPost(ServerLink.SERVER_PREFIX + ServerLink.VERIFY_PHONE_OTP, params, new GRAServerTaskListener() {
			public void onStart() {
				super.onStart();
				showLoading();
			}
			
			public void onSuccess(String jsonString) {
				try {
					hideLoading();
					// After verification, HomeActivity is started and this activity is finished,
					// then the member info is refreshed. Any exception is only printed.
					Intent i = new Intent(getFragmentActivity(), HomeActivity.class);
					getFragmentActivity().startActivity(i);
					getFragmentActivity().finish();
					
					App.me.updateMemberInfo();
				} catch (Exception e) {e.printStackTrace();}
			}
			
			public void onError(String result, String errorTitle, String errorMsg) {
				hideLoading();
				showMsg(errorMsg == null ? getString(R.string.TXT_MSG_Load_Error) : errorMsg);
			};
		});
	}
	
	public void toSelect(final String[] displayList, String title, int pos) {
		// Nothing opens while the countries are not loaded or when the list is empty.
		if (displayList == null || displayList.length == 0) return;
		
		// Seeding tempValue with pos means that pressing Done without scrolling keeps the current
		// entry.
		tempValue = pos;
		
		final Dialog dialog = new Dialog(getFragmentActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.part_diolog_picker);
		LinearLayout rootView = dialog.findViewById(R.id.root);
		
		TextViewItem titleView = new TextViewItem(getFragmentActivity(), rootView, title);
		titleView.text.setTextSize(16);
		titleView.text.setGravity(Gravity.CENTER);
		
		final NumberPicker numberPick = new NumberPicker(getFragmentActivity());
		rootView.addView(numberPick);
		
		final ButtonViewItem doneBtnView = new ButtonViewItem(getFragmentActivity(), rootView, getString(R.string.TXT_ALL_Done));
		ButtonViewItem cancelBtnView = new ButtonViewItem(getFragmentActivity(), rootView, getString(R.string.TXT_ALL_Cancel));
		cancelBtnView.setStyle(ButtonViewItem.GREY);
		
		// Blocking descendant focus stops the picker's text from being edited with the keyboard,
		// so the value changes only by scrolling.
		numberPick.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
	    numberPick.setMinValue(0);
	    // The range matches the displayList indices; for example, 200 entries give 0 to 199.
	    numberPick.setMaxValue(displayList.length - 1);
	    numberPick.setDisplayedValues(displayList);
	    numberPick.setValue(pos);
	    numberPick.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

	        @Override
	        public void onValueChange(NumberPicker numberPicker, int i, int i1) {
	        	// i1 is the new position, and i is the old one.
	        	tempValue = i1;
	        }
	    });
	    
		doneBtnView.getView().setOnClickListener(new View.OnClickListener(){public void onClick(View arg0) {
			mobilePos = tempValue;
			// mobileValue and the button take the calling code at index tempValue, which is valid
			// for countries because getMobileList built displayList from that same list.
			mobileValue = countries.get(tempValue).CallingCode;
			mobileBtnView.btn.setText(countries.get(tempValue).CallingCode);
			dialog.dismiss();
		}});
		cancelBtnView.getView().setOnClickListener(new View.OnClickListener(){public void onClick(View arg0) {
			dialog.dismiss();
		}});
		
	    dialog.show();
	}
}
