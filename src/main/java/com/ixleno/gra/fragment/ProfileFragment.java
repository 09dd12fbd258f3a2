/*
 * Shows the signed-in member's profile from App.me.account as a column of rows placed in one
 * container. Taps on the email row, the mobile row and the two buttons each open a separate
 * activity. The sub icons on the email and mobile rows switch whether that identifier can be used
 * to log in. That switch is a PUT to the change-login-type endpoint; when the type was off, an OTP
 * dialog follows and then a POST to verify the code. After a change the code calls
 * App.me.updateMemberInfo, and the screen redraws only when a filter-changed notification arrives,
 * which hides the loading state and reruns setview.
 */
package com.ixleno.gra.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmerel.androidbase.util.network.ServerTaskManager;
import com.ixleno.gra.R;
import com.ixleno.gra.activity.ChangeEmailActivity;
import com.ixleno.gra.activity.ChangeMobileActivity;
import com.ixleno.gra.activity.ChangePwActivity;
import com.ixleno.gra.activity.EditProfileActivity;
import com.ixleno.gra.app.App;
import com.ixleno.gra.app.Notification;
import com.ixleno.gra.app.ServerLink;
import com.ixleno.gra.model.Account;
import com.ixleno.gra.network.GRAServerTaskListener;
import com.ixleno.gra.util.StringUtils;
import com.ixleno.gra.widget.ButtonViewItem;
import com.ixleno.gra.widget.LineViewItem;
import com.ixleno.gra.widget.ProfileInfoViewItem;
import com.ixleno.gra.widget.TextViewItem;

import java.util.HashMap;

/**
 * The fields below are written once by init and then read by setview, so init must run first.
 */
public class ProfileFragment extends GRAFragment {

    /**
     * Every item built in init is given this container as its parent.
     */
    LinearLayout layout_container;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // rootView is set before the base call. This method ignores the base call's return value
        // and returns rootView itself.
        rootView = inflater.inflate(R.layout.fragment_base, container, false);
        super.onCreateView(inflater, container, savedInstanceState);

        layout_container    = rootView.findViewById(R.id.layout_container);

        // init creates the row objects and setview fills them. Calling setview first would
        // dereference fields that are still null.
        init();
        setview();

