package com.velratro.android.security;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the page given in the "PageUrl" extra: terms.html or mobileprivacy.html from the assets.
 */
public class PrivacyPolicy extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);
        WebView webView = (WebView) findViewById(R.id.web_privacy);
        webView.loadUrl(getIntent().getStringExtra("PageUrl"));
    }
}
