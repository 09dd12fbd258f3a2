/*
 * Builds a form that adds a membership card and then verifies it by mobile OTP or member PIN. It
 * first fetches the property list, and only when that succeeds does init build the views and
 * setView wire them, so every view field stays null until then. With no card in the activity
 * intent, Save links a new card through linkCard; the response becomes targetCard and switches the
 * form into verify mode. With a card passed in, the form opens in verify mode with its fields
 * filled and locked. In verify mode the chosen method decides between verifyWithMobile and
 * verifyByPin, with failures counted in tryCount and an OTP countdown driven by a Handler.
 */
package com.ixleno.gra.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Html;
import android.text.InputType;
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
import com.ixleno.gra.app.App;
import com.ixleno.gra.app.ServerLink;
import com.ixleno.gra.model.Card;
import com.ixleno.gra.network.GRAServerTaskListener;
import com.ixleno.gra.widget.ButtonViewItem;
import com.ixleno.gra.widget.DropDownViewItem;
import com.ixleno.gra.widget.EditTextViewItem;
import com.ixleno.gra.widget.LineViewItem;
import com.ixleno.gra.widget.QueryViewItem;
import com.ixleno.gra.widget.TextViewItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Picker choices, verification mode and countdown state are plain fields that the click listeners,
 * the picker dialog and the server callbacks below all read and write, so the order in which those
 * run decides the form's state.
 */
public class CardAddFragment extends GRAFragment {

	/** Views */
	public TextViewItem memberNameLabel;
	public EditTextViewItem memberNameInputView;
	public QueryViewItem memberQueryView;

	public TextViewItem cardNumLabel;
	public EditTextViewItem cardNumberInputView;
	public QueryViewItem cardNumQueryView;

	public TextViewItem propertyLabel;
	public DropDownViewItem propertyBtnView;
	public QueryViewItem propertyQueryView;

	public TextViewItem passportLabel;
	public EditTextViewItem passportNumberInputView;
	public QueryViewItem passportQueryView;

	public TextViewItem dobLabel;
	public QueryViewItem dobQueryView;
	public DropDownViewItem dateBtnView;
	public DropDownViewItem monthBtnView;
	public DropDownViewItem yearBtnView;
	
	public TextViewItem dobHintLabel;

	public TextViewItem verifyLabel;
	public DropDownViewItem verifyBtnView;
	public QueryViewItem verifyQueryView;

	public EditTextViewItem verificationInputView;
	public TextViewItem countDownView;
	public ButtonViewItem resendOTPView;

	public ButtonViewItem saveBtnView;
	
	LineViewItem lineViewItem1;
	LineViewItem lineViewItem2;
	
	/** Properties */
	String dateValue;
	/**
	 * Each Pos field is the index last chosen in toSelect and each Value field the text shown for
	 * it; the Values start null, which save treats as missing.
	 */
	int datePos;
	String monthValue;
	int monthPos;
	String yearValue;
	/**
	 * Default index into the year list that starts at 1900, so the year picker first opens on
	 * 1940.
	 */
	int yearPos = 40;
	String propertyValue;
	int propertyPos;
	/**
	 * Maps each entry of the filtered list from getPropertiesList back to its index in the full
	 * property list; linkCard relies on this to find the property code.
	 */
	ArrayList<Integer> propertyIndexes = new ArrayList<Integer>();
	/**
	 * The fragment's own copy of the loaded properties, parsed separately from the same JSON text
	 * as App.me.allProperties.
	 */
	public ArrayList<Map<String, Object>> allProperties;
	String verifyValue;
	int verifyPos;
	/**
	 * Set once any verification method is picked; save refuses to submit until then, even when
	 * only linking a card.
	 */
	boolean isSelectMethod = false;
	/**
	 * True when verifyPos is 0, the Mobile OTP entry of getVerifyMethodList; recomputed in
	 * updateVerificationView.
	 */
	boolean isMobileVerification = false;
	/**
	 * Picker value while a selection dialog is open; it is copied to a field only when Done is
	 * pressed.
	 */
	int tempValue;

	LinearLayout container;

	/**
	 * The card being verified; null in link mode until linkCard succeeds.
	 */
	Card targetCard;
	/**
	 * True once a card is known, which locks the member fields and allows the code input to show.
	 */
	boolean isVerifyInput;
	
