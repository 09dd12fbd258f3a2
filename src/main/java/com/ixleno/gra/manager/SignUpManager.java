/*
 * Lays out the registration form for a LoginFragment, wires every field's tap handler, fills the
 * form from App.me.regAccount, and copies the form back into that account when Register is tapped.
 * The constructor builds the widgets, then calls setView to attach handlers and apply read-only
 * locks, and only then pre-fills values. Picker fields never hold their own value: toSelect opens
 * a NumberPicker dialog whose Done handler writes the matching *Value string and *Pos index.
 * update reads those fields and the text inputs. The list fields CallingCodes and Nationality are
 * set by getCallingCode and getCountryList while the dialog's list is built, and the Done handler
 * indexes into them, so each getter must run before its dialog opens.
 */
package com.ixleno.gra.manager;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.ixleno.gra.R;
import com.ixleno.gra.activity.GRAFragmentActivity;
import com.ixleno.gra.activity.PrivacyActivity;
import com.ixleno.gra.activity.TermsAndConditionActivity;
import com.ixleno.gra.app.App;
import com.ixleno.gra.fragment.LoginFragment;
import com.ixleno.gra.model.Account;
import com.ixleno.gra.model.CallingCode;
import com.ixleno.gra.model.DropDownList;
import com.ixleno.gra.widget.ButtonViewItem;
import com.ixleno.gra.widget.CheckBoxItem;
import com.ixleno.gra.widget.DropDownViewItem;
import com.ixleno.gra.widget.EditTextViewItem;
import com.ixleno.gra.widget.NoLineClickSpan;
import com.ixleno.gra.widget.PasswordViewItem;
import com.ixleno.gra.widget.TextViewItem;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Builds the sign-up form inside the login fragment, pre-fills it from App.me.regAccount, and
 * copies the input back into that account before sign-up. Fields already on an account that has a
 * defaultCardID are shown read-only.
 */
public class SignUpManager  {

	/**
	 * Holds the inflated layout that getView hands out; it is assigned only after setView has run.
	 */
	public View self;

	public TextViewItem remindLabel,remindPasswordLabel,  mobileLabel, dobLabel;
	public EditTextViewItem mobileTextView, emailTextView,  firstNameTextView, lastNameTextView;
	/**
	 * The pickers' chosen values live in the *Value strings and *Pos indexes further down, not in
	 * these widgets.
	 */
	public DropDownViewItem mobileCodeBtnView,nationalityBtnView,residenceBtnView,dateBtnView,monthBtnView,yearBtnView;
	public CheckBoxItem maleBtnView, femaleBtnView, termsLabelView,promosLabelView;
	public  PasswordViewItem passwordTextView,confirmPasswordTextView;
	public ButtonViewItem regBtnView;
	public LinearLayout root, genderRowContainer, mobileRowContainer, dobRowContainer;

	/**
	 * The register tap hands off to this fragment through recaptchaSignUp.
	 */
	public LoginFragment fragment;
	/**
	 * Supplies the Nationality, Country and CallingCodes lists that are used both for lookups and
	 * as picker contents; getCallingCode removes entries from its CallingCodes list in place.
	 */
	public DropDownList countriesAllType;


	/**
	 * Both flags start false, are flipped by taps on their check boxes, and are copied into the
	 * account by update.
	 */
	public boolean agreeTac, isPromo;
	public  CheckBoxItem usTermsLabelView;





