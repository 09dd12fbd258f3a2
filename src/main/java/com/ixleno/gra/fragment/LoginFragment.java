/*
 * Drives a two-tab screen for logging in or registering. It swaps a login view, a sign-up type
 * view or a sign-up form into one container, and sends each form to the server through listeners
 * that show and hide a loading state. Login and both registration paths first get a reCAPTCHA
 * token from the static client on LandingActivity and post it with the form values. Registration
 * then goes through an OTP delivery choice, the sign-up form and, for mobile OTP, a code dialog,
 * while Facebook login falls back to a prefilled form when the server answers 404. Registration
 * data lives in App.me.regAccount, which the card lookup and the Facebook callback fill before
 * signUp validates and sends it.
 */
package com.ixleno.gra.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.facebook.AppEventsLogger;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.google.android.gms.common.api.ApiException;
import com.google.android.recaptcha.RecaptchaAction;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garmerel.androidbase.util.Common;
import com.garmerel.androidbase.util.network.ServerTaskManager;
import com.ixleno.gra.R;
import com.ixleno.gra.activity.LandingActivity;
import com.ixleno.gra.activity.SetNewPasswordActivity;
import com.ixleno.gra.app.App;
import com.ixleno.gra.app.Notification;
import com.ixleno.gra.app.ServerLink;
import com.ixleno.gra.manager.LoginManager;
import com.ixleno.gra.manager.SignUpManager;
import com.ixleno.gra.manager.SignUpTypeSelectionManager;
import com.ixleno.gra.model.Account;
import com.ixleno.gra.model.DropDownList;
import com.ixleno.gra.network.GRAServerTaskListener;
import com.ixleno.gra.util.StringUtils;
import com.ixleno.gra.widget.ButtonViewItem;
import com.ixleno.gra.widget.EditTextViewItem;
import com.ixleno.gra.widget.TabViewItem;
import com.ixleno.gra.widget.TextViewItem;

import java.util.HashMap;

/**
 * Relies on its superclass chain for rootView, stm, showLoading, hideLoading, showMsg,
 * checkInputValue and the FBLogin and onNotificationReceive hooks it overrides.
 */
public class LoginFragment extends GRAFBFragment {

    /**
     * Indicators under the two tabs. After each switch one is VISIBLE and the other INVISIBLE, so
     * the indicator row keeps its layout space.
     */
    ImageView indi_login;
    ImageView indi_signup;
    ScrollView containerScrollView;

    LinearLayout layout_tab;
    LinearLayout layout_indicator;
    /**
     * Holds one child at a time: the login view, the sign-up type view or the sign-up form. Each
     * switch calls removeAllViews before adding.
     */
    LinearLayout layout_container;

    LoginManager loginManager;
    /**
     * Unlike the other two managers, which init builds once and reuses, this one is rebuilt in
     * each toSignupStep2. Every form opened there gets the countries list held at that moment.
     */
    SignUpManager signUpManager;
    SignUpTypeSelectionManager signUpTypeSelectionManager;
    /**
     * Stays null until loadCountries succeeds, and keeps its old value on an error. A sign-up form
     * opened before the reply arrives is built with null.
     */
    public DropDownList countriesAllType;

    /**
     * Tabs whose self view takes the clicks and the red or black background that marks the
     * selected one.
     */
    TabViewItem loginBtn;
    TabViewItem signUpBtn;

    TextView btn_forget_pw;

    /**
     * True shows the login view, false the sign-up type view. init sets it from the intent before
     * the first onTabChange, which unboxes it, so it is never read while null.
     */
    Boolean loginMode;

    /**
     * When true, a successful login leaves the activity open, and onNotificationReceive later
     * closes it with a reload result. When false, login success finishes the activity at once.
     */
    public boolean reloadParent = false;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView must be set before init, because init finds every view through it.
        rootView = inflater.inflate(R.layout.fragment_login, container, false);
        super.onCreateView(inflater, container, savedInstanceState);

        // A caller that omits the extra gets false, so the activity closes as soon as login
        // succeeds.
        reloadParent = getActivity().getIntent().getBooleanExtra("reloadParent", false);

        init();

