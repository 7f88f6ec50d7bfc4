/*
 * Settings screen for call and SMS filtering. It loads PrivacyConfig in onStart, shows it in
 * toggles and radio groups, and saves each user change back. Toggles and groups drive each other:
 * picking a mode checks its toggle, and turning a toggle off clears its group, so one tap can run
 * several listeners in turn. When BFUtils.isAtleastN() holds and BFUtilCommon.hasRequiredSettings
 * is false, switching call filtering on opens a dialog that launches a system request. Its result
 * returns to onActivityResult under request code 1002.
 */
package com.velratro.android.security.privacy;

import android.app.AlertDialog;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.telecom.TelecomManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.velratro.android.security.R;
import com.velratro.android.security.framework.K7Activity;
import com.velratro.android.security.util.BFUtilCommon;
import com.velratro.android.security.util.BFUtils;

public class PrivacySettingsActivity extends K7Activity {
    /**
     * Set to this in onCreate; the listeners, title-bar helpers and save calls all use it, so none
     * of them may run before onCreate.
     */
    private Context mContext = null;
    private PrivacyConfig mPrivacyConfig;
    private RadioGroup mCallBlockMode;
    private RadioGroup mSMSBlockMode;
    private ImageView mSMSFilterIcon;
    private ImageView mCallFilterIcon;
    private TextView mSMSFilterTitle;
    private TextView mCallFilterTitle;
    private ToggleButton callBlocking;
    private ToggleButton unknownNumberBlockingToggle;
    private RadioButton rbtnAddAllowList;
    private RadioButton rbtnAddBlockList;
    private Button btnAddAllowList;
    private Button btnAddBlockList;

    private ToggleButton mSmsBlockingToggle;
    /**
     * Ties the intents started from the dialog to the check in onActivityResult; both must use
     * this value.
     */
    private static final int DEFAULT_DIALER_CHAGE_REQUEST_CODE = 1002;

    // Callback that is invoked when user toggles SMS filtering.
    CompoundButton.OnCheckedChangeListener smsCheckChanged = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // toggle() re-enters this listener with false, so the else branch runs inside this
            // call: it disables SMS filtering, greys the title and clears the group. The outer
            // call then saves a second time.
            if(isChecked) {
                /*
                 * SMS blocking is unavailable, so the toggle is reverted
                 */
                mSmsBlockingToggle.toggle();
                Toast.makeText(mContext, getResources().getString(R.string.sms_blocking_unavailable_in_kitkat), Toast.LENGTH_SHORT).show();
                if (mSMSBlockMode != null) {
                    // clearCheck runs the SMS group listener with -1, which calls
                    // setChecked(false); the toggle is already off, so this listener does not fire
                    // again.
                    mSMSBlockMode.clearCheck();
                }
            } else {
                mPrivacyConfig.disableSMSFiltering();
                updateSMSTitleBar(false);
                if (mSMSBlockMode != null) {
                    mSMSBlockMode.clearCheck();
                }
            }

