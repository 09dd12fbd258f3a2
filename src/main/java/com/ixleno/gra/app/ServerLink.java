/*
 * Holds the server base addresses and the relative API paths that the fragments join into request
 * URLs, such as SERVER_PREFIX + CHANGE_EMAIL. The base host comes from the "gra.server" system
 * property, which is read once when the class loads, with a built-in default when the property is
 * unset. Each development address sits beside its production one and is a fixed string. All fields
 * are public static and not final, so any code can reassign them at runtime.
 */
package com.ixleno.gra.app;

public class ServerLink {

	public static String RECAPTCHA_SERVER = System.getProperty("gra.server", "https://www.loyalty.example");
	/**
	 * Relative paths that begin with a slash, so the host they follow must not end with one.
	 */
	public static String RecaptchaLogin = "/mobile_login.php";
	public static String RecaptchaRegister = "/mobile_register.php";

    /**
     * Unlike the production prefix, this address ignores the "gra.server" property.
     */
    public static String SERVER_PREFIX_DEV = "http://memberstest.loyalty.example/grnappUAT";
    public static String SERVER_PREFIX = System.getProperty("gra.server", "https://members.loyalty.example") + "/gra"; // production server side code
	/**
	 * Both share prefixes end in "promotions/", so a value appended to them lands directly after
	 * the slash.
	 */
	public static String SHARE_PREFIX_DEV = "https://memberstest.loyalty.example/portalssl/#!promotions/";
    public static String SHARE_PREFIX = "https://www.loyalty.example/#!promotions/";
    
    public static String SHARE_ForgetPwd_DEV = "https://memberstest.loyalty.example/portalssl/#!forgetpwd";
    public static String SHARE_ForgetPwd = "https://www.loyalty.example/#!forgetpwd";
    public static String SHARE_ContactUs_DEV = "https://memberstest.loyalty.example/portalssl/#!contactus";
    public static String SHARE_ContactUs = "https://www.loyalty.example/#!contactus";
    
	/**
	 * Every path below starts with "/" and is appended straight to SERVER_PREFIX, giving for
	 * example ".../gra/api/v2/IMemberAccount/VerifyUserSession".
	 */
	public static String VERIFY_USER_SESSION = "/api/v2/IMemberAccount/VerifyUserSession";
    public static String GET_PROPERTIES = "/api/v2/IData/GetProperties";
    public static String GET_DROP_DOWN_LIST = "/api/v2/IData/GetDropDownList";
    public static String GET_CATEGORIES = "/api/v2/IPromos/GetPublicPromotionsCategory";
    public static String GET_FAV = "/api/v2/IPromos/GetPublicFavourites";
    public static String GET_FAV_WITH_CARDID = "/api/v2/IPromos/GetFavourites";
    public static String GET_NOTIFICATION = "/api/v2/IMisc/GetNotifications";
    public static String GET_REDEMPTION = "/api/v2/IRedemptions/GetAll";
    public static String GET_PROMOTION_PUBLIC = "/api/v2/IPromos/GetPublicPromos";
    public static String GET_PROMOTION_LINE = "/api/v2/IPromos/GetPromotionLines";
    public static String GET_STATE_LIST = "/api/v2/IData/GetStateList";
    public static String GET_COUNTRY_LIST = "/api/v2/IData/GetCountryList";
    public static String GET_TAC = "/api/v2/IMembers/TermsAndConditions";
    public static String GET_MEMBER_INFO = "/api/v2/IMembers/GetMemberInfo";
    public static String GET_DOC = "/api/v2/IMisc/GetDoc";
    /**
     * CardGridFragment uses this path as the list source for its grid and adds type=All to the
     * request.
     */
    public static String GET_LINKED_CARDS = "/api/v2/ILinkedCards/GetLinkedCards";
    public static String GET_ELIGIBLE_CARDS = "/api/v2/IPromos/GetEligibleCards";
    public static String REDEMPTION_REQUIRE_DELIVERY_ADDRESS = "/api/v2/IData/RedemptionRequireDeliveryAddress";
    public static String GET_GEOLOCATION = "/api/v2/IData/GetGeoLocation";
    public static String GET_COUNTRIES = "/api/v2/IData/GetCountries";
    public static String GET_ADDRESS = "/api/v2/IRedemptions/GetAddresses?type";
    public static String GET_DEFAULT_ADDRESS = "/api/v2/IRedemptions/GetDefaultAddress";
    public static String GET_VOUCHER_LINK = "/api/v2/IRedemptions/GenerateVoucher";
    public static String CONSUMED_VOUCHER = "/api/v2/IRedemptions/ConsumedVoucher";
    public static String REG_DEVICE = "/api/v2/IMembers/RegisterVersion";
    public static String LOGIN_VERIFY = "/api/v2/IMemberAccount/VerifyLogin";
    public static String LOGIN_FB = "/api/v2/IMemberAccount/FacebookLogin";
    public static String REDEEM = "/api/v2/IPromos/Redeem";
    public static String CONTACT_US = "/api/v2/IMisc/ContactUs";
    public static String COUPON_CODE_VERIFY = "/api/v2/IMisc/ValidateCoupon";
    public static String RESEND_FORGET = "/api/v2/IMisc/ResendForgotPassword";
    public static String RESEND_LOGIN = "/api/v2/IMisc/ResendVerification";
    public static String ADD_FAV = "/api/v2/IPromos/AddFavorite";
    public static String DEL_FAV = "/api/v2/IPromos/DeleteFavorite";
    public static String SEND_OTP = "/api/v2/ILinkedCards/LinkCardOTP";
    public static String LINK_CARD = "/api/v2/ILinkedCards/LinkCard";
    public static String VERIFY_PHONE_OTP = "/api/v2/IMembers/VerifyPhoneOTP";
    /**
     * ChangeEmailFragment sends this path as a GET request, with an Email parameter added to the
     * server params.
     */
    public static String CHANGE_EMAIL = "/api/v2/IMembers/ChangeEmail";
    public static String CHANGE_MOBILE = "/api/v2/IMembers/ChangePhoneNumber";
    public static String CHANGE_PW = "/api/v2/IMembers/ChangePassword";
    public static String CHANGE_PROFILE = "/api/v2/IMembers/ChangeProfile";
    public static String FORGET_PW = "/api/v2/IMembers/EmailForgotPassword";
    public static String SET_ADDRESS = "/api/v2/IRedemptions/SetAddress";

    public static String VERIFY_CARD_WITH_PIN = "/api/v2/I/VerifyCardWithPin";
    public static String VERIFY_WITH_OTP = "/api/v2/ILinkedCards/OTP";
    /**
     * CardGridFragment appends "?id=" and a card identifier to this path and sends one PUT request
     * per card.
     */
    public static String UPDATE_POINTS = "/api/v2/ILinkedCards/UpdatePoints";
    public static String VERIFY_WITH_PIN = "/api/v2/ILinkedCards/VerifyCardWithPin";
    /**
     * These later entries use mixed-case names but follow the same SERVER_PREFIX-relative pattern.
     */
    public static String VerifyForgotPasswordOTP = "/api/v2/IMembers/VerifyForgotPasswordOTP";
    public static String SetNewPassword = "/api/v2/IMembers/SetNewPassword";
    public static String VerifyRegisterOTP = "/api/v2/IMembers/VerifyRegisterOTP";
    public static String ChangeLoginType = "/api/v2/IMembers/ChangeLoginType";
    public static String VerifyLoginTypeOTP = "/api/v2/IMembers/VerifyLoginTypeOTP";
}
