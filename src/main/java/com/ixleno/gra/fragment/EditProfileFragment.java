/*
 * Lets the signed-in member edit their profile and send the changes to the server. init() copies
 * nationality, residence, date of birth and gender from the account's json map into the account's
 * typed fields, then gives the account to an EditProfileManager. loadCountries() is started before
 * editProfileManager.init(), and setValue() runs only once the dropdown response has been
 * converted. save() first has the manager copy form values back into the account, then stops at
 * the first empty required field. Otherwise it sends a PUT, and on success it opens HomeActivity,
 * finishes the current activity and refreshes member info.
 */
package com.ixleno.gra.fragment;

import android.content.Intent;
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
import com.ixleno.gra.activity.HomeActivity;
import com.ixleno.gra.app.App;
import com.ixleno.gra.app.ServerLink;
import com.ixleno.gra.manager.EditProfileManager;
import com.ixleno.gra.model.Account;
import com.ixleno.gra.model.DropDownList;
import com.ixleno.gra.network.GRAServerTaskListener;

import java.util.HashMap;

public class EditProfileFragment extends GRAFragment {

    public LinearLayout layout_container;

    Account account;
    EditProfileManager editProfileManager;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // rootView is inflated before super.onCreateView because the base version only registers
        // this fragment with the activity and returns null; the view returned here is this one.
        rootView = inflater.inflate(R.layout.fragment_base, container, false);

        super.onCreateView(inflater, container, savedInstanceState);
        layout_container = rootView.findViewById(R.id.layout_container);

        init();


        return rootView;
    }

    public void init() {
        // This holds the same object as App.me.account, so every edit made through the manager
        // changes the app-wide account directly.
        account = App.me.account;
        editProfileManager = new EditProfileManager(this);
        if(account.json.get("Nationality")!=null){
            account.nationality = account.json.get("Nationality").toString();
        }
        if(account.json.get("CountryOfResidence")!=null){
            account.residence = account.json.get("CountryOfResidence").toString();
        }
        if(account.json.get("DOB")!=null){
            // DOB must have at least three hyphen-separated parts, or the indexing below throws;
            // "1990-05-21" gives year "1990", month "05", day "21".
            String[] arrOfStr = account.json.get("DOB").toString().split("-");
            account.birthYear  = arrOfStr[0];
            account.birthMonth  = arrOfStr[1];
            account.birthDay  = arrOfStr[2];
        }
        // Only the exact text "Male" maps to "M"; every other non-null value becomes "F".
        if(account.json.get("Gender")!=null)
            account.sex = account.json.get("Gender").toString().equals("Male")?"M":"F";
        editProfileManager.registerAccount = account;

        loadCountries();

        editProfileManager.init();
    }

    public void loadCountries(){

        ServerTaskManager stm = new ServerTaskManager();
        HashMap map = App.me.serverParams();
        map.put("type", "All");
        stm.startGet(ServerLink.SERVER_PREFIX + ServerLink.GET_DROP_DOWN_LIST, map, new GRAServerTaskListener() {
            public void onStart() {
                super.onStart();
                showLoading();
            }

            public void onSuccess(String result) {
                try {
                    Common.d("loadCountries" + result);
                    hideLoading();

                    Gson gson = new Gson();
                    // The parsed response map is turned back into JSON and read as a DropDownList,
                    // converting the generic map into the typed model; if this throws, the stack
                    // trace is printed and setValue is skipped.
                    String dropDownListJson = gson.toJson(json);
                    editProfileManager.dropDownList = gson.fromJson(dropDownListJson, new TypeToken<DropDownList>() {
                    }.getType());
                    editProfileManager.setValue();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            public void onError(String errCode, String responseType, String errMsg) {
                hideLoading();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void save(){

        // update() must run first so the checks below see the current form values rather than
        // those loaded in init().
        editProfileManager.update();
        // Checks run in this order and stop at the first empty or null field, showing its message;
        // day, month and year share the date-of-birth label.
        if(checkInputValue(editProfileManager.registerAccount.nationality,R.string.TXT_MEMBER_Nationality))return;
        if(checkInputValue(editProfileManager.registerAccount.firstName,R.string.TXT_MEMBER_First_Name))return;
        if(checkInputValue(editProfileManager.registerAccount.lastName,R.string.TXT_MEMBER_Last_Name))return;
        if(checkInputValue(editProfileManager.registerAccount.birthDay,R.string.TXT_MEMBER_Hint_Dob))return;
        if(checkInputValue(editProfileManager.registerAccount.birthMonth,R.string.TXT_MEMBER_Hint_Dob))return;
        if(checkInputValue(editProfileManager.registerAccount.birthYear,R.string.TXT_MEMBER_Hint_Dob))return;

        ServerTaskManager stm = new ServerTaskManager();

        HashMap map = App.me.serverParams();
        map.put("Nationality", editProfileManager.registerAccount.nationality);
        map.put("FirstName", editProfileManager.registerAccount.firstName);
        map.put("LastName",editProfileManager.registerAccount.lastName);
        // Rebuilds the date in the same year-month-day order that init() splits, e.g. "1990" "05"
        // "21" gives "1990-05-21".
        map.put("DOB",editProfileManager.registerAccount.birthYear+"-"+editProfileManager.registerAccount.birthMonth+"-"+editProfileManager.registerAccount.birthDay);
        // Gender is sent as a code: "M" becomes "1" and any other value becomes "2".
        map.put("Gender",editProfileManager.registerAccount.sex.toString().equals("M")?"1":"2");
        map.put("AddressType","Delivery");
        map.put("CountryOfResidence",editProfileManager.registerAccount.residence);

        stm.startPut(ServerLink.SERVER_PREFIX + ServerLink.CHANGE_PROFILE, map, new GRAServerTaskListener() {
            public void onStart() {
                super.onStart();
                showLoading();
            }

            public void onSuccess(String result) {
                try {
                    hideLoading();
                    Intent intent = new Intent(getFragmentActivity(), HomeActivity.class);

                    getFragmentActivity().startActivity(intent);
                    // The current activity is finished after HomeActivity starts, so Back does not
                    // return to the edit form.
                    getFragmentActivity().finish();
                    App.me.updateMemberInfo();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            public void onError(String errCode, String responseType, String errMsg) {
                // A null error message falls back to the generic load-error text, so the dialog
                // always has something to show.
                if(errMsg==null){
                    errMsg = getString(R.string.TXT_MSG_Load_Error);
                }
                hideLoading();
                showMsg(errMsg);
            }
        });
    }
}
