package com.velratro.android.security.setup_wizard;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.velratro.android.security.R;
import com.velratro.android.security.util.BFUtils;

/**
 * Introduction shown at the end of first-run setup; its next step is the start-up routing
 * (login, registration chooser or dashboard).
 */
public class SetupWizardActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setup_wizard);
    }

    public void onNextClicked(View view) {
        BFUtils.loadMainActivity(this);
        finish();
    }
}