        return rootView;
    }

    /**
     * Binds the views and wires the tab and forgot-password clicks. It builds the two reusable
     * managers, shows the tab chosen by the intent and starts the countries request. The managers
     * must exist before onTabChange runs, because it adds one of their views.
     */
    void init() {
        layout_tab = rootView.findViewById(R.id.layout_tab);
        indi_login = rootView.findViewById(R.id.indi_login);
        indi_signup = rootView.findViewById(R.id.indi_signup);
        containerScrollView = rootView.findViewById(R.id.containerScrollView);
        layout_indicator = rootView.findViewById(R.id.layout_indicator);

        layout_container = rootView.findViewById(R.id.layout_container);

        // Both tabs are built on layout_tab. The later click listeners and colour changes all work
        // through their self view.
        loginBtn = new TabViewItem(getFragmentActivity(), layout_tab, getString(R.string.TXT_MEMBER_Login_Now));
        signUpBtn = new TabViewItem(getFragmentActivity(), layout_tab, getString(R.string.TXT_MEMBER_Signup_Now));

        btn_forget_pw = rootView.findViewById(R.id.btn_forget_pw);

        // A tab click only sets loginMode and rebuilds the container. Tapping the tab that is
        // already selected rebuilds it again and fires its tracking event once more.
        loginBtn.self.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginMode = true;
                onTabChange();
            }
        });

        signUpBtn.self.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginMode = false;
                onTabChange();
            }
        });

        // Opens the in-app reset: the dialog, then the OTP and the new password.
        btn_forget_pw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                forgetPw();
            }
        });

        loginManager = new LoginManager(this);
        signUpTypeSelectionManager = new SignUpTypeSelectionManager(this);

        // An absent extra defaults to true, so the login tab shows first.
        loginMode = getFragmentActivity().getIntent().getBooleanExtra("loginMode", true);
        onTabChange();

        //load countries
        loadCountries();
    }

    /**
     * Fetches the all-type drop-down list with a GET and stores it in countriesAllType. An error
     * only hides the loading state; no message is shown and the field is left as it was.
     */
    public void loadCountries() {
        // type=All is added to the base parameter map returned by serverParams.
        HashMap<String, String> p = App.me.serverParams();
        p.put("type","All");

        new ServerTaskManager().startGet(ServerLink.SERVER_PREFIX + ServerLink.GET_DROP_DOWN_LIST, p, new GRAServerTaskListener() {
            @Override
            public void onStart() {
                super.onStart();
                showLoading();
            }
            @Override
            public void onSuccess(String message) {
                hideLoading();
               // The listener's parsed json is written back to a string and read again with a
               // TypeToken. This turns the generic parsed structure into a typed DropDownList; the
               // message argument is not used.
               String obj = (new Gson()).toJson(json);
                countriesAllType = (new Gson()).fromJson(obj, new TypeToken<DropDownList>() {}.getType());
            }

            @Override
            public void onError(String code, String status, String message) {
                hideLoading();

            }
        });
    }

    /**
     * Keeps tab colours, indicators, the tracking event and the shown view in step with loginMode
     * in one place.
     */
    public void onTabChange() {
        // Without this the new view would be added after the old one instead of replacing it.
        layout_container.removeAllViews();
        if(loginMode) {
            App.me.trackEvent("Home_tap_login");
            loginBtn.self.setBackgroundColor(getResources().getColor(R.color.main_red));
            signUpBtn.self.setBackgroundColor(getResources().getColor(R.color.black));
            indi_login.setVisibility(View.VISIBLE);
            indi_signup.setVisibility(View.INVISIBLE);
            layout_container.addView(loginManager.getView());
        } else {
            App.me.trackEvent("Home_tap_join");
            signUpBtn.self.setBackgroundColor(getResources().getColor(R.color.main_red));
            loginBtn.self.setBackgroundColor(getResources().getColor(R.color.black));
            indi_signup.setVisibility(View.VISIBLE);
            indi_login.setVisibility(View.INVISIBLE);
            layout_container.addView(signUpTypeSelectionManager.getView());
        }
    }

    /**
     * Entry point for the login action. It requests a LOGIN reCAPTCHA token and hands it to login.
     * On failure the error is only logged, so no request is sent and the user sees no message. The
     * listeners are activity-scoped, so they are removed when the activity stops.
     */
    public void recaptchaLogin(View view) {
        LandingActivity.recaptchaTasksClient
                .executeTask(RecaptchaAction.LOGIN)
                .addOnSuccessListener(getActivity(), token -> {
                    login(token);
                })
                .addOnFailureListener(getActivity(), e -> {
                    if (e instanceof com.google.android.gms.common.api.ApiException) {
                        Log.e("LoginFragment.java", "Recaptcha Error Code: " + ((com.google.android.gms.common.api.ApiException) e).getStatusCode() + ", Message: " + e.getMessage());
                    } else {
                        Log.e("LoginFragment.java", "Recaptcha Unexpected Error: " +  e.getMessage(), e);
                    }
                });

    }

    /**
     * Reads both fields from loginManager and posts them with the token. Each checkInputValue that
     * returns true ends the method before any request, so an empty email stops it before the
     * password is checked.
     */
    private void login(String token) {
        final String username = loginManager.input_email.getText().toString();
        final String password = loginManager.input_password.getText().toString();

        if (checkInputValue(username, R.string.TXT_MEMBER_Email_Address))
            return;
        if (checkInputValue(password, R.string.TXT_MEMBER_Password))
            return;

        // The tracking event carries only the email.
        HashMap<String, String> dicLog = new HashMap<>();
        dicLog.put("email", username);
        App.me.trackEvent("Login_tap_login", dicLog);

        // Base parameters plus the token and both credentials go to the reCAPTCHA login endpoint.
        HashMap<String, String> p = App.me.serverParams();
        p.put("recaptchaToken", token);
        p.put("username", username);
        p.put("password", password);

        // The debug lines are wrapped so that a failure while building them can never stop the
        // post below.
        try {
            String url = ServerLink.RECAPTCHA_SERVER + ServerLink.RecaptchaLogin;
            // A token longer than 16 characters logs as its first 16 plus "...", so a 40-character
            // token shows 16 characters. A token of 16 or fewer characters, or null, logs
            // unchanged.
            String tokenPreview = token != null && token.length() > 16 ? token.substring(0, 16) + "..." : token;
            Common.d("[LoginDebug] URL: " + url);
            Common.d("[LoginDebug] BaseParams: " + App.me.serverParams().toString());
            Common.d("[LoginDebug] Params: username=" + username + " passwordLen=" + (password != null ? password.length() : 0) + " recaptchaToken=" + tokenPreview);
        } catch (Exception ignored) {}
        new ServerTaskManager().startPost(ServerLink.RECAPTCHA_SERVER + ServerLink.RecaptchaLogin, p, new GRAServerTaskListener() {
            @Override
            public void onStart() {
                super.onStart();
                showLoading();
            }

            @Override
            public void onSuccess(String message) {

                Log.d("LoginFragment", "onSuccess " + message);
                hideLoading();
                // App.me.login receives the listener's parsed json, not the message string.
                App.me.login(json);

                // With reloadParent true the activity stays open until onNotificationReceive
                // closes it.
                if (reloadParent == false) {
                    Log.d("reloadParent", String.valueOf(reloadParent));
                    getFragmentActivity().hideLoading();
                    getFragmentActivity().finish();
                }


            }

            @Override
            public void onError(String code, String status, String message) {
                hideLoading();

                Log.d("LoginFragment", "onError " + code);
                 // A 406 status offers to resend the login email with the same username and
                 // password. Any other error shows the server message, or the generic login error
                 // when there is none.
                 if (status.equals("406")) {
                    resendLoginDialog(message, username, password);
                } else {
                    showMsg(message != null ? message : getString(R.string.TXT_MEMBER_Login_Error));
                }

            }
        });
    }

    /**
     * Card-based registration. It requests a SIGNUP token first and checks the six inputs only
     * inside the success callback, so a token is fetched even when a field is empty. The server
     * reply prefills a fresh App.me.regAccount, and the flow continues to the OTP choice. A
     * reCAPTCHA failure is only logged.
     */
    public void recaptchaSignUpWithCard(final String propertyCode, final String cardNumber, final String dobyear, final String dobmonth, final String dobday, final String drspin) {
        LandingActivity.recaptchaTasksClient
                .executeTask(RecaptchaAction.SIGNUP)
                .addOnSuccessListener(getActivity(), token -> {
                    if (checkInputValue(propertyCode, R.string.TXT_GRC_Property_Name))
                        return;
                    if (checkInputValue(cardNumber, R.string.TXT_GRC_Card_Number))
                        return;
                    if (checkInputValue(drspin, R.string.TXT_GRC_Drs_Pin))
                        return;
                    // The three date checks pass literal labels, while the other checks pass
                    // string resources.
                    if (checkInputValue(dobyear, "Year of birth"))
                        return;
                    if (checkInputValue(dobmonth, "Month of birth"))
                        return;
                    if (checkInputValue(dobday, "day of birth"))
                        return;

                    HashMap<String, String> p = App.me.serverParams();
                    p.put("recaptchaToken", token);
                    p.put("registerMethod", "RegisterWithCard");
                    p.put("PropertyCode", propertyCode);
                    p.put("CardNumber", cardNumber);
                    p.put("DRSPin", drspin);
                    // Joined as given with no padding: 1990, 5 and 7 become 1990-5-7.
                    p.put("RegisterDOB", dobyear + "-" + dobmonth + "-" + dobday);

                    new ServerTaskManager().startPost(ServerLink.RECAPTCHA_SERVER + ServerLink.RecaptchaRegister, p, new GRAServerTaskListener() {
                        @Override
                        public void onStart() {
                            super.onStart();
                            showLoading();
                        }

                        @Override
                        public void onSuccess(String message) {

                            hideLoading();

                            // A new Account replaces any earlier registration data, so values from
                            // a previous attempt are not carried over.
                            App.me.regAccount = new Account();
                            App.me.regAccount.email = (String)json.get("Email");
                            App.me.regAccount.mobile = (String)json.get("PhoneNumber");
                            App.me.regAccount.firstName = (String)json.get("FirstName");
                            App.me.regAccount.lastName = (String)json.get("LastName");
                            App.me.regAccount.sex = (String)json.get("Gender");
                            App.me.regAccount.countryCode = (String)json.get("PhoneCountryCode");
                            App.me.regAccount.nationality = (String)json.get("Nationality");
                            App.me.regAccount.residence = (String)json.get("CountryOfResidence");
                            App.me.regAccount.dobString = (String)json.get("DOB");
                            // signUp later sends GUID as UserID, which ties the final registration
                            // to this card lookup.
                            App.me.regAccount.GUID = (String)json.get("GUID");
                            // The value is cast to Double, so DefaultCardID must arrive as a
                            // number in json.
                            App.me.regAccount.defaultCardID = (Double) json.get("DefaultCardID");

                            showOtpTypeSelection();
                        }

                        @Override
                        public void onError(String code, String status, String message) {
                            hideLoading();
                            showMsg(message != null ? message : getString(R.string.TXT_MEMBER_Register_Error));
                        }
                    });
                })
                .addOnFailureListener(getActivity(), e -> {
                    if (e instanceof com.google.android.gms.common.api.ApiException) {
                        Log.e("LoginFragment.java", "Recaptcha Error Code: " + ((com.google.android.gms.common.api.ApiException) e).getStatusCode() + ", Message: " + e.getMessage());
                    } else {
                        Log.e("LoginFragment.java", "Recaptcha Unexpected Error: " +  e.getMessage(), e);
                    }
                });

    }

    /**
     * Registration without a card starts from an empty Account and joins the same OTP choice as
     * the card path.
     */
    public void signupWithoutCard() {

        App.me.regAccount = new Account();
        showOtpTypeSelection();
    }

    /**
     * Asks how the OTP should be delivered. Option 0 sets Mobile and option 1 Email, in the same
     * order as the options array, and either pick opens the sign-up form. Dismissing the list
     * without a pick leaves otpType unchanged and the current view in place.
     */
    public void showOtpTypeSelection() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.TXT_MEMBER_Otp_Delivery_Method);

        String[] options = { getString(R.string.TXT_MEMBER_Mobile_Number), getString(R.string.TXT_MEMBER_Email) };

        builder.setItems(options, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (which == 0) {
                    App.me.regAccount.otpType = Account.OTPType.Mobile;
                } else if (which == 1) {
                    App.me.regAccount.otpType = Account.OTPType.Email;
                }
                toSignupStep2();
            }
        });

        builder.show();
    }

    /**
     * Shows a new sign-up form with the current countries list, styled as the sign-up tab. Unlike
     * onTabChange it changes neither loginMode nor any tracking event.
     */
    public void toSignupStep2() {
        signUpManager = new SignUpManager(this, countriesAllType);
        layout_container.removeAllViews();
        signUpBtn.self.setBackgroundColor(getResources().getColor(R.color.main_red));
        loginBtn.self.setBackgroundColor(getResources().getColor(R.color.black));
        indi_signup.setVisibility(View.VISIBLE);
        indi_login.setVisibility(View.INVISIBLE);
        layout_container.addView(signUpManager.getView());
        // Scrolls to the top so the new form starts at its first field.
        containerScrollView.scrollTo(0, 0);
    }

    /**
     * Same reCAPTCHA wrapper as recaptchaLogin, but with the SIGNUP action and signUp as the
     * target.
     */
    public void recaptchaSignUp(View view) {
        LandingActivity.recaptchaTasksClient
                .executeTask(RecaptchaAction.SIGNUP)
                .addOnSuccessListener(getActivity(), token -> {
                    signUp(token);
                })
                .addOnFailureListener(getActivity(), e -> {
                    if (e instanceof ApiException) {
                        Log.e("LoginFragment.java", "Recaptcha Error Code: " + ((ApiException) e).getStatusCode() + ", Message: " + e.getMessage());
                    } else {
                        Log.e("LoginFragment.java", "Recaptcha Unexpected Error: " +  e.getMessage(), e);
                    }
                });

    }

    /**
     * Validates App.me.regAccount in a fixed order, stops at the first failure, then posts the
     * registration. The three date parts share one label, so a missing day, month or year shows
     * the same message.
     */
    public void signUp(String token) {

        // Agreement to the terms is checked before any field.
        if (signUpManager.agreeTac == false) {
            showMsg(R.string.TXT_MEMBER_Terms_Madatory);
            return;
        }
        if (checkInputValue(App.me.regAccount.countryCode, R.string.TXT_MEMBER_Country_Code))
            return;
        if (checkInputValue(App.me.regAccount.mobile, R.string.TXT_MEMBER_Mobile_Number))
            return;
        // checkPhoneLengthInvalid follows the same rule as checkInputValue: true means stop.
        if (checkPhoneLengthInvalid(App.me.regAccount.mobile))
            return;
        // Email is required only for email OTP. With mobile OTP an empty email passes and is
        // simply not sent.
        if (App.me.regAccount.otpType == Account.OTPType.Email && checkInputValue(App.me.regAccount.email, R.string.TXT_MEMBER_Email_Address))
            return;
        if (checkInputValue(App.me.regAccount.password, R.string.TXT_MEMBER_Password))
            return;
        if (checkInputValue(App.me.regAccount.passwordConfirm, R.string.TXT_MEMBER_Password_Confirmation))
            return;
        if (checkInputValue(App.me.regAccount.nationality, R.string.TXT_MEMBER_Nationality))
            return;
        if (checkInputValue(App.me.regAccount.residence, R.string.TXT_MEMBER_Country_Residence))
            return;
        if (checkInputValue(App.me.regAccount.firstName, R.string.TXT_MEMBER_First_Name))
            return;
        if (checkInputValue(App.me.regAccount.lastName, R.string.TXT_MEMBER_Last_Name))
            return;
        if (checkInputValue(App.me.regAccount.birthDay, R.string.TXT_MEMBER_Hint_Dob))
            return;
        if (checkInputValue(App.me.regAccount.birthMonth, R.string.TXT_MEMBER_Hint_Dob))
            return;
        if (checkInputValue(App.me.regAccount.birthYear, R.string.TXT_MEMBER_Hint_Dob))
            return;

        HashMap<String, String> dicLog = new HashMap<>();
        dicLog.put("email", App.me.regAccount.email);
        App.me.trackEvent("Join_tap_register", dicLog);

        HashMap<String, String> p = App.me.serverParams();

        // OTPMethod is left out when otpType is neither value.
        if (App.me.regAccount.otpType == Account.OTPType.Mobile)
            p.put("OTPMethod", "Mobile");
        else if (App.me.regAccount.otpType == Account.OTPType.Email)
            p.put("OTPMethod", "Email");

        // Empty optional contact fields are left out instead of being sent as empty strings.
        if (!TextUtils.isEmpty(App.me.regAccount.email))
            p.put("Email", App.me.regAccount.email);
        
        if (!TextUtils.isEmpty(App.me.regAccount.countryCode))
            p.put("PhoneCountryCode", App.me.regAccount.countryCode);
        
        if (!TextUtils.isEmpty(App.me.regAccount.mobile))
            p.put("PhoneNumber", App.me.regAccount.mobile);
        
        p.put("recaptchaToken", token);
        p.put("registerMethod", "Register");
        p.put("Nationality", App.me.regAccount.nationality);
        p.put("Password", App.me.regAccount.password);
        p.put("PasswordConfirm", App.me.regAccount.passwordConfirm);
        p.put("FirstName", App.me.regAccount.firstName);
        p.put("LastName", App.me.regAccount.lastName);
        // Year-month-day with no padding, so 1985, 12 and 3 become 1985-12-3.
        p.put("DOB", App.me.regAccount.birthYear + "-" + App.me.regAccount.birthMonth + "-" + App.me.regAccount.birthDay);
        // Only a sex of exactly "M" maps to "1". Any other value, such as "F", maps to "2".
        p.put("Gender", (App.me.regAccount.sex.toString().equals("M"))?"1":"2");

        // fbToken is set only by the Facebook fallback in FBLogin, so fbtoken is sent only on that
        // path.
        if (App.me.regAccount.fbToken != null)
            p.put("fbtoken",App.me.regAccount.fbToken);

        if (App.me.regAccount.residence != null)
            p.put("CountryOfResidence",App.me.regAccount.residence);

        // Promotions consent is sent as the string true or false.
        p.put("IS_PDPA_Agreed", App.me.regAccount.agreePromos ? "true" : "false");

        // GUID is set only by the card lookup, so UserID is sent only on the card path.
        if (App.me.regAccount.GUID != null)
            p.put("UserID", App.me.regAccount.GUID);

        new ServerTaskManager().startPost(ServerLink.RECAPTCHA_SERVER + ServerLink.RecaptchaRegister, p, new GRAServerTaskListener() {
            @Override
            public void onStart() {
                super.onStart();
                showLoading();
            }
            @Override
            public void onSuccess(String message) {
                hideLoading();

                // When the listener's code is "400" inside onSuccess, only the json Message is
                // shown, and no event, OTP step or tab change follows.
                if (code.equals("400")) {
                    showMsg(json.get("Message").toString());
                } else {
                    // Facebook event
                    Bundle params = new Bundle();
                    params.putString("fb_registration_method", "Organic Sign Up");
                    AppEventsLogger.newLogger(getFragmentActivity()).logEvent("fb_mobile_complete_registration", params);

                    // Mobile OTP needs a code dialog bound to the new member ID. Email OTP needs
                    // nothing more in the app, so the flow returns to the login tab.
                    if (App.me.regAccount.otpType == Account.OTPType.Mobile) {
                        // ID is read as a Double and truncated with intValue, so 12345.0 becomes
                        // "12345".
                        String memberID = "" + ((Double) json.get("ID")).intValue();
                        waitOTPForSignup(memberID);
                    } else if (App.me.regAccount.otpType == Account.OTPType.Email) {
                        loginMode = true;
                        onTabChange();
                        showMsg(R.string.TXT_MEMBER_Register_Success);
                    }
                }

            }

            @Override
            public void onError(String code, String status, String message) {

                hideLoading();
                showMsg(message != null ? message : getString(R.string.TXT_MEMBER_Register_Error));
            }
        });
    }

    /**
     * Shows the OTP dialog for a new mobile registration. The subtitle shows countryCode-mobile
     * passed through StringUtils.maskForOTP. Confirm sends the typed code with memberID; Back only
     * closes the dialog.
     */
    public void waitOTPForSignup(String memberID) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // Keeps the soft keyboard hidden when the dialog opens.
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // The fragment view is passed only for layout parameters. attachToRoot is false, and
        // setView attaches the view to the dialog.
        View viewInflated = LayoutInflater.from(getContext()).inflate(R.layout.part_otp_input,
                (ViewGroup) getView(), false);

        TextView title = viewInflated.findViewById(R.id.title);
        TextView subTitle = viewInflated.findViewById(R.id.subTitle);
        EditText input = viewInflated.findViewById(R.id.input);

        title.setText(getString(R.string.TXT_GRC_Otp));
        subTitle.setText(String.format(getString(R.string.TXT_App_OTP_Hint),StringUtils.maskForOTP(App.me.regAccount.countryCode + "-" + App.me.regAccount.mobile)));

        builder.setView(viewInflated);

        builder.setPositiveButton(getString(R.string.TXT_ALL_Confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                String otp = input.getText().toString();
                verifyOTPForSignup(memberID, otp);
            }
        });

        builder.setNegativeButton(getString(R.string.TXT_ALL_Back), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Posts the typed code with the member ID through the shared stm. This listener has no
     * onStart, so the loading state is shown here by hand. Success switches to the login tab with
     * a success message, and an error shows the server message as it is.
     */
    void verifyOTPForSignup(String memberID, String otp) {
        showLoading();
        HashMap<String, String> p = App.me.serverParams();
        p.put("memberid", memberID);
        p.put("OTP", otp);

        stm.startTask(ServerLink.SERVER_PREFIX + ServerLink.VerifyRegisterOTP, p, new HashMap<String, String>(), new GRAServerTaskListener() {
            @Override
            public void onSuccess(String message) {

                hideLoading();
                loginMode = true;
                onTabChange();
                showMsg(R.string.TXT_MEMBER_Login_Success);

            }
            @Override
            public void onError(String code, String status, String message) {
                hideLoading();
                showMsg(message);
            }
        }, ServerTaskManager.POST_TYPE, true, null);

    }

    /**
     * Only forwards to super, so activity results are handled by the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent data) {
        super.onActivityResult(requestCode, responseCode, data);
    }

    @Override
    public void FBLogin(final Session session) {
        HashMap<String, String> p = App.me.serverParams();
        final String fbAccessToken = Session.getActiveSession().getAccessToken();
        Common.d("[FB] fbAccessTokenLen: " + (fbAccessToken != null ? fbAccessToken.length() : 0));
        p.put("fbtoken", fbAccessToken);

        stm.startGet(ServerLink.SERVER_PREFIX + ServerLink.LOGIN_FB, p, new GRAServerTaskListener() {

            @Override
            public void onStart() {
                super.onStart();
                showLoading();
            }

            @Override
            public void onSuccess(String message) {

                hideLoading();
                App.me.login(json);

                // Same reloadParent rule as in login.
                if (!reloadParent) {
                    getFragmentActivity().hideLoading();
                    getFragmentActivity().finish();
                }

                // Every outcome closes the session and clears its token: here, in the me callback,
                // and in the other-error branch.
                session.closeAndClearTokenInformation();

            }

            @Override
            public void onError(String code, String status, String message) {
                hideLoading();
                // The session stays open through the 404 branch because the me request below uses
                // it. It is closed in that request's callback.
                if (status.equals("404")) {
                    // create account
                    Request.executeBatchAsync(Request.newMeRequest(session, new Request.GraphUserCallback() {
                        @Override
                        public void onCompleted(GraphUser user, Response response) {
                            if (user != null) {
                                // prefill account information here
                                signUpBtn.self.setBackgroundColor(getResources().getColor(R.color.main_red));
                                loginBtn.self.setBackgroundColor(getResources().getColor(R.color.black));
                                indi_signup.setVisibility(View.VISIBLE);
                                indi_login.setVisibility(View.INVISIBLE);

                                App.me.regAccount = new Account();
                                // The email is read from the raw graph object property, not from a
                                // GraphUser getter.
                                App.me.regAccount.email = (String) response.getGraphObject().getProperty("email");
                                App.me.regAccount.firstName = user.getFirstName();
                                App.me.regAccount.lastName = user.getLastName();

                                // Gender values other than male or female leave sex unset.
                                String sex = user.asMap().get("gender").toString();
                                if (sex.equals("male"))
                                    App.me.regAccount.sex = "Male";
                                else if (sex.equals("female"))
                                    App.me.regAccount.sex = "Female";
                                App.me.regAccount.fbToken = fbAccessToken;
                                // Facebook registrations skip the OTP choice and always use email
                                // OTP.
                                App.me.regAccount.otpType = Account.OTPType.Email;
                                toSignupStep2();
                            } else {
                                showMsg(getString(R.string.TXT_MEMBER_Login_Error));
                            }
                            session.closeAndClearTokenInformation();
                        }
                    }));
                } else {
                    session.closeAndClearTokenInformation();
                    showMsg(message != null ? message : getString(R.string.TXT_MEMBER_Login_Error));
                }
            }
        });
    }

    /**
     * Builds a custom dialog with a title, a hint that mobile or email is accepted, an input, and
     * Done and Cancel buttons. Done passes the text as typed to callForgetPassword and closes the
     * dialog.
     */
    public void forgetPw() {
        final Dialog d = new Dialog(getFragmentActivity());
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(R.layout.part_diolog_picker);

        LinearLayout layout = d.findViewById(R.id.root);
        TextViewItem title = new TextViewItem(getFragmentActivity(), layout,getString(R.string.TXT_MEMBER_Forget_Password));
        title.text.setTextSize(16);
        title.text.setGravity(Gravity.CENTER);
        title.text.setTypeface(Typeface.DEFAULT_BOLD);

        TextViewItem message = new TextViewItem(getFragmentActivity(), layout,getString(R.string.TXT_MEMBER_Mobile_Or_Email));
        message.text.setTextSize(12);
        message.text.setGravity(Gravity.CENTER);

        final EditTextViewItem inputItem = new EditTextViewItem(getFragmentActivity(), layout, "");
        ButtonViewItem done = new ButtonViewItem(getFragmentActivity(), layout,getString(R.string.TXT_ALL_Done));
        ButtonViewItem cancel = new ButtonViewItem(getFragmentActivity(), layout,getString(R.string.TXT_ALL_Cancel));
        cancel.setStyle(ButtonViewItem.GREY);

        done.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callForgetPassword(inputItem.getText());
                d.dismiss();
            }
        });
        cancel.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                d.dismiss();
            }
        });
        d.show();

    }

    /**
     * Sends the entered mobile or email with a PUT. A Type of Phone opens the OTP dialog with the
     * server Message as its subtitle; any other Type only shows that Message. A 406 status offers
     * to resend using the same value.
     */
    public void callForgetPassword(final String email) {
        HashMap<String, String> p = App.me.serverParams();
        p.put("Email", email);

        new ServerTaskManager().startPut(ServerLink.SERVER_PREFIX + ServerLink.FORGET_PW, p, new GRAServerTaskListener() {

            @Override
            public void onStart() {
                super.onStart();
                showLoading();
            }
            @Override
            public void onSuccess(String message) {
                hideLoading();
                String type = json.get("Type").toString();
                String message1 = json.get("Message").toString();
                if (type.equals("Phone")) {
                    waitOTPForForgotPassword(message1);
                } else {
                    showMsg(message1);
                }
            }

            @Override
            public void onError(String code, String status, String message) {
                hideLoading();
                if (status.equals("406")) {
                    resendPasswordDialog(message, email);
                } else {
                    showMsg(message != null ? message : getString(R.string.TXT_MSG_Load_Error));
                }
            }
        });
    }

    /**
     * Uses the same OTP layout as signup, but the subtitle is the server message. Confirm calls
     * verifyOTPForForgotPassword with the code alone.
     */
    public void waitOTPForForgotPassword(String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        View viewInflated = LayoutInflater.from(getContext()).inflate(R.layout.part_otp_input,
                (ViewGroup) getView(), false);

        TextView title = viewInflated.findViewById(R.id.title);
        TextView subTitle = viewInflated.findViewById(R.id.subTitle);
        EditText input = viewInflated.findViewById(R.id.input);

        title.setText(getString(R.string.TXT_GRC_Otp));
        subTitle.setText(message);

        builder.setView(viewInflated);

        builder.setPositiveButton(getString(R.string.TXT_ALL_Confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                String otp = input.getText().toString();
                verifyOTPForForgotPassword(otp);
            }
        });

        builder.setNegativeButton(getString(R.string.TXT_ALL_Back), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Posts only the OTP on top of the base parameters, and shows the loading state by hand
     * because this listener has no onStart. The reply's Value becomes the token for
     * SetNewPasswordActivity, which opens above this fragment.
     */
    void verifyOTPForForgotPassword(String otp) {
        showLoading();
        HashMap<String, String> p = App.me.serverParams();
        p.put("OTP", otp);

        stm.startTask(ServerLink.SERVER_PREFIX + ServerLink.VerifyForgotPasswordOTP, p, new HashMap<String, String>(), new GRAServerTaskListener() {
            @Override
            public void onSuccess(String message) {

                hideLoading();

                String token = json.get("Value").toString();

                Intent intent = new Intent(getFragmentActivity(), SetNewPasswordActivity.class);
                intent.putExtra(SetNewPasswordActivity.PARAM_Token, token);
                startActivity(intent);

            }

            @Override
            public void onError(String code, String status, String message) {
                hideLoading();
                showMsg(message);
            }
        }, ServerTaskManager.POST_TYPE, false, null);
    }

    @Override
    public void onNotificationReceive(Context context, Intent intent) {
        super.onNotificationReceive(context, intent);
        String action = intent.getStringExtra("action");
        // equals is called on the action extra, so the intent must carry an action.
        if (action.equals(Notification.kNotificationReloadPromotions) && reloadParent)
        {
            Intent returnIntent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putBoolean("reload", true);
            returnIntent.putExtras(bundle);
            getFragmentActivity().setResult(Activity.RESULT_OK, returnIntent);
            getFragmentActivity().finish();
        }
    }

    /**
     * Shown for a 406 login error. Resend posts the same username and password to RESEND_LOGIN;
     * Cancel only closes the dialog.
     */
    public void resendLoginDialog(String message, String username, String password)
    {
        final Dialog d = new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton(getString(R.string.TXT_MEMBER_Resend_Email), new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        callResendLogin(username, password);
                        dialogInterface.dismiss();
                    }
                })
                .setNegativeButton(getString(R.string.TXT_ALL_Cancel), new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }).create();
        d.show();
    }

    /**
     * Shown for a 406 forgot-password error. Resend posts the same email to RESEND_FORGET; Cancel
     * only closes the dialog.
     */
    public void resendPasswordDialog(String message, final String email)
    {
        final Dialog d = new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton(getString(R.string.TXT_MEMBER_Resend_Email), new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        callResendPassword(email);
                        dialogInterface.dismiss();
                    }
                })
                .setNegativeButton(getString(R.string.TXT_ALL_Cancel), new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }).create();
        d.show();
    }


    /**
     * Success shows a fixed sent message and ignores the response body. Errors fall back to the
     * generic load error.
     */
    public void callResendLogin(String username, String password) {
        HashMap<String, String> p = App.me.serverParams();
        p.put("username", username);
        p.put("password", password);
        new ServerTaskManager().startPost(ServerLink.SERVER_PREFIX + ServerLink.RESEND_LOGIN, p, new GRAServerTaskListener() {

            @Override
            public void onStart() {
                super.onStart();
                showLoading();
            }
            @Override
            public void onSuccess(String message) {
                hideLoading();
                showMsg(getString(R.string.TXT_MEMBER_Send_Success));
            }

            @Override
            public void onError(String code, String status, String message) {
                hideLoading();
                showMsg(message != null ? message : getString(R.string.TXT_MSG_Load_Error));
            }
        });
    }

    /**
     * Same pattern as callResendLogin, keyed by the email or mobile first entered in forgetPw.
     */
    public void callResendPassword(final String email) {
        HashMap<String, String> p = App.me.serverParams();
        p.put("Email", email);
        new ServerTaskManager().startPost(ServerLink.SERVER_PREFIX + ServerLink.RESEND_FORGET, p, new GRAServerTaskListener() {

            @Override
            public void onStart() {
                super.onStart();
                showLoading();
            }
            @Override
            public void onSuccess(String message1) {
                hideLoading();
                showMsg(getString(R.string.TXT_MEMBER_Send_Success));
            }

            @Override
            public void onError(String code, String status, String message) {
                hideLoading();
                showMsg(message != null ? message : getString(R.string.TXT_MSG_Load_Error));
            }
        });
    }

}
