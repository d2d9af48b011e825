/*
 * Text field used in the app's layouts; both constructors pass straight to the platform EditText,
 * so it behaves exactly as one.
 */
package com.renrezo.qeepo.utils.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The app's text field; it keeps the platform font.
 */
public class EditTextCustom extends EditText {

    public EditTextCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextCustom(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
