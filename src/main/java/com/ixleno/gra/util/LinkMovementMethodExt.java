/*
 * Link handling for TextViews that sends taps on the site's terms-of-use and privacy links to the
 * in-app BrowserActivity with language-specific API pages, and leaves every other link to
 * LinkMovementMethod. onTouchEvent finds the tapped URLSpan and asks urlMapping whether it handled
 * it.
 */
package com.ixleno.gra.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import com.ixleno.gra.activity.BrowserActivity;

import java.util.Locale;

public class LinkMovementMethodExt extends LinkMovementMethod {
    Activity activity;

    public LinkMovementMethodExt(Activity activity) {
        this.activity = activity;
    }

    /**
     * Returns true only after starting BrowserActivity for one of the two known pages, matched
     * exactly over http or https; any other url returns false without side effects.
     */
    public boolean urlMapping(String url) {
        String langSuffix = "";
        // Only a locale equal to Locale.ENGLISH gets no suffix; any other, Chinese or not, appends
        // "zh-TW" to the page path, so the privacy page becomes its PrivacyAPI path followed by
        // zh-TW.
        if (UtilLang.getCurLang().equals(Locale.ENGLISH)) {
            langSuffix = "";
        } else
            langSuffix = "zh-TW";
        Bundle bundle = new Bundle();
        if (url.equals("http://www.club.example/terms-of-use/") || url.equals("https://www.club.example/terms-of-use/")) {
            url = "http://members.club.example/Doc/TermsOfUseAPI/";
        } else if (url.equals("http://www.club.example/privacy/") || url.equals("https://www.club.example/privacy/"))
            url = "http://members.club.example/Doc/PrivacyAPI/";
        else
            return false;
        Intent i = new Intent(activity, BrowserActivity.class);
        bundle.putString("url", url.concat( langSuffix));
        i.putExtras(bundle);
        activity.startActivity(i);
        return true;

    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer,
                                MotionEvent event) {
        int action = event.getAction();

        if (action == MotionEvent.ACTION_UP) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            // Touch coordinates are made relative to the text by removing padding and adding
            // scroll, so the layout can map them to a line and a character offset.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            ClickableSpan[] link = buffer.getSpans(off, off,
                    ClickableSpan.class);

            if (link.length != 0) {
                // Only the first span at the offset is checked; a mapped URL consumes the tap, and
                // anything else falls through to the default handling below.
                if (link[0] instanceof URLSpan) {
                    URLSpan uriSpan = (URLSpan) link[0];
                    String url = uriSpan.getURL().toString();
                    if (urlMapping(url)) {

                        return true;
                    }

                }


            }
        }

        return super.onTouchEvent(widget, buffer, event);

    }

}
