/*
 * A redeemed voucher record whose getters derive display text: days left until ValidTo, the
 * validity range, whether the current time falls outside the valid window, and null-safe text
 * fields. Server dates have T and Z stripped and are parsed as "yyyy-MM-dd HH:mm:ss" in the
 * device's default time zone.
 */
package com.ixleno.gra.model;

import android.text.Html;

import com.garmerel.androidbase.util.Common;
import com.ixleno.gra.R;
import com.ixleno.gra.app.App;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class Voucher implements Serializable {
	/**
	 * Starts as "" rather than null.
	 */
	public String AllowOnlineFulfillment = "";
	public String ID;
	public String PromotionLevel;
	public String PromotionID;
	public String ValidFrom;
	public String ValidTo;
	public String SpecialUsageType;
	public String PropertyID;
	public String Banner;
	public String ItemPromoName;
	public String RedemptionDateTime;
	public String Status;
	public String ConsumedDateTime;
	public String RedemptionExpiry;
	public String PromotionDescription;
	public String HowToRedeem;
	public String TermsConditions;
	public String LinkedCardID;
	public ArrayList<String> AllImagePaths;
	public String PartnerID;
	public String PromotionName;
	public String Points;
	public String MemberPointsBeforeRedemption;
	public String Currency;
	public String OTPMobileNumber;
	public String RedemptionCode;
	public String BarCodeUrl;
	public String PromotionTermsConditions;
	public String PromotionHowToRedeem;
	public String PromotionImagePath;

	/**
	 * Whole days are truncated, raised to 1 when zero or less, and then one is added, so the count
	 * shown is at least 2. For example, 5 days and 3 hours gives 6, while 10 hours left or a past
	 * date both give 2. The count fills the placeholder in TXT_MSG_Days_Left, and Html.fromHtml
	 * reduces the markup to plain text. A null ValidTo or a parse failure gives "".
	 */
	public String timeLeft() {
		if (this.ValidTo != null) {
			String tempTime = this.ValidTo.replace("T", " ").replace("Z", "");
			try {
				Long date = new Date().getTime();
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Long millisLeft = sdf.parse(tempTime).getTime() - date;
				int left = (int) (millisLeft / (24 * 60 * 60 * 1000L));
				if (left <= 0)
					left = 1;
				String days = String.format(App.context.getString(R.string.TXT_MSG_Days_Left), left + 1);
				return Html.fromHtml(days).toString();
			} catch (ParseException e) {
				return "";
			}
		} else {
			return "";
		}
	}

	/**
	 * Computes the same count as timeLeft but returns only the number as text; "0" marks a null
	 * date or a parse failure, since a computed count is always at least 2.
	 */
	public String timeLeftValue() {
		if (this.ValidTo != null) {
			String tempTime = this.ValidTo.replace("T", " ").replace("Z", "");
			try {
				Long date = new Date().getTime();
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Long millisLeft = sdf.parse(tempTime).getTime() - date;
				int left = (int) (millisLeft / (24 * 60 * 60 * 1000L));
				if (left <= 0)
					left = 1;
				return (left + 1) + "";
			} catch (ParseException e) {
				return "0";
			}
		} else {
			return "0";
		}
	}

	/**
	 * Joins the two formatted dates with the localised TXT_App_To text; both dates are needed,
	 * otherwise the result is "".
	 */
	public String duration() {
		if (this.ValidFrom != null&&this.ValidTo != null) {
			return App.me.formatServerTime(this.ValidFrom) + App.context.getString(R.string.TXT_App_To) + App.me.formatServerTime(this.ValidTo);
		}else{
			return "";
		}
	}

	public String getItemName() {
		return ItemPromoName;
	}

	/**
	 * Returns Banner, or "" when it is null.
	 */
	public String timeLeftDesc() {
		if (this.Banner != null) {
			return this.Banner;
		} else {
			return "";
		}
	}

	public String details() {
		if (this.PromotionDescription == null)
			return "";
		return this.PromotionDescription;
	}


	public String status() {
		if (this.Status == null)
			return "";
		return this.Status;
	}

	/**
	 * Returns false only when the current time lies strictly between ValidFrom and ValidTo.
	 * Landing exactly on a bound, falling outside the window, or a parse failure all give true.
	 * Both fields must be non-null, because replace is called on them directly.
	 */
	public boolean isInvalidDate() {
		Date curDate = new Date();
		String tempValidFrom = this.ValidFrom.replace("T", " ").replace("Z", "");
		String tempValidTo = this.ValidTo.replace("T", " ").replace("Z", "");
		Date beginDate = null;
		Date endDate = null;
		try {
			beginDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(tempValidFrom);
			endDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(tempValidTo);
			Common.d("curDate"+curDate.getTime());
			Common.d("beginDate"+beginDate.getTime());
			Common.d("endDate"+endDate.getTime());
			if (curDate.getTime() > beginDate.getTime()&&curDate.getTime() < endDate.getTime()) {
				Common.d("curDate.getTime() > beginDate.getTime()&&curDate.getTime() < endDate.getTime()");
				return false;
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return true;
	}

	/**
	 * Reads PromotionTermsConditions rather than TermsConditions; howTo likewise reads
	 * PromotionHowToRedeem.
	 */
	public String terms() {
		if (this.PromotionTermsConditions == null)
			return "";
		return this.PromotionTermsConditions;
	}

	public String howTo() {
		if (this.PromotionHowToRedeem == null)
			return "";
		return this.PromotionHowToRedeem;
	}

}