            // Runs on both branches, so the stored flag always follows whatever the toggle ends up
            // as.
            mPrivacyConfig.save(mContext);
        }
    };
    // Callback that is invoked when user toggles unknown number filtering.
    CompoundButton.OnCheckedChangeListener unknownFilterChanged = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The stored flag follows the toggle as is, with no platform check.
            mPrivacyConfig.setUnknownCallFilterEnabled(isChecked);
            mPrivacyConfig.save(mContext);
        }
    };

    // Callback that is invoked when user toggles call filtering.
    CompoundButton.OnCheckedChangeListener callCheckChanged = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // All three conditions must hold to take the dialog path; switching off, or switching
            // on when settings are in place, goes straight to handleCallfilterToggle.
            if(BFUtils.isAtleastN() && isChecked && !BFUtilCommon.hasRequiredSettings(mContext)) {
                // Unchecking re-enters this listener with false, which calls
                // handleCallfilterToggle(false): filtering is disabled and saved, and the mode
                // group is cleared before the dialog appears.
                callBlocking.setChecked(false);
                requestDefaultDialerapp();
            } else {
                handleCallfilterToggle(isChecked);
            }
        }

    };

    /**
     * Within this class it is only called with false, so here the SMS header only switches to the
     * grey icon and colour; it does nothing if either view is missing.
     */
    private void updateSMSTitleBar(boolean enabled) {
        if (mSMSFilterIcon == null || mSMSFilterTitle == null)
            return;

        if (enabled) {
            mSMSFilterIcon.setImageDrawable(BFUtils.findDrawableById(mContext, R.drawable.sms_filter_icon_active));
            mSMSFilterTitle.setTextColor(BFUtils.findColorById(mContext, R.color.orange));
        }
        else {
            mSMSFilterIcon.setImageDrawable(BFUtils.findDrawableById(mContext, R.drawable.sms_filter_icon));
            mSMSFilterTitle.setTextColor(BFUtils.findColorById(mContext, R.color.grey));
        }
    }
    /**
     * Called only from handleCallfilterToggle: true gives the active icon and orange title, false
     * the plain icon and grey title.
     */
    private void updateCallTitleBar(boolean enabled) {
        if (mCallFilterIcon == null || mCallFilterTitle == null)
            return;

        if (enabled) {
            mCallFilterIcon.setImageDrawable(BFUtils.findDrawableById(mContext, R.drawable.call_filter_icon_active));
            mCallFilterTitle.setTextColor(BFUtils.findColorById(mContext, R.color.orange));
        }
        else {
            mCallFilterIcon.setImageDrawable(BFUtils.findDrawableById(mContext, R.drawable.call_filter_icon));
            mCallFilterTitle.setTextColor(BFUtils.findColorById(mContext, R.color.grey));
        }
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.privacy_settings);
        changeDefaultFont((ViewGroup) findViewById(R.id.privacy_settings_root_view),BFUtils.getTypeFaceRobotoLight(this));

        checkPIN();
        // Assigned after checkPIN, so code run by checkPIN cannot rely on mContext yet.
        mContext = this;
        mCallFilterTitle = (TextView) findViewById(R.id.call_filter_title);
        if (mCallFilterTitle != null)
            mCallFilterTitle.setTypeface(BFUtils.getTypeFaceRobotoBoldCondensed(this));
        mSMSFilterTitle = (TextView) findViewById(R.id.sms_filter_title);
        if (mSMSFilterTitle != null)
            mSMSFilterTitle.setTypeface(BFUtils.getTypeFaceRobotoBoldCondensed(this));
        mCallFilterIcon = (ImageView) findViewById(R.id.phone_filter_call_filter_icon);
        mSMSFilterIcon = (ImageView) findViewById(R.id.phone_filter_sms_filter_icon);

        // The radio groups get their listeners in onStart, not here, so they hold no handlers
        // until the first start.
        mCallBlockMode = (RadioGroup) findViewById(R.id.call_filter_mode);
        mSMSBlockMode = (RadioGroup) findViewById(R.id.sms_filter_mode);

        btnAddAllowList = (Button) findViewById(R.id.call_white_list_add_button);
        btnAddBlockList = (Button) findViewById(R.id.call_black_list_add_button);

        rbtnAddAllowList =(RadioButton) findViewById(R.id.call_filter_white_list);
        rbtnAddBlockList = (RadioButton) findViewById(R.id.call_filter_black_list);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reloaded on every start, so changes saved by other screens show once the user returns.
        mPrivacyConfig = PrivacyConfig.load(mContext);

        mSmsBlockingToggle = (ToggleButton) findViewById(R.id.phone_sms_filter_toggle);
        if (mSmsBlockingToggle != null) {
            // The listener is attached before setChecked. If the stored flag is true and the
            // toggle is off, restoring it runs smsCheckChanged, which reverts the toggle and saves
            // SMS filtering as disabled.
            mSmsBlockingToggle.setOnCheckedChangeListener(smsCheckChanged);
            mSmsBlockingToggle.setChecked(mPrivacyConfig.isSmsFilteringEnabled());
        }

        if (mSMSBlockMode != null) {
            // The selection is restored before the listener is attached (the one from an earlier
            // start is taken off), so restoring it writes nothing. Any mode other than BlackList or
            // WhiteList leaves the group as it is.
            mSMSBlockMode.setOnCheckedChangeListener(null);
            switch (mPrivacyConfig.getSmsFilteringMode()) {
                case BlackList:
                    mSMSBlockMode.check(R.id.sms_filter_black_list);
                    break;
                case WhiteList:
                    mSMSBlockMode.check(R.id.sms_filter_white_list);
                    break;
                default:
                    break;
            }

            // Picking either mode checks the toggle, which runs smsCheckChanged. That reverts the
            // toggle and clears this group, so this listener runs again with -1.
            mSMSBlockMode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    if (checkedId == R.id.sms_filter_black_list) {
                        mPrivacyConfig.setSmsFilteringMode(PrivacyMode.BlackList);
                        if (mSmsBlockingToggle != null)
                            mSmsBlockingToggle.setChecked(true);
                    }
                    else if(checkedId == R.id.sms_filter_white_list){
                        mPrivacyConfig.setSmsFilteringMode(PrivacyMode.WhiteList);
                        if (mSmsBlockingToggle != null)
                            mSmsBlockingToggle.setChecked(true);
                    }
                    else {
                        if (mSmsBlockingToggle != null)
                            mSmsBlockingToggle.setChecked(false);
                    }

                    mPrivacyConfig.save(mContext);
                }
            });
        }

        callBlocking = (ToggleButton) findViewById(R.id.phone_call_filter_toggle);
        unknownNumberBlockingToggle = (ToggleButton) findViewById(R.id.unknown_phone_call_filter_toggle);

        if (callBlocking != null) {
            // Attached before restoring, so a stored true on a view that is off runs
            // callCheckChanged. Depending on the requirement check, that either saves filtering as
            // enabled or unchecks the toggle and shows the dialog.
            callBlocking.setOnCheckedChangeListener(callCheckChanged);
            callBlocking.setChecked(mPrivacyConfig.isCallFilteringEnabled());
        }

        if(unknownNumberBlockingToggle != null){
            unknownNumberBlockingToggle.setOnCheckedChangeListener(unknownFilterChanged);
            unknownNumberBlockingToggle.setChecked(mPrivacyConfig.isUnknownCallFilterEnabled());
        }

        // Enables or disables the list controls from the stored flag even when callBlocking is
        // missing.
        controlViews(mPrivacyConfig.isCallFilteringEnabled());
        if (mCallBlockMode != null) {
            // ContactOnly is shown with the black-list button. The listener set by an earlier
            // onStart is still attached, so on a repeat start these check calls run it and write
            // the shown mode back as BlackList or WhiteList.
            switch (mPrivacyConfig.getCallFilteringMode()) {
                case BlackList:
                    mCallBlockMode.check(R.id.call_filter_black_list);
                    break;
                case WhiteList:
                    mCallBlockMode.check(R.id.call_filter_white_list);
                    break;
                case ContactOnly:
                    mCallBlockMode.check(R.id.call_filter_black_list);
                    break;
                default:
                    break;
            }
            mCallBlockMode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // clearCheck from handleCallfilterToggle(false) arrives here as -1, so turning
                    // the toggle off also stores PrivacyMode.Disabled.
                    if (checkedId == R.id.call_filter_black_list) {
                        mPrivacyConfig.setCallFilteringMode(PrivacyMode.BlackList);
                        if (callBlocking != null)
                            callBlocking.setChecked(true);
                    } else if (checkedId == R.id.call_filter_white_list) {
                        mPrivacyConfig.setCallFilteringMode(PrivacyMode.WhiteList);
                        if (callBlocking != null)
                            callBlocking.setChecked(true);
                    } else {
                        mPrivacyConfig.setCallFilteringMode(PrivacyMode.Disabled);
                        if (callBlocking != null)
                            callBlocking.setChecked(false);
                    }
                    mPrivacyConfig.save(mContext);
                }
            });
        }
    }

    /**
     * Each of these handlers only starts its screen with an explicit Intent; the View argument is
     * unused.
     */
    public void onSmsBlackListClicked(View view){
        startActivity(new Intent(this, SmsBlackListActivity.class));
    }

    public void onSmsWhiteListClicked(View view){
        startActivity(new Intent(this, SmsWhiteListActivity.class));
    }
    public void onCallBlackListClicked(View view){
        startActivity(new Intent(this, CallBlackListActivity.class));
    }
    public void onCallWhiteListClicked(View view){
        startActivity(new Intent(this, CallWhiteListActivity.class));
    }

    public void onBlockedHistoryClicked(View view){
        startActivity(new Intent(this, BlockedHistoryActivity.class));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set on every resume so the help dialog shows the privacy texts whenever this screen is
        // in front.
        setHelpDialogTexts(R.string.help_dlg_privacy_title, R.string.help_dlg_privacy_message);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == DEFAULT_DIALER_CHAGE_REQUEST_CODE){
            // Call filtering is enabled only if the requirement now holds. setChecked(true) then
            // runs the call listener, which calls handleCallfilterToggle(true) a second time.
            if (resultCode == RESULT_OK) {
                // This message shows for any RESULT_OK, even when the check below then leaves call
                // filtering off.
                Toast.makeText(mContext, R.string.you_can_control_calls, Toast.LENGTH_LONG).show();
                if(!(BFUtils.isAtleastN() &&  !BFUtilCommon.hasRequiredSettings(mContext))){
                    handleCallfilterToggle(true);
                    callBlocking.setChecked(true);
                }
            }else {
                Toast.makeText(mContext, getString(R.string.permission_not_granted), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The allow and block buttons and the unknown-number toggle are only usable while call
     * filtering is on; the mode group itself is not disabled.
     */
    private void controlViews(boolean enable) {
        rbtnAddAllowList.setEnabled(enable);
        rbtnAddBlockList.setEnabled(enable);
        btnAddAllowList.setEnabled(enable);
        btnAddBlockList.setEnabled(enable);
        unknownNumberBlockingToggle.setEnabled(enable);
    }

    /**
     * Order matters: clearCheck makes the group listener store Disabled and save, then the whole
     * config is saved again, and only then are the header and controls updated.
     */
    private void handleCallfilterToggle(boolean isChecked) {
        if (isChecked) {
            mPrivacyConfig.enableCallFiltering();
        } else {
            mPrivacyConfig.disableCallFiltering();
            if (mCallBlockMode != null) {
                mCallBlockMode.clearCheck();
            }
        }

        mPrivacyConfig.save(mContext);
        updateCallTitleBar(isChecked);
        controlViews(isChecked);
    }

    /**
     * Cancel only shows a toast; the call toggle stays off because callCheckChanged unchecked it
     * before this dialog opened.
     */
    private void requestDefaultDialerapp(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.need_special_permission);
        builder.setMessage(getString(R.string.please_make_your_app_default,getString(R.string.app_name)));

        builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // With BFUtils.isAtleastQ() true, the app asks for the call-screening
                        // role; otherwise it asks to become the default dialer. Both use the same
                        // request code, so onActivityResult handles them alike.
                        if (BFUtils.isAtleastQ()) {
                            RoleManager roleMgr = (RoleManager) getSystemService(ROLE_SERVICE);
                            //noinspection ConstantConditions
                            Intent intent = roleMgr.createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING);
                            startActivityForResult(intent, DEFAULT_DIALER_CHAGE_REQUEST_CODE);
                        }else {
                            Intent intent = new Intent(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER);
                            intent.putExtra(TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME, mContext.getPackageName());
                            startActivityForResult(intent, DEFAULT_DIALER_CHAGE_REQUEST_CODE);
                        }
                    }
                });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Toast.makeText(mContext, R.string.you_are_not_able_to_use_this_feature, Toast.LENGTH_LONG).show();
                dialog.cancel();
            }
        });
        builder.show();
    }
}
