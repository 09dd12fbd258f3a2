/*
 * Hides the digits among the six characters that end three before a message's end.
 */
package com.ixleno.gra.util;

public class StringUtils {
    public static String maskForOTP(String msg) {
        // For "OTP 123456abc" this takes "123456" and gives "OTP ******abc"; a message shorter
        // than nine characters throws.
        String toMask = msg.substring(msg.length() - 9, msg.length() - 3);
        return msg.replace(toMask, toMask.replaceAll("\\d", "*"));
    }
}
