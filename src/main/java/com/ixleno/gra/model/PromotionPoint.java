/*
 * One per-currency point entry; Promotion.value and type match on Currency and read Points.
 */
package com.ixleno.gra.model;

public class PromotionPoint {

    public String ID;
    public String Currency;
    public String Points;
    public String PointBase;
    public String PropertyCode;

}
