package com.velratro.android.security;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page given in the "PageUrl" extra; links open inside the view.
 */
public class MBOWebViewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_view_layout);
        WebView webView = (WebView) findViewById(R.id.mbo_web_view);
        webView.setWebViewClient(new WebViewClient());
        String url = getIntent().getStringExtra("PageUrl");
        if (url != null) {
            webView.loadUrl(url);
        }
    }
}
