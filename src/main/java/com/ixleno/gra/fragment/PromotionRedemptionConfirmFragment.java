/*
 * Shows a confirmation screen for redeeming one promotion option with a loyalty card. The
 * promotion, chosen option, card and an optional address ID are read from the host activity's
 * intent, and the screen is built as rows of point figures, optional consent checkboxes and two
 * buttons. An optional coupon is checked with a GET request; a verified coupon lowers the shown
 * total, and the edit button clears it again. Confirming checks consents, asks for the password in
 * a dialog and posts it, and only a "Success" reply submits the redemption. A successful
 * redemption logs analytics and returns home, while running out of password attempts logs the user
 * out and restarts at login.
 */
package com.ixleno.gra.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.AppEventsLogger;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garmerel.androidbase.util.network.ServerTaskManager;
import com.ixleno.gra.R;
import com.ixleno.gra.activity.HomeActivity;
import com.ixleno.gra.activity.LandingActivity;
import com.ixleno.gra.app.App;
import com.ixleno.gra.app.Notification;
import com.ixleno.gra.app.ServerLink;
import com.ixleno.gra.model.Card;
import com.ixleno.gra.model.Coupon;
import com.ixleno.gra.model.Promotion;
import com.ixleno.gra.model.PromotionLine;
import com.ixleno.gra.network.GRAServerTaskListener;
import com.ixleno.gra.widget.ButtonViewItem;
import com.ixleno.gra.widget.CheckBoxItem;
import com.ixleno.gra.widget.LineViewItem;
import com.ixleno.gra.widget.NoLineClickSpan;
import com.ixleno.gra.widget.PasswordView;
import com.ixleno.gra.widget.PointRowViewItem;
import com.ixleno.gra.widget.RedeemCouponRow;
import com.ixleno.gra.widget.TextViewItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The fields are shared by the click listeners and server callbacks below, so they hold the
 * screen's live state between user actions rather than being rebuilt per request.
 */
public class PromotionRedemptionConfirmFragment extends GRAFragment {
	TextViewItem headerView;
	PointRowViewItem currentPointRow, totalPointRow, promotionPriceRow, remainPointRow;
	/**
	 * These three rows are created only when targetOption.gamingRelated() is true, so they are
	 * null otherwise; every use of them in this class sits behind that same check.
	 */
	CheckBoxItem AgeTermView, NotMuslimTermView, AgreementTermView;
	ButtonViewItem confirmBtnView, cancelBtnView;
	LinearLayout layout_container;
	LineViewItem line1;
	Card targetCard;
	Promotion target;
	PromotionLine targetOption;
	/**
	 * This is an optional intent extra. When it is present, it is sent with the redemption after
	 * passing through formatInteger.
	 */
	String AddressID;
	RedeemCouponRow redeemCouponRow;
	/**
	 * This is set only by a successful coupon check and reset to null by the coupon edit button.
	 * While it is non-null, confirmRedemption adds CouponID and CouponValue to the request.
	 */
	Coupon coupon;