	/**
	 * Widgets are created in display order, and each item gets its parent container as an
	 * argument. Rows are added to root with addView only after their children exist, so a row
	 * appears at the point where it is added.
	 */
	public SignUpManager(LoginFragment fragment, DropDownList countriesAllType) {

		this.countriesAllType = countriesAllType;
		// act is assigned inside this expression, so every later use of act in the constructor and
		// in setView sees the fragment's activity.
		LayoutInflater inflater =  LayoutInflater.from(((this.act = fragment.getFragmentActivity())));
		this.fragment  = fragment;
		// Inflated with a null parent; the caller gets it through getView and attaches it.
		View  view = inflater.inflate(R.layout.part_signupview, null);


		root = view.findViewById(R.id.root);
		remindLabel = new TextViewItem(act, root,act.getString(R.string.TXT_MEMBER_Hint_Sign_Up));

		// The OTP type sets the order of the contact fields. For Mobile, the mobile row comes
		// first and email is added further down as optional. For Email, email comes first and the
		// mobile row comes later.
		if(App.me.regAccount.otpType ==  Account.OTPType.Mobile){
			mobileLabel = new TextViewItem(act, root, act.getString(R.string.TXT_MEMBER_Mobile_Number));
			mobileRowContainer = addRowContainer();
			mobileCodeBtnView = new  DropDownViewItem(act, mobileRowContainer,act.getString(R.string.TXT_MEMBER_Country_Code));
			mobileTextView = new  EditTextViewItem(act, mobileRowContainer, act.getString(R.string.TXT_MEMBER_Mobile_Number) +SUFFIX);
			root.addView(mobileRowContainer);
		}else if(App.me.regAccount.otpType ==  Account.OTPType.Email){
			emailTextView = new  EditTextViewItem(act, root, act.getString(R.string.TXT_MEMBER_Email_Address));
		}




		remindPasswordLabel = new TextViewItem(act, root,act.getString(R.string.TXT_MEMBER_Hint_Password));
		passwordTextView = new  PasswordViewItem(act, root, act.getString(R.string.TXT_MEMBER_Password) + SUFFIX);
		confirmPasswordTextView = new  PasswordViewItem(act, root,  act.getString(R.string.TXT_MEMBER_Password_Confirmation)+SUFFIX);
		nationalityBtnView = new DropDownViewItem(act, root, act.getString(R.string.TXT_MEMBER_Nationality )+ SUFFIX);
		residenceBtnView = new DropDownViewItem(act, root,  act.getString(R.string.TXT_MEMBER_Country_Residence)+ SUFFIX);
		firstNameTextView = new  EditTextViewItem(act, root, act.getString(R.string.TXT_MEMBER_First_Name) + SUFFIX);
		lastNameTextView = new  EditTextViewItem(act, root, act.getString(R.string.TXT_MEMBER_Last_Name) + SUFFIX);

		// This is the second half of the OTP-dependent ordering. Each type gets the contact field
		// it did not get above.
		if(App.me.regAccount.otpType ==  Account.OTPType.Mobile) {
			emailTextView = new  EditTextViewItem(act, root, act.getString(R.string.TXT_MEMBER_Email_Address_Optional));
		}else if(App.me.regAccount.otpType ==  Account.OTPType.Email){
			mobileRowContainer = addRowContainer();
			mobileCodeBtnView = new  DropDownViewItem(act, mobileRowContainer,act.getString(R.string.TXT_MEMBER_Country_Code));
			mobileTextView = new  EditTextViewItem(act, mobileRowContainer, act.getString(R.string.TXT_MEMBER_Mobile_Number) + SUFFIX);
			root.addView(mobileRowContainer);
		}

		// The date-of-birth row holds day, month and year pickers side by side.
		dobLabel = new TextViewItem(act, root, act.getString(R.string.TXT_MEMBER_Hint_Dob)+ SUFFIX);
		dobRowContainer = addRowContainer();
		dateBtnView = new DropDownViewItem(act, dobRowContainer, act.getString(R.string.TXT_MEMBER_Day));
		monthBtnView = new DropDownViewItem(act, dobRowContainer, act.getString(R.string.TXT_MEMBER_Month));
		yearBtnView = new DropDownViewItem(act, dobRowContainer, act.getString(R.string.TXT_MEMBER_Year));
		// All three pickers are given equal widths so the row splits evenly.
		dateBtnView.setEqualWidth();
		monthBtnView.setEqualWidth();
		yearBtnView.setEqualWidth();
		root.addView(dobRowContainer);

		genderRowContainer = addRowContainer();
		maleBtnView = new CheckBoxItem(act, genderRowContainer, act.getString(R.string.TXT_MEMBER_Male), R.drawable.checkbox_circle);
		femaleBtnView = new CheckBoxItem(act, genderRowContainer, act.getString(R.string.TXT_MEMBER_Female), R.drawable.checkbox_circle);
		root.addView(genderRowContainer);

		termsLabelView = new CheckBoxItem(act, root, act.getString( R.string.TXT_MEMBER_Hint_Terms), R.drawable.checkbox_tick);
		promosLabelView = new CheckBoxItem(act, root, act.getString( R.string.TXT_MEMBER_Hint_Promos), R.drawable.checkbox_tick);
		regBtnView = new ButtonViewItem(act, root,  act.getString(R.string.TXT_MEMBER_Register));


		// setView needs every widget to exist already. It runs before the pre-fill below, so its
		// locks check the account directly rather than the form.
		setView();



		self = view;



		// Each non-null account field is copied into its widget, and null fields leave the widget
		// as built.
		if( App.me.regAccount.email != null)
			emailTextView.setText(App.me.regAccount.email);

		if( App.me.regAccount.mobile != null)
			mobileTextView.setText(App.me.regAccount.mobile);

		if( App.me.regAccount.firstName != null)
			firstNameTextView.setText(App.me.regAccount.firstName);

		if( App.me.regAccount.lastName != null)
			lastNameTextView.setText(App.me.regAccount.lastName);

		// isMale is true only when sex equals "Male" exactly, so any other non-null value, such as
		// "F", selects female.
		if( App.me.regAccount.sex != null){
			isMale = App.me.regAccount.sex.equals("Male");
			setGender();
		}

		// The update helpers show the value and also record its list position, so a later picker
		// opens on that entry.
		if(  App.me.regAccount.countryCode!=null ){
			updateCallingCode( App.me.regAccount.countryCode);
		}

		if(  App.me.regAccount.nationality!=null ){
			updateNationality( App.me.regAccount.nationality);

		}

		if(  App.me.regAccount.residence!=null ){

			updateResidence( App.me.regAccount.residence);
		}

		// For "1990-12-01", updateDOB gives "1990", "12" and "1", and those are the texts shown on
		// the year, month and day buttons.
		if(  App.me.regAccount.dobString!=null ){
			updateDOB(App.me.regAccount.dobString);
			yearBtnView.setText(yearValue);
			monthBtnView.setText(monthValue);
			dateBtnView.setText(dateValue);
		}
	}


