/*
 * Builds the app's loading dialog: an indeterminate progress dialog that says "Loading..." with
 * the theme that is passed in.
 */
package com.renrezo.qeepo.utils;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * Indeterminate "Loading..." dialog shown while a request runs. theme 0 is the default theme.
 */
public class ProgressDialogUtil extends ProgressDialog {

    public ProgressDialogUtil(Activity activity, int theme) {
        super(activity, theme);
        setIndeterminate(true);
        setMessage("Loading...");
    }
}
