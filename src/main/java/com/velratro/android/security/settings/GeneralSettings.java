/*
 * Runs a settings screen that shows and edits the notification, draw-over-apps and
 * battery-optimization state, and lists telephony fields. onCreate binds the views, loads the
 * saved notify flag and fills the description texts. It also asks BFUtilCommon for the field list,
 * which comes back through responseTeleField and becomes the RecyclerView's adapter. onResume
 * reads the notification permission again each time the screen comes back. On API 23 and later it
 * also rereads the overlay permission and the battery-optimization exemption, so changes made in
 * system screens show up on return, and it wires the two rows to open those system screens. The
 * fields is_notify, isDooa and isIgnoreBO keep the last read state between these callbacks.
 */
package com.velratro.android.security.settings;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velratro.android.security.R;
import com.velratro.android.security.config.BaseConfig;
import com.velratro.android.security.db_manager.entities.TeleFieldsList;
import com.velratro.android.security.framework.K7Activity;
import com.velratro.android.security.registration.RegistrationStatus;
import com.velratro.android.security.util.BFUtilCommon;
import com.velratro.android.security.util.BFUtils;

import java.util.List;

public class GeneralSettings extends K7Activity implements TeleSettingAdapter.ItemClickListener,TeleInterface {

    /**
     * Mirrors the stored notify preference; onResume disables it when the notification permission
     * is not granted.
     */
    private CheckBox checkBox=null;
    private SwitchCompat switchCompat;
    /**
     * Loaded from preferences in onCreate, updated by the checkbox listener, and pushed back onto
     * the checkbox in every onResume.
     */
    private boolean is_notify=false;
    private RecyclerView recyclerView;
    private TeleSettingAdapter adapter;
    private LinearLayout phone_setting;
    private RelativeLayout rl_Dooa,rl_Bo;
    private TextView txt_dooa,txt_dooa_help,txt_batter,txt_bo_help;
    private ImageView btn_dooa,btn_batter;