	/**
	 * The activity serves as the Context for widgets, dialogs, strings and the activities started
	 * by urlMapping.
	 */
	GRAFragmentActivity act;
	/**
	 * Appended to labels to mark fields as required.
	 */
	public String SUFFIX = " *";
	/**
	 * toSelect passes these type codes through to its Done handler, which switches on them to
	 * choose which value, position and button to update.
	 */
	static final int CALL_CODE = 0, NATIONAL = 1, RESIDENCE = 2, DATE = 3, MONTH = 4, YEAR = 5;

	/**
	 * Besides the handlers and locks, this sets the mobile row's layout, shows the gender from
	 * isMale, and builds the linked terms text.
	 */
	public void setView(){		

		LinearLayout.LayoutParams params = new  LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// The code picker and the number field both get weight 1 in the horizontal row, so they
		// split its width equally.
		params.weight = 1f;
		params.gravity = Gravity.CENTER_VERTICAL;
		params.setMargins(0, 0, 0, 0);
		mobileCodeBtnView.getView().setLayoutParams(params);

		params = new  LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.weight = 1f;
		params.setMargins(0, 0, 0, 0);
		mobileTextView.getView().setLayoutParams(params);

		// Every field gets its picker or toggle here. With a defaultCardID, the block below then
		// replaces the handler of each value the account already holds.
			mobileCodeBtnView.getView().setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// Each picker passes its field's stored position, so the dialog reopens on the
					// last choice.
					toSelect( getCallingCode(),act.getString(R.string.TXT_MEMBER_Country_Code), callingCodePos, CALL_CODE);

				}
			});
			nationalityBtnView.getView().setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					toSelect( getCountryList(),act.getString(R.string.TXT_MEMBER_Nationality), nationalPos, NATIONAL);

				}
			});
			residenceBtnView.getView().setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					toSelect( getResidenceList(),	act.getString(R.string.TXT_MEMBER_Country_Residence), residencePos, RESIDENCE);

				}
			});
			dateBtnView.getView().setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					toSelect(getNumList(1, 31), act.getString(R.string.TXT_MEMBER_Day), datePos, DATE);

				}
			});
			monthBtnView.getView().setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					toSelect(getNumList(1, 12), act.getString(R.string.TXT_MEMBER_Month), monthPos, MONTH);

				}
			});
			yearBtnView.getView().setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// The year list runs from 1900 to the current calendar year, so position
					// equals year minus 1900. For example, the default yearPos of 40 opens on
					// 1940.
					toSelect( getNumList(1900,  Calendar.getInstance().get(Calendar.YEAR)), act.getString(R.string.TXT_MEMBER_Year), yearPos, YEAR);

				}
			});

			maleBtnView.getView().setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					isMale = true;
					setGender();

				}
			});
			femaleBtnView.getView().setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					isMale = false;
					setGender();
				}
			});

		if(App.me.regAccount.defaultCardID != null ){
			// The mobile lock covers the code button and the number field together and depends
			// only on mobile being non-null.
			if( App.me.regAccount.mobile != null){
				mobileCodeBtnView.getView().setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						act.showMsg(R.string.TXT_Msg_Disallow_change_Mobile_Number);

					}
				});
				mobileCodeBtnView.setReadOnly(true);
				mobileTextView.setEditable(false);
			}

				if( App.me.regAccount.firstName != null)
					firstNameTextView.setEditable(false);

				if( App.me.regAccount.lastName != null)
					lastNameTextView.setEditable(false);

			// Email locks only when it is non-empty. The names lock on any non-null value, so an
			// empty email stays editable while an empty name does not.
			if( App.me.regAccount.email !=null && !App.me.regAccount.email.isEmpty() )
				emailTextView.setEditable(false);


			if(  App.me.regAccount.nationality != null){

				// Nationality is locked only when the stored value appears in the Nationality
				// list. An unknown value gets an ordinary picker, so the user can choose a listed
				// one.
				if(this.countriesAllType.Nationality.indexOf(App.me.regAccount.nationality) >=0){
					nationalityBtnView.getView().setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							// The account is read when the tap happens, not when the handler was
							// attached.
							if( App.me.regAccount.nationality == null)
								toSelect( getCountryList(),act.getString(R.string.TXT_MEMBER_Nationality), nationalPos, NATIONAL);
							else
							act.showMsg(R.string.TXT_Msg_Disallow_Nationality);

						}
					});
					nationalityBtnView.setReadOnly(true);
				}else{
					nationalityBtnView.getView().setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							toSelect( getCountryList(), act.getString(R.string.TXT_MEMBER_Nationality), nationalPos, NATIONAL);

						}
					});
				}
			}


			if(  App.me.regAccount.residence != null){
				// Residence follows the same rule as nationality, checked against the Country
				// list.
				if(this.countriesAllType.Country.indexOf( App.me.regAccount.residence) >=0){
					residenceBtnView.getView().setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							if(  App.me.regAccount.residence == null)
								toSelect( getResidenceList(),	act.getString(R.string.TXT_MEMBER_Country_Residence), residencePos, RESIDENCE);
							else
						act.showMsg(R.string.TXT_Msg_Disallow_Change_CountryofResidence);

						}
					});
					residenceBtnView.setReadOnly(true);
				}else{
					residenceBtnView.getView().setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							toSelect( getResidenceList(),	act.getString(R.string.TXT_MEMBER_Country_Residence), residencePos, RESIDENCE);

						}
					});
				}
			}

			if(  App.me.regAccount.dobString != null){
				// Parses dobString here because setView runs before the constructor's own
				// pre-fill. If the string does not split into three parts, yearValue keeps its
				// default "1940" and dateValue stays null, so the date stays pickable.
				updateDOB(App.me.regAccount.dobString);




				// Integer.parseInt throws on a non-numeric year. A parsed year of at least 1900
				// falls inside the picker's range, and then day, month and year are all locked.
				if(dateValue != null && Integer.parseInt(yearValue) >= 1900){
					dateBtnView.getView().setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							act.showMsg(R.string.TXT_Msg_Disallow_Change_DOB);

						}
					});
					dateBtnView.setReadOnly(true);

					monthBtnView.getView().setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							act.showMsg(R.string.TXT_Msg_Disallow_Change_DOB);

						}
					});
					monthBtnView.setReadOnly(true);

					yearBtnView.getView().setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							act.showMsg(R.string.TXT_Msg_Disallow_Change_DOB);

						}
					});
					yearBtnView.setReadOnly(true);

				}else{
					dateBtnView.getView().setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							toSelect(getNumList(1, 31), act.getString(R.string.TXT_MEMBER_Day), datePos, DATE);

						}
					});
					monthBtnView.getView().setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							toSelect(getNumList(1, 12), act.getString(R.string.TXT_MEMBER_Month), monthPos, MONTH);

						}
					});
					yearBtnView.getView().setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							toSelect( getNumList(1900,  Calendar.getInstance().get(Calendar.YEAR)), act.getString(R.string.TXT_MEMBER_Year), yearPos, YEAR);

						}
					});
				}

			}

			// Any non-null sex locks both gender boxes, whichever one is selected.
			if(  App.me.regAccount.sex != null){
					maleBtnView.getView().setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							act.showMsg(R.string.TXT_Msg_Disallow_Change_Gender);

						}
					});
					maleBtnView.setReadOnly(true);

					femaleBtnView.getView().setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							act.showMsg(R.string.TXT_Msg_Disallow_Change_Gender);

						}
					});
					femaleBtnView.setReadOnly(true);
			}
		}


		termsLabelView.getView().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Each tap flips the flag and mirrors it in the check box's selected state.
				agreeTac=!agreeTac;
				termsLabelView.check_box.setSelected(agreeTac);

			}
		});
		promosLabelView.getView().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				isPromo=!isPromo;
				promosLabelView.check_box.setSelected(isPromo);

			}
		});
		regBtnView.getView().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// update runs first so the account holds the current form input by the time
				// recaptchaSignUp is called.
				update();
				fragment.recaptchaSignUp(view);
				

			}
		});

		// Shows isMale on the boxes. Because isMale defaults to true, male appears selected until
		// pre-fill or a tap changes it.
		setGender();





		// The sentence joins four strings with single spaces, and each span's start and end are
		// the lengths of the prefixes before it. If the first string has 10 characters, the
		// privacy link starts at 11 and ends at 11 plus the policy text's length.
		Spannable wordtoSpan = new SpannableString(act.getString( R.string.TXT_MEMBER_By_Create_Account) + " "+ act.getString(R.string.TXT_MEMBER_Privacy_Policy) + " " +act.getString( R.string.TXT_All_And)+ " "+act.getString( R.string.TXT_MEMBER_Terms));

		wordtoSpan.setSpan(new NoLineClickSpan() {
			@Override
			public void onClick(View view) {
				urlMapping("privacy",false);
			}
		}, (act.getString( R.string.TXT_MEMBER_By_Create_Account) + " ").length(), (act.getString( R.string.TXT_MEMBER_By_Create_Account) + " "+act.getString(R.string.TXT_MEMBER_Privacy_Policy)).length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

		// The terms link runs from just after the joining word and its space to the end of the
		// text.
		wordtoSpan.setSpan(new NoLineClickSpan() {
			@Override
			public void onClick(View view) {

				urlMapping("terms",false);
			}
		}, (act.getString( R.string.TXT_MEMBER_By_Create_Account) + " "+act.getString(R.string.TXT_MEMBER_Privacy_Policy) + " " +act.getString( R.string.TXT_All_And)+ " ").length(), wordtoSpan.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

		// The colour spans cover exactly the same ranges as the two clickable spans above.
		wordtoSpan.setSpan(new ForegroundColorSpan(act.getResources().getColor(R.color.holo_blue_light)), (act.getString( R.string.TXT_MEMBER_By_Create_Account) + " ").length(), (act.getString( R.string.TXT_MEMBER_By_Create_Account) + " "+act.getString(R.string.TXT_MEMBER_Privacy_Policy)).length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		wordtoSpan.setSpan(new ForegroundColorSpan(act.getResources().getColor(R.color.holo_blue_light)), (act.getString( R.string.TXT_MEMBER_By_Create_Account) + " "+act.getString(R.string.TXT_MEMBER_Privacy_Policy) + " " +act.getString( R.string.TXT_All_And)+ " ").length(), wordtoSpan.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

		// LinkMovementMethod makes the text view deliver taps to its clickable spans; without it
		// the links would not respond.
		termsLabelView.text.setMovementMethod(LinkMovementMethod.getInstance());

		termsLabelView.text.setText(wordtoSpan);

		// The box's look is restored from agreeTac so it matches the flag.
		termsLabelView.check_box.setSelected(this.agreeTac);

		//===================US--terms---------------------------
		Spannable wordtoSpan2 = new SpannableString(act.getString( R.string.TXT_MEMBER_By_Create_Account)+ " " +act.getString( R.string.TXT_MEMBER_US_Terms)+ " " +act.getString( R.string.TXT_All_And)+ " "+act.getString( R.string.TXT_MEMBER_US_Privacy_Policy));

		wordtoSpan2.setSpan(new NoLineClickSpan() {
			@Override
			public void onClick(View view) {
				urlMapping("terms",true);
			}
		}, (act.getString( R.string.TXT_MEMBER_By_Create_Account) + " ").length(), (act.getString( R.string.TXT_MEMBER_By_Create_Account) + " "+act.getString( R.string.TXT_MEMBER_US_Terms)).length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

		wordtoSpan2.setSpan(new NoLineClickSpan() {
			@Override
			public void onClick(View view) {
				urlMapping("privacy",true);
			}
		}, (act.getString( R.string.TXT_MEMBER_By_Create_Account) + " "+act.getString( R.string.TXT_MEMBER_US_Terms)+ " " +act.getString( R.string.TXT_All_And)+ " ").length(), wordtoSpan2.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

		wordtoSpan2.setSpan(new ForegroundColorSpan(act.getResources().getColor(R.color.holo_blue_light)), (act.getString( R.string.TXT_MEMBER_By_Create_Account) + " ").length(), (act.getString( R.string.TXT_MEMBER_By_Create_Account) + " "+act.getString( R.string.TXT_MEMBER_US_Terms)).length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		wordtoSpan2.setSpan(new ForegroundColorSpan(act.getResources().getColor(R.color.holo_blue_light)), (act.getString( R.string.TXT_MEMBER_By_Create_Account) + " "+act.getString( R.string.TXT_MEMBER_US_Terms)+ " " +act.getString( R.string.TXT_All_And)+ " ").length(), wordtoSpan2.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);


	}

	/**
	 * The picker dialogs and the pre-fill write these values, and update reads them. Each is null
	 * until set, except yearValue.
	 */
	String callingCodeValue;
	String nationalValue;
	String residenceValue;
	String  yearValue = "1940";
	String monthValue;
	String dateValue;
	/**
	 * Positions into each picker's list. The int default of 0 opens the day and month pickers on
	 * "1".
	 */
	int callingCodePos;
	int nationalPos;
	int residencePos;
	/**
	 * 40 matches the default "1940" because the year list begins at 1900.
	 */
	int  yearPos = 40;
	/**
	 * Selects male until the pre-fill or a tap says otherwise.
	 */
	public boolean isMale = true;


	/**
	 * The position countriesAllType reports for the code is stored as-is, and the raw code is
	 * shown on the button.
	 */
	public void updateCallingCode(String callingCode){

		callingCodePos = this.countriesAllType.getIndexForCallingCode(callingCode);
		callingCodeValue = callingCode;
		mobileCodeBtnView.btn.setText(callingCodeValue);

	}


	/**
	 * The position is stored even when it is -1. The value and button change only when the name is
	 * found, so an unknown name keeps any earlier choice.
	 */
	public void updateNationality(String Nationality){
		int index = this.countriesAllType.Nationality.indexOf(Nationality);
		nationalPos = index;

		if(index>=0){
			nationalValue = Nationality;
			nationalityBtnView.btn.setText(nationalValue);

		}
	}

	/**
	 * Same rule as updateNationality, checked against the Country list.
	 */
	public void updateResidence(String residence){
		int index = this.countriesAllType.Country	.indexOf(residence);
		residencePos = index;

		if(index>=0){
			residenceValue = residence;
			residenceBtnView.btn.setText(residenceValue);

		}

	}

	/**
	 * Expects year-month-day split by "-". Month and day are re-parsed to drop leading zeros, for
	 * example "1985-03-07" gives "1985", "3", "7". The year is kept as written. The pickers' start
	 * positions are set to the same date.
	 */
	public void updateDOB(String dobString){
		String[] dobArray =	dobString.split("-");
		if(dobArray.length == 3){
			yearValue = dobArray[0];
			monthValue = dobArray[1];
			monthValue =""+ Integer.parseInt(monthValue);
			dateValue = dobArray[2];
			dateValue = Integer.parseInt(dateValue)+"";
			// Positions follow the picker lists. For "1985-03-07", yearPos is 85, monthPos is 2
			// and datePos is 6.
			yearPos = Integer.parseInt(yearValue) - 1900;
			monthPos = Integer.parseInt(monthValue) - 1;
			datePos = Integer.parseInt(dateValue) - 1;


		}
	}


	/**
	 * "terms" opens TermsAndConditionActivity and "privacy" opens PrivacyActivity. With uSTerms
	 * set, the intent also carries isUs=true. The activity starts only when an intent was made.
	 */
	public void urlMapping(String url,boolean uSTerms){
		Intent i = null;
		if(url.equals("terms")){
			 i = new Intent(act, TermsAndConditionActivity.class);
		}else if(url.equals("privacy")){
			i = new Intent(act, PrivacyActivity.class);
		}
		if(uSTerms){
			 Bundle bundle = new Bundle();
			bundle.putBoolean("isUs",true);
			i.putExtras(bundle);
		}
		if(i!=null)
			act.startActivity(i);
	}


	/**
	 * Overwrites the account's fields with the current form, even when that is an empty string or
	 * a null for a picker never used. Birth fields stay strings, for example "7", "3" and "1985",
	 * and sex becomes "M" or "F".
	 */
	public void update(){
		App.me.regAccount.email = emailTextView.edit_input.getText().toString();
		App.me.regAccount.countryCode = callingCodeValue;
		App.me.regAccount.mobile = mobileTextView.edit_input.getText().toString();
		App.me.regAccount.password =  passwordTextView.edit_input.getText().toString();
		App.me.regAccount.passwordConfirm = confirmPasswordTextView.edit_input.getText().toString();
		App.me.regAccount.nationality = nationalValue;
		  App.me.regAccount.residence = residenceValue;
		  App.me.regAccount.firstName = firstNameTextView.edit_input.getText().toString();
		  App.me.regAccount.lastName = lastNameTextView.edit_input.getText().toString();
		  App.me.regAccount.birthDay = dateValue;
		  App.me.regAccount.birthMonth = monthValue;
		  App.me.regAccount.birthYear = yearValue;
		  App.me.regAccount.sex = isMale?"M":"F";
 		  App.me.regAccount.agreeTerms = agreeTac;
		  App.me.regAccount.agreePromos = isPromo;

	}

	/**
	 * Keeps the two boxes exclusive, so exactly one shows as selected.
	 */
	public void setGender(){
		if(isMale){
			maleBtnView.check_box.setSelected(true);
			femaleBtnView.check_box.setSelected(false);
		}else{
			maleBtnView.check_box.setSelected(false);
			femaleBtnView.check_box.setSelected(true);
		}
	}

	/**
	 * Returns a full-width horizontal row that is not yet attached. The caller adds its children
	 * and then adds the row to root.
	 */
	public LinearLayout addRowContainer(){
		LinearLayout rowContainer = new LinearLayout( act);
		rowContainer.setOrientation( LinearLayout.HORIZONTAL);
		rowContainer.setLayoutParams(new  LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		return rowContainer;
	}


	/**
	 * The range is inclusive and returned as strings: getNumList(1, 12) gives "1" to "12", twelve
	 * entries. If from is greater than to, the array is empty, and toSelect ignores an empty list.
	 */
	public String[] getNumList(int from, int to){
		ArrayList<String> array = new ArrayList<String>();
		for(;from<=to;from++){
			array.add(from+"");
		}
		return array.toArray(new String[array.size()]) ;
	}

	ArrayList<CallingCode> CallingCodes;

	/**
	 * Items read as the code followed by the name in brackets. Removing an entry steps i back so
	 * the next one is not skipped. Afterwards CallingCodes matches the returned array index for
	 * index, which the CALL_CODE Done handler relies on.
	 */
	public String[] getCallingCode(){
		CallingCodes = this.countriesAllType.CallingCodes;
		ArrayList<String> array = new ArrayList<String>();
		for(int i =0;i<CallingCodes.size();i++){
			if(CallingCodes.get(i).CallingCode.toString().equals("")){
			 CallingCodes.remove(i--);
			}else{
			array.add(CallingCodes.get(i).CallingCode+"("+CallingCodes.get(i).Name+")");
			}
		}
		return array.toArray(new String[array.size()]) ;
	}

	ArrayList<String> Nationality;

	/**
	 * Stores the list in Nationality and copies it one to one, so the NATIONAL Done handler can
	 * index Nationality with the picker's position.
	 */
	public String[] getCountryList(){
		Nationality = this.countriesAllType.Nationality;
		ArrayList<String> array = new ArrayList<String>();
		for(int i =0;i<Nationality.size();i++){
			array.add( Nationality.get(i).toString());
		}
		return array.toArray(new String[array.size()]) ;
	}
	ArrayList<String> Country;


	public String[] getResidenceList(){
		// Stores the list in Country. Null entries are left out of the returned array, so the
		// RESIDENCE Done handler reads the value from that array, not from Country.
		Country = this.countriesAllType.Country;
		ArrayList<String> array = new ArrayList<String>();
		for(int i =0;i<Country.size();i++){
			if(Country.get(i) !=null)
				array.add(Country.get(i).toString());
		}
	
		return array.toArray(new String[array.size()]) ;
	}




	/**
	 * Same as the five-argument form with Done enabled.
	 */
	public void toSelect(final String[] displayList,String title,final int tempValue, final int type){
		toSelect(displayList, title, tempValue, type, true);
	}

	/**
	 * tempValue tracks the live position of whichever dialog is open. datePos and monthPos are the
	 * day and month picker positions.
	 */
	int tempValue , datePos, monthPos;
	/**
	 * Shows a titled dialog with a NumberPicker over displayList and Done and Cancel buttons. Done
	 * stores the position and value for the given type, updates its button and closes. With
	 * clickable false, Done has no handler and only Cancel closes the dialog.
	 */
	public void toSelect(final String[] displayList,String title,final int tempValue, final int type, boolean clickable){
		// A null or empty list opens no dialog and leaves all values unchanged.
		if( displayList == null || displayList.length == 0)
			return;


		this.tempValue = tempValue;
		final Dialog dialog = new Dialog(act);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);


		dialog.setContentView(R.layout.part_diolog_picker);
		LinearLayout root = dialog.findViewById(R.id.root);
		 TextViewItem titleView = new TextViewItem(act, root, title);
		titleView.text.setTextSize(16);
		titleView.text.setGravity(Gravity.CENTER);

		NumberPicker numberPicker = new NumberPicker(act);
		root.addView(numberPicker);
		ButtonViewItem doneBtn = new ButtonViewItem( act, root, act.getString( R.string.TXT_ALL_Done));
		ButtonViewItem cancelBtn = new ButtonViewItem(act, root, act.getString( R.string.TXT_ALL_Cancel));
		cancelBtn.setStyle(ButtonViewItem.GREY);


		// Blocks focus on the picker's inner edit field, so values are chosen by scrolling, not
		// typing.
		numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		// Min and max are set before the displayed values because NumberPicker needs the array to
		// cover the whole min-to-max range. A max of length minus one gives one position per
		// entry.
		numberPicker.setMinValue(0);
		numberPicker.setMaxValue(displayList.length-1);
		numberPicker.setDisplayedValues(displayList);
		// tempValue is a stored position. Values not found in the list were stored as -1, which
		// the picker turns into one of its own, so tempValue takes the position it shows.
		numberPicker.setValue(tempValue);
		this.tempValue = numberPicker.getValue();
		// Scrolling writes the outer field. The final parameter holds only the starting position.
		numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {

				SignUpManager.this.tempValue = newVal;


			}
		});
		if(clickable){
		doneBtn.getView().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				switch(type){
				case CALL_CODE:

					// Indexes CallingCodes, which getCallingCode filled while building
					// displayList, so the position points at the same entry that was shown.
					callingCodePos = SignUpManager.this.tempValue;
					callingCodeValue = CallingCodes.get(SignUpManager.this.tempValue).CallingCode;
					mobileCodeBtnView.btn.setText(CallingCodes.get(SignUpManager.this.tempValue).CallingCode);
					break;
				case NATIONAL:
					nationalPos = SignUpManager.this.tempValue;
					nationalValue =  Nationality.get(SignUpManager.this.tempValue);
					nationalityBtnView.btn.setText(Nationality.get(SignUpManager.this.tempValue));
					
					


					break;
				case RESIDENCE:

					residencePos = SignUpManager.this.tempValue;
					// Residence reads from displayList, the array shown in the picker.
					residenceValue = displayList[SignUpManager.this.tempValue];
					residenceBtnView.btn.setText(displayList[SignUpManager.this.tempValue]);

					break;
				case DATE:
					datePos = SignUpManager.this.tempValue;
					dateValue = displayList[SignUpManager.this.tempValue];
					dateBtnView.btn.setText(displayList[SignUpManager.this.tempValue]);


					break;
				case MONTH:
					monthPos = SignUpManager.this.tempValue;
					monthValue = displayList[SignUpManager.this.tempValue];
					monthBtnView.btn.setText(displayList[SignUpManager.this.tempValue]);


					break;
				case YEAR:
					yearPos = SignUpManager.this.tempValue;
					yearValue = displayList[SignUpManager.this.tempValue];
					yearBtnView.btn.setText(displayList[SignUpManager.this.tempValue]);
					break;
				}
				// Closes only after the value, position and button are updated.
				dialog.dismiss();

			}
		});
		}

		// Cancel changes no stored value. tempValue keeps the last scrolled position, but the next
		// toSelect resets it.
		cancelBtn.getView().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();

			}
		});
		dialog.show();



	}

	/**
	 * Returns the inflated form, which is set once the constructor finishes.
	 */
	public  View getView() {
		return self;
	}


}
