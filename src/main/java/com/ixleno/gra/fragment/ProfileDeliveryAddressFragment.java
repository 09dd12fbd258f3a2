/*
 * Builds a delivery-address form for a promotion redemption, prefills it from the logged-in
 * account and then from the server's default address, and saves it before opening a confirmation
 * screen. onCreateView reads the promotion, option, card and allowed-country list from the
 * activity's intent as JSON, builds the rows, then starts a chain of GET requests: loadCountries
 * on success calls loadAddress, which on success calls loadState. Country and state selections are
 * kept twice, as a list position and as a code or ID; the load callbacks and the picker dialog
 * both read and write these fields. Save runs the field checks, PUTs the address, and passes the
 * returned address ID with the intent data to PromotionRedemptionConfirmActivity.
 */
package com.ixleno.gra.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garmerel.androidbase.util.Common;
import com.garmerel.androidbase.util.network.ServerTaskManager;
import com.ixleno.gra.R;
import com.ixleno.gra.activity.GRAFragmentActivity;
import com.ixleno.gra.activity.PromotionRedemptionConfirmActivity;
import com.ixleno.gra.app.App;
import com.ixleno.gra.app.ServerLink;
import com.ixleno.gra.model.Card;
import com.ixleno.gra.model.Promotion;
import com.ixleno.gra.model.PromotionLine;
import com.ixleno.gra.network.GRAServerTaskListener;
import com.ixleno.gra.widget.ButtonViewItem;
import com.ixleno.gra.widget.DropDownViewItem;
import com.ixleno.gra.widget.EditTextViewItem;
import com.ixleno.gra.widget.TextViewItem;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class ProfileDeliveryAddressFragment extends GRAFragment{
	
	/**
	 * Parent that init appends every row to, so rows appear on screen in the order init constructs
	 * them.
	 */
	LinearLayout layout_container;
	//RECIPIENT
	public TextViewItem deliveryLabelView;
	public TextViewItem recipientNameLabel;
	EditTextViewItem recipientNameView;
	public TextViewItem recipientMobileLabel;
	EditTextViewItem recipientMobileView;
	
	//ADDRESS
	public TextViewItem deliveryAddress1LabelView;
	public EditTextViewItem deliveryAddress1TextView;
	
	public TextViewItem deliveryAddress2LabelView;
	public EditTextViewItem deliveryAddress2TextView;
	
	public TextViewItem deliveryPostCodeLabelView;
	public EditTextViewItem deliveryPostCodeTextView;
	
	public TextViewItem deliveryCityLabelView;
	public EditTextViewItem deliveryCityTextView;
	
	public DropDownViewItem deliveryCountryBtnView;
	
	public DropDownViewItem deliveryStateBtnView;
	
	
	public ButtonViewItem saveBtnView;
	
	/**
	 * Appended to the country and state dropdown labels, and reused when loadState resets the
	 * state button to its placeholder text.
	 */
	public String SUFFIX=" *";
	
	/**
	 * Positions into countries and states, passed to the picker as its starting value; both start
	 * at 0 until a load or a selection sets them.
	 */
	int deliveryNationalPos;
	int deliveryStatePos;

	GRAFragmentActivity act ;
	
	/**
	 * Empty until a loaded address or a picker selection fills them; loadState sends
	 * deliveryCountryCode as it stands, so with no country chosen it sends an empty code.
	 */
	public String deliveryStateID = "";
	public String deliveryCountryCode = "";
	
	/**
	 * Null until loadCountries gets a response; while null, getCountryList returns an empty array
	 * and toSelect opens no dialog.
	 */
	public ArrayList<Map<String, Object>> countries;
	public ArrayList<Map<String, Object>> states;
	
	
	Promotion target;
	Card targetCard;
	PromotionLine targetOption;
	/**
	 * When the intent has no targetCountries extra, Gson returns null for the null string, and
	 * loadCountries then keeps the full server list.
	 */
	public ArrayList<Map<String, Object>> targetCountries;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_base, container, false);
		super.onCreateView(inflater, container, savedInstanceState);
		
		layout_container= rootView.findViewById(R.id.layout_container);
		
		act = getFragmentActivity();

		// Each extra is JSON written by the calling screen; a missing extra leaves the field null,
		// and redemptionConfirm later serializes whatever is held here.
		String JsonStr = this.getFragmentActivity().getIntent().getStringExtra("target");
		Gson gson = new Gson();  
		Type entityType = new TypeToken<Promotion>(){}.getType();  
		target =gson.fromJson(JsonStr, entityType); 
		
        String JsonStr2 = this.getFragmentActivity().getIntent().getStringExtra("targetOption");
        Gson gson2 = new Gson();  
        Type entityType2 = new TypeToken<PromotionLine>(){}.getType();  
        targetOption =gson2.fromJson(JsonStr2, entityType2); 
        
        String JsonStr3 = this.getFragmentActivity().getIntent().getStringExtra("targetCard");
        Gson gson3 = new Gson();  
        Type entityType3 = new TypeToken<Card>(){}.getType();  
        targetCard =gson3.fromJson(JsonStr3, entityType3); 
        
        String JsonStr4 = this.getFragmentActivity().getIntent().getStringExtra("targetCountries");
        Gson gson4 = new Gson();  
        Type entityType4 = new TypeToken<ArrayList<Map<String, Object>>>(){}.getType();  
        targetCountries =gson4.fromJson(JsonStr4, entityType4); 
		
		// init must run before loadCountries, because the load callbacks write into the views that
		// init creates.
		init();
		loadCountries();
		return rootView;
	}
	

	public void init() {
		
		deliveryLabelView=new TextViewItem(act, layout_container,act.getString(R.string.TXT_MEMBER_Mailing_Address));
		
		recipientNameLabel=new TextViewItem(act, layout_container,act.getString(R.string.TXT_PROMO_Recipient_Name));
		recipientNameView=new EditTextViewItem(act, layout_container,act.getString(R.string.TXT_PROMO_Recipient_Name));
		
		recipientMobileLabel=new TextViewItem(act, layout_container,act.getString(R.string.TXT_PROMO_Recipient_Mobile));
		recipientMobileView=new EditTextViewItem(act, layout_container,act.getString(R.string.TXT_PROMO_Recipient_Mobile));
		
		deliveryAddress1LabelView=new TextViewItem(act, layout_container,act.getString(R.string.TXT_MEMBER_Delivery_Address_Line1));
		deliveryAddress1TextView=new EditTextViewItem(act, layout_container,act.getString(R.string.TXT_MEMBER_Delivery_Address_Line1));
		
		deliveryAddress2LabelView=new TextViewItem(act, layout_container,act.getString(R.string.TXT_MEMBER_Delivery_Address_Line2));
		deliveryAddress2TextView=new EditTextViewItem(act, layout_container,act.getString(R.string.TXT_MEMBER_Delivery_Address_Line2));
		
		deliveryCityLabelView=new TextViewItem(act, layout_container,act.getString(R.string.TXT_MEMBER_Delivery_City));
		deliveryCityTextView=new EditTextViewItem(act, layout_container,act.getString(R.string.TXT_MEMBER_Delivery_City));
		
		deliveryPostCodeLabelView=new TextViewItem(act, layout_container,act.getString(R.string.TXT_MEMBER_Delivery_Post_Code));
		deliveryPostCodeTextView=new EditTextViewItem(act, layout_container,act.getString(R.string.TXT_MEMBER_Delivery_Post_Code));
		
		deliveryCountryBtnView=new DropDownViewItem(act, layout_container,act.getString(R.string.TXT_MEMBER_Delivery_Country)+SUFFIX);
		
		deliveryStateBtnView=new DropDownViewItem(act, layout_container,act.getString(R.string.TXT_MEMBER_Delivery_State)+SUFFIX);
		
		saveBtnView=new ButtonViewItem(act, layout_container,act.getString(R.string.TXT_ALL_Save));
		
		// Numeric input only, so the mobile field accepts digits only from the soft keyboard.
		recipientMobileView.edit_input.setInputType(InputType.TYPE_CLASS_NUMBER);
		
		deliveryLabelView.text.setTextSize(18);
		
		// Prefill the recipient with the logged-in account
		if(App.me.account!=null){
			if(App.me.account.displayFullname()!=null)
			recipientNameView.setText(App.me.account.displayFullname());
			if(App.me.account.displayMobileOnly()!=null)
					recipientMobileView.setText(App.me.account.displayMobileOnly());
			
		
		}
		

	
		deliveryCountryBtnView.getView().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Type 0 shows country names; the picked index is also an index into countries,
				// because getCountryList yields exactly one entry per country in the same order.
				toSelect(getCountryList("Name"),act.getString(R.string.TXT_MEMBER_Nationality),deliveryNationalPos,0);
				
			}
		});
		
		deliveryStateBtnView.getView().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				toSelect(getStateList("Name"),act.getString(R.string.TXT_MEMBER_Delivery_State),deliveryStatePos,1);
			}
		});
		
		
		saveBtnView.getView().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Checks run in order and the first that returns true ends the click, so save is
				// reached only when all eight pass; the first four pass a resource id, the rest a
				// resolved string.
				if(checkInputValue(recipientNameView.getText(),
						R.string.TXT_PROMO_Recipient_Name))return;
				if(checkInputValue(recipientMobileView.getText(),
						R.string.TXT_PROMO_Recipient_Mobile))return;
				if(checkInputValue(deliveryCountryCode,
						R.string.TXT_MEMBER_Nationality))return;
				
				if(checkInputValue(deliveryStateID,
						R.string.TXT_MEMBER_Delivery_State))return;
				if(checkInputValue(deliveryAddress1TextView.getText(),
						act.getString(R.string.TXT_MEMBER_Delivery_Address_Line1)))return;
				if(checkInputValue(deliveryAddress2TextView.getText(),
						act.getString(R.string.TXT_MEMBER_Delivery_Address_Line2)))return;
				if(checkInputValue(deliveryPostCodeTextView.getText(),
						act.getString(R.string.TXT_MEMBER_Delivery_Post_Code)))return;
				if(checkInputValue(deliveryCityTextView.getText(),
						act.getString(R.string.TXT_MEMBER_Delivery_City)))return;
				

				
				save();
			}
		});
		
		
		
	}
	
	/**
	 * Turns a missing JSON value into an empty string so setText never receives null; any other
	 * value is converted with toString.
	 */
	public String checkNull(Object string){
		
		if(string==null)
			return "";
		else 
			return string.toString();
		
		
	}
	/**
	 * Called only from loadCountries' success callback, so countries is already filled when the
	 * saved country code is mapped to a position.
	 */
	public void loadAddress() {
		

		HashMap params=App.me.serverParams();
		
		
		ServerTaskManager loadm=new ServerTaskManager();
		loadm.startGet(ServerLink.SERVER_PREFIX+ServerLink.GET_DEFAULT_ADDRESS,
				params, new GRAServerTaskListener() {

					@Override
					public void onStart() {
						super.onStart();

						showLoading();

					}

					@Override
					public void onSuccess(String response) {
						
						try {
							hideLoading();
							Log.d("loadAddress",json.toString());
							// Without a saved recipient the name and mobile keep the account's.
							if(json.get("RecipientName")!=null)
								recipientNameView.setText(checkNull(json.get("RecipientName")));
							if(json.get("ContactNumber")!=null)
								recipientMobileView.setText(checkNull(json.get("ContactNumber")));
							deliveryAddress1TextView.setText(checkNull(json.get("Address1")));
							deliveryAddress2TextView.setText(checkNull(json.get("Address2"))); 
							deliveryCityTextView.setText(checkNull(json.get("City")));
							deliveryPostCodeTextView.setText(checkNull(json.get("PostCode")));
							
							if(json.get("Country")!=null){
								// getValuePos returns 0 when the code is absent, so a saved
								// country outside the allowed list falls back to the first entry;
								// e.g. Country "XX" with countries [MY, SG] gives pos 0 and the
								// code becomes MY. An empty countries list makes get(0) throw,
								// which the catch swallows, leaving state unloaded.
								deliveryNationalPos = getValuePos(json.get("Country").toString(),new ArrayList<String>(Arrays.asList(getCountryList("CountryCode"))));
								
								deliveryCountryCode = countries.get(deliveryNationalPos).get("CountryCode").toString();
								deliveryCountryBtnView.setText(countries.get(deliveryNationalPos).get("Name").toString());
							}
							
							
							// Keeps the saved state ID and its name for display; loadState(false)
							// then finds its position in the new state list.
							if(json.get("State")!=null){
								deliveryStateID = json.get("State").toString();
								
								deliveryStateBtnView.setText(checkNull(json.get("StateName")));
							}
							
							// With no saved state, reset is true and the state field returns to
							// its placeholder.
							loadState(json.get("State")==null?true:false);
								   
							
							
						}catch(Exception e){
							e.printStackTrace();
						}
							
						

					}

					@Override
					public void onError(String response, String errorCode,
								String errorMessage) {
						hideLoading();
						
					}


				});
		
	}
	
	
	
	
	
	
	public void loadCountries() {
		

		HashMap params=App.me.serverParams();
		// Asks for the country list used for redemption.
		params.put("type", "redeem");
		
		ServerTaskManager loadm=new ServerTaskManager();
		loadm.startGet(ServerLink.SERVER_PREFIX+ServerLink.GET_COUNTRY_LIST,
				params, new GRAServerTaskListener() {

					@Override
					public void onStart() {
						super.onStart();

						showLoading();

					}

					@Override
					public void onSuccess(String response) {
						
						try {
							hideLoading();
				    
					        // The content value comes back as a generic object, so it is written
					        // to JSON and parsed again to get a typed list of maps.
					        String jsonArray  = new Gson().toJson(json.get("content"));
					        ArrayList<Map<String, Object>> temp = new Gson().fromJson(jsonArray, new TypeToken<ArrayList<Map<String, Object>>>() {}.getType());
					        
					       if( targetCountries ==null){
					    	    countries=temp;
					        }
					       else{
					    	   // Keep only the countries allowed for this promotion
					    	   countries = new ArrayList<Map<String,Object>>();
					    	   
					    	   Log.d("loadtargetCountries", new Gson().toJson(targetCountries).toString());
					    	   Log.d("loadtemp", new Gson().toJson(temp).toString());
					    	   
					    	   // Output follows the order of targetCountries, not the server's;
					    	   // server countries with no match are dropped, and contains skips
					    	   // adding the same map twice. E.g. target [MY, SG], server [SG, TH,
					    	   // MY] gives [MY, SG]. A target entry without CountryCode throws on
					    	   // equals, and the catch then skips loadAddress.
					    	   for(Map targetCountry : targetCountries){
					    		   for(Map tempCountry : temp){
					    			   if(targetCountry.get("CountryCode").equals(tempCountry.get("CountryCode"))){
					    				   
					    				   Log.d("equals", "targetCountry"+targetCountry.get("CountryCode"));
					    				   Log.d("equals", "tempCountry"+tempCountry.get("CountryCode"));
					    			       if(!countries.contains(tempCountry)){
					    	    		      countries.add(tempCountry);
					    			       }
					    			   }
					    			  
					    		   }
					    	   }
					       }
					       
					       Log.d("loadCountries", new Gson().toJson(countries).toString());
					       
					       // Starts the address load only once countries is built, since mapping
					       // the saved country depends on it.
					       loadAddress();
					       
					      
					        }catch(Exception e){
						e.printStackTrace();
					}
							
						

					}

					@Override
					public void onError(String response, String errorCode,
							String errorMessage) {
						hideLoading();
						
					}


				});
		
	}
	
	
	
	
	
	
	/**
	 * With reset true the state selection is cleared; with false the current deliveryStateID is
	 * looked up in the new list.
	 */
	public void loadState(final boolean reset) {
		

		HashMap params=App.me.serverParams();
		// Uses whatever country code is current, so callers set deliveryCountryCode before
		// calling, as toSelect does for type 0.
		params.put("CountryCode", deliveryCountryCode);
		
		
		
		
		ServerTaskManager loadm=new ServerTaskManager();
		loadm.startGet(ServerLink.SERVER_PREFIX+ServerLink.GET_STATE_LIST,
				params, new GRAServerTaskListener() {

					@Override
					public void onStart() {
						super.onStart();

						showLoading();

					}

					@Override
					public void onSuccess(String response) {
						
						try {
							hideLoading();
			    
					        String jsonArray  = new Gson().toJson(json.get("content"));
					        states = new Gson().fromJson(jsonArray, new TypeToken<ArrayList<Map<String, Object>>>() {}.getType());

					            // Clears both the ID and the position, so the save check sees no
					            // state until the user picks one.
					            if(reset){
							    	
							    	   // Set the default value
							        	deliveryStateID = "";
										deliveryStatePos = 0;
										deliveryStateBtnView.setText(act.getString(R.string.TXT_MEMBER_Delivery_State)+SUFFIX);
							    	
							       }else{
							    	   
									    // A state ID not found in the list falls back to position
									    // 0 and is replaced by the first state's ID; e.g. ID "7"
									    // missing from [3, 5] gives pos 0 and ID "3". An empty
									    // list throws on get and the catch leaves the old values.
									    deliveryStatePos = getValuePos(deliveryStateID,new ArrayList<String>(Arrays.asList(getStateList("ID"))));
						        		 
						        	    deliveryStateID =states.get(deliveryStatePos).get("ID").toString();
						        	    deliveryStateBtnView.btn.setText(states.get(deliveryStatePos).get("Name").toString());
							    	   
							      }
					            
					            Log.d("deliveryStateID", deliveryStateID);
					            Log.d("deliveryStatePos", deliveryStatePos+"");

					        
					        
							
						}catch(Exception e){
							e.printStackTrace();
						}
							
						

					}

					@Override
					public void onError(String response, String errorCode,
							String errorMessage) { 
						hideLoading();
						
					}


				});
		
	}
	
	
	
