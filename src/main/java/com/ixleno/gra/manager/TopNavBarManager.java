/*
 * Wraps a navigation bar layout, finds its logo and left and right image buttons, and switches
 * them among preset setups. Each setter changes visibility and icons. setCloseButton and
 * setBackButton also attach listeners that finish the activity or call its back handling.
 * setHomeButton and setShareButton set only icons, so a listener from an earlier setter stays on
 * the button.
 */
package com.ixleno.gra.manager;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ixleno.gra.R;

public class TopNavBarManager {
  static String TAG = "TopNavBarManager";
  Activity act;
  
  
  RelativeLayout root;
  public ImageView logo;
  public ImageView btn_left;
  public ImageView btn_right;
  
  public TopNavBarManager(Activity act,RelativeLayout root){
    this.act = act;
    this.root = root;
    this.logo = root.findViewById(R.id.logo);
    this.btn_left = root.findViewById(R.id.btn_left);
    this.btn_right = root.findViewById(R.id.btn_right);
    
    logo.setImageResource(R.drawable.logo_navbar);
  }
  
  public RelativeLayout getView(){return root;}
  public ImageView getLeftButton(){return btn_left;}
  public ImageView getRightButton(){return btn_right;}
  
  
  /**
   * Sets no listeners; callers attach their own through getLeftButton and getRightButton.
   */
  public void setHomeButton(){
    btn_left.setVisibility(View.VISIBLE);
    btn_right.setVisibility(View.VISIBLE);
    
    btn_left.setImageResource(R.drawable.btn_search);
    btn_right.setImageResource(R.drawable.btn_profile);
  }
  public void setCloseButton(){
    btn_left.setVisibility(View.VISIBLE);
    btn_right.setVisibility(View.GONE);
    
    btn_left.setImageResource(R.drawable.btn_close);
    btn_left.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {act.finish();}
    });
  }
  /**
   * Leaves the right button's visibility as the previous setter left it.
   */
  public void setBackButton(){
    btn_left.setVisibility(View.VISIBLE);
    
    btn_left.setImageResource(R.drawable.btn_back);
    btn_left.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {act.onBackPressed();}
    });
  }
  public void setShareButton(){
    btn_right.setVisibility(View.VISIBLE);
    btn_right.setImageResource(R.drawable.btn_share);
  }
  public void setNoButton(){
    btn_left.setVisibility(View.GONE);
    btn_right.setVisibility(View.GONE);
  }
  
}
