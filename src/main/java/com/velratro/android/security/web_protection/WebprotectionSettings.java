/*
 * Shows a screen that sends the user to the system accessibility settings, then moves on to a
 * permission request screen or the setup wizard. onCreate builds the list of permissions to ask
 * for, and onResume re-reads the accessibility state and the "SetupWizardShown" flag each time the
 * user comes back. Once accessibility is on, permissionSlider either starts
 * PermissionSliderActivity for the permissions still missing, or marks setup as shown and opens
 * SetupWizardActivity. The back key is ignored, so the screen is only left through these paths or
 * through onRejectClicked.
 */
package com.velratro.android.security.web_protection;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.velratro.android.security.K7Application;
import com.velratro.android.security.R;
import com.velratro.android.security.permission_slider.PermissionSliderActivity;
import com.velratro.android.security.registration.RegistrationStatus;
import com.velratro.android.security.setup_wizard.SetupWizardActivity;
import com.velratro.android.security.util.BFUtilCommon;
import com.velratro.android.security.util.BFUtils;
import com.velratro.android.security.util.K7Tasks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WebprotectionSettings extends AppCompatActivity {


    public static final String LOG_TAG = "WebProtectionSettings";
    private Context mContext = null;
    boolean isAccessibilityTurn_on;
    private boolean accessiblitySettings;
    boolean is_setup_done;
    private String affiliateKey;
    /**
     * When BFUtils.isAtleastQ() is true, background location is asked for along with coarse
     * location; otherwise only coarse location is listed.
     */
    private final String[] permission_location = BFUtils.isAtleastQ() ? new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION
    } : new String[]{Manifest.permission.ACCESS_COARSE_LOCATION};
    private final String[] permissionsInT = new String[]{
            Manifest.permission.POST_NOTIFICATIONS,
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CONTACTS
    };

    //------------Start:Permission Slider--------------//
    private List<String> listPermissions = new ArrayList<>(Arrays.asList(permissionsInT));
    /**
     * Passed to BFUtils.loadRegistrationChooser as the name of the calling screen.
     */
    private String screen = "WebprotectionSettings";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_protection_settings);
        mContext = this;
        TextView txtAcc = findViewById(R.id.txt_acc_settings);
        hideHelpButton();
        //------------Start:Permission Slider--------------//
        listPermissions.addAll((Arrays.asList(permission_location)));
        // List.remove(Object) drops the first match and does nothing when the entry is absent, so
        // removing ACCESS_BACKGROUND_LOCATION is harmless before Q. For example, a six-entry list
        // loses camera, coarse location and phone state, leaving notifications, storage and
        // contacts.
        if(RegistrationStatus.load(mContext).getK7BuildId().equals(getResources().getString(R.string.celebration_build_id))||
                (!K7Application.isTrackerEnabled)){
            listPermissions.remove(Manifest.permission.CAMERA);
            listPermissions.remove(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            listPermissions.remove(Manifest.permission.ACCESS_COARSE_LOCATION);
            listPermissions.remove(Manifest.permission.READ_PHONE_STATE);

        }
        // Loaded once here and used later only by onActivityResult when it opens the registration
        // chooser.
        affiliateKey = BFUtils.loadFromPrefStore(mContext, "AFFILIATE_KEY", "KEY");
        Button accessWay = findViewById(R.id.btn_accessTurno);
        accessWay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent accWay = new Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS);
                startActivity(accWay);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 200 leads on to the registration chooser; any other result, including
        // one from the request sent with code 112, is ignored here.
        if(resultCode==200){
            System.out.println("^^^^^^^^^^^ WEBProtdction onActivityResult "+is_setup_done);
            BFUtils.loadRegistrationChooser(mContext,affiliateKey,screen);
        }
    }

    public void onRejectClicked(View view) {

        // is_setup_done holds the value read in the most recent onResume, so it can be stale if
        // the preference changed after that.
        if(!is_setup_done){
            permissionSlider();
        }
        else {BFUtilCommon.loadDashboard(mContext);}
    }

    @Override
    public void onResume(){
        super.onResume();
        // Both values are read again on every resume, so a return from the accessibility settings
        // screen picks up the new state.
        accessiblitySettings = BFUtils.isAccessibilitySettingsOn(mContext);
        is_setup_done = BFUtils.loadBooleanFromPrefStore(this,"SetupWizard","SetupWizardShown");
        System.out.println("^^^^^^^^^^^ WEBProtdction onResuem "+is_setup_done);
        // While accessibility is off the screen stays open and waits for the user to try again.
        if (!accessiblitySettings) return;
        else if (!is_setup_done) {
            permissionSlider();
        }
        else finish();
    }
    @Override
    public void onBackPressed() {

    }
    /**
     * Each view is checked for null because the layout may not contain it; the views are made
     * invisible rather than gone, so they still take up space.
     */
    public void hideHelpButton(){
        ImageButton hButton = (ImageButton) findViewById(R.id.k7_help_button);
        if(hButton != null)
            hButton.setVisibility(View.INVISIBLE);
        ImageButton menuToggler = (ImageButton) findViewById(R.id.menu_toggler);
        if(menuToggler != null)
            menuToggler.setVisibility(View.INVISIBLE);
    }

    private void permissionSlider(){
        String[] permissionsToBeGranted;
        ArrayList<String> permissionsNeedsToBeGranted = new ArrayList<>();
        // Keeps only the permissions that are not yet granted, so the slider asks for the missing
        // ones alone.
        for (String permission : listPermissions) {
            if (ActivityCompat.checkSelfPermission(mContext,permission) != PackageManager.PERMISSION_GRANTED) {
                permissionsNeedsToBeGranted.add(permission);
            }
        }
        // The slider is shown only when isAtleastM() is true and at least one permission is
        // missing; its result comes back through onActivityResult.
        if(BFUtils.isAtleastM()&& permissionsNeedsToBeGranted.size()!=0) {
            permissionsToBeGranted = permissionsNeedsToBeGranted.toArray(new String[permissionsNeedsToBeGranted.size()]);
            Intent intent = new Intent(this, PermissionSliderActivity.class);
            intent.putExtra("required_permissions", permissionsToBeGranted);
            startActivityForResult(intent,112);

        }
        else {
            // The flag is saved before the wizard opens, so a later onResume finishes this screen
            // and onRejectClicked goes to the dashboard instead of running permissionSlider again.
            BFUtils.saveInPrefStore(mContext, "SetupWizard", "SetupWizardShown", true);
            K7Tasks.scheduleAllTasks(mContext);
            startActivity(new Intent(mContext, SetupWizardActivity.class));
            finish();
        }

    }

}
