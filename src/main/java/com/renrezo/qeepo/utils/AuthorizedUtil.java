/*
 * Shows a blocking dialog telling the user they are unauthorized and offering only a Login button.
 * Pressing it calls setDefaultValueProperties and then updateSettings on the shared SettingUtil
 * instance. It then restarts the app at SplashScreenActivity in a fresh task.
 */
package com.renrezo.qeepo.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.renrezo.qeepo.SplashScreenActivity;

public class AuthorizedUtil {

    public static void unAuthorized(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                activity);
        // With cancelable false, back presses and outside taps cannot dismiss the dialog, so Login
        // is the only way out.
        builder.setMessage("Unauthorized!,\nplease login again!")
                .setCancelable(false)
                .setPositiveButton("Login",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {

                                // Any exception from the settings calls or the start is caught and
                                // discarded, and the steps after the failing one do not run.
                                try {
                                    SettingUtil.getInstance(activity)
                                            .setDefaultValueProperties();
                                    SettingUtil.getInstance(activity)
                                            .updateSettings();

                                    Intent intent = new Intent(
                                            activity,
                                            SplashScreenActivity.class);
                                    // NEW_TASK together with CLEAR_TASK removes every activity in
                                    // the existing task, leaving the splash screen as the only
                                    // one.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    activity.startActivity(intent);

                                } catch (Exception e) {
                                }
                            }
                        });

        AlertDialog alert = builder.create();
        alert.show();
    }
}
