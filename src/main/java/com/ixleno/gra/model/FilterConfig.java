/*
 * Holds the current filter selections: card, currency, category, options, country and search text.
 * isReady checks whether they are complete, and the two save methods record a selection and store
 * it as Gson JSON in app preferences through App.me.savePref.
 */
package com.ixleno.gra.model;

import android.util.Log;

import com.google.gson.Gson;
import com.ixleno.gra.app.App;

import java.util.Map;

public class FilterConfig {

    public Card selectedCard;
    public Map selectedCurrency;
    public Filter selectedCategory;
    public Map selectedOptions;
    public CountryFilter selectedCountry;
    public String searchText = "";

    //the conditions from which we can use this config to filter APIs
    public boolean isReady() {
        // A logged-in user needs a selected card only when App.me.allCards holds at least one
        // card; a null or empty list skips that check. A logged-out user needs a currency instead,
        // and both need a category and a country.
        if (App.me.isLogined()) {
            if (selectedCard == null && App.me.allCards != null && App.me.allCards.size() > 0) {
                return false;
            }
        } else {
            if (selectedCurrency == null) {
                return false;
            }
        }
        if (selectedCategory == null) {
            return false;
        }
        if (selectedCountry == null) {
            return false;
        }

        return true;
    }

    /**
     * Sets the country first, so the JSON that is saved always matches the in-memory selection.
     */
    public void saveCountryFilter(CountryFilter country) {
        this.selectedCountry = country;

        String objsJson = new Gson().toJson(this.selectedCountry);
        Log.d("objsJson",objsJson);
        App.me.savePref("currentCountryFilter", objsJson);
    }

    /**
     * The loop does not break, so when several entries share a code the last one wins. When none
     * matches, the previous selectedCurrency is kept and saved again. Every entry must have
     * "CurrencyCode".
     */
    public void saveCurrencyFilter(String currencyCode) {
        for (Map temp : App.me.getAllCurrencies()) {
             if (temp.get("CurrencyCode").toString().equals(currencyCode)) {
                    this.selectedCurrency = temp;
             }
        }

        String objsJson = new Gson().toJson(this.selectedCurrency);
        Log.d("objsJson",objsJson);
        App.me.savePref("currentCurrencyFilter", objsJson);
    }
}
