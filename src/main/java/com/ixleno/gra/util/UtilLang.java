/*
 * Keeps the app's current Locale in a static cache, in the Preference store under "lang", as the
 * JVM default and in the app's resource configuration. loadSavedLang picks it at start from the
 * saved value or the selected country, setCurLang applies and saves a choice, and getCurLang reads
 * it lazily.
 */
package com.ixleno.gra.util;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.util.Log;

import com.garmerel.androidbase.app.BaseApp;
import com.ixleno.gra.app.App;

import java.util.Locale;

public class UtilLang {

	static String TAG = "UtilLang";
	static Locale curLocale;
	public static  void loadSavedLang(){
		SharedPreferences sharedPrefs = App.me.getSharedPreferences("Preference", 0);
		String lang = sharedPrefs.getString("lang", "");
		// With nothing saved, the selected country's language decides: "en", "zh-tw" and "zh" map
		// to English, Taiwan and simplified Chinese, and any other language, or no country, to
		// English.
		if (lang.equalsIgnoreCase(""))
			if (App.me.currentFilter.selectedCountry != null) {
				String language = App.me.currentFilter.selectedCountry.language;
				if (language.equals("en"))
					curLocale = Locale.ENGLISH;
				else if (language.equals("zh-tw"))
					curLocale = Locale.TAIWAN;
				else if (language.equals("zh"))
					curLocale = Locale.SIMPLIFIED_CHINESE;
				else
					curLocale = Locale.ENGLISH;
			} else
				curLocale = Locale.ENGLISH;
		else
			curLocale =lang.toString().equals("en")?Locale.ENGLISH:lang.toString().equals("zh_CN")?Locale.SIMPLIFIED_CHINESE:Locale.TAIWAN;
		// Saved values map "en" to English, "zh_CN" to simplified Chinese and any other text to
		// Taiwan, matching what setCurLang writes; the result is then saved back.
		Locale.setDefault(curLocale);
		setCurLang(curLocale);
	}


	/**
	 * Updates the cached locale, the JVM default and the app resources. The whole locale is saved,
	 * e.g. "zh_TW" for Locale.TAIWAN, the form loadSavedLang and getCurLang read.
	 */
	public static void setCurLang(Locale l) {

		curLocale = l;
		Log.d(TAG, "Language to set: " + curLocale.toString());
		Locale.setDefault(curLocale);
		Configuration config = new Configuration();
		config.locale = curLocale;
		BaseApp.instance.getResources().updateConfiguration(config, BaseApp.instance.getResources().getDisplayMetrics());
		SharedPreferences sharedPrefs = BaseApp.instance.getSharedPreferences("Preference", 0);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putString("lang", curLocale.toString());
		Log.d(TAG, "setCurLang: "+curLocale.getLanguage());
		editor.commit();
	}




	/**
	 * The cached locale wins. Otherwise the saved form is read as loadSavedLang reads it, or the
	 * system default is used.
	 */
	public static Locale getCurLang() {

		if (curLocale != null) {
			Log.d(TAG, "getCurLang Lang:  " + curLocale);
			return curLocale;
		}

		SharedPreferences sharedPrefs = BaseApp.instance.getSharedPreferences("Preference", 0);
		String lang = sharedPrefs.getString("lang", "");
		// Whatever is found is cached, so later calls skip the store; a system default picked here
		// is not saved.
		if (!lang.equalsIgnoreCase(""))
			curLocale = lang.equals("en")?Locale.ENGLISH:lang.equals("zh_CN")?Locale.SIMPLIFIED_CHINESE:Locale.TAIWAN;
		else
			curLocale = Locale.getDefault();
		Log.d(TAG, "Current Lang:  " + curLocale);
		return curLocale;
	}
}
