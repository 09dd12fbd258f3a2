/*
 * A promotion record whose getters turn raw fields into display text: the point value in the
 * active currency, days left until PublishedEndDate, the validity range, and null-safe text
 * fields. value and type read the global App.me.currentFilter, so their results depend on login
 * state and on the currently selected card or currency.
 */
package com.ixleno.gra.model;

import com.ixleno.gra.R;
import com.ixleno.gra.app.App;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

public class Promotion implements Serializable {

    public boolean IsFavorite;
    public String PropertyCode;
    public String PromotionDescription;
    public String Banner;
    public String ValidityStartDate;
    public String ValidityEndDate;
    public String PublishedEndDate;
    public String PromoName;
    public ArrayList<PromotionPoint> PromotionPoints;
    public String HowToRedeem;
    public String TermsConditions;
    public ArrayList<String> AllImagePaths;
    public String ID;
    public String ImagePath;
    public ArrayList<Map<String,Object>> PromotionCountries;

    public String details;
    public String terms;
    public String duration;
    public String title;

    /**
     * Stores the favourite flag as "true" or "false" in App.me.objCache under "FavList_" plus the
     * formatted ID; nothing is stored when ID is null.
     */
    public void putCache() {
        if (ID != null) {
            App.me.objCache.put("FavList_" + App.me.formatInteger(ID), IsFavorite + "");
        }
    }

    /**
     * The target currency is the selected card's currencyCode when the user is logged in with at
     * least one card (selectedCard must then be non-null). Otherwise it is the selected currency's
     * CurrencyCode, or "" when no currency is selected. The first PromotionPoint whose Currency
     * matches wins, and its Points are grouped, so 12500 gives "12,500". A null list or no match
     * gives "".
     */
    public String value() {
        if (PromotionPoints != null) {
            for (int i = 0; i < PromotionPoints.size(); i++) {
                if (PromotionPoints.get(i).Currency.toString().equals(App.me.isLogined() && App.me.allCards != null && App.me.allCards.size() > 0 ? App.me.currentFilter.selectedCard.currencyCode() : (App.me.currentFilter.selectedCurrency != null ? App.me.currentFilter.selectedCurrency.get("CurrencyCode").toString() : ""))) {
                    DecimalFormat decim = new DecimalFormat("###,###");
                    return decim.format(Integer.valueOf(App.me.formatInteger(PromotionPoints.get(i).Points)));
                }
            }
        }
        return "";
    }

    /**
     * Uses the same currency choice as value but returns the matched Currency itself, so the
     * result is non-empty only when a point entry exists for that currency.
     */
    public String type() {
        if (PromotionPoints != null) {
            for (int i = 0; i < PromotionPoints.size(); i++) {
                if (PromotionPoints.get(i).Currency.equals(App.me.isLogined() && App.me.allCards != null && App.me.allCards.size() > 0 ? App.me.currentFilter.selectedCard.currencyCode() : (App.me.currentFilter.selectedCurrency != null ? App.me.currentFilter.selectedCurrency.get("CurrencyCode").toString() : ""))) {
                    return PromotionPoints.get(i).Currency;
                }
            }
        }
        return "";
    }

    /**
     * Strips T and Z so the text parses as "yyyy-MM-dd HH:mm:ss" in the device's default time
     * zone. Whole days are truncated toward zero and then one is added. For example, 36 hours left
     * gives 1+1=2, 5 hours left gives 1, and 30 hours past gives -1+1=0. A null date or a parse
     * failure gives 0.
     */
    public int countDayLeft() {
        if (PublishedEndDate != null) {
            String tempTime = PublishedEndDate.replace("T", " ").replace("Z", "");
            try {
                Long nDate = new Date().getTime();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Long millisLeft = sdf.parse(tempTime).getTime() - nDate;
                int left = (int) (millisLeft / (24 * 60 * 60 * 1000L));
                return left + 1;
            } catch (ParseException e) {
                return 0;
            }
        }else{
            return 0;
        }
    }

    /**
     * Any count of zero or less shows the expired text; a count of 3 shows "3 " followed by the
     * days-left text.
     */
    public String timeLeft() {
        if (PublishedEndDate != null) {
            int countDayLeft = countDayLeft();
            if (countDayLeft <= 0) {
                return App.context.getString(R.string.TXT_VOUCHER_Expired);
            } else {
                return countDayLeft + " " + App.context.getString(R.string.TXT_MSG_Days_Left);
            }
        }else {
            return "";
        }
    }

    /**
     * Both dates are needed; they are formatted and joined with a literal " to ".
     */
    public String duration() {
        if (ValidityStartDate != null&&ValidityEndDate != null) {
            return App.me.formatServerTime(ValidityStartDate) + " to " + App.me.formatServerTime(ValidityEndDate);
        }else{
            return "";
        }
    }

    /**
     * This and the next two getters turn a null field into "" so callers never receive null.
     */
    public String detail() {
        if(PromotionDescription==null) return "";
        return PromotionDescription;
    }

    public String terms() {
        if(TermsConditions==null) return "";
        return TermsConditions;
    }

    public String howTo() {
        if(HowToRedeem==null) return "";
        return HowToRedeem;
    }

    /**
     * Never returns null; an absent list becomes a new empty list.
     */
    public ArrayList<String> allImages() {
        return AllImagePaths!=null?AllImagePaths:new ArrayList<String>();
    }
}
