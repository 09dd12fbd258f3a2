/*
 * Gson-mapped coupon record; every amount is kept as text, so callers must parse any value they
 * need as a number.
 */
package com.ixleno.gra.model;

import com.google.gson.annotations.SerializedName;

public class Coupon {
    @SerializedName("CouponID")
    public String couponID;

    @SerializedName("CouponCode")
    public String couponCode;

    @SerializedName("CouponDiscount")
    public String couponDiscount;

    @SerializedName("AfterDiscount")
    public String afterDiscount;

    @SerializedName("BeforeDiscount")
    public String beforeDiscount;

}
