/*
 * Wraps a card record map `json`, with getters that read named keys, plus public fields that
 * callers fill in. Numbers pass through App.me.formatInteger and formatPoint, and dates through
 * App.me.formatServerTime. Getters without a null check need their key to be present or they
 * throw.
 */
package com.ixleno.gra.model;

import com.ixleno.gra.app.App;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

public class Card implements Serializable {

    /**
     * Record that every getter reads; it must be assigned first.
     */
    public Map<String,Object> json;
    public String identifier;
    public boolean isFav;
    public String title;
    public String type;
    public String value;
    public String image;
    public String duration;
    public String details;
    public String terms;
    public String timeLeft;
    public String updatePoints;
    public String updateLimitedPoints;
    public String promotionName;
    public ArrayList<String> allImages;
    /**
     * Compared against 3 by isOverTryLimit.
     */
    public int retryOTPCount;

    public String identifier() {
        return App.me.formatInteger(json.get("ID").toString());
    }

    public String name() {
        return json.get("PropertyName").toString();
    }

    public String cardNumber() {
        return json.get("LinkedCardNumber").toString();
    }

    public String imageUrl() {
        return json.get("ImagePath").toString();
    }

    public String type() {
        return json.get("CardType").toString();
    }

    /**
     * Prefers LastUpdatedDate and falls back to CardAddedDate; instanceof is false for null and
     * for non-string values, so either case skips that key. Returns "" when neither is a string.
     */
    public String lastUpdate() {
        String date = null;
        if (json.get("LastUpdatedDate") instanceof String && json.get("LastUpdatedDate") instanceof String) {
            date = json.get("LastUpdatedDate").toString();
        }else if (json.get("CardAddedDate") instanceof String && json.get("CardAddedDate") instanceof String) {
            date = json.get("CardAddedDate").toString();
        }
        if (date != null) {
            return App.me.formatServerTime(date);
        }else{
            return "";
        }
    }

    /**
     * The balance goes through formatInteger first and then formatPoint; a missing key gives "".
     */
    public String point() {
        if (json.get("PointsBalance") != null) {
            return App.me.formatPoint(App.me.formatInteger(json.get("PointsBalance").toString()));
        }else{
            return "";
        }
    }

    public String limitedPoint() {
        if (json.get("LimitedPointsBalance") != null) {
            return App.me.formatPoint(App.me.formatInteger(json.get("LimitedPointsBalance").toString()));
        }else{
            return "";
        }
    }

    public String currencyCode() {
        return json.get("CurrencyCode").toString();
    }

    public String propertyCode() {
        return json.get("PropertyCode").toString();
    }

    public String memberIdentityNo() {
        return json.get("MemberIdentityNo").toString();
    }

    public String memberDOB() {
        return json.get("MemberDOB").toString();
    }

    /**
     * Exact match with "Pending"; Status must be present.
     */
    public boolean isPending() {
        return json.get("Status").toString().equals("Pending");
    }

    /**
     * Counts 0, 1 and 2 give false; 3 or more give true.
     */
    public boolean isOverTryLimit() {
        if (retryOTPCount >= 3) {
            return true;
        }else{
            return false;
        }
    }
}
