/*
 * A country option deserialised by Gson using the annotated keys, holding the name in three
 * languages plus language, country and currency codes.
 */
package com.ixleno.gra.model;

import com.google.gson.annotations.SerializedName;
import com.ixleno.gra.util.UtilLang;

import java.util.Locale;

public class CountryFilter {
    @SerializedName("Name")
    public String name;
    @SerializedName("Name_zh")
    public String nameZh;
    @SerializedName("Name_zh_tw")
    public String nameZhTW;
    @SerializedName("Language")
    public String language;
    @SerializedName("CountryCode")
    public String countryCode;
    @SerializedName("Currency")
    public String currency;

    /**
     * English returns name and Simplified Chinese returns nameZh; every other locale, not only
     * Traditional Chinese, falls back to nameZhTW.
     */
    public String getName() {
        if (UtilLang.getCurLang().equals(Locale.ENGLISH)) {
            return this.name;
        } else if (UtilLang.getCurLang().equals(Locale.SIMPLIFIED_CHINESE)){
            return this.nameZh;
        } else {
            return this.nameZhTW;
        }
    }
}
