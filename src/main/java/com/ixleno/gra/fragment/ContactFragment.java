/*
 * Shows a contact form whose fields are built and held by a ContactManager, and posts the entries
 * to the contact endpoint. init creates the manager and then starts two independent GET requests,
 * one for the properties and one for the drop-down lists. Each success stores its result on the
 * manager and calls contactManager.setView, so setView runs once per successful response, in
 * whichever order the responses arrive. save reads the manager's fields, checks the name, email
 * and additional info, and posts them. A successful post shows a dialog that returns to home.
 */
package com.ixleno.gra.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garmerel.androidbase.util.Common;
import com.garmerel.androidbase.util.network.ServerTaskManager;
import com.ixleno.gra.R;
import com.ixleno.gra.app.App;
import com.ixleno.gra.app.ServerLink;
import com.ixleno.gra.manager.ContactManager;
import com.ixleno.gra.model.DropDownList;
import com.ixleno.gra.network.GRAServerTaskListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ContactFragment extends GRAFragment {
	
	public LinearLayout layout_container;
	ContactManager contactManager;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_base, container, false);
		super.onCreateView(inflater, container, savedInstanceState);
		layout_container = rootView.findViewById(R.id.layout_container);
		
		init();
		
		return rootView;
	}

	
	public void init() {
		// The manager must exist before either request starts, because both success handlers write
		// to it.
		contactManager = new ContactManager(this);
		
		loadProperties();
		// The two requests are not chained, and either one may finish first.
		loadCountries();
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
					String jsonString2 = new Gson().toJson(json);
					// Converts the listener's parsed json field back to a string and reads it as a
					// DropDownList, which it stores as countriesAllType.
					contactManager.countriesAllType = new Gson().fromJson(jsonString2, new TypeToken<DropDownList>() { }.getType());

					contactManager.setView();
				} catch (Exception e) {e.printStackTrace();}
				
			}
			
			// No message is shown here, and countriesAllType keeps whatever value it already had.
			public void onError(String result, String errorTitle, String errorMsg) {
				hideLoading();
			};
		});
	}
	
	public void loadProperties()
	{	
		Common.d("loadProperties");
		HashMap<String, String> params = App.me.serverParams();
		new ServerTaskManager().startGet(ServerLink.SERVER_PREFIX + ServerLink.GET_PROPERTIES, params, new GRAServerTaskListener() 
		{	
			public void onStart(){
				super.onStart();
				showLoading();
			}
			
			public void onSuccess(String jsonString) {
				try {
					hideLoading();
					// Only the content member of the response is converted, into a list of
					// string-keyed maps.
					String jsonString2 = new Gson().toJson(json.get("content"));
					contactManager.allProperties = new Gson().fromJson(jsonString2, new TypeToken<ArrayList<Map<String, Object>>>() { }.getType());
					// The same list object is also held by App.me.allProperties.
					App.me.allProperties = contactManager.allProperties;
					contactManager.setView();
				} catch (Exception e) {e.printStackTrace();}
				
			}
			
			public void onError(String result, String errorTitle, String errorMsg) {
				hideLoading();
				showMsg(errorMsg == null ? getString(R.string.TXT_MSG_Load_Error) : errorMsg);
			};
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();

	}
	
	
	public void save() {
		// Name, email and additional info must pass checkInputValue. Country, card number, phone
		// and property are sent without any check here.
		if (checkInputValue(contactManager.nameTextView.getText(), R.string.TXT_ALL_Name) == true) 
			return;
		if (checkInputValue(contactManager.emailTextView.getText(), R.string.TXT_MEMBER_Email_Address) == true) 
			return;
		// A non-empty email that fails Common.isValidEmail stops the save and shows the
		// input-field message for the email label.
		if(Common.isValidEmail(contactManager.emailTextView.getText())==false)
		{
			showMsg(getString(R.string.TXT_MSG_Input_Field, getString(R.string.TXT_MEMBER_Email_Address)));
			return;
		}
		if (checkInputValue(contactManager.additionalInfoTextView.getText(), R.string.TXT_MSG_Contact_Additional_Info) == true) 
			return;
		
		HashMap<String, String> params = App.me.serverParams();
		params.put("Name", contactManager.nameTextView.getText());
		params.put("EmailAddress", contactManager.emailTextView.getText());
		params.put("Country", contactManager.countryBtnView.getText());
		params.put("RewardCardNumber", contactManager.cardNumberTextView.getText());
		// PhoneCode comes from the manager's mobileValue field, while Country and Property are
		// read from the text on their buttons.
		params.put("PhoneCode", contactManager.mobileValue);
		params.put("ContactNumber", contactManager.mobileTextView.getText());
		params.put("Property", contactManager.propertyBtnView.getText());
		params.put("AdditionalInfo", contactManager.additionalInfoTextView.getText());
		
		new ServerTaskManager().startPost(ServerLink.SERVER_PREFIX + ServerLink.CONTACT_US, params, new GRAServerTaskListener() {
			public void onStart() {
				super.onStart();
				showLoading();
			}
			
			public void onSuccess(String jsonString) {
				try {
					hideLoading();
					
					AlertDialog.Builder builder=new AlertDialog.Builder(getFragmentActivity());
					// The dialog is not cancelable, so the only way out is its Back button, which
					// dismisses it and goes home.
					builder.setCancelable(false);
					builder.setMessage(getString(R.string.TXT_MSG_Contact_Us_Successfully));
					
					builder.setPositiveButton(getString(R.string.TXT_ALL_Back), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) 
						{
							dialog.dismiss();
							App.me.goHome();
						}
					});
						
					builder.show();
					
				} catch (Exception e) {e.printStackTrace();}
			}
			
			public void onError(String result, String errorTitle, String errorMsg) {
				hideLoading();
				showMsg(errorMsg == null ? getString(R.string.TXT_MSG_Load_Error) : errorMsg);
			};
		});
	}
}
