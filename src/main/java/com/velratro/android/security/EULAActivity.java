package com.velratro.android.security;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.Toast;

import com.velratro.android.security.web_protection.WebprotectionSettings;

/**
 * First screen of a new install: the licence agreement. Accepting goes on to the web-protection
 * setup screen; declining closes the app.
 */
public class EULAActivity extends Activity {

    private CheckBox agreeBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.eula_layout);
        WebView eulaView = (WebView) findViewById(R.id.eula_web_view);
        eulaView.loadUrl("file:///android_asset/terms.html");
        agreeBox = (CheckBox) findViewById(R.id.chkboxagree);
    }

    /** Accepting needs the agreement box ticked. */
    public void onAcceptClicked(View view) {
        if (!agreeBox.isChecked()) {
            Toast.makeText(this, R.string.error_accept_privacypolicy, Toast.LENGTH_LONG).show();
            return;
        }
        startActivity(new Intent(this, WebprotectionSettings.class));
        finish();
    }

    public void onDeclineClicked(View view) {
        finishAffinity();
    }
}
