/*
 * Inflates the login view, binds the email, password, login and three language buttons, and hands
 * login to the fragment's recaptchaLogin. A language button acts only when its locale differs from
 * the current one: it stores the new locale through UtilLang, then reloadApp restarts
 * LandingActivity and finishes the current activity. setLang marks the button for the current
 * locale, and getView returns the inflated view for the fragment to place.
 */
package com.ixleno.gra.manager;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.widget.LoginButton;
import com.ixleno.gra.R;
import com.ixleno.gra.activity.LandingActivity;
import com.ixleno.gra.fragment.LoginFragment;
import com.ixleno.gra.util.UtilLang;
import com.ixleno.gra.widget.PasswordView;

public class LoginManager{

    LoginFragment fragment;
    public EditText input_email;
    public PasswordView input_password;
    TextView btn_login ;
    TextView btn_en,btn_cn_s,btn_cn_t;
    LoginButton btn_facebook_login;
    /**
     * The inflated root, which getView returns.
     */
    public View self;

    public LoginManager(LoginFragment fragment){
        this.fragment = fragment;

        // Inflated with no parent, so the caller must attach the returned view itself.
        View view = LayoutInflater.from(fragment.getFragmentActivity()).inflate(R.layout.part_loginview, null);

        input_email = view.findViewById(R.id.input_email);
        input_password = view.findViewById(R.id.input_password);
        btn_login = view.findViewById(R.id.btn_login);
        btn_en = view.findViewById(R.id.btn_en);
        btn_cn_s = view.findViewById(R.id.btn_cn_s);
        btn_cn_t = view.findViewById(R.id.btn_cn_t);
        // Marks the active language button before any listener is set.
        setLang();

        btn_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragment.recaptchaLogin(view);
            }
        });

        btn_en.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only a change of locale stores it and reloads, so tapping the active language
                // does nothing.
                if(!UtilLang.getCurLang().equals(java.util.Locale.ENGLISH)){
                    UtilLang.setCurLang(java.util.Locale.ENGLISH);
                    reloadApp();
                }
            }
        });

        btn_cn_s.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!UtilLang.getCurLang().equals(java.util.Locale.SIMPLIFIED_CHINESE)){
                    UtilLang.setCurLang(java.util.Locale.SIMPLIFIED_CHINESE);
                    reloadApp();
                }
            }
        });

        btn_cn_t.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!UtilLang.getCurLang().equals(java.util.Locale.TAIWAN)){
                    UtilLang.setCurLang(java.util.Locale.TAIWAN);
                    reloadApp();
                }
            }
        });

        this.self = view;
    }

    /**
     * Refreshes the button selection, then relaunches LandingActivity with CLEAR_TOP and extras
     * action "goLogin" and appLoaded "1", and finishes the current activity.
     */
    public void reloadApp(){
        setLang();
        Intent newApp = new Intent(fragment.getFragmentActivity(), LandingActivity.class);
        newApp.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Bundle b = new Bundle();
        b.putString("action", "goLogin");
        b.putString("appLoaded", "1");
        newApp.putExtras(b);
        fragment.getFragmentActivity().startActivity(newApp);
        fragment.getFragmentActivity().finish();
    }


    /**
     * TAIWAN selects the traditional Chinese button and SIMPLIFIED_CHINESE the simplified one; any
     * other locale selects English, so exactly one button is marked.
     */
    public void setLang(){
        if(UtilLang.getCurLang().equals(java.util.Locale.TAIWAN)){
            btn_en.setSelected(false);
            btn_cn_s.setSelected(false);
            btn_cn_t.setSelected(true);
        }else if(UtilLang.getCurLang().equals(java.util.Locale.SIMPLIFIED_CHINESE)){
            btn_en.setSelected(false);
            btn_cn_s.setSelected(true);
            btn_cn_t.setSelected(false);
        }else{
            btn_en.setSelected(true);
            btn_cn_s.setSelected(false);
            btn_cn_t.setSelected(false);
        }
    }

    public View getView(){
        return self;
    }

}
