/*
 * Builds and fills the detail screen for one promotion inside the fragment's layout_container: a
 * banner, then three collapsible sections covering the description with option rows and details,
 * more information, and terms. The constructor wires the views once through init. setData then
 * stores a Promotion, and setView pushes its text, HTML and per-line rows into those views;
 * setView can be called again to refresh. The three expandedSection flags are shared between the
 * click listeners and setExpand.
 */
package com.ixleno.gra.manager;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ixleno.gra.R;
import com.ixleno.gra.activity.GRAFragmentActivity;
import com.ixleno.gra.app.App;
import com.ixleno.gra.fragment.PromotionDetailFragment;
import com.ixleno.gra.model.Promotion;
import com.ixleno.gra.model.PromotionLine;
import com.ixleno.gra.widget.BannerViewItem;
import com.ixleno.gra.widget.ExpandButtonViewItem;
import com.ixleno.gra.widget.TextViewItem;
import com.ixleno.gra.widget.WebViewItem;

import java.util.ArrayList;

public class PromotionDetailManager {
    public BannerViewItem bannerViewItem;
    TextViewItem optionsLabelView;

    ExpandButtonViewItem sectionExpandButton1, sectionExpandButton2, sectionExpandButton3;
    TextViewItem detailsLabelView;
    WebViewItem detailsContentView, howToContentView, termsContentView;

    public Promotion target;
    /**
     * Option lines of the promotion. setView reads this list both to choose the value prefix and
     * to build one bold row per entry, so it must be filled before setData or setView runs.
     */
    public ArrayList<PromotionLine> promotionLines = new ArrayList<>();
    /**
     * Row items built by the last setView, kept so setExpand can show or hide them along with
     * section 1.
     */
    public ArrayList<TextViewItem> lineViews = new ArrayList<>();
    public ArrayList<String> allImages;

    public PromotionDetailFragment fragment;
    LinearLayout layout_container;
    public GRAFragmentActivity act;
    LinearLayout promotionLine_container;


    /**
     * Every section starts expanded, and each flag is flipped only by its own button's listener.
     */
    boolean expandedSection1 = true, expandedSection2 = true, expandedSection3 = true;

    public PromotionDetailManager(PromotionDetailFragment fragment) {
        this.fragment = fragment;
        this.act = fragment.getFragmentActivity();
        // act and layout_container are taken from the fragment before init runs, because init
        // builds every item from them.
        this.layout_container = fragment.layout_container;
        init();
    }

    public void init(){
        bannerViewItem = new BannerViewItem(act, layout_container);
        sectionExpandButton1 = new ExpandButtonViewItem(act, layout_container, act.getString(R.string.TXT_PROMO_Description));
        optionsLabelView = new TextViewItem(act, layout_container);
        // Option rows get their own vertical container, so setView can clear and rebuild them
        // without touching the other children of layout_container.
        promotionLine_container = addRowContainer();
        layout_container.addView(promotionLine_container);
        detailsLabelView = new TextViewItem(act, layout_container);
        detailsContentView = new WebViewItem(act, layout_container);
        sectionExpandButton2 = new ExpandButtonViewItem(act, layout_container, act.getString(R.string.TXT_PROMO_More_Information));
        howToContentView = new WebViewItem(act, layout_container);
        sectionExpandButton3 = new ExpandButtonViewItem(act, layout_container, act.getString(R.string.TXT_PROMO_Terms));
        termsContentView = new WebViewItem(act, layout_container);

        // Each listener flips its own flag first, then setExpand applies the new state.
        sectionExpandButton1.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                expandedSection1 = !expandedSection1;
                setExpand(sectionExpandButton1, expandedSection1);
            }
        });
        sectionExpandButton2.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                expandedSection2 = !expandedSection2;
                setExpand(sectionExpandButton2, expandedSection2);
            }
        });
        sectionExpandButton3.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                expandedSection3 = !expandedSection3;
                setExpand(sectionExpandButton3, expandedSection3);
            }
        });
        layout_container.setPadding(0, 0, 0, App.dpToPx(56));
    }

    /**
     * Only the passed button's arrow changes, but the visibility of all three sections is
     * reapplied from the flags on every call. Section 1 covers the options label, the details
     * label, the details HTML and every option row.
     */
    public void setExpand(ExpandButtonViewItem button, boolean expanded){
        button.upDown(expanded);
        optionsLabelView.setVisibility(expandedSection1);
        detailsLabelView.setVisibility(expandedSection1);
        detailsContentView.setVisibility(expandedSection1);

        howToContentView.setVisibility(expandedSection2);

        termsContentView.setVisibility(expandedSection3);

        for(TextViewItem t : lineViews){
            t.setVisibility(expandedSection1);
        }
    }

    public void setData(Promotion target){
        this.target = target;
        setView();
    }

    public void setView(){
        this.allImages = target != null?target.allImages():null;
        bannerViewItem.setData(target);
        String valueString;
        // With zero or one option line the value is shown as is. With two or more it gets a
        // prefix: for three lines and value "500", the text is the TXT_ALL_From string, a space,
        // then "500".
        if(promotionLines.size() <= 1){
            valueString = target.value();
        }else{
            valueString = act.getString(R.string.TXT_ALL_From) + " " + target.value();
        }
        bannerViewItem.txt_value.setText(valueString);
        optionsLabelView.setText(act.getString(R.string.TXT_PROMO_Options));

        // Clearing first keeps rows from a previous setView from piling up in the container or in
        // lineViews.
        promotionLine_container.removeAllViews();
        lineViews.clear();
        for(int i = 0; i < promotionLines.size(); i++){
            // Each row reads point, space, currency, comma and space, then name; for example,
            // point 100, currency PTS and name Voucher give "100 PTS, Voucher".
            TextViewItem t = new TextViewItem(fragment.getFragmentActivity(), promotionLine_container, (promotionLines.get(i).point() + " " + promotionLines.get(i).currency() + ", " + promotionLines.get(i).name()));
            lineViews.add(t);
            t.text.setTypeface(null, Typeface.BOLD);
        }

        optionsLabelView.text.setTextColor(act.getResources().getColor(R.color.text_grey));
        optionsLabelView.text.setTypeface(Typeface.DEFAULT_BOLD);
        detailsLabelView.setText(act.getString(R.string.TXT_PROMO_Details));
        detailsLabelView.text.setTextColor(act.getResources().getColor(R.color.text_grey));
        detailsLabelView.text.setTypeface(Typeface.DEFAULT_BOLD);
        detailsContentView.setHtmlString(target.detail());
        termsContentView.setHtmlString(target.terms());
        howToContentView.setHtmlString(target.howTo());


        int padding = App.dpToPx(8);
        detailsContentView.setPadding(padding);
        howToContentView.setPadding(padding);
        termsContentView.setPadding(padding);
    }

    /**
     * Returns a new vertical, full-width, wrap-height LinearLayout without attaching it; the
     * caller adds it to a parent.
     */
    public LinearLayout addRowContainer(){
        LinearLayout container = new LinearLayout(act);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return container;
    }
}
