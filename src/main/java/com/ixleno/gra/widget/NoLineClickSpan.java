package com.ixleno.gra.widget;

import android.text.TextPaint;
import android.text.style.ClickableSpan;

/**
 * A ClickableSpan whose text is not underlined. The colour comes from a separate span.
 */
public abstract class NoLineClickSpan extends ClickableSpan {

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setUnderlineText(false);
    }
}
