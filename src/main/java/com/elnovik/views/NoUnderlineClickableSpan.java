package com.elnovik.views;

import android.text.TextPaint;
import android.text.style.ClickableSpan;

/**
 * Clickable span drawn like a link but without the underline.
 */
public abstract class NoUnderlineClickableSpan extends ClickableSpan {

    @Override
    public void updateDrawState(TextPaint ds) {
        // super applies the link colour and underline; only the underline is then turned off.
        super.updateDrawState(ds);
        ds.setUnderlineText(false);
    }
}