/**
 * Returns one string per country in list order, using "" when the key is missing, so array indexes
 * always match countries indexes.
 */
public String[] getCountryList(String key){
	
	if(countries==null)
		
		return new String[]{};
	else{
		
		final ArrayList<String> list=new ArrayList<String>();
		for(int i=0;i<countries.size();i++){
			
			if(countries.get(i).get(key)!=null)
				list.add(countries.get(i).get(key).toString());
			else list.add("");
		}
		
		return list.toArray(new String[list.size()]);
	}
}


/**
 * Same rule as getCountryList, applied to states.
 */
public String[] getStateList(String key){
	
	if(states==null)
		
		return new String[]{};
	else{
		
		final ArrayList<String> list=new ArrayList<String>();
		for(int i=0;i<states.size();i++){
			
			if(states.get(i).get(key)!=null)
				list.add(states.get(i).get(key).toString());
			else list.add("");
		}
		
		return list.toArray(new String[list.size()]);
	}
}



/**
 * Pending picker value shared by the value-change listener and the Done button; each dialog sets
 * it to pos first, so pressing Done without scrolling keeps the current selection.
 */
int tempValue = 0;

// type 0 selects the country, type 1 selects the state
public void toSelect(final String[] list,String title,int pos,final int type) {
	
	// Returns early when there is nothing to pick, which also avoids setting the picker's max to
	// -1.
	if(list==null||list.length==0)
		return;
	
	tempValue = pos;
	
	final Dialog dialog = new Dialog(act);
	dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	dialog.setContentView(R.layout.part_diolog_picker);

	LinearLayout root = dialog.findViewById(R.id.root);

	TextViewItem titleText=new TextViewItem(act, root,title);
	titleText.text.setTextSize(16);
	titleText.text.setGravity(Gravity.CENTER);

	View picker;

	picker = new NumberPicker(act);
	root.addView(picker);
	
	
	ButtonViewItem saveButton = new ButtonViewItem(act, root, act.getString(R.string.TXT_ALL_Done));
	ButtonViewItem cancelButton = new ButtonViewItem(act, root, act.getString(R.string.TXT_ALL_Cancel));
	cancelButton.setStyle(ButtonViewItem.GREY);

	
			NumberPicker number = (NumberPicker) picker;
		
		// Blocking descendant focus keeps the picker's inner text field from taking focus, so
		// values can only be scrolled, not typed.
		number.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		number.setMinValue(0);
		number.setMaxValue(list.length - 1);
		// Displayed values replace the 0..length-1 numbers, so the picker's value is an index into
		// list.
		number.setDisplayedValues(list);
		
 
		number.setValue(pos);
		
		
		number.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				
				tempValue=newVal;
				

			}
		});


	
	
	
	
	saveButton.getView().setOnClickListener(new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			
			// Type 0 sets the country and reloads states with reset, clearing any earlier state;
			// type 1 sets the state only. Any other type only dismisses.
			switch(type){
			case 0:
				  
				deliveryNationalPos = tempValue;
				   
				deliveryCountryCode = countries.get(deliveryNationalPos).get("CountryCode").toString();
				deliveryCountryBtnView.btn.setText(list[tempValue]);
				
				// The new state list depends on deliveryCountryCode, which is set just above.
				loadState(true);
				
				break;
				
				
			case 1:
				
				deliveryStatePos = tempValue;
				
				deliveryStateID = states.get(deliveryStatePos).get("ID").toString();
				deliveryStateBtnView.btn.setText(list[tempValue]);
				
				
				break;
				
			
			
			}
			// Runs after either case, so Done always closes the dialog.
			dialog.dismiss();
			

		}
	});

	cancelButton.getView().setOnClickListener(new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			dialog.dismiss();

		}
	});
	

