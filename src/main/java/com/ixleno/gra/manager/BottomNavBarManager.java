/*
 * Builds a horizontally scrolling bar of six icon-and-label tabs inside the given
 * HorizontalScrollView and keeps its highlight in step with the activity's fragment. A tap finds
 * the tab's index and calls changeTab. changeTab asks HomeActivity to switch fragments and, only
 * if that succeeds, records the index locally and in App.me.homeCurTab. It then redraws every tab
 * so just the chosen one shows its selected icon, red label and indicator.
 */
package com.ixleno.gra.manager;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixleno.gra.R;
import com.ixleno.gra.activity.HomeActivity;
import com.ixleno.gra.app.App;

import java.util.ArrayList;

public class BottomNavBarManager {
    static String TAG="BottomNavBarManager";
    HomeActivity act;
    HorizontalScrollView root;

    public BottomNavBarManager(HomeActivity act, HorizontalScrollView root){
        this.act=act;
        this.root=root;
        // The inner horizontal row holds all tabs and becomes the scroll view's single child.
        LinearLayout layout = new LinearLayout(act);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The order of these adds fixes each tab's index, and that index is what changeTab passes
        // to changeFragment.
        tabs.add(new BotNavViewItem(act.getString(R.string.TXT_MAIN_Promotions), R.drawable.btn_promo_off, R.drawable.btn_promo_on));
        tabs.add(new BotNavViewItem(act.getString(R.string.TXT_MAIN_Grc), R.drawable.btn_grc_off, R.drawable.btn_grc_on));
        tabs.add(new BotNavViewItem(act.getString(R.string.TXT_MAIN_Vouchers), R.drawable.btn_vouchers_off, R.drawable.btn_vouchers_on));
        tabs.add(new BotNavViewItem(act.getString(R.string.TXT_MAIN_Favourite), R.drawable.btn_fav_tab_off, R.drawable.btn_fav_tab_on));
        tabs.add(new BotNavViewItem(act.getString(R.string.TXT_MAIN_Notifications), R.drawable.btn_notification_off, R.drawable.btn_notification_on));
        tabs.add(new BotNavViewItem(act.getString(R.string.TXT_MEMBER_Contact_Us), R.drawable.btn_contactus_off, R.drawable.btn_contactus_on));
        for(BotNavViewItem tab : tabs){
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT);
            // Each tab is a fixed fraction of the screen width. For example, 1080 / 3.4 = 317.6,
            // which truncates to 317 px, so six tabs span about 1902 px and the bar has to scroll.
            p.width=(int)(App.screenWidth()/3.4);
            layout.addView(tab.root_view,p);
            tab.root_view.setOnClickListener(click);
            // Every tab starts unselected, and curTab stays -1 until a change succeeds.
            tab.update(false);
        }
        root.addView(layout);


    }

    /**
     * Field initializers run before the constructor body, so this list already exists when the
     * constructor adds tabs to it.
     */
    ArrayList<BotNavViewItem> tabs = new ArrayList<>();

    public View getView(){
        return root;
    }


    private final View.OnClickListener click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            for(int i=0;i<tabs.size();i++){
                // Matches on view identity, so only the tab whose root view was tapped triggers a
                // change.
                if(tabs.get(i).root_view==v){
                    changeTab(i);
                }
            }
        }
    };

    /**
     * -1 means no tab has been selected yet.
     */
    int curTab=-1;

    public void changeTab(int i){
        // If the activity refuses the change, curTab, the highlights and homeCurTab all stay as
        // they were.
        boolean ok=act.changeFragment(i);
        if(ok){
            curTab=i;
            // All tabs are reset first, so only index i ends up highlighted.
            for(BotNavViewItem item : tabs){
                    item.update(false);
            }
            tabs.get(i).update(true);
            App.me.homeCurTab=i;
        }

    }

    /**
     * An inner, non-static class, so it can use act to inflate views and read colours.
     */
    class BotNavViewItem{
        View root_view;
        public TextView txt_label;
        public ImageView img_icon;
        public String title_normal;
        public int res_icon_normal;
        public int res_icon_selected;
        LinearLayout indicator;
        LinearLayout layout_2;

        public BotNavViewItem(String title, int res_icon_normal, int res_icon_selected){
            this.title_normal=title;
            this.res_icon_normal=res_icon_normal;
            this.res_icon_selected=res_icon_selected;

            // Inflated without a parent, so its size comes from the params given in addView.
            root_view = LayoutInflater.from(act).inflate(R.layout.part_bot_nav, null);
            img_icon = root_view.findViewById(R.id.img_icon);
            txt_label = root_view.findViewById(R.id.txt_label);
            indicator = root_view.findViewById(R.id.indicator);
            layout_2 = root_view.findViewById(R.id.layout);
            txt_label.setText(title);
        }

        /**
         * Switches the label colour, icon and indicator together. INVISIBLE keeps the indicator's
         * space, so the tab height does not change.
         */
        public void update(boolean selected){
            root_view.setSelected(selected);
            if(selected){
                txt_label.setTextColor(act.getResources().getColor(R.color.main_red));
                img_icon.setImageResource(res_icon_selected);
                indicator.setVisibility(View.VISIBLE);
            }else{
                txt_label.setTextColor(act.getResources().getColor(R.color.white));
                img_icon.setImageResource(res_icon_normal);
                indicator.setVisibility(View.INVISIBLE);
            }
        }
    }

}
