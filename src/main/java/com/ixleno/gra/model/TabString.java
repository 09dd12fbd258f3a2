/*
 * Pairs a tab label with its measured text length and area length; usingDefaultWidth starts true
 * and neither constructor changes it.
 */
package com.ixleno.gra.model;

public class TabString {

    public String tab;
    public float textLength;
    public float areaLength;
    public boolean usingDefaultWidth = true;

    public TabString(String tab,float textLength,float areaLength ) {
        this.tab = tab;
        this.textLength = textLength;
        this.areaLength = areaLength;
    }

    /**
     * The two-argument form leaves areaLength at 0.
     */
    public TabString(String tab,float textLength){
        this.tab = tab;
        this.textLength = textLength;
    }
}
