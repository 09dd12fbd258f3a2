/*
 * Builds a row of three equal-width tabs for unused, used and void vouchers inside the given root
 * and keeps at most one highlighted. A tap on a tab, or a direct changeTab call, resets all tabs,
 * highlights the chosen one, records curTab and forwards the index to the fragment. All tabs start
 * inactive, with curTab at -1, until changeTab runs.
 */
package com.ixleno.gra.manager;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixleno.gra.R;
import com.ixleno.gra.activity.GRAFragmentActivity;
import com.ixleno.gra.fragment.VouchersGridFragment;

import java.util.ArrayList;

public class VoucherTabManager {
  static String TAG = "VoucherTabManager";
  
  
  VouchersGridFragment fragment;
  GRAFragmentActivity act;
  LinearLayout root;
  ArrayList<NavViewItem> tabs = new ArrayList<NavViewItem>();
  int curTab = -1;
  
  
  public VoucherTabManager(VouchersGridFragment fragment,LinearLayout root) {
    this.root = root;
    this.fragment = fragment;
    this.act = fragment.getFragmentActivity();
    
    
    LinearLayout layout = new LinearLayout(act);
    layout.setOrientation(LinearLayout.HORIZONTAL);
    layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
    
    tabs.add(new NavViewItem(act.getString(R.string.TXT_VOUCHER_Unused_Vouchers)));
    tabs.add(new NavViewItem(act.getString(R.string.TXT_VOUCHER_Used_Vouchers)));
    tabs.add(new NavViewItem(act.getString(R.string.TXT_VOUCHER_Void_Vouchers)));
    
    for(NavViewItem t:tabs){
      // Zero width with weight 1 gives each of the three tabs a third of the row.
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT);
      params.weight = 1;
      layout.addView(t.root_view,params);
      
      t.root_view.setOnClickListener(click);
      t.update(false);
    }
    
    root.addView(layout);
  }
  
  public View getView(){return root;}
  
  /**
   * The index must be 0 to 2, or tabs.get throws. The fragment is told even when the index matches
   * the current tab.
   */
  public void changeTab(int index){
    for(NavViewItem t:tabs){
      t.update(false);
    }
    tabs.get(index).update(true);
    this.curTab = index;
    fragment.changeTab(index);
  }
  
  /**
   * Field initializers run before the constructor body, so this listener already exists when the
   * constructor attaches it to each tab. A tab is matched by view identity, so its index follows
   * list order: 0 unused, 1 used, 2 void.
   */
  private final View.OnClickListener click = new View.OnClickListener() {
    public void onClick(View v) {
      for(int i=0;i<tabs.size();i++){
        if(tabs.get(i).root_view == v){
          changeTab(i);
        }
      }
    }
  };
  
  class NavViewItem{
    View root_view;
    LinearLayout indicator;
    LinearLayout layout;
    public String title_normal;
    public TextView txt_label;
    
    public NavViewItem(String title) {
      this.root_view = LayoutInflater.from(act).inflate(R.layout.part_voucher_nav,null);
      this.title_normal = title;
      
      this.txt_label = root_view.findViewById(R.id.txt_label);
      this.indicator = root_view.findViewById(R.id.indicator);
      this.layout = root_view.findViewById(R.id.layout);
      
      txt_label.setText(title);
    }
    
    /**
     * Active tabs get the selected state, black text and a visible indicator. Inactive tabs get
     * grey text and an INVISIBLE indicator, which keeps its space so the layout does not shift.
     */
    public void update(boolean isActive){
      root_view.setSelected(isActive);
      if(isActive){
        txt_label.setTextColor(act.getResources().getColor(R.color.black));
        indicator.setVisibility(View.VISIBLE);
      }else{
        txt_label.setTextColor(act.getResources().getColor(R.color.text_grey));
        indicator.setVisibility(View.INVISIBLE);
      }
    }
  }
  
  
  
  
}
