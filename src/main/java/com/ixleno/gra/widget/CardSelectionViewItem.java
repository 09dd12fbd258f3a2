/*
 * Shows a loyalty card as a selectable row: the constructor inflates the layout and sets the fixed
 * labels, and displayWithPromotionLine fills the values from a Card and an optional PromotionLine.
 * It compares the card's limited point balance with the points the line requires; with enough
 * points the cover is hidden and clickable becomes true, otherwise clickable becomes false and a
 * cover is laid over the card once it has been laid out. Callers read clickable to decide whether
 * the row may be chosen.
 */
package com.ixleno.gra.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixleno.gra.R;
import com.ixleno.gra.app.App;
import com.ixleno.gra.model.Card;
import com.ixleno.gra.model.PromotionLine;
import com.ixleno.gra.util.AppImageLoader;

public class CardSelectionViewItem {
/**
 * Set only by displayWithPromotionLine; false until that is called.
 */
public boolean clickable;
    public View self;
    public ImageView img;
    public TextView txt_name, txt_point_label, txt_point, txt_point_currrency,
    txt_limited_point_label, txt_limited_point, txt_limited_point_currrency,
    txt_redem_point_label, txt_redem_point, txt_redem_point_currrency,
    txt_number, txt_time_label, txt_time;
    Context ctx;
    public LinearLayout cover;
    public RelativeLayout card_root;

    public CardSelectionViewItem(Context ctx, LinearLayout parent) {

        final View view = LayoutInflater.from(ctx).inflate(R.layout.part_card_selection_view, null);

        this.ctx = ctx;
        img = view.findViewById(R.id.img);
        txt_name = view.findViewById(R.id.txt_name);
        txt_point_label = view.findViewById(R.id.txt_point_label);
        txt_point = view.findViewById(R.id.txt_point);
        txt_point_currrency = view.findViewById(R.id.txt_point_currrency);
        txt_limited_point_label = view.findViewById(R.id.txt_limited_point_label);
        txt_limited_point = view.findViewById(R.id.txt_limited_point);
        txt_limited_point_currrency = view.findViewById(R.id.txt_limited_point_currrency);
        txt_redem_point_label = view.findViewById(R.id.txt_redem_point_label);
        txt_redem_point = view.findViewById(R.id.txt_redem_point);
        txt_redem_point_currrency = view.findViewById(R.id.txt_redem_point_currrency);
        txt_number = view.findViewById(R.id.txt_number);
        txt_time_label = view.findViewById(R.id.txt_time_label);
        txt_time = view.findViewById(R.id.txt_time);
        cover = view.findViewById(R.id.cover);
        card_root = view.findViewById(R.id.card_root);

        // Labels are fixed once here from string resources; the display call only sets values.
        txt_point_label.setText(ctx.getString(R.string.TXT_GRC_Points_Balance));
        txt_limited_point_label.setText(ctx.getString(R.string.TXT_GRC_Limited_Points_Balance));
        txt_redem_point_label.setText(ctx.getString(R.string.TXT_GRC_Points_Required));
        txt_time_label.setText(ctx.getString(R.string.TXT_ALL_Last_Updated));
        parent.addView(view);
        this.self = view;
    }

    public void displayWithPromotionLine(Card card, PromotionLine promotionLine) {


        // String concatenation turns a null URL into the text "null" instead of passing null to
        // the loader.
        AppImageLoader.loadImg(""+card.imageUrl(), img);
        txt_name.setText(card.name());
        txt_point.setText(card.updatePoints);
        txt_point_currrency.setText(card.currencyCode());
        txt_limited_point.setText(card.updateLimitedPoints);
        txt_limited_point_currrency.setText(card.currencyCode());

        // Without a line the redeem fields are cleared, so values from an earlier call on this
        // item do not linger.
        if(promotionLine != null) {
            txt_redem_point.setText(promotionLine.pointRequire(card.currencyCode()));
            txt_redem_point_currrency.setText(card.currencyCode());
        }else{
            txt_redem_point.setText("");
            txt_redem_point_currrency.setText("");
        }

        // Both sides are parsed with Integer.valueOf, which throws NumberFormatException if the
        // cleaned text is not a plain integer. The point balance comes from the raw
        // LimitedPointsBalance JSON field, not from updateLimitedPoints. Without a line nothing
        // can be redeemed, so the card stays covered.
        int point = Integer.valueOf(App.me.formatInteger(card.json.get("LimitedPointsBalance").toString()));
        int requirePoint = promotionLine != null ? Integer.valueOf(App.me.inStringRemoveSymbol(promotionLine.pointRequire(card.currencyCode()))) : Integer.MAX_VALUE;

        // For example a balance of 1200 against a requirement of 1000 hides the cover; against
        // 1500 the cover is shown.
        if(point >= requirePoint ){
            cover.setVisibility(View.GONE);
            clickable = true;
        }else{
            // Not enough limited points: overlay the cover over the whole card once it is measured
            clickable = false;
            // The card's measured height is not known before layout, so the cover is sized in a
            // global layout listener.
            card_root.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // Removed first so the listener runs once and later layout passes do
                            // not resize the cover again.
                            card_root.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                            int height = card_root.getMeasuredHeight();
                            // The cover takes card_root's measured height so it spans the whole
                            // card.
                            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                            lp.height = height;
                            cover.setLayoutParams(lp);
                            cover.setVisibility(View.VISIBLE);
                        }
                    });
        }


        // The card number is prefixed with the localized label and a space.
        txt_number.setText(ctx.getString(R.string.TXT_GRC_Card_Num)+" " + card.cardNumber());
        txt_time.setText(card.lastUpdate());
    }

    public View getView() {
        return self;
    }

}