    /**
     * These are the consent flags toggled by the checkbox rows, and they start false. For a
     * gaming-related option, all three must be true before the password prompt can open.
     */
    public boolean ageTerm;
    public boolean notMuslimTerm;
    public boolean agreementTerm;

    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_base, container, false);
		super.onCreateView(inflater, container, savedInstanceState);


		layout_container = rootView.findViewById(R.id.layout_container);
		
		// Each model arrives as a JSON string extra and is rebuilt with Gson, so a missing extra
		// yields null here. The target, targetOption and targetCard extras must be present,
		// because init and setview use targetOption and targetCard without null checks.
		String targetString = this.getFragmentActivity().getIntent().getStringExtra("target");
		target = new Gson().fromJson(targetString, new TypeToken<Promotion>(){}.getType());
		AddressID = this.getFragmentActivity().getIntent().getStringExtra("AddressID");
		String targetOptionStr = this.getFragmentActivity().getIntent().getStringExtra("targetOption");
		targetOption = new Gson().fromJson(targetOptionStr, new TypeToken<PromotionLine>(){}.getType());
		
		String targetCardStr = this.getFragmentActivity().getIntent().getStringExtra("targetCard");
		targetCard = new Gson().fromJson(targetCardStr, new TypeToken<Card>(){}.getType());
		
		// setview sets text and sizes on the items that init creates, and both rely on the models
		// parsed above. The order, parse then init then setview, therefore cannot change.
		init();
		setview();
		return rootView;
	}
	
	public void init() {
		headerView = new TextViewItem(getFragmentActivity(), layout_container, getFragmentActivity().getString(R.string.TXT_PROMO_Your_Redemption));
		line1 = new LineViewItem(getFragmentActivity(), layout_container);
        promotionPriceRow = new PointRowViewItem(getFragmentActivity(), layout_container);
		redeemCouponRow = new RedeemCouponRow(getFragmentActivity(), layout_container);
		totalPointRow = new PointRowViewItem(getFragmentActivity(), layout_container);
		currentPointRow = new PointRowViewItem(getFragmentActivity(), layout_container);
		remainPointRow = new PointRowViewItem(getFragmentActivity(), layout_container);

        // The consent checkboxes are built only for gaming-related options; other options go
        // straight from confirm to the password prompt.
        if (targetOption.gamingRelated()) {
            AgeTermView = new CheckBoxItem(getFragmentActivity(), layout_container, getFragmentActivity().getString(R.string.TXT_REDEEM_Age_Agreement), R.drawable.checkbox_tick);
            NotMuslimTermView = new CheckBoxItem(getFragmentActivity(), layout_container, getFragmentActivity().getString(R.string.TXT_REDEEM_Non_Muslim_Agreement), R.drawable.checkbox_tick);
            AgreementTermView = new CheckBoxItem(getFragmentActivity(), layout_container, getFragmentActivity().getString(R.string.TXT_REDEEM_TNC_Agreement), R.drawable.checkbox_tick);
        }
		confirmBtnView = new ButtonViewItem(getFragmentActivity(), layout_container, getString(R.string.TXT_PROMO_Redeem_Confirm));
		cancelBtnView = new ButtonViewItem(getFragmentActivity(), layout_container, getString(R.string.TXT_ALL_Cancel));
		cancelBtnView.setStyle(ButtonViewItem.GREY);
		
		currentPointRow.txt_label.setTypeface(Typeface.DEFAULT_BOLD);
		totalPointRow.txt_label.setTypeface(Typeface.DEFAULT_BOLD);
		promotionPriceRow.txt_label.setTypeface(Typeface.DEFAULT_BOLD);
		remainPointRow.txt_label.setTypeface(Typeface.DEFAULT_BOLD);

        if (targetOption.gamingRelated()) {
            AgeTermView.getView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click flips the flag and mirrors it onto the checkbox's selected state.
                    // The confirm button reads the flag, not the view.
                    ageTerm = !ageTerm;
                    AgeTermView.check_box.setSelected(ageTerm);
                }
            });

            NotMuslimTermView.getView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    notMuslimTerm = !notMuslimTerm;
                    NotMuslimTermView.check_box.setSelected(notMuslimTerm);
                }
            });

            AgreementTermView.getView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    agreementTerm = !agreementTerm;
                    AgreementTermView.check_box.setSelected(agreementTerm);
                }
            });
        }
		confirmBtnView.getView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
                // Each missing consent shows the same mandatory-terms message and returns, so the
                // password dialog opens only once all three are ticked.
                if (targetOption.gamingRelated()) {
                    if (!ageTerm) {
                        showMsg(R.string.TXT_MEMBER_Terms_Madatory);
                        return;
                    }
                    if (!notMuslimTerm) {
                        showMsg(R.string.TXT_MEMBER_Terms_Madatory);
                        return;
                    }
                    if (!agreementTerm) {
                        showMsg(R.string.TXT_MEMBER_Terms_Madatory);
                        return;
                    }
                }
                // With no card, the confirm click does nothing after the consent checks.
                if (targetCard != null) {
                    checkPasswordAlert(targetCard);
                }
			}
		});
		
		cancelBtnView.getView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Cancel acts like the system back action and sends no request.
				getFragmentActivity().onBackPressed();
			}
		});

		// setup clickable enter coupon span
		Spannable spannable = new SpannableString( getString(R.string.TXT_Coupon_Code_Hin1) + " " + getString(R.string.TXT_Coupon_Code_Hin2));
		// Both spans cover only the second hint string. They start after the first hint plus its
		// space and end at the full text length. For example, a 5-character first hint and an
		// 8-character second hint give a span from 6 to 14.
		spannable.setSpan(new NoLineClickSpan() {
	        @Override
	        public void onClick(View widget) {
	        	redeemCouponRow.showInputCoupon();
	        }
	    }, (getString(R.string.TXT_Coupon_Code_Hin1) + " ").length(), (getString(R.string.TXT_Coupon_Code_Hin1) + " " + getString(R.string.TXT_Coupon_Code_Hin2)).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.holo_blue_light)), (getString(R.string.TXT_Coupon_Code_Hin1) + " ").length(), (getString(R.string.TXT_Coupon_Code_Hin1) + " " + getString(R.string.TXT_Coupon_Code_Hin2)).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // LinkMovementMethod is what lets the click span inside the hint receive taps.
        redeemCouponRow.hintView.setMovementMethod(LinkMovementMethod.getInstance());
        redeemCouponRow.hintView.setText(spannable);
        // Apply sends the typed code for checking; the rows change only if the server accepts it.
        redeemCouponRow.applyBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
            validateCouponCode();
			}
    	});
        redeemCouponRow.editButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				redeemCouponRow.showInputCoupon();
				// Editing the coupon restores the full point requirement and the coupon-free
				// remainder. It also clears coupon, so confirmRedemption stops sending CouponID
				// and CouponValue.
				int pointRequired = Integer.parseInt(App.me.inStringRemoveSymbol(targetOption.pointRequire(targetCard
						.currencyCode())));
				// The total is reset to the plain integer from the parsed requirement, so any
				// formatting the pointRequire text had is not kept here, unlike in setview.
				totalPointRow.txt_point.setText(""
						+ (pointRequired));
				
				remainPointRow.txt_point.setText(targetOption.pointUsingCard(targetCard));
				coupon = null;
			}
    	});
	}
	
	/**
	 * This fills every row for the card's currency. The price and total both start at the option's
	 * full point requirement. Current points come from the card, and the remainder comes from
	 * pointUsingCard, which does not account for any coupon.
	 */
	public void setview() {
		headerView.text.setTextSize(18);
        if (targetOption.gamingRelated()) {
            AgeTermView.text.setTextSize(14);
            NotMuslimTermView.text.setTextSize(14);
            AgreementTermView.text.setTextSize(14);
        }
		totalPointRow.txt_label.setText(getString(R.string.TXT_App_Total));
		currentPointRow.txt_label.setText(getString(R.string.TXT_PROMO_Point_Current));
		promotionPriceRow.txt_label.setText(targetOption.name());
		remainPointRow.txt_label.setText(getString(R.string.TXT_PROMO_Point_After));
		promotionPriceRow.txt_point.setText(targetOption.pointRequire(targetCard.currencyCode()));
		totalPointRow.txt_point.setText(targetOption.pointRequire(targetCard.currencyCode()));
		// updatePoints, when non-null, takes priority over point() as the card's current balance.
		currentPointRow.txt_point.setText(targetCard.updatePoints != null ? targetCard.updatePoints : targetCard.point());
		remainPointRow.txt_point.setText(targetOption.pointUsingCard(targetCard));
		currentPointRow.txt_currency.setText(targetCard.currencyCode());
		totalPointRow.txt_currency.setText(targetCard.currencyCode());
		promotionPriceRow.txt_currency.setText(targetCard.currencyCode());
		remainPointRow.txt_currency.setText(targetCard.currencyCode());
		remainPointRow.setContainer();
	}
	
	/**
	 * This builds a password dialog from the part_alert_input layout. Done sends the typed text to
	 * checkPassword and logs a tracking event, while Back only closes the dialog; neither button
	 * changes the consent flags or the coupon.
	 */
	public void checkPasswordAlert(final Card card){
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        // The soft keyboard is set to stay hidden on the activity window before the dialog is
        // built.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View dialogView = inflater.inflate(R.layout.part_alert_input, (ViewGroup)getView(), false);
        
        TextView titleView = dialogView.findViewById(R.id.title);
        TextView subTitleView = dialogView.findViewById(R.id.subTitle);
        final PasswordView editText = dialogView.findViewById(R.id.input);
        titleView.setText(getString(R.string.TXT_MEMBER_Password));
        subTitleView.setText(getString(R.string.TXT_MEMBER_Input_Password));

        builder.setView(dialogView);

        builder.setPositiveButton(getString(R.string.TXT_ALL_Done), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	// checkPassword runs first and may return without a request when checkInputValue
            	// reports the input. The tracking event is logged in every case.
            	checkPassword(editText.getText().toString(), card);
                App.me.trackEvent("ChooseRewardsCard_input_password");
                dialog.cancel();
            }
        });

        builder.setNegativeButton(getString(R.string.TXT_ALL_Back), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.show();
    }
	
	/**
	 * This sends the typed code together with the option ID, its point ID for the card's currency,
	 * the card ID and the full point requirement as request parameters. Whether the row shows a
	 * discount or an error depends on the server's reply.
	 */
	public void validateCouponCode(){
		// A true result from checkInputValue means the code field failed the check, so no request
		// is sent.
		if (checkInputValue(redeemCouponRow.inputView.getText()
				.toString(), R.string.TXT_Coupon_Code))
			return;

		HashMap<String, String> params = App.me.serverParams();
		params.put("Code", redeemCouponRow.inputView.getText().toString());
		params.put("PromoLineID", targetOption.identifier());
		params.put("PromoPointID", targetOption.pointId(targetCard.currencyCode()));
		params.put("cardID", targetCard.identifier());
		params.put("Point",
				targetOption.pointRequire(targetCard.currencyCode()));

		new ServerTaskManager().startGet(ServerLink.SERVER_PREFIX
				+ ServerLink.COUPON_CODE_VERIFY, params,
				new GRAServerTaskListener() {
					@Override
					public void onStart() {
						super.onStart();
						showLoading();
					}

					@Override
					public void onSuccess(String responseString) {
						try {
							hideLoading();
							// json is the parsed response held by the listener. It is
							// re-serialised and read back as a Coupon so its fields map onto the
							// model.
							String couponStr = new Gson().toJson(json);
							coupon = new Gson().fromJson(couponStr, new TypeToken<Coupon>(){}.getType());
							if (coupon != null) {

								// For example, a requirement of 500 and a couponDiscount that
								// formats to 100 make the total row show 400. The remaining row is
								// not derived from that total; it comes from
								// pointUsingCardAndCoupon instead.
								int pointRequired = Integer.parseInt(App.me.inStringRemoveSymbol(targetOption.pointRequire(targetCard.currencyCode()))); 
								int couponValue =  Integer.parseInt(App.me.formatInteger(coupon.couponDiscount));
								
								totalPointRow.txt_point.setText(""
										+ (pointRequired - couponValue));
										
								redeemCouponRow.showPromoContainer();
								redeemCouponRow.showCouponDiscount("-" + App.me.formatInteger(coupon.couponDiscount), targetCard.currencyCode());
								remainPointRow.txt_point.setText(targetOption
										.pointUsingCardAndCoupon(targetCard, coupon.couponDiscount));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onError(String errorID, String errorCode,
							String error) {
						hideLoading();
						// A server Message, when present, replaces the error hint text. The hint
						// is made visible either way, so without a Message it shows its previous
						// text.
						if (json != null) {
							if (json.get("Message") != null) {
								redeemCouponRow.errorHintView.setText(json.get("Message").toString());
							}
						}
						redeemCouponRow.errorHintView.setVisibility(View.VISIBLE);
					}
				});
	}
	
	/**
	 * This posts the password to the login-verify endpoint. Only a Value of exactly "Success"
	 * leads on to confirmRedemption; any other value ends silently after the loading indicator is
	 * hidden.
	 */
	public void checkPassword(String password, final Card card) {

		if (checkInputValue(password, R.string.TXT_MEMBER_Password))
			return;

		HashMap<String, String> params = App.me.serverParams();
		params.put("password", password);

		new ServerTaskManager().startPost(ServerLink.SERVER_PREFIX
				+ ServerLink.LOGIN_VERIFY, params, new GRAServerTaskListener() {
			@Override
			public void onStart() {
				super.onStart();
				showLoading();
			}

			@Override
			public void onSuccess(String responseString) {
				try {
					hideLoading();
					// A missing Value key throws inside the try and is only printed, so no
					// redemption follows.
					if (json.get("Value").toString().equals("Success")) {
						confirmRedemption();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError(String errorID, String errorCode, String error) {
				hideLoading();
					// Attempts left arrive under ModelState.Noofattemptleft. That value is
					// re-serialised and read as a list whose first entry must parse as an integer
					// (a number arrives as e.g. "2.0", which formatInteger turns into "2").
					if (json.get("ModelState") != null) {
						String modelStateStr = new Gson()
								.toJson(json.get("ModelState"));
						HashMap<String, Object> ModelState = new Gson()
								.fromJson(modelStateStr,
										new TypeToken<HashMap<String, Object>>() {
										}.getType());
						if (ModelState != null) {
							if (ModelState.get("Noofattemptleft") != null) {
								String noOfAttemptStr = new Gson()
										.toJson(ModelState.get("Noofattemptleft"));
								ArrayList<String> noOfAttempt = new Gson()
										.fromJson(noOfAttemptStr,
												new TypeToken<ArrayList<String>>() {
												}.getType());

								if (noOfAttempt != null) {

									// attemptsLeft is taken from the first list entry. A value of
									// zero or below ends the session; a positive value leaves the
									// user on this screen to try again.
									if (noOfAttempt.size() > 0) {
										for (int i = 0; i < noOfAttempt.size(); i++) {
											int attemptsLeft = Integer
													.valueOf(App.me.formatInteger(noOfAttempt.get(0)
															.toString()));
											// no attempts left: log out and restart at the login screen
											if (attemptsLeft <= 0) {
												// Before reloadApp restarts at login, the session is
												// cleared, filter listeners are notified, the search
												// text and category are reset, and the cached
												// promotions are emptied.
												App.me.logout();
												App.me.sendNotification(Notification.kNotificationFilterChanged);
												App.me.currentFilter.searchText = "";
												App.me.currentFilter.selectedCategory = null;
												App.me.allPromos = new ArrayList<Promotion>();
												reloadApp();
												break;
											}
										}
									}
								}
							}
						}
					}
					// This message is shown on every error path, including after a logout. A null
					// error falls back to the generic load-error text.
					showMsg(error == null ? getString(R.string.TXT_MSG_Load_Error)
							: error);

			}
		});

	}
	
	/**
	 * This opens LandingActivity with CLEAR_TOP and the extras action=goLogin and appLoaded=1,
	 * then finishes the host activity so back cannot return to this screen.
	 */
	public void reloadApp() {
    	Intent mainIntent = new Intent(getFragmentActivity(), LandingActivity.class);
    	mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	Bundle extras = new Bundle();
        extras.putString("action", "goLogin");
        extras.putString("appLoaded", "1");
        mainIntent.putExtras(extras);
        getFragmentActivity().startActivity(mainIntent);
        getFragmentActivity().finish();
    }
	
	/**
	 * This builds the redemption request from the option, the card and the selected country.
	 * CouponID and CouponValue are added only while a verified coupon is held, and AddressID only
	 * when the intent supplied one. The same tracking map is used for the tap event here and the
	 * success event later.
	 */
	public void confirmRedemption(){
		HashMap<String, String> params = App.me.serverParams();
		params.put("promoLineID", targetOption.identifier());
		params.put("cardID", targetCard.identifier());
		// The current filter must have a selected country, since its country code is read here
		// without a check.
		params.put("countryCode", App.me.currentFilter.selectedCountry.countryCode);
		if (coupon != null) {
			params.put("CouponID", App.me.formatInteger(coupon.couponID));
			params.put("CouponValue", App.me
					.formatInteger(coupon.couponDiscount));
		}
		if (AddressID != null) {
			params.put("AddressID", App.me.formatInteger(AddressID));
		}
		
		final HashMap<String, String> dataTracker = new HashMap<String, String>();
		dataTracker.put("childid", App.me.formatInteger(targetOption.identifier()));
		dataTracker.put("dealname", targetOption.name());
		// A missing currency or category is logged as an empty string, so the tracking map never
		// holds null.
		dataTracker.put("dealcurrency", App.me.currentFilter.selectedCurrency != null ? App.me.currentFilter.selectedCurrency.get("CurrencyCode").toString() : "");
		dataTracker.put("dealcategory", App.me.currentFilter.selectedCategory != null ? App.me.currentFilter.selectedCategory.name() : "");
		App.me.trackEvent("YourRedemption_tap_confirm",dataTracker);
		new ServerTaskManager().startPost(ServerLink.SERVER_PREFIX
				+ ServerLink.REDEEM, params, new GRAServerTaskListener() {
			@Override
			public void onStart() {
				super.onStart();
				showLoading();
			}

			@Override
			public void onSuccess(String responseString) {
				try {
					hideLoading();
					
					// A purchase event is logged with the option ID, the category and the option
					// name before the server response fields are read.
					Bundle parameters = new Bundle();
					parameters.putString("fb_content_id", App.me.formatInteger(targetOption.identifier()));
					parameters.putString("fb_content_type", App.me.currentFilter.selectedCategory != null ? App.me.currentFilter.selectedCategory.name() : "");
					parameters.putString("fb_description", targetOption.name());
					AppEventsLogger logger = AppEventsLogger.newLogger(getFragmentActivity());
					logger.logEvent("fb_mobile_purchase", parameters);
					
					try{
						// String.valueOf turns a missing field into the text "null". If Points
						// does not parse as a double, the inner catch skips the analytics hit, and
						// the success dialog still shows.
						String redemptionCode = String.valueOf(json.get("RedemptionCode"));
						Double points = Double.valueOf(String.valueOf(json.get("Points")));
						String promotionID = String.valueOf(json.get("PromotionID"));
						String promotionName = String.valueOf(json.get("PromotionName"));
						String categoryName = String.valueOf(json.get("Category"));
						 Product product = new Product()
				               .setId(promotionID)
				               .setName(promotionName)
				               .setCategory(categoryName)
				               .setPrice(points)
				               .setQuantity(1);

						 	// Revenue, tax and shipping are sent as zero with an empty coupon
						 	// code, while the redeemed points go in as the product price.
						 	ProductAction productAction = new ProductAction(ProductAction.ACTION_PURCHASE)
					               .setTransactionId(redemptionCode)
					               .setTransactionRevenue(0)
					               .setTransactionTax(0)
					               .setTransactionShipping(0)
					               .setTransactionCouponCode("");
						 	HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder()
				               .addProduct(product)
				               .setProductAction(productAction);
						 	
						 	
						 	Tracker t = App.me.getTracker(App.TrackerName.APP_TRACKER);
						 	t.setScreenName("transaction");
				                
				            // Send the transaction data with the screen view.
				            t.send(builder.build());
					}
					catch(Exception e){
						e.printStackTrace();
					}
					App.me.trackEvent("YourRedemption_Success",dataTracker);
					// The dialog is not cancelable, so the user must tap Back. Back starts
					// HomeActivity and finishes the current activity.
					AlertDialog.Builder builder = new AlertDialog.Builder(me()
							.getActivity());
					builder.setCancelable(false);

					builder.setMessage(getString(R.string.TXT_PROMO_Redeem_Success));
					
		    		builder.setPositiveButton(getString(R.string.TXT_ALL_Back), new DialogInterface.OnClickListener() {
	        		     @Override
	        		     public void onClick(DialogInterface dialog, int id) {	     
	        		    	 Intent mainIntent = new Intent(getFragmentActivity(),HomeActivity.class);	
	     					getFragmentActivity().startActivity(mainIntent);
	     					getFragmentActivity().finish();
	        		         dialog.dismiss();
	        		     }
	        		 });
					builder.show();
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError(String errorID, String errorCode, String error) {
				hideLoading();

				// No retry is offered. The user sees the server error, or the generic load-error
				// text, and stays on this screen.
				showMsg(error == null ? getString(R.string.TXT_MSG_Load_Error)
						: error);
			}
		});
	}
	
	 @Override
     public void onResume() {
         super.onResume();
     }
	 
	 private void sendEcommerce(){
		 // Create a product.
		 	Product product = new Product()
	               .setId("P12345")
	               .setName("Android Warhol T-Shirt")
	               .setCategory("Apparel/T-Shirts")
	               .setBrand("Google")
	               .setVariant("black")
	               .setPrice(29.2)
	               .setCouponCode("APPARELSALE")
	               .setQuantity(1);
		 
	        // Create a product action.
	        ProductAction productAction = new ProductAction(ProductAction.ACTION_PURCHASE)
        .setTransactionId("T12345")
        .setTransactionAffiliation("")
        .setTransactionRevenue(37.39)
        .setTransactionTax(2.85)
        .setTransactionShipping(5.34)
        .setTransactionCouponCode("SUMMER2013");
	        
	        HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder()
	               .addProduct(product)
	               .setProductAction(productAction);
	        
	        
	     // Get tracker.
	        Tracker t = ((App) getActivity().getApplication()).getTracker(
	            App.TrackerName.APP_TRACKER);
	        // Set screen name.
	        t.setScreenName("transaction");
	                
	        // Send the transaction data with the screen view.
	        t.send(builder.build());
	 }
	 
	 private void sendDataTrackers(Map<String, String> dataMap){
	     Tracker appTracker = App.me.getTracker(App.TrackerName.APP_TRACKER);
	     Tracker ecommerceTracker = App.me.getTracker(App.TrackerName.ECOMMERCE_TRACKER);
	     appTracker.send(dataMap);
	     ecommerceTracker.send(dataMap);
	     
	 }
}
