/*
 * Holds nationality and country string lists and CallingCode entries for pickers.
 */
package com.ixleno.gra.model;

import java.util.ArrayList;

public class DropDownList {

    public ArrayList<String> Nationality;
    public ArrayList<String> Country;
    public ArrayList<CallingCode> CallingCodes;

    /**
     * Linear search for an exact code match; it returns 0 both when the first entry matches and
     * when nothing matches.
     */
    public int getIndexForCallingCode(String callingCode) {
        for (int i = 0; i < CallingCodes.size(); i++) {
            if (CallingCodes.get(i).CallingCode.equals(callingCode)) {
                return i;
            }
        }
        return 0;
    }

}
