/*
 * One name and calling-code pair; DropDownList searches a list of these by CallingCode.
 */
package com.ixleno.gra.model;

public class CallingCode {

    public String Name;
    public String CallingCode;
}