dialog.show();	
	
 
}


@Override
public void onResume() { 
	super.onResume();

}

/**
 * Sends the form fields plus the current country code and state ID; the state ID goes through
 * App.me.formatInteger before it is sent.
 */
public void save() {


	HashMap params=App.me.serverParams();
	

		params.put("RecipientName", recipientNameView.getText()); 

		
		params.put("ContactNumber", recipientMobileView.getText());  
				
		params.put("Address1", deliveryAddress1TextView.getText());
				
		params.put("Address2", deliveryAddress2TextView.getText()); 
				
		params.put("City", deliveryCityTextView.getText());
		
	    params.put("PostCode", deliveryPostCodeTextView.getText());
	    
	    
		params.put("Country", deliveryCountryCode);  
		
		params.put("state", App.me.formatInteger(deliveryStateID));
		// Marks this record as the delivery address.
		params.put("AddressType", "Delivery");

		
		
		ServerTaskManager loadm=new ServerTaskManager();
		loadm.startPut(ServerLink.SERVER_PREFIX+ServerLink.SET_ADDRESS,
				params, new GRAServerTaskListener() {

					@Override
					public void onStart() {
						super.onStart();

						showLoading();

					}

					@Override
					public void onSuccess(String response) {
						
						try {
							hideLoading();
							
							Common.d("redemptionConfirm"+json);
							
							// A successful save goes straight to the confirmation screen with the
							// server's reply.
							redemptionConfirm(json);

							
						} catch (Exception e) {
							e.printStackTrace();
						}

					}

					@Override
					public void onError(String response, String errorCode,
							String errorMessage) {
						hideLoading();

						// Falls back to the generic load-error text when the server gives no
						// message.
						showMsg(errorMessage==null?getString(R.string.TXT_MSG_Load_Error):errorMessage);
						
					}


				});
		
	}



