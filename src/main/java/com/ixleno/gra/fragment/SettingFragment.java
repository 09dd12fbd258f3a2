/*
 * Builds the settings screen: rows for the profile, push notifications, language, terms and
 * contact, plus a logout button. Each row gets its handler in setview. Both changing the language
 * and logging out go through reloadApp, which restarts LandingActivity and finishes the current
 * activity. The push switch state is stored in a preference keyed by the member id.
 */
package com.ixleno.gra.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.garmerel.androidbase.util.Common;
import com.ixleno.gra.R;
import com.ixleno.gra.activity.ContactActivity;
import com.ixleno.gra.activity.LandingActivity;
import com.ixleno.gra.activity.ProfileActivity;
import com.ixleno.gra.activity.TermsAndConditionActivity;
import com.ixleno.gra.app.App;
import com.ixleno.gra.util.UtilLang;
import com.ixleno.gra.widget.ButtonViewItem;
import com.ixleno.gra.widget.SettingViewItem;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SettingFragment extends GRAFragment {
    LinearLayout layout_container;
    SettingViewItem nameBtnView;
    SettingViewItem notificationBtnView;
    SettingViewItem langBtnView;
    SettingViewItem termsBtnView;
    SettingViewItem contactBtnView;
    ButtonViewItem logoutBtnView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_base,container,false);
        super.onCreateView(inflater, container, savedInstanceState);
        layout_container = rootView.findViewById(R.id.layout_container);
        init();
        setview();
        return rootView;
    }

    /**
     * App.me.account must be non-null here, since the first row shows its display name.
     */
    public void init()
    {
        nameBtnView = new SettingViewItem(getFragmentActivity(),layout_container,App.me.account.displayFullname(),R.drawable.ic_setting_profile_on,0);
        notificationBtnView = new SettingViewItem(getFragmentActivity(),layout_container,getString(R.string.TXT_MEMBER_Push_Notification),R.drawable.ic_setting_notice,1);
        langBtnView = new SettingViewItem(getFragmentActivity(),layout_container,getString(R.string.TXT_ALL_Language),R.drawable.ic_setting_lang,2);
        termsBtnView = new SettingViewItem(getFragmentActivity(),layout_container,getString(R.string.TXT_MEMBER_Terms),R.drawable.ic_setting_tc,-1);
        contactBtnView = new SettingViewItem(getFragmentActivity(),layout_container,getString(R.string.TXT_MEMBER_Contact_Us),R.drawable.ic_setting_contact,-1);
        logoutBtnView = new ButtonViewItem(getFragmentActivity(),layout_container, getString(R.string.TXT_MEMBER_Logout));
        nameBtnView.txt_name.setTypeface(Typeface.DEFAULT_BOLD);
    }

    public void setview()
    {

        String lang = "";

        // English shows its plain name. The two Chinese labels get a trailing " >", and any locale
        // that is neither English nor Simplified Chinese is labelled Traditional Chinese.
        if(UtilLang.getCurLang().equals(Locale.ENGLISH))
        {
            lang = getString(R.string.TXT_ALL_English);
        }
        else if(UtilLang.getCurLang().equals(Locale.SIMPLIFIED_CHINESE))
        {
            lang = getString(R.string.TXT_ALL_Chinese_S)+" >";
        }
        else
        {
            lang = getString(R.string.TXT_ALL_Chinese_T)+" >";
        }
        langBtnView.txt_lang.setText(lang);
        nameBtnView.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getFragmentActivity(), ProfileActivity.class));
            }
        });

        langBtnView.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLangDialog();
            }
        });
        logoutBtnView.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logout runs before reloadApp, so reloadApp's account check sees the state logout
                // left and may skip updateMemberInfo.
                App.me.logout();
                reloadApp();
                // The logout time is logged only after the landing screen has been started and
                // this activity finished.
                Timestamp ts = new Timestamp(System.currentTimeMillis());
                Date date = new Date(ts.getTime());
                SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss:SSS");
                Common.d("Logout_Time :"+formatter.format(date));


            }
        });
        termsBtnView.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getFragmentActivity(), TermsAndConditionActivity.class);
                // Residents of the listed US territories get an isUs=true extra; everyone else
                // opens the terms screen with no extras.
                if(isUS()){
                    Log.d("App.me.account.residence","isUS "+App.me.account.displayResidence());
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("isUs",true);
                    intent.putExtras(bundle);
                }

                getFragmentActivity().startActivity(intent);

            }
        });

        // Opens the contact form, prefilled with the member's details.
        contactBtnView.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getFragmentActivity(), ContactActivity.class)); }
        });

        // The switch is on unless the stored value is "1". It is set before the listener is
        // attached, so this initial state does not save a preference or update the token.
        notificationBtnView.getSwitch().setChecked(!App.me.getPref(App.me.account.memberId() + "PREF_Disable_Push").equals("1"));
        notificationBtnView.getSwitch().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                {
                    App.me.savePref(App.me.account.memberId() + "PREF_Disable_Push","0");
                }
                else
                {
                    App.me.savePref(App.me.account.memberId() + "PREF_Disable_Push","1");
                }
                // The notification token is refreshed on every toggle, after the new preference is
                // saved.
                App.me.updateNotificationToken();
            }
        });
    }

    /**
     * Shows the three languages as single choices with the current one checked. Choosing any of
     * them saves it and restarts the app; Cancel only dismisses. The dialog cannot be cancelled by
     * back or an outside tap.
     */
    private void showLangDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getFragmentActivity());

        builder.setCancelable(false);
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getFragmentActivity(), android.R.layout.select_dialog_singlechoice);

        arrayAdapter.add(getString(R.string.TXT_ALL_English));
        arrayAdapter.add(getString(R.string.TXT_ALL_Chinese_S));
        arrayAdapter.add(getString(R.string.TXT_ALL_Chinese_T));
        // checkItem follows the adapter order: 0 English, 1 Simplified, 2 Traditional; any other
        // locale checks 2.
        int checkItem=0;
        if(UtilLang.getCurLang() == Locale.ENGLISH)
        {
            checkItem = 0;
        }
        else
        {
            if(UtilLang.getCurLang() == Locale.SIMPLIFIED_CHINESE)
            {
                checkItem = 1;
            }
            else
            {
                checkItem = 2;
            }
        }

        builder.setSingleChoiceItems(arrayAdapter, checkItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    UtilLang.setCurLang(Locale.ENGLISH);
                    reloadApp();
                    dialog.dismiss();
                }
                if (which == 1) {
                    UtilLang.setCurLang(Locale.SIMPLIFIED_CHINESE);
                    reloadApp();
                    dialog.dismiss();
                }
                if (which == 2) {
                    // The third choice stores Locale.TAIWAN, which setview then labels as
                    // Traditional Chinese.
                    UtilLang.setCurLang(Locale.TAIWAN);
                    reloadApp();
                    dialog.dismiss();
                }
            }
        });
        builder.setNegativeButton(R.string.TXT_ALL_Cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Refreshes member info only while an account exists. It then starts LandingActivity with
     * CLEAR_TOP and the extras appLoaded=1 and action=changeLang, which are sent for logout too,
     * and finishes this activity.
     */
    public void reloadApp()
    {
        if(App.me.account != null)
        {
            App.me.updateMemberInfo();
        }
            Intent openActivity = new Intent(getFragmentActivity(),LandingActivity.class);
            openActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Bundle bundle = new Bundle();
            bundle.putString("appLoaded","1");
            bundle.putString("action","changeLang");
            openActivity.putExtras(bundle);
            getFragmentActivity().startActivity(openActivity);
            getFragmentActivity().finish();

    }

    /**
     * True only when the residence exactly matches one of three names; the comparison is
     * case-sensitive. A null residence returns false.
     */
    public boolean isUS()
    {

        if(App.me.account.displayResidence() == null)
        {
            return false;
        }
        else
        {
            Log.d("App.me.account.residence","sd"+App.me.account.displayResidence());
            if (App.me.account.displayResidence().equals("United States") || App.me.account.displayResidence().equals("United States Minor Outlying Islands") || App.me.account.displayResidence().equals("United States Virgin Islands"))
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }


}
