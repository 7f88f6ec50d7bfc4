package com.velratro.android.security.permission_slider;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.velratro.android.security.K7Application;
import com.velratro.android.security.R;
import com.velratro.android.security.util.ApiHelper;
import com.velratro.android.security.util.BFUtils;

/**
 * Asks for the permissions in the "required_permissions" extra one at a time, each on a slide
 * that says why it is needed. Each refused permission is recorded as true in the
 * K7Application.PERMISSIONS_STATUS store. Returns result 200 with one int extra per permission
 * name: 0 granted, -1 refused. Callers start it on M and later only.
 */
public class PermissionSliderActivity extends Activity {

    private static final int PERMISSION_REQUEST = 1;

    private String[] permissions;
    private int index;
    private final Intent results = new Intent();
    private ViewGroup slideContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_layoutslider);
        slideContainer = (ViewGroup) findViewById(R.id.view_pager);
        permissions = getIntent().getStringArrayExtra("required_permissions");
        showSlide();
    }

    private void showSlide() {
        if (index == permissions.length) {
            setResult(200, results);
            finish();
            return;
        }
        slideContainer.removeAllViews();
        int slide = slideFor(permissions[index]);
        if (slide != 0) {
            getLayoutInflater().inflate(slide, slideContainer, true);
        }
    }

    /** The slide that explains a permission, 0 when there is none. */
    private static int slideFor(String permission) {
        switch (permission) {
            case Manifest.permission.CAMERA:
                return R.layout.permission_camera_slider;
            case Manifest.permission.ACCESS_COARSE_LOCATION:
            case Manifest.permission.ACCESS_FINE_LOCATION:
                return R.layout.permission_location_slider;
            case Manifest.permission.ACCESS_BACKGROUND_LOCATION:
                return BFUtils.isAtleastR() ? R.layout.permission_location_r_slider : R.layout.permission_location_q_slider;
            case Manifest.permission.POST_NOTIFICATIONS:
                return R.layout.permission_notification_slider;
            case Manifest.permission.READ_CONTACTS:
                return R.layout.permission_readcontacts_slider;
            case Manifest.permission.READ_PHONE_STATE:
                return R.layout.permission_readphonestate_slider;
            case Manifest.permission.READ_EXTERNAL_STORAGE:
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                return BFUtils.isAtleastR() ? R.layout.permission_storage_slider_r : R.layout.permission_storage_slider;
            case Manifest.permission.GET_ACCOUNTS:
                return R.layout.permission_getaccount_slider;
            default:
                return 0;
        }
    }

    /** The slide's button: asks for the permission it explains. */
    public void onGrantClicked(View view) {
        ApiHelper.requestPermissions(this, new String[]{permissions[index]}, PERMISSION_REQUEST);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] requested, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, requested, grantResults);
        // An interrupted request comes back empty and counts as refused.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        String permission = permissions[index];
        results.putExtra(permission, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        BFUtils.saveInPrefStore(this, K7Application.PERMISSIONS_STATUS, permission, !granted);
        index++;
        showSlide();
    }
}
