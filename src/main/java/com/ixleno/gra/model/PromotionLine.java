/*
 * Wraps a line-item map `json` whose "PromotionPoints" entry is a list of per-currency point
 * records. Each points method turns that entry into a list of maps with a Gson round trip,
 * serialising and then parsing it. It then picks the first record whose "CurrencyCode" equals a
 * code: the currencyCode field, an argument, or a card's currency. A point cost is PointsBase plus
 * PointsMarkup, and the card methods subtract that cost from the card's balance. No match gives
 * "".
 */
package com.ixleno.gra.model;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garmerel.androidbase.util.Common;
import com.ixleno.gra.app.App;

import java.util.ArrayList;
import java.util.Map;

public class PromotionLine {

    public Map<String,Object> json;
    /**
     * Must be set before point or currency is called, since both compare against it.
     */
    public String currencyCode;

    public String identifier() {
        return App.me.formatInteger(json.get("ID").toString());
    }

    /**
     * ItemPromoName goes through App.me.formatInteger in the same way as ID.
     */
    public String name() {
        return App.me.formatInteger(json.get("ItemPromoName").toString());
    }

    /**
     * Only the text "true", in any letter case, gives true; any other value gives false.
     * GamingRelated must be present.
     */
    public boolean gamingRelated() {
        return Boolean.parseBoolean(json.get("GamingRelated").toString());
    }

    /**
     * json.get returns a plain Object, so the Gson round trip rebuilds it as a typed list of maps;
     * "PromotionPoints" must be present for the loop to run. Gson parses numbers in Object maps as
     * Double, so toString yields text such as "1000.0", and the values pass through
     * App.me.formatInteger before Integer.valueOf. A base of 1000 and a markup of 200 give
     * formatPoint("1200").
     */
    public String point() {
        Gson gson = new Gson();
        ArrayList<Map<String,Object>> promotionPoints = gson.fromJson(new Gson().toJson(json.get("PromotionPoints")), new TypeToken<ArrayList<Map<String,Object>>>(){}.getType());

        for (int i = 0 ; i < promotionPoints.size() ; i++) {
            if (promotionPoints.get(i).get("CurrencyCode").toString().equals(currencyCode)) {
                int base = Integer.valueOf(App.me.formatInteger(promotionPoints.get(i).get("PointsBase").toString()));
                int markup = Integer.valueOf(App.me.formatInteger(promotionPoints.get(i).get("PointsMarkup").toString()));
                return App.me.formatPoint(""+(base+markup));
            }
        }

        return "";
    }

    /**
     * Same cost calculation as point, but it matches the given card currency and logs each
     * record's code on the way.
     */
    public String pointRequire(String cardCurrencyCode) {
        Gson gson = new Gson();
        ArrayList<Map<String,Object>> promotionPoints = gson.fromJson(new Gson().toJson(json.get("PromotionPoints")), new TypeToken<ArrayList<Map<String,Object>>>(){}.getType());

        for (int i = 0 ; i < promotionPoints.size() ; i++) {
            Common.d("propertyCode"+promotionPoints.get(i).get("CurrencyCode").toString());
            if (promotionPoints.get(i).get("CurrencyCode").toString().equals(cardCurrencyCode)) {
                int base = Integer.valueOf(App.me.formatInteger(promotionPoints.get(i).get("PointsBase").toString()));
                int markup = Integer.valueOf(App.me.formatInteger(promotionPoints.get(i).get("PointsMarkup").toString()));
                return App.me.formatPoint(""+(base+markup));
            }
        }

        return "";
    }

    /**
     * The returned code always equals currencyCode, so the result is either currencyCode or "".
     */
    public String currency() {
        Gson gson = new Gson();
        ArrayList<Map<String,Object>> promotionPoints = gson.fromJson(new Gson().toJson(json.get("PromotionPoints")), new TypeToken<ArrayList<Map<String,Object>>>(){}.getType());

        for (int i = 0 ; i < promotionPoints.size() ; i++) {
            if (promotionPoints.get(i).get("CurrencyCode").toString().equals(currencyCode)) {
                return promotionPoints.get(i).get("CurrencyCode").toString();
            }
        }

        return "";
    }

    /**
     * The balance is card.updatePoints with symbols removed by App.me.inStringRemoveSymbol when it
     * is set, otherwise the raw PointsBalance. Float.valueOf accepts text such as "1000.0"
     * directly. The result is truncated to int: a balance of 5000 with base 1000 and markup 200
     * gives 3800, and a short balance goes negative, so 1000 gives -200.
     */
    public String pointUsingCard(Card card) {
        Gson gson = new Gson();
        ArrayList<Map<String,Object>> promotionPoints = gson.fromJson(new Gson().toJson(json.get("PromotionPoints")), new TypeToken<ArrayList<Map<String,Object>>>(){}.getType());

        for (int i = 0 ; i < promotionPoints.size() ; i++) {
            if (promotionPoints.get(i).get("CurrencyCode").toString().equals(card.currencyCode())) {
                Float userPoint = Float.valueOf(card.updatePoints!=null?App.me.inStringRemoveSymbol(card.updatePoints):card.json.get("PointsBalance").toString());
                Float base = Float.valueOf(promotionPoints.get(i).get("PointsBase").toString());
                Float markup = Float.valueOf(promotionPoints.get(i).get("PointsMarkup").toString());
                return App.me.formatPoint(""+((int)(userPoint-base-markup)));
            }
        }

        return "";
    }

    /**
     * Adds the coupon discount back onto the remaining balance: 3800 plus a discount of 300 gives
     * 4100. discountAmount must parse as a float, or Float.valueOf throws.
     */
    public String pointUsingCardAndCoupon(Card card,String discountAmount) {
        Gson gson = new Gson();
        ArrayList<Map<String,Object>> promotionPoints = gson.fromJson(new Gson().toJson(json.get("PromotionPoints")), new TypeToken<ArrayList<Map<String,Object>>>(){}.getType());

        for (int i = 0 ; i < promotionPoints.size() ; i++) {
            if (promotionPoints.get(i).get("CurrencyCode").toString().equals(card.currencyCode())) {
                Float userPoint = Float.valueOf(card.updatePoints!=null?App.me.inStringRemoveSymbol(card.updatePoints):card.json.get("PointsBalance").toString());
                Float base = Float.valueOf(promotionPoints.get(i).get("PointsBase").toString());
                Float markup = Float.valueOf(promotionPoints.get(i).get("PointsMarkup").toString());

                Float coupon = Float.valueOf(discountAmount);
                return App.me.formatPoint(""+((int)(userPoint-base-markup+coupon)));
            }
        }

        return "";
    }

    /**
     * Returns the ID of the record for the card's currency, passed through formatInteger, or ""
     * when no record matches.
     */
    public String pointId(String cardCurrencyCode) {
        Gson gson = new Gson();
        ArrayList<Map<String,Object>> promotionPoints = gson.fromJson(new Gson().toJson(json.get("PromotionPoints")), new TypeToken<ArrayList<Map<String,Object>>>(){}.getType());

        for (int i = 0 ; i < promotionPoints.size() ; i++) {
            if (promotionPoints.get(i).get("CurrencyCode").toString().equals(cardCurrencyCode)) {
                return App.me.formatInteger(promotionPoints.get(i).get("ID").toString());
            }
        }

        return "";
    }
}