/**
 * Forwards the three objects read from this screen's intent, serialized again, plus AddressID
 * taken from the save reply's ID field as JSON text rather than a plain string.
 */
public void redemptionConfirm(Map json){
	
	Intent it = new Intent(getFragmentActivity(),PromotionRedemptionConfirmActivity.class);
	
	Bundle b = new Bundle();
	b.putString("targetOption", new Gson().toJson(targetOption));
	
	b.putString("target", new Gson().toJson(target));
	
	b.putString("targetCard", new Gson().toJson(targetCard));
	
	b.putString("AddressID", new Gson().toJson(json.get("ID")));
	

	
	it.putExtras(b);
	
	getFragmentActivity().startActivity(it);
	
}



// Returns the index of target in list, or 0 when not found
public int getValuePos(String target,ArrayList<String> list){
	// Starts at 0, so a target that is not in the list yields index 0, the same as a match on the
	// first element.
	int result = 0;
	
	for(int i = 0;i<list.size();i++){
		
		Common.d("getValuePos:getValuePos "+list.get(i).toString());
		
		// The first match wins and stops the loop; e.g. target "SG" in [MY, SG, SG] returns 1.
		if(list.get(i).toString().equals(target)){
			
			
			Common.d("getValuePos:list.get(i).toString().equals(target) "+list.get(i).toString());
			
			result = i;
			
			break;
		}
	}
	
	
	
	return result;
}



}
