package com.elnovik.font;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.elnovik.R;

/**
 * TextView drawn with the app font, the asset whose path the string font_open_sans_regular holds.
 */
public class TextViewPlus extends TextView {

    /**
     * The typeface is loaded from the first instance's context; every later view reuses it.
     */
    private static Typeface sTypeface;

    /**
     * This is the only constructor, so the view is built from layout XML.
     */
    public TextViewPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The typeface is loaded once and shared by every instance.
        if (sTypeface == null) {
            sTypeface = Typeface.createFromAsset(context.getAssets(), context.getString(R.string.font_open_sans_regular));
        }
        setTypeface(sTypeface);
    }
}
