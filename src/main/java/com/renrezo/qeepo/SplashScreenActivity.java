package com.renrezo.qeepo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.renrezo.qeepo.utils.SettingUtil;

/**
 * Launcher. With a stored token it opens MainActivity and finishes; otherwise it offers log in and
 * sign up and stays in the task, so sign-up's CLEAR_TOP restart comes back here with a token.
 */
public class SplashScreenActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String token = SettingUtil.getInstance(this).getProperty("token");
        if (token != null && token.length() > 0) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_splash_screen);
        findViewById(R.id.splash_btnLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SplashScreenActivity.this, LoginActivity.class));
            }
        });
        findViewById(R.id.splash_btnSignUp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SplashScreenActivity.this, SignUpActivity.class));
            }
        });
    }
}
