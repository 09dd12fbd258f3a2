/*
 * Checks the settings screen opened from a logged-in member's top bar: the name shown in its first
 * row, and which terms-of-use document the terms row loads for a given residence.
 */
package com.ixleno.gra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.ixleno.gra.activity.SettingActivity;
import com.ixleno.gra.activity.TermsAndConditionActivity;

import org.junit.Test;

import backend.Store;

/** Settings from the member's top bar: its rows, and the terms document each residence opens. */
public class SettingsTest extends MemberSteps {
    /**
     * Row positions in the settings list: 0 is the member's name row and 3 is the terms row.
     */
    private static final int NAME = 0, TERMS = 3;

    @Test
    public void danaOpensTheUsTerms() {
        SettingActivity settings = openSettings(startAs("dana@example.com", "Manila2024"));
        assertEquals("Dana Cruz", ((TextView) row(settings, NAME).findViewById(R.id.txt_name)).getText().toString());

        row(settings, TERMS).performClick();
        TermsAndConditionActivity terms = follow(TermsAndConditionActivity.class);
        // A member with a US residence gets the US terms document.
        assertTrue(loadedUrl(terms).endsWith("/GRA/Doc/TermsOfUseUSAPI/"));
    }

    @Test
    public void termsOutsideTheUsAreTheGeneralDocument() {
        Store.Member m = newMember();
        // The residence is set on the stored member before login, so the app reads it from the
        // server.
        m.residence = "Malaysia";
        SettingActivity settings = openSettings(startAs(m.email, m.password));
        row(settings, TERMS).performClick();
        TermsAndConditionActivity terms = follow(TermsAndConditionActivity.class);
        // Outside the US, no `isUs` extra is passed and the general terms document is loaded.
        assertFalse(terms.getIntent().hasExtra("isUs"));
        assertTrue(loadedUrl(terms).endsWith("/GRA/Doc/TermsOfUseAPI/"));
    }
}
