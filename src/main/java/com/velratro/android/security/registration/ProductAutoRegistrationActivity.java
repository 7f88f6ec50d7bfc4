package com.velratro.android.security.registration;

import android.content.Intent;
import android.widget.Toast;

import com.velratro.android.security.R;
import com.velratro.android.security.util.BFUtils;

/**
 * Registers the affiliate key of an affliatescheme://snaffiliate?serial=KEY link as soon as it
 * opens, shows the answer and goes on with the start-up routing.
 */
public class ProductAutoRegistrationActivity extends ProductRegistrationActivity {

    @Override
    protected void createView() {
        setContentView(R.layout.product_auto_registration);
        findStatusViews();
        String serial = getIntent().getData().getQueryParameter("serial");
        // The account email is known only when the user has signed in already.
        String email = BFUtils.loadFromPrefStore(this, "SNLogin", "SNLoginEmailId");
        sendRequest(email, "", serial, "", SubscriptionType.AFFILIATE);
    }

    @Override
    protected void showAnswer(Intent intent) {
        Toast.makeText(this, answerText(intent), Toast.LENGTH_LONG).show();
        BFUtils.loadMainActivity(this);
        finish();
    }
}