        return rootView;
    }

    TextViewItem personalInfoLabel;
    LineViewItem lineViewItem1;
    ProfileInfoViewItem emailInfoView;
    ProfileInfoViewItem mobileInfoView;
    ProfileInfoViewItem nationalInfoView;
    ProfileInfoViewItem residenceInfoView;
    ProfileInfoViewItem firstInfoView;
    ProfileInfoViewItem lastInfoView;
    ProfileInfoViewItem dobInfoView;
    ProfileInfoViewItem genderInfoView;
    ButtonViewItem editProfileBtnView;
    ButtonViewItem changePwBtnView;

    /**
     * Builds the rows in a fixed sequence. Only the email and mobile rows are built with true as
     * their last argument.
     */
    public void init(){

        personalInfoLabel = new TextViewItem(getFragmentActivity(), layout_container, getString(R.string.TXT_MEMBER_Personal_Information));
        lineViewItem1 = new LineViewItem(getFragmentActivity(), layout_container);
        emailInfoView = new ProfileInfoViewItem(getFragmentActivity(), layout_container, getString(R.string.TXT_MEMBER_Email_Address), true);
        mobileInfoView = new ProfileInfoViewItem(getFragmentActivity(), layout_container, getString(R.string.TXT_MEMBER_Mobile_Number), true);
        nationalInfoView = new ProfileInfoViewItem(getFragmentActivity(), layout_container, getString(R.string.TXT_MEMBER_Nationality), false);
        residenceInfoView = new ProfileInfoViewItem(getFragmentActivity(), layout_container, getString(R.string.TXT_MEMBER_Country_Residence), false);
        firstInfoView = new ProfileInfoViewItem(getFragmentActivity(), layout_container, getString(R.string.TXT_MEMBER_First_Name), false);
        lastInfoView = new ProfileInfoViewItem(getFragmentActivity(), layout_container, getString(R.string.TXT_MEMBER_Last_Name), false);
        dobInfoView = new ProfileInfoViewItem(getFragmentActivity(), layout_container, getString(R.string.TXT_MEMBER_Hint_Dob), false);
        genderInfoView = new ProfileInfoViewItem(getFragmentActivity(), layout_container, getString(R.string.TXT_MEMBER_Gender), false);
        editProfileBtnView = new ButtonViewItem(getFragmentActivity(), layout_container, getString(R.string.TXT_MEMBER_Edit_Profile));
        changePwBtnView = new ButtonViewItem(getFragmentActivity(), layout_container, getString(R.string.TXT_MEMBER_Change_Password));

        // Only these two rows show a sub icon, because they are the only ones with a login-type
        // toggle; the other rows leave it as it is.
        emailInfoView.subIconImageView.setVisibility(View.VISIBLE);
        mobileInfoView.subIconImageView.setVisibility(View.VISIBLE);
    }

    /**
     * Can run more than once: after a notification it runs again from onNotificationReceive. Each
     * run rereads the account and calls setOnClickListener again, which replaces the earlier
     * listeners instead of adding to them.
     */
    public void setview(){

        personalInfoLabel.text.setTextColor(getResources().getColor(R.color.main_red));
        personalInfoLabel.text.setTextSize(20);

        editProfileBtnView.setStyle(ButtonViewItem.GREY);

        // The account is read directly with no null check, so a missing account would fail at the
        // first display call.
        Account account = App.me.account;

        emailInfoView.setText(account.displayEmail());
        mobileInfoView.setText(account.displayMobile());
        nationalInfoView.setText(account.displayNationality());
        residenceInfoView.setText(account.displayResidence());
        firstInfoView.setText(account.displayFirstName());
        lastInfoView.setText(account.displayLastName());
        dobInfoView.setText(account.displayBirth());
        genderInfoView.setText(account.displayGender());

        // Tapping the email or mobile row opens the screen that changes it. The login type is
        // toggled through the sub icon instead.
        emailInfoView.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                getFragmentActivity().startActivity(new Intent(getFragmentActivity(), ChangeEmailActivity.class));
            }
        });

        mobileInfoView.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                getFragmentActivity().startActivity(new Intent(getFragmentActivity(), ChangeMobileActivity.class));
            }
        });

        editProfileBtnView.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(getFragmentActivity(), EditProfileActivity.class);
                getFragmentActivity().startActivity(intent);
            }
        });

        changePwBtnView.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(getFragmentActivity(), ChangePwActivity.class);
                getFragmentActivity().startActivity(intent);
            }
        });

        // The sub icon has its own listener, so a tap on it toggles the login type instead of
        // opening the change screen set on the row.
        emailInfoView.subIconImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                changeEmailLoginType();
            }
        });

        mobileInfoView.subIconImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                changeMobileLoginType();
            }
        });

        // The icon shows the flag as of this run. It only changes after setview runs again, not
        // when a request finishes.
        emailInfoView.subIconImageView.setImageResource(account.isEmailLoginEnabled()? R.drawable.btn_login_enable: R.drawable.btn_login_disable);
        mobileInfoView.subIconImageView.setImageResource(account.isMobileLoginEnabled()? R.drawable.btn_login_enable: R.drawable.btn_login_disable);
    }

    /**
     * Toggles email login, but first checks that mobile login stays available. Example: email on
     * and mobile off returns at once with no request and no loading shown. Email on and mobile on
     * continues and asks to turn email off.
     */
    void changeEmailLoginType(){

        if(App.me.account.isEmailLoginEnabled() && !App.me.account.isMobileLoginEnabled()){

            // not allow to change status, the enabled one must be one
            return;
        }

        showLoading();

        HashMap<String, String> params = App.me.serverParams();
        params.put("logintype", "Email"); // Email and Mobile
        // Sends the opposite of the current flag: when email login is on this sends "false", which
        // asks to turn it off.
        params.put("activated", App.me.account.isEmailLoginEnabled() ? "false" : "true");

        // Sent through stm as PUT_TYPE. The success and error paths are both handled in the
        // listener below.
        stm.startTask(ServerLink.SERVER_PREFIX + ServerLink.ChangeLoginType, params, new HashMap<String, String>(), new GRAServerTaskListener() {
            @Override
            public void onSuccess(String responseData) {

                // Nothing in this code changes the flag during the request, so this still reads
                // the value from before it. If email was on, the request turned it off and no code
                // is needed. Loading stays shown until onNotificationReceive hides it.
                if(App.me.account.isEmailLoginEnabled()){

                    App.me.updateMemberInfo();
                }
                else{

                    // Email was off, so turning it on needs an OTP. Loading is hidden because
                    // nothing is pending while the user types the code.
                    hideLoading();
                    waitOTPForEmail();
                }
            }

            @Override
            public void onError(String errorCode, String httpCode, String error) {

                // On failure the flag and the icon stay as they were, and the server's message is
                // shown.
                hideLoading();
                showMsg(error);
            }
        }, ServerTaskManager.PUT_TYPE, true, null);
    }

    /**
     * Builds a one-off dialog from part_otp_input with an entry field and two buttons. Only
     * Confirm leads to a network call.
     */
    void waitOTPForEmail(){

        final AlertDialog alertDialog;
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
        // Sets the activity window's soft-input mode so the keyboard is not opened automatically
        // when the dialog appears.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // getView() is passed only for layout parameters. Attach is false because the dialog takes
        // ownership of the view through setView.
        View layout = inflater.inflate(R.layout.part_otp_input, (ViewGroup) getView(), false);

        final TextView titleView = layout.findViewById(R.id.title);
        final TextView subTitleView = layout.findViewById(R.id.subTitle);
        final EditText inputView = layout.findViewById(R.id.input);

        titleView.setText(getString(R.string.TXT_GRC_Otp));
        subTitleView.setText(R.string.TXT_MSG_Check_OTP_Email);

        dialogBuilder.setView(layout);
        // Reads the typed text at click time, so an empty entry is sent as an empty OTP.
        dialogBuilder.setPositiveButton(getString(R.string.TXT_ALL_Confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.cancel();
                verifyOTPForEmail(inputView.getText().toString());
            }
        });

        // Back only closes the dialog. No verify request is sent, and the loading state is not
        // shown again.
        dialogBuilder.setNegativeButton(getString(R.string.TXT_ALL_Back), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.cancel();
            }
        });

        alertDialog = dialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Adds only the OTP to the base server parameters. The same endpoint is used by
     * verifyOTPForMobile.
     */
    void verifyOTPForEmail(String otp){

        showLoading();

        HashMap<String, String> params = App.me.serverParams();
        params.put("OTP", otp);
        stm.startPost(ServerLink.SERVER_PREFIX + ServerLink.VerifyLoginTypeOTP, params, new GRAServerTaskListener() {
            @Override
            public void onSuccess(String responseData) {

                hideLoading();
                // Loading is hidden here, and the redraw waits for the notification that follows
                // the member refresh.
                App.me.updateMemberInfo();
            }

            @Override
            public void onError(String errorCode, String httpCode, String error) {

                hideLoading();
                showMsg(error);
            }
        });
    }

    /**
     * Mirror of changeEmailLoginType with the roles swapped. Example: email off and mobile on
     * returns at once, so at least one login type always stays enabled from this screen.
     */
    void changeMobileLoginType(){

        if(!App.me.account.isEmailLoginEnabled() && App.me.account.isMobileLoginEnabled()){

            // not allow to change status, the enabled one must be one
            return;
        }

        showLoading();

        HashMap<String, String> params = App.me.serverParams();
        params.put("logintype", "Mobile"); // Email and Mobile
        // With mobile login off this sends "true", asking to turn it on. That later leads to the
        // OTP path below.
        params.put("activated", App.me.account.isMobileLoginEnabled() ? "false" : "true");

        stm.startTask(ServerLink.SERVER_PREFIX + ServerLink.ChangeLoginType, params, new HashMap<String, String>(), new GRAServerTaskListener() {
            @Override
            public void onSuccess(String responseData) {

                // As in the email flow, this branches on the pre-request flag. Turning mobile off
                // needs no code; turning it on needs one.
                if(App.me.account.isMobileLoginEnabled()){

                    App.me.updateMemberInfo();
                }
                else{

                    hideLoading();
                    waitOTPForMobile();
                }
            }

            @Override
            public void onError(String errorCode, String httpCode, String error) {

                hideLoading();
                showMsg(error);
            }
        }, ServerTaskManager.PUT_TYPE, true, null);
    }

    /**
     * Matches waitOTPForEmail except for the subtitle, which names the masked mobile number
     * instead of a fixed email message.
     */
    void waitOTPForMobile(){

        final AlertDialog alertDialog;
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View layout = inflater.inflate(R.layout.part_otp_input, (ViewGroup) getView(), false);

        final TextView titleView = layout.findViewById(R.id.title);
        final TextView subTitleView = layout.findViewById(R.id.subTitle);
        final EditText inputView = layout.findViewById(R.id.input);

        titleView.setText(getString(R.string.TXT_GRC_Otp));
        // The displayed mobile is masked by StringUtils.maskForOTP and then placed into the format
        // string's slot.
        subTitleView.setText(String.format(getString(R.string.TXT_App_OTP_Hint), StringUtils.maskForOTP(App.me.account.displayMobile())));

        dialogBuilder.setView(layout);
        dialogBuilder.setPositiveButton(getString(R.string.TXT_ALL_Confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.cancel();
                verifyOTPForMobile(inputView.getText().toString());
            }
        });

        dialogBuilder.setNegativeButton(getString(R.string.TXT_ALL_Back), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.cancel();
            }
        });

        alertDialog = dialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Same request and handling as verifyOTPForEmail. Only the OTP value is sent in addition to
     * the base parameters.
     */
    void verifyOTPForMobile(String otp){

        showLoading();

        HashMap<String, String> params = App.me.serverParams();
        params.put("OTP", otp);
        stm.startPost(ServerLink.SERVER_PREFIX + ServerLink.VerifyLoginTypeOTP, params, new GRAServerTaskListener() {
            @Override
            public void onSuccess(String responseData) {

                hideLoading();
                App.me.updateMemberInfo();
            }

            @Override
            public void onError(String errorCode, String httpCode, String error) {

                hideLoading();
                showMsg(error);
            }
        });
    }

    /**
     * Refreshes the screen after member info changes. This is the only place that hides the
     * loading left showing by the turn-off path.
     */
    @Override
    public void onNotificationReceive(Context context, Intent intent) {
        super.onNotificationReceive(context, intent);

        // Acts only on the filter-changed action. Other actions are left to the base handler
        // called above.
        if (intent.getStringExtra("action").equals(Notification.kNotificationFilterChanged)){

            hideLoading();
            // Rereads App.me.account, so the texts and the login icons reflect the refreshed
            // member info.
            setview();
        }
    }
}
