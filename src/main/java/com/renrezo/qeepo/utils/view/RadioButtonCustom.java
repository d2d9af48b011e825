/*
 * Radio button used in the app's layouts; both constructors pass straight to the platform
 * RadioButton, so it behaves exactly as one.
 */
package com.renrezo.qeepo.utils.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

/**
 * The app's radio button; it keeps the platform font.
 */
public class RadioButtonCustom extends RadioButton {

    public RadioButtonCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RadioButtonCustom(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
