/*
 * Text view used in the app's layouts; all three constructors, including the code-only one, pass
 * straight to the platform TextView.
 */
package com.renrezo.qeepo.utils.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The app's text view; it keeps the platform font.
 */
public class TextViewCustom extends TextView {

    public TextViewCustom(Context context) {
        super(context);
    }

    public TextViewCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextViewCustom(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
