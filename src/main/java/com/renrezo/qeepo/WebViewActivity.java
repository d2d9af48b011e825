package com.renrezo.qeepo;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The payment page: posts the "param" extra (token=…&price_id=…) as a form body to the "url"
 * extra. Back closes.
 */
public class WebViewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        WebView webView = (WebView) findViewById(R.id.webView_web);
        webView.setWebViewClient(new WebViewClient());
        webView.postUrl(getIntent().getStringExtra("url"), getIntent().getStringExtra("param").getBytes());
    }
}
