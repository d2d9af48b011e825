/*
 * Text view that turns bold whatever typeface its layout or style gives it; both constructors
 * apply the style after the parent has read its attributes.
 */
package com.renrezo.qeepo.utils.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The app's text view in bold.
 */
public class TextViewCustomBold extends TextView {

    public TextViewCustomBold(Context context, AttributeSet attrs) {
        super(context, attrs);
        // getTypeface returns the family chosen by the attributes, so only the style changes to
        // bold.
        setTypeface(getTypeface(), Typeface.BOLD);
    }

    public TextViewCustomBold(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setTypeface(getTypeface(), Typeface.BOLD);
    }
}
