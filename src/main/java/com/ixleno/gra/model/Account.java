/*
 * Holds an account's plain input fields plus a key/value map `json`, and reads named keys from
 * that map to produce display text. Each display getter returns the key's value as text, or an
 * empty string when the key is absent or null. The two login-type checks read "LoginType" without
 * that guard. Every getter dereferences `json`, so it must be assigned before any of them is
 * called.
 */
package com.ixleno.gra.model;

import java.util.Map;

public class Account {
    public static enum OTPType { Mobile,Email }

    public String GUID;
    public String mobile;
    public String email;
    public String password;
    public String passwordConfirm;
    public String firstName;
    public String lastName;
    public String sex;
    public String birthDay;
    public String birthMonth;
    public String birthYear;
    public String dobString;
    public String nationality;
    public String residence;
    public String fbToken;
    public String countryCode;
    public boolean agreeTerms;
    public boolean agreePromos;
    /**
     * Key/value record that all the getters below read; it must be non-null before any getter
     * runs.
     */
    public Map<String,Object> json;
    public OTPType otpType;
    public Double defaultCardID;

    public String memberId() {
        if (json.get("ID") != null) {
            return json.get("ID").toString();
        }
        return "";
    }

    public String displayFullname() {
        // Both names must be present; they are joined with one space, otherwise the result is ""
        // rather than a partial name.
        if (json.get("FirstName") != null && json.get("LastName") != null) {
            return json.get("FirstName").toString() + " " + json.get("LastName").toString();
        }
        return "";
    }

    public String displayEmail() {
        if (json.get("Email") != null) {
            return json.get("Email").toString();
        }
        return "";
    }

    /**
     * Needs both parts: "65" and "91234567" give "65-91234567", while a missing code or number
     * gives "" rather than half a value.
     */
    public String displayMobile() {
        if (json.get("PhoneCountryCode") == null || json.get("PhoneNumber") == null) {
            return "";
        }
        return json.get("PhoneCountryCode").toString() + "-" + json.get("PhoneNumber").toString();
    }

    public String displayNationality() {
        if (json.get("Nationality") != null) {
            return json.get("Nationality").toString();
        }
        return "";
    }

    public String displayMobileCountryCode() {
        if (json.get("PhoneCountryCode") != null) {
            return json.get("PhoneCountryCode").toString();
        }
        return "";
    }

    public String displayMobileOnly() {
        if (json.get("PhoneNumber") != null) {
            return json.get("PhoneNumber").toString();
        }
        return "";
    }

    public String displayResidence() {
        if (json.get("CountryOfResidence") != null) {
            return json.get("CountryOfResidence").toString();
        }
        return "";
    }

    public String displayFirstName() {
        if (json.get("FirstName") != null) {
            return json.get("FirstName").toString();
        }
        return "";
    }

    public String displayLastName() {
        if (json.get("LastName") != null) {
            return json.get("LastName").toString();
        }
        return "";
    }

    public String displayBirth() {
        if (json.get("DOB") != null) {
            return json.get("DOB").toString();
        }
        return "";
    }

    public String displayGender() {
        if (json.get("Gender") != null) {
            return json.get("Gender").toString();
        }
        return "";
    }

    /**
     * Unlike the display getters, there is no null check here: "LoginType" must be present or
     * toString throws NullPointerException. Matching is exact and case-sensitive, and "Both"
     * enables either method.
     */
    public boolean isEmailLoginEnabled() {
        String loginType = json.get("LoginType").toString();
        return loginType.equals("Both") || loginType.equals("Email");
    }

    /**
     * Only "Mobile" or "Both" give true; any other value, such as "Email", gives false.
     */
    public boolean isMobileLoginEnabled() {
        String loginType = json.get("LoginType").toString();
        return loginType.equals("Both") || loginType.equals("Mobile");
    }

}
