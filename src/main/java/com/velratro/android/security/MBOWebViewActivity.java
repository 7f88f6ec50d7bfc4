/*
 * Activity that loads the MBO address, built from the configurable server base in K7Application,
 * into a web view.
 */
package com.velratro.android.security;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the MBO page (K7Application.MBO_URL); links open inside the view.
 */
public class MBOWebViewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_view_layout);
        WebView webView = (WebView) findViewById(R.id.mbo_web_view);
        // Without a client, the web view passes link clicks to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(K7Application.MBO_URL);
    }
}