	/**
	 * Seconds the OTP stays valid, taken from the sendOTP response.
	 */
	int expiryTimeLeft;
	/**
	 * Remaining countdown in milliseconds.
	 */
	long countTime;
	/**
	 * elapsedRealtime at which onPause stopped a running countdown, or 0 when none was running.
	 */
	long pausedAt;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_card_add, container,
				false);
		super.onCreateView(inflater, container, savedInstanceState);

		// The form is built only in the success callback of loadProperties, so rootView is
		// returned still empty.
		loadProperties();
		return rootView;
	}

	void init() {
		// A card passed in the launching intent opens the form in verify mode.
		Intent intent = getActivity().getIntent();
		if (intent != null) {
			targetCard = (Card) intent.getSerializableExtra("targetCard");
		}
		isVerifyInput = (targetCard != null);

		container = rootView.findViewById(R.id.container);

		memberNameLabel = new TextViewItem(getFragmentActivity(), container,
				getFragmentActivity().getString(R.string.TXT_GRC_Member_Name));
		memberQueryView = new QueryViewItem(getFragmentActivity(), container);
		memberNameInputView = new EditTextViewItem(getFragmentActivity(),
				memberQueryView.getContainer(), "");
		memberNameInputView.setEqualWidth();

		cardNumLabel = new TextViewItem(getFragmentActivity(), container,
				getFragmentActivity().getString(R.string.TXT_GRC_Card_Number));
		cardNumQueryView = new QueryViewItem(getFragmentActivity(), container);
		cardNumberInputView = new EditTextViewItem(getFragmentActivity(),
				cardNumQueryView.getContainer(), "");
		cardNumberInputView.setEqualWidth();

		propertyLabel = new TextViewItem(getFragmentActivity(), container,
				getFragmentActivity().getString(R.string.TXT_GRC_Property_Name));
		propertyQueryView = new QueryViewItem(getFragmentActivity(), container);
		propertyBtnView = new DropDownViewItem(getFragmentActivity(),
				propertyQueryView.getContainer(), "");
		propertyBtnView.setEqualWidth();

		passportLabel = new TextViewItem(getFragmentActivity(), container,
				getFragmentActivity().getString(R.string.TXT_GRC_Passport_Number));
		passportQueryView = new QueryViewItem(getFragmentActivity(), container);
		passportNumberInputView = new EditTextViewItem(getFragmentActivity(),
				passportQueryView.getContainer(), "");
		passportNumberInputView.setEqualWidth();

		dobLabel = new TextViewItem(getFragmentActivity(), container,
				getFragmentActivity().getString(R.string.TXT_MEMBER_Hint_Dob));
		dobQueryView = new QueryViewItem(getFragmentActivity(), container);
		dateBtnView = new DropDownViewItem(getFragmentActivity(),
				dobQueryView.getContainer(), getString(R.string.TXT_MEMBER_Day));
		monthBtnView = new DropDownViewItem(getFragmentActivity(),
				dobQueryView.getContainer(), getString(R.string.TXT_MEMBER_Month));
		yearBtnView = new DropDownViewItem(getFragmentActivity(),
				dobQueryView.getContainer(), getString(R.string.TXT_MEMBER_Year));
		dateBtnView.setEqualWidth();
		monthBtnView.setEqualWidth();
		yearBtnView.setEqualWidth();
		
		// Shows the server's date of birth error from handleErrorMsg; picking any date part hides
		// it again.
		dobHintLabel = new TextViewItem(getFragmentActivity(), container, "");
		dobHintLabel.text.setTextColor(getResources().getColor(R.color.main_red));
		dobHintLabel.text.setTextSize(11);
		dobHintLabel.setVisibility(false);
		
		lineViewItem1 = new LineViewItem(getFragmentActivity(), container);

		verifyLabel = new TextViewItem(
				getFragmentActivity(),
				container,
				getFragmentActivity().getString(
						R.string.TXT_GRC_Hint_Verification_Method));
		verifyQueryView = new QueryViewItem(getFragmentActivity(), container);

		verifyBtnView = new DropDownViewItem(getFragmentActivity(),
				verifyQueryView.getContainer(), "");
		verifyBtnView.setEqualWidth();

		// Takes the OTP or PIN; updateVerificationView shows it only in verify mode after a method
		// is picked.
		verificationInputView = new EditTextViewItem(getFragmentActivity(),
				container, "");
		verificationInputView.edit_input.setInputType(InputType.TYPE_CLASS_NUMBER);
		
		countDownView = new TextViewItem(getFragmentActivity(), container, "");
		countDownView.getView().setVisibility(View.GONE);
		
		resendOTPView = new ButtonViewItem(getFragmentActivity(), container,
				getFragmentActivity().getString(R.string.TXT_App_OTP_Resend));
		resendOTPView.getView().setVisibility(View.GONE);
		
		lineViewItem2 = new LineViewItem(getFragmentActivity(), container);
		
		saveBtnView = new ButtonViewItem(getFragmentActivity(), container,
				getFragmentActivity().getString(R.string.TXT_ALL_Save));
		
		// A freshly built form starts with no failed verification attempts.
		tryCount = 0;

		setView();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Stops the countdown and drops pending ticks; onResume starts it again.
		pausedAt = isCount ? SystemClock.elapsedRealtime() : 0;
		stopTimer();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Goes on with the countdown that onPause stopped, less the time away. If it ran out
		// meanwhile, the next tick reveals the resend button.
		if (pausedAt != 0) {
			// Example: 60 s were left at pause and the user was away 15 s, so left is 60000 -
			// 15000 = 45000 ms.
			long left = countTime - (SystemClock.elapsedRealtime() - pausedAt);
			pausedAt = 0;
			startTimer();
			// startTimer resets countTime from expiryTimeLeft, so the reduced remainder must be
			// written after it, not before.
			countTime = left;
		}
	}
	public void fillCardData() {
		Common.d("targetCard :" + targetCard.json.toString());
		memberNameInputView.setText(targetCard.name());
		// In verify mode the member fields are read-only, so the verified data matches the card
		// that was linked.
		memberNameInputView.setEditable(!isVerifyInput);

		cardNumberInputView.setText(targetCard.cardNumber());
		cardNumberInputView.setEditable(!isVerifyInput);

		setDefaultProperty();
		passportNumberInputView.setText(targetCard.memberIdentityNo());
		passportNumberInputView.setEditable(!isVerifyInput);

		setDefaultDOB();
		// Lock the pickers once the card data is filled in
		propertyBtnView.getView().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
		dateBtnView.getView().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
		monthBtnView.getView().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
		yearBtnView.getView().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});

	}
	public void setView() {
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		// Weight 1 stretches the save button across its row.
		layoutParams.weight = 1.0f;
		layoutParams.gravity = Gravity.CENTER_VERTICAL;
		layoutParams.setMargins(0, 0, 0, 0);
		saveBtnView.getView().setLayoutParams(layoutParams);

		verifyBtnView.getView().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Type 4 routes the choice to the verification branch of toSelect, which then
				// calls updateVerificationView.
				toSelect(getVerifyMethodList(),
						getString(R.string.TXT_GRC_Verification_Method),
						verifyPos, 4);

			}
		});
		
		resendOTPView.getView().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Requests a fresh OTP for the current card; the button stays hidden until the
				// next countdown runs out.
				sendOTP(targetCard);
				resendOTPView.getView().setVisibility(View.GONE);
			}
		});
		saveBtnView.getView().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				save();
			}
		});
		// In verify mode fillCardData gives the pickers empty listeners; otherwise they open
		// selection dialogs.
		if (isVerifyInput) {
			fillCardData();
		} else {
			propertyBtnView.getView().setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Opens no dialog if the property list parsed to null.
					if (allProperties != null) {
						toSelect(getPropertiesList("PropertyName"),
								getString(R.string.TXT_GRC_Property_Name),
								propertyPos, 0);
					}
				}
			});
			dateBtnView.getView().setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Days always run 01 to 31 whatever month is chosen.
					toSelect(getNumList(1, 31),
							getString(R.string.TXT_MEMBER_Day), datePos, 1);
				}
			});
			monthBtnView.getView().setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					toSelect(getNumList(1, 12),
							getString(R.string.TXT_MEMBER_Month), monthPos, 2);
				}
			});
			yearBtnView.getView().setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Calendar calendar = Calendar.getInstance();
					int year = calendar.get(Calendar.YEAR);

					// Years run from 1900 to the current year, so index 0 is 1900.
					toSelect(getNumList(1900, year),
							getString(R.string.TXT_MEMBER_Year), yearPos, 3);
				}
			});
		}

		// At setup no method is picked yet, so this only hides the code input and stops the timer.
		updateVerificationView();
	}
	
	public void startTimer()
	{
		// Always starts from the full expiry time; onResume overwrites countTime afterwards with
		// the reduced remainder.
		countTime = expiryTimeLeft * 1000;
		isCount = true;
		// Removing first keeps at most one tick pending when the timer restarts while it is
		// already running.
		handler.removeCallbacks(loopTask);
		handler.postDelayed(loopTask, 1000);
		countDownView.setVisibility(true);
	}

	public void loadProperties() {
		// Shared request parameters from the app; the property request adds nothing to them.
		HashMap map = App.me.serverParams();

		ServerTaskManager serverTask = new ServerTaskManager();
		String url = ServerLink.SERVER_PREFIX + ServerLink.GET_PROPERTIES;

		serverTask.startGet(url, map, new GRAServerTaskListener() {
			@Override
			public void onStart() {
				super.onStart();
				showLoading();
			}

			@Override
			public void onSuccess(String result) {
				try {
					hideLoading();
					// The content field is turned back into JSON text so Gson can read it as a
					// typed list of maps.
					String strJson = new Gson().toJson(json.get("content"));
					App.me.allProperties = new Gson()
							.fromJson(
									strJson,
									new TypeToken<ArrayList<Map<String, Object>>>() {
									}.getType());
					allProperties = new Gson()
							.fromJson(
									strJson,
									new TypeToken<ArrayList<Map<String, Object>>>() {
									}.getType());

					// The form is built only here; if parsing throws, init never runs and the form
					// stays empty.
					init();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError(String status, String error, String message) {
				hideLoading();
				showMsg(message == null ? getString(R.string.TXT_MSG_Load_Error)
						: message);
			}
		});
	}
	public void toSelect(final String[] displayList, String title,
			int defaultSelected, final int type) {
		// An empty list, such as when no property ends in GP or RP, opens no dialog.
		if (displayList == null || displayList.length == 0) {
			return;
		}
		// Starting from the default means pressing Done without scrolling keeps the current
		// choice.
		tempValue = defaultSelected;
		final Dialog dialog = new Dialog(getFragmentActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.part_diolog_picker);

		LinearLayout container = dialog.findViewById(R.id.root);

		TextViewItem titleLabel = new TextViewItem(getFragmentActivity(),
				container, title);
		titleLabel.text.setTextSize(16);
		titleLabel.text.setGravity(Gravity.CENTER);

		final NumberPicker picker = new NumberPicker(getFragmentActivity());
		container.addView(picker);

		ButtonViewItem item = new ButtonViewItem(getFragmentActivity(),
				container,
				getFragmentActivity().getString(R.string.TXT_ALL_Done));
		ButtonViewItem cancel = new ButtonViewItem(getFragmentActivity(),
				container,
				getFragmentActivity().getString(R.string.TXT_ALL_Cancel));
		cancel.setStyle(ButtonViewItem.GREY);

		// Stops the picker's text field from taking focus, so values can only be scrolled, not
		// typed.
		picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		picker.setMinValue(0);
		// Picker values are indexes from 0 to length - 1, each shown as the matching list string.
		picker.setMaxValue(displayList.length - 1);
		picker.setDisplayedValues(displayList);
		picker.setValue(defaultSelected);

		picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

			@Override
			public void onValueChange(NumberPicker picker, int oldVal,
					int newVal) {
				tempValue = newVal;

			}
		});

		item.getView().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// type names the field that receives the choice: 0 property, 1 day, 2 month, 3
				// year, 4 verification method.
				switch (type) {
				case 0:
					propertyPos = tempValue;
					propertyValue = displayList[tempValue];
					propertyBtnView.btn.setText(displayList[tempValue]);
					propertyBtnView.setHasError(false);
					break;
				case 1:
					datePos = tempValue;
					dateValue = displayList[tempValue];
					dateBtnView.btn.setText(displayList[tempValue]);
					dateBtnView.setHasError(false);
					dobHintLabel.setVisibility(false);
					break;
				case 2:
					monthPos = tempValue;
					monthValue = displayList[tempValue];
					monthBtnView.btn.setText(displayList[tempValue]);
					monthBtnView.setHasError(false);
					dobHintLabel.setVisibility(false);
					break;
				case 3:
					yearPos = tempValue;
					yearValue = displayList[tempValue];
					yearBtnView.btn.setText(displayList[tempValue]);
					yearBtnView.setHasError(false);
					dobHintLabel.setVisibility(false);
					break;
				case 4:
					verifyPos = tempValue;
					verifyValue = displayList[tempValue];
					verifyBtnView.btn.setText(displayList[tempValue]);
					verifyBtnView.setHasError(false);
					isSelectMethod = true;

					// Picking a method can reveal the code input and, for Mobile OTP in verify
					// mode, send an OTP right away.
					updateVerificationView();

					break;
				}
				dialog.dismiss();
			}
		});
		cancel.getView().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	public void updateVerificationView() {
		// Index 0 is Mobile OTP and 1 is Member PIN, following the order in getVerifyMethodList.
		isMobileVerification = verifyPos == 0;
		// The code input shows only when a method is picked and a card exists to verify.
		int show = (isSelectMethod && isVerifyInput) ? 1 : 0;

		verificationInputView.getView().setVisibility(
				show != 0 ? View.VISIBLE : View.GONE);

		// Switching method or mode starts the attempt count over.
		tryCount = 0;
		
		if (show != 0) {
			verificationInputView.edit_input
					.setHint(getString(isMobileVerification ? R.string.TXT_Hint_Insert_OTP
							: R.string.TXT_Hint_Insert_PIN));

			if (isMobileVerification) {

				// Each switch to Mobile OTP in verify mode requests a new OTP.
				sendOTP(targetCard);
			} else {
				stopTimer();
			}
		} else {
			stopTimer();
		}
	}
	
	/**
	 * Uses the looper of the thread that creates the fragment; loopTask reposts itself on it once
	 * a second.
	 */
	private Handler handler = new Handler();
	/**
	 * True while a countdown runs; onPause and loopTask both read it.
	 */
	boolean isCount = false;
	/**
	 * Failed verification attempts; handleErrorMsg stops the flow at 3 and reports 3 minus this as
	 * attempts left.
	 */
	int tryCount = 0;
	
	public void stopTimer()
	{
		isCount = false;
		handler.removeCallbacks(loopTask); 
		// Null until the properties load and init builds the form.
		if (countDownView != null)
			countDownView.setVisibility(false);
	}
	
	Runnable loopTask = new Runnable() {  
        public void run() {               
        	// Each tick takes one second off before the time is shown.
        	countTime = countTime - 1000;
        	
        	// Example: countTime 89000 gives min 1 and sec 29, so the singular minute label is
        	// used with the plural seconds label.
        	long sec = countTime / 1000 % 60;
            long min = countTime / (60 * 1000) % 60;
            
            String timeStr = "";
			// Ticks go on while time is left and the timer is still running; once countTime drops
			// below zero the resend button appears.
			if (countTime >= 0 && isCount) {
				String sec_str = sec > 1 ? getString(R.string.TXT_App_Seconds) : getString(R.string.TXT_App_Second);
				String min_str = min > 1 ? getString(R.string.TXT_App_Mins) : getString(R.string.TXT_App_Min);
				timeStr = min + min_str + sec + sec_str + "\n";
				// The hint includes the phone number from the last sendOTP response; adding the
				// Spanned to a String keeps only its plain text, not its HTML styling.
				timeStr += Html.fromHtml(String.format(getString(R.string.TXT_App_OTP_Hint), phoneString));
				countDownView.setText(timeStr);

				handler.postDelayed(this, 1000);
			} else {
				resendOTPView.getView().setVisibility(View.VISIBLE);
				stopTimer();
			}

        }  
    };  

	/**
	 * The order of these entries sets the meaning of verifyPos: 0 is OTP and 1 is PIN.
	 */
	public String[] getVerifyMethodList() {
		ArrayList<String> list = new ArrayList<String>();

		list.add(getString(R.string.TXT_App_Mobile_OTP));
		list.add(getString(R.string.TXT_App_Member_PIN));

		return list.toArray(new String[list.size()]);
	}

	/**
	 * Builds inclusive, zero-padded labels: getNumList(1, 12) gives 01 through 12, and values from
	 * 10 up are not padded.
	 */
	public String[] getNumList(int start, int end) {
		ArrayList<String> list = new ArrayList<String>();
		for (int i = start; i <= end; i++) {
			if (i < 10) {
				list.add("0" + i);
			} else {
				list.add("" + i);
			}
		}
		return list.toArray(new String[list.size()]);
	}
	
    public String[] getPropertiesList(String key) {
		ArrayList<String> list = new ArrayList<String>();
		propertyIndexes.clear();
		// Keeps only properties whose CurrencyCode ends in GP or RP, ignoring case; a code shorter
		// than two characters makes substring throw.
		for (int i = 0; i < App.me.allProperties.size(); i++) {
			String code = App.me.allProperties.get(i).get("CurrencyCode").toString();
			String des = code.substring(code.length() - 2, code.length());
			if (des.equalsIgnoreCase("GP") || des.equalsIgnoreCase("RP")) {
				// Shows only the part of the name before the first hyphen.
				list.add(App.me.allProperties.get(i).get(key).toString().split("-")[0]);
				// Stores the index in the full list, so picker position i maps to
				// propertyIndexes.get(i).
				propertyIndexes.add(i);
			}
		}
		return list.toArray(new String[list.size()]);
	}

	public void save() {
		// Every field is checked before returning, so all missing entries are flagged at once.
		boolean ready = true;

		if (!validInput(memberNameInputView.getText())) {
			ready = false;
			memberNameInputView.setHasError(true);
		} else {
			memberNameInputView.setHasError(false);
		}
		if (!validInput(cardNumberInputView.getText())) {
			ready = false;
			cardNumberInputView.setHasError(true);
		} else {
			cardNumberInputView.setHasError(false);
		}

		// Picker fields are only flagged here; their error mark is cleared when a value is picked
		// in toSelect.
		if (!validInput(propertyValue)) {
			ready = false;
			propertyBtnView.setHasError(true);
		}
		if (!validInput(passportNumberInputView.getText())) {
			ready = false;
			passportNumberInputView.setHasError(true);
		} else {
			passportNumberInputView.setHasError(false);
		}

		if (!validInput(dateValue)) {
			ready = false;
			dateBtnView.setHasError(true);
		}
		if (!validInput(monthValue)) {
			ready = false;
			monthBtnView.setHasError(true);
		}
		if (!validInput(yearValue)) {
			ready = false;
			yearBtnView.setHasError(true);
		}
		// A method is required even when linking, but the code input is checked only once a card
		// exists.
		if (!isSelectMethod) {
			ready = false;
			verifyBtnView.setHasError(true);
		}
		
		if (isSelectMethod && verificationInputView.getText().toString().equals("") && isVerifyInput) {
			ready = false;
			verificationInputView.setHasError(true);
		}

		if (!ready) {
			return;
		}
		// Without a card, Save links one; after linking, Save verifies it.
		if (!isVerifyInput) {
			linkCard();
			return;
		}
		if (isMobileVerification) {
			verifyWithMobile();
			return;
		} else {
			verifyByPin();
			return;
		}
	}

	public void verifyByPin() {
		HashMap map = App.me.serverParams();
		// The id and PIN go in the query string of a PUT request.
		String url = ServerLink.VERIFY_WITH_PIN + "?id="
				+ targetCard.identifier() + "&pin="
				+ verificationInputView.getText();
		ServerTaskManager serverTask = new ServerTaskManager();
		String url_final = ServerLink.SERVER_PREFIX + url;
		serverTask.startPut(url_final, map, new GRAServerTaskListener() {
			@Override
			public void onStart() {
				super.onStart();
				showLoading();
			}

			@Override
			public void onSuccess(String result) {
				try {
					hideLoading();
					AlertDialog.Builder alert = new AlertDialog.Builder(me()
							.getActivity());
					alert.setCancelable(false);
					alert.setMessage(R.string.TXT_MSG_Added_Successfully);
					alert.setPositiveButton(getString(R.string.TXT_ALL_Back),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog1,
										int whichButton) {
									dialog1.dismiss();
									// PIN success returns to the home screen, while OTP success
									// only goes back one screen.
									App.me.goHome();
								}
							});
					alert.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError(String status, String error, String message) {
				hideLoading();
				// The failure is counted before handleErrorMsg, so its limit check and
				// attempts-left message include it: after the first failure they report 3 - 1 = 2.
				tryCount++;
				handleErrorMsg(json, message);
			}
		});
	}

	public void linkCard() {
		HashMap map = App.me.serverParams();

		map.put("MemberName", memberNameInputView.getText());
		map.put("CardNumber", cardNumberInputView.getText());
		// propertyPos indexes the filtered list, so propertyIndexes maps it back into
		// allProperties to fetch the code.
		map.put("PropertyCode", allProperties.get(propertyIndexes.get(propertyPos))
				.get("PropertyCode").toString());
		map.put("MemberIdentityNo", passportNumberInputView.getText());
		// Zero-padded picker values give a date such as 1990-05-07.
		map.put("MemberDOB", yearValue + "-" + monthValue + "-" + dateValue);

		ServerTaskManager serverTask = new ServerTaskManager();
		String url = ServerLink.SERVER_PREFIX + ServerLink.LINK_CARD;
		serverTask.startPost(url, map, new GRAServerTaskListener() {

			@Override
			public void onStart() {
				super.onStart();
				showLoading();
			}

			@Override
			public void onSuccess(String result) {
				try {
					hideLoading();
					// The link response becomes the card to verify, which puts the form into
					// verify mode.
					targetCard = new Card();
					targetCard.json = json;

					isVerifyInput = true;
					fillCardData();
					// If a method was already chosen, this shows the code input and, for Mobile
					// OTP, sends an OTP at once.
					updateVerificationView();

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError(String status, String error, String message) {
				hideLoading();
				handleErrorMsg(json, message);
			}
		});
	}

	public void handleErrorMsg(final Map json, String message) {
		// Only errors carrying a ModelState map are handled; for any other error nothing is shown.
		if (json != null && json.get("ModelState") != null) {
			Map map = new Gson().fromJson(
					new Gson().toJson(json.get("ModelState")),
					new TypeToken<Map<String, Object>>() {
					}.getType());

			boolean isError = false;
			
			// This check runs before the field errors: once tryCount reaches 3, any ModelState
			// error, including one from linking or sending an OTP, ends with this dialog and
			// leaves the screen.
			if (isOverTryLimit()) {
				AlertDialog.Builder alert = new AlertDialog.Builder(me()
						.getActivity());
				alert.setCancelable(false);
				alert.setMessage(getString(R.string.TXT_CARD_Relink_Attempt_Limit));
				alert.setPositiveButton(getString(R.string.TXT_ALL_Back),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog1,
									int whichButton) {
								dialog1.dismiss();
								getActivity().onBackPressed();
							}
						});
				alert.show();
				
				return;
			}
			
			if (map.get("MemberIdentityNo") != null) {
				isError = true;
				passportNumberInputView.setErrorHint(map.get("MemberIdentityNo")
						.toString());
				passportNumberInputView.setHasError(true);
			}
			if (map.get("CardNumber") != null) {
				isError = true;
				cardNumberInputView.setErrorHint(map.get("CardNumber")
						.toString());
				cardNumberInputView.setHasError(true);
			}
			if (map.get("MemberName") != null) {
				isError = true;
				memberNameInputView.setErrorHint(map.get("MemberName")
						.toString());
				memberNameInputView.setHasError(true);
			}
			if (map.get("PropertyCode") != null) {
				isError = true;
				propertyBtnView.setErrorHint(map.get("PropertyCode")
						.toString());
				propertyBtnView.setHasError(true);
			}
			if (map.get("DRSPin") != null) {
				isError = true;
				// Example: after the second failed PIN tryCount is 2, so the message reports 1
				// attempt left.
				verificationInputView.setErrorHint(Html.fromHtml(String.format(getString(R.string.TXT_Msg_PIN_ERROR), (3 - tryCount)))+"");
				verificationInputView.setHasError(true);
			}
			
			if (map.get("MemberDOB") != null) {
				isError = true;
				
				dobHintLabel.setVisibility(true);
				dobHintLabel.setText(map.get("MemberDOB").toString());
			}
			
			if (map.get("OTP") != null) {
				isError = true;
				verificationInputView.setErrorHint(Html.fromHtml(String.format(getString(R.string.TXT_Msg_Mobile_OTP_ERROR), (3 - tryCount)))+"");
				verificationInputView.setHasError(true);
			} 
			
			
			// Falls back to the server message when none of the known fields is named.
			if (!isError)
				showMsg(message);
		}
	}
	
	/**
	 * Phone number from the last OTP response, shown in the countdown hint.
	 */
	String phoneString;
	public void sendOTP(final Card card) {
		HashMap map = App.me.serverParams();
		map.put("id", card.identifier());

		ServerTaskManager serverTask = new ServerTaskManager();
		String url = ServerLink.SERVER_PREFIX + ServerLink.SEND_OTP;
		serverTask.startGet(url, map, new GRAServerTaskListener() {
			@Override
			public void onStart() {
				super.onStart();
				showLoading();
			}

			@Override
			public void onSuccess(String result) {
				try {
					hideLoading();
					phoneString = json.get("OTPMobileNumber").toString();
					
					// Without an expiry the OTP is still sent, but neither the countdown nor the
					// resend button appears.
					if (json.get("ExpiryTimeLeft") != null) {
						String jsonStr = json.get("ExpiryTimeLeft").toString();
						// Gson reads the value's text as an Integer; startTimer treats it as
						// seconds.
						expiryTimeLeft = new Gson().fromJson(jsonStr, new TypeToken<Integer>() {}.getType());
						
						startTimer();
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError(String status, String error, String message) {
				hideLoading();
				handleErrorMsg(json, message);
			}
		});
	}

	public void verifyWithMobile() {
		// Returns silently, with no message, if either value is null.
		if(targetCard.identifier() == null || verificationInputView.getText() == null)
		{
			return;
		}
		
		HashMap map = App.me.serverParams();

		ServerTaskManager serverTask = new ServerTaskManager();
		// Builds the query string the same way as verifyByPin, but with ID and OTP keys, and sends
		// a POST.
		String url = ServerLink.VERIFY_WITH_OTP + "?ID="
				+ targetCard.identifier() + "&OTP="
				+ verificationInputView.getText();

		String url_final = ServerLink.SERVER_PREFIX + url;
		serverTask.startPost(url_final, map, new GRAServerTaskListener() {
			@Override
			public void onStart() {
				super.onStart();
				showLoading();
			}

			@Override
			public void onSuccess(String result) {
				try {
					hideLoading();
					AlertDialog.Builder alert = new AlertDialog.Builder(me()
							.getActivity());
					alert.setCancelable(false);
					alert.setMessage(R.string.TXT_MSG_Added_Successfully);
					alert.setPositiveButton(getString(R.string.TXT_ALL_Back),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog1,
										int whichButton) {
									dialog1.dismiss();
									getActivity().onBackPressed();
								}
							});
					alert.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError(String status, String error, String message) {
				hideLoading();
				tryCount++;
				handleErrorMsg(json, message);
			}
		});
	}

	public void setDefaultProperty() {
		// Matches by code against the full app list, so propertyPos becomes a full-list index here
		// and the label shows the whole PropertyName.
		for (int i = 0; i < App.me.allProperties.size(); i++) {
			Common.d("PropertyCode :"
					+ App.me.allProperties.get(i).get("PropertyCode")
							.toString());
			if (App.me.allProperties.get(i).get("PropertyCode").toString()
					.equals(targetCard.propertyCode())) {
				propertyPos = i;
				propertyValue = App.me.allProperties.get(i).get("PropertyName")
						.toString();
				propertyBtnView.btn.setText(propertyValue);
			}
		}
	}

	public void setDefaultDOB() {
		// Example: 1985-03-09T00:00:00 yields 1985, 03 and 09; a date with fewer than two hyphens
		// makes the index lookups throw.
		String strs[] = targetCard.memberDOB().split("T");
		strs = strs[0].split("-");
		yearValue = strs[0];
		yearBtnView.btn.setText(yearValue);
		monthValue = strs[1];
		monthBtnView.btn.setText(monthValue);
		dateValue = strs[2];
		dateBtnView.btn.setText(dateValue);
	}

	/**
	 * Null and empty text fail; text made only of spaces passes.
	 */
	public boolean validInput(String str) {
		if (str == null) {
			return false;
		}
		return !str.equals("");
	}
	
	public boolean isOverTryLimit() {
		// Three failed attempts reach the limit.
		return tryCount >= 3;
	}
}