    /**
     * Set only in onResume on API 23 and later; otherwise both stay false, so a tap on the battery
     * row always opens the request screen.
     */
    private boolean isIgnoreBO=false;
    private boolean isDooa=false;
    private Context mContext;
    private int setup=0;
    /**
     * Starts true and is replaced in every onResume by the result of the POST_NOTIFICATIONS check.
     */
    private boolean cannotify=true;
    private PowerManager pwrmngr;
    private String pname;
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_general_settings);

        mContext = this;

        // Decides whether the battery and overlay descriptions get their extra clause;
        // getK7BuildId must not return null, or equals throws here.
        boolean isCelebrationBuild = RegistrationStatus.load(this).getK7BuildId().equals(
                mContext.getString(R.string.celebration_build_id));

        // Reads the same preference and key that the checkbox listener writes, so the choice
        // survives restarts.
        is_notify = BFUtils.loadBooleanFromPrefStoreMultiProcess(mContext, BaseConfig.SETTINGS_PREFERECE, BaseConfig.SETTINGS_KEY);

        checkBox=  (CheckBox) findViewById(R.id.chknotify);
        //Android 13+ update
        switchCompat = (SwitchCompat) findViewById(R.id.swith_notify);
        rl_Dooa=(RelativeLayout) findViewById(R.id.rl_dooa);
        rl_Bo=(RelativeLayout) findViewById(R.id.rl_bo);
        // POST_NOTIFICATIONS exists only from Android 13, so the switch that opens the system
        // notification page is hidden below it.
        if (!BFUtils.isAtleastT()) {
            switchCompat.setVisibility(View.GONE);
        }

        LinearLayout layout = findViewById(R.id.telesetting);
        layout.setVisibility(View.VISIBLE);
        recyclerView = findViewById(R.id.tRecy);
        LinearLayoutManager layoutManager = new LinearLayoutManager(GeneralSettings.this);
        recyclerView.setLayoutManager(layoutManager);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(),
                layoutManager.getOrientation());
        recyclerView.addItemDecoration(dividerItemDecoration);
        // Passes this activity as the callback; the list arrives in responseTeleField, which
        // creates and sets the adapter.
        BFUtilCommon.getTeleFieldList(mContext, this);

        //Android 13+ update
        switchCompat.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // One tap brings a down, moves and an up; the settings open on the up alone.
                if (event.getAction() != MotionEvent.ACTION_UP)
                    return false;
                // The "app_package" and "app_uid" extras are read by older platform versions,
                // while Settings.EXTRA_APP_PACKAGE is read from API 26, so the intent carries all
                // three.
                Intent in = new Intent();
                in.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                in.putExtra("app_package", getPackageName());
                in.putExtra("app_uid", getApplicationInfo().uid);
                in.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                startActivity(in);
                // Returning false lets the switch still handle the touch itself, so it may flip
                // visually until onResume sets it back from the real permission state.
                return false;
            }
        });

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                is_notify = isChecked;
                // Each toggle is saved at once, so leaving the screen needs no further save step.
                BFUtils.saveInPrefStoreMultiProcess(mContext, BaseConfig.SETTINGS_PREFERECE, BaseConfig.SETTINGS_KEY, isChecked);
            }
        });

        // The overlay and battery-exemption APIs exist only from API 23; below that the whole
        // section is hidden and onResume skips refreshing it.
        if(!BFUtils.isAtleastM()) {
            phone_setting = findViewById(R.id.layout_phone_settings);
            phone_setting.setVisibility(View.GONE);
        }

        txt_batter = (TextView) findViewById(R.id.des_bater);
        // For the celebration build the format argument is empty; otherwise the and_space and
        // theft_protection strings are joined into it.
        txt_batter.setText(getString(R.string.bo_descrip, isCelebrationBuild ? "" :
                getString(R.string.and_space) + getString(R.string.theft_protection)));
        txt_bo_help=(TextView) findViewById(R.id.txt_help_bo);

        txt_dooa = (TextView) findViewById(R.id.dooa_des);
        String desc_dooa = getString(R.string.dooa_des,
                isCelebrationBuild ? "" : getString(R.string.dooa_des1));
        txt_dooa.setText(desc_dooa);

        txt_dooa_help = (TextView) findViewById(R.id.txt_help_dooa);
        String dooa_help_note = getString(R.string.dooa_setting_note, getString(R.string.virus_security));
        txt_dooa_help.setText(dooa_help_note);

        btn_batter=(ImageView) findViewById(R.id.img_bater);
        btn_dooa=(ImageView) findViewById(R.id.btn_dooa);

        // Read from the launching intent's "setup" extra, 0 when absent.
        setup=getIntent().getIntExtra("setup",0);
       //Permissions
        pwrmngr = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
        pname = mContext.getPackageName();


    }

    @Override
    protected void onResume() {
        super.onResume();

        setHelpDialogTexts(R.string.help_dlg_settings_title, R.string.help_dlg_tele_settings_message);

        // setChecked fires the checked-change listener, which writes the same value back to
        // preferences.
        checkBox.setChecked(is_notify);

        //Android 13+ update
        cannotify= BFUtilCommon.hasRequiredPermission(mContext, new String[]{Manifest.permission.POST_NOTIFICATIONS});

        checkBox.setEnabled(cannotify);

        switchCompat.setChecked(cannotify);
        // The title text is black when notifications are allowed and disabled_text otherwise,
        // matching the checkbox's enabled state.
        int color=cannotify? getResources().getColor(R.color.black):getResources().getColor(R.color.disabled_text);
        TextView textView=(TextView) findViewById(R.id.notif_title);
        textView.setTextColor(color);
        //Android 13+ update end....


        if(BFUtils.isAtleastM()) {
            // The overlay state decides both the icon (ok or warning) and whether the help note is
            // shown.
            isDooa=Settings.canDrawOverlays(mContext);
            if(isDooa){
                btn_dooa.setImageResource(R.drawable.ok);
                txt_dooa_help.setVisibility(View.GONE);
            }else{
                btn_dooa.setImageResource(R.drawable.warnin);
                txt_dooa_help.setVisibility(View.VISIBLE);
            }

            // Same pattern for the battery exemption: warning icon and help note until the package
            // is exempt.
            isIgnoreBO=pwrmngr.isIgnoringBatteryOptimizations(pname);
            if(isIgnoreBO){
                btn_batter.setImageResource(R.drawable.ok);
                txt_bo_help.setVisibility(View.GONE);
            }else {
                btn_batter.setImageResource(R.drawable.warnin);
                txt_bo_help.setVisibility(View.VISIBLE);
            }

        }


        // The listener is rebuilt on every resume so it captures the isIgnoreBO just read. If the
        // app is not yet exempt, it opens the per-package request dialog; once it is exempt, it
        // opens the general list, where the exemption can be revoked.
        rl_Bo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(!isIgnoreBO) {
                    Intent int_ba = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    int_ba.setData(Uri.parse("package:" + pname));
                    startActivity(int_ba);
                }else{
                    Intent in=new Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                    startActivity(in);
                }

            }
        });


        rl_Dooa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Request code 1121 is the one onActivityResult checks for.
                if (BFUtils.isAtleastM()) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                    intent.setData(Uri.parse("package:" + pname));
                    startActivityForResult(intent, 1121);
                }
            }
        });




    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // onActivityResult runs before onResume, so this redraws the battery icon from the
        // isIgnoreBO cached by the previous resume; the following onResume then refreshes both
        // icons.
        if (requestCode == 1121) {
            if(isIgnoreBO){
                btn_batter.setImageResource(R.drawable.ok);
            }else {
                btn_batter.setImageResource(R.drawable.warnin);
            }

        }

    }



    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    public void responseTeleField(List<TeleFieldsList> fields) {
        // data to populate the RecyclerView with
        adapter = new TeleSettingAdapter(mContext,fields);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onItemClick(View view, int position) {
        // Position is the adapter row; getItem is resolved on the adapter set by
        // responseTeleField.
        Toast.makeText(this, "You clicked " + adapter.getItem(position) + " on row number " + position, Toast.LENGTH_SHORT).show();
    }
}
