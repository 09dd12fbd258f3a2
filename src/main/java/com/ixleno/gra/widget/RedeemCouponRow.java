/*
 * Inflates a coupon row, appends it to the given parent, and switches it between two states:
 * entering a code, with couponView shown, and showing an accepted code, with promoCodeContainer
 * shown. showInputCoupon returns the row to entry and hides the discount figures.
 * showPromoContainer moves the typed code into the accepted state. showCouponDiscount fills in and
 * reveals the point and currency figures. Callers choose when each one runs, since the class keeps
 * no state of its own.
 */
package com.ixleno.gra.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixleno.gra.R;

public class RedeemCouponRow {
    public View self;
    public EditText inputView;
    public TextView applyBtn;
    public TextView hintView;
    public TextView txt_point;
    public TextView txt_currency;
    public TextView errorHintView;
    public TextView promoCodeView;
    public TextView editButton;
    public LinearLayout couponView;
    public LinearLayout promoCodeContainer;
    public RedeemCouponRow(Context context, LinearLayout parent) {
        LayoutInflater inflater=LayoutInflater.from(context);
        self = inflater.inflate(R.layout.part_redeem_coupon, null);

        inputView = self.findViewById(R.id.inputView);
        applyBtn = self.findViewById(R.id.applyBtn);
        hintView = self.findViewById(R.id.hintView);
        txt_point = self.findViewById(R.id.txt_point);
        txt_currency = self.findViewById(R.id.txt_currency);
        errorHintView = self.findViewById(R.id.errorHintView);
        promoCodeView = self.findViewById(R.id.promoCodeView);
        editButton = self.findViewById(R.id.editButton);
        couponView = self.findViewById(R.id.couponView);
        promoCodeContainer = self.findViewById(R.id.promoCodeContainer);

        parent.addView(self) ;
    }

    public View getView() {
        return self;
    }

    public void showInputCoupon() {
        couponView.setVisibility(View.VISIBLE);
        hintView.setVisibility(View.GONE);
        // Clears any earlier entry. The error text is left as it is, so callers hide it
        // themselves.
        inputView.setText("");
        promoCodeContainer.setVisibility(View.GONE);

        txt_point.setVisibility(View.GONE);
        txt_currency.setVisibility(View.GONE);
    }
    public void showPromoContainer() {
        promoCodeContainer.setVisibility(View.VISIBLE);
        couponView.setVisibility(View.GONE);
        // The typed code is copied before the next line clears the input; swapping the two lines
        // would leave the accepted code blank.
        promoCodeView.setText(inputView.getText());
        inputView.setText("");
        errorHintView.setVisibility(View.GONE);
    }
    public void showCouponDiscount(String couponPoint, String couponAmount) {
        txt_point.setText(couponPoint);
        txt_currency.setText(couponAmount);

        txt_point.setVisibility(View.VISIBLE);
        txt_currency.setVisibility(View.VISIBLE);
    }
}
