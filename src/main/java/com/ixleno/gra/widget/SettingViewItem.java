/*
 * Inflates a settings row with an icon and a name, chooses which extra view shows from a style
 * number, and appends the row to the given parent. The switch is exposed through getSwitch so
 * callers can read it or listen to it.
 */
package com.ixleno.gra.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.ixleno.gra.R;

public class SettingViewItem {
    public View self;
    public TextView txt_name;
    public TextView txt_lang;
    public ImageView img_icon;
    public ImageView txt_edit;
    public Switch switch_notification;
    public SettingViewItem(Context context, LinearLayout parent, String name, int icon, int style){
        LayoutInflater inflater=LayoutInflater.from(context);
        self = inflater.inflate(R.layout.part_setting, null);

        img_icon = self.findViewById(R.id.img_icon);
        txt_name = self.findViewById(R.id.txt_name);
        txt_lang = self.findViewById(R.id.txt_lang);
        txt_edit = self.findViewById(R.id.txt_edit);
        switch_notification = self.findViewById(R.id.switch_notification);

        img_icon.setImageResource(icon);
        txt_name.setText(name);
        setStyle(style);

        parent.addView(self) ;
    }

    public void setStyle(int style){
        // Style 0 hides the edit icon, 1 shows the switch and 2 shows the language text; any other
        // value changes nothing. Each case touches one view and never undoes another, so
        // setStyle(2) after setStyle(1) leaves both the switch and the language text visible.
        switch (style) {
            case 0:
                txt_edit.setVisibility(View.GONE);
                break;
            case 1:
                switch_notification.setVisibility(View.VISIBLE);
                break;
            case 2:
                txt_lang.setVisibility(View.VISIBLE);
                break;
        }
    }

    public void setText(String s) {
        txt_name.setText(s);
    }

    public View getView() {
        return self;
    }

    public Switch getSwitch(){
        return switch_notification;
    }
}
