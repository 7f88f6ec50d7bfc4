package com.velratro.android.security.framework;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.velratro.android.security.DashboardActivity;
import com.velratro.android.security.K7Application;
import com.velratro.android.security.R;
import com.velratro.android.security.antitheft.AntiTheftConfig;
import com.velratro.android.security.antitheft.lock.LockScreenActivity;
import com.velratro.android.security.util.BFUtils;

/**
 * Base of the app's screens with the title bar (logo and help button).
 */
public class K7Activity extends AppCompatActivity {

    // True once the native URL engine is initialized and its definitions are loaded in this
    // process.
    public static boolean engineInitialized = false;

    private CharSequence mHelpTitle;
    private CharSequence mHelpMessage;

    /**
     * Sets the typeface on every TextView under mViewGroup at any depth by recursing into child
     * groups.
     */
    public void changeDefaultFont(ViewGroup mViewGroup, Typeface typeFace) {
        int mChildCount = mViewGroup.getChildCount();
        for (int i = 0; i < mChildCount; i++) {
            View mViewChild = mViewGroup.getChildAt(i);
            if (mViewChild != null) {
                if (mViewChild instanceof ViewGroup) {
                    changeDefaultFont((ViewGroup) mViewChild, typeFace);
                } else if (mViewChild instanceof TextView) {
                    ((TextView) mViewChild).setTypeface(typeFace);
                }
            }
        }
    }

    /**
     * Puts a filter_list_empty_cell with this text beside the list; it stands in for the list
     * while the list is empty.
     */
    protected void addEmptyCell(ListView listView, int textResId) {
        ViewGroup parent = (ViewGroup) listView.getParent();
        View emptyCell = getLayoutInflater().inflate(R.layout.filter_list_empty_cell, parent, false);
        ((TextView) emptyCell.findViewById(R.id.empty_indicator)).setText(textResId);
        parent.addView(emptyCell);
        listView.setEmptyView(emptyCell);
    }

    public void hideHelpButton() {
        ImageButton helpBtn = (ImageButton) findViewById(R.id.k7_help_button);
        if (helpBtn != null) {
            helpBtn.setVisibility(View.INVISIBLE);
        }
        ImageButton togglerBtn = (ImageButton) findViewById(R.id.menu_toggler);
        if (togglerBtn != null) {
            togglerBtn.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Texts of the dialog the title-bar help button shows.
     */
    public void setHelpDialogTexts(int titleResId, int messageResId) {
        mHelpTitle = getText(titleResId);
        mHelpMessage = getText(messageResId);
    }

    public void onHelpClicked(View view) {
        new AlertDialog.Builder(this)
                .setTitle(mHelpTitle)
                .setMessage(mHelpMessage)
                .setPositiveButton(R.string.ok, null)
                .create().show();
    }

    public void onK7LogoClicked(View view) {
        // Brings an existing dashboard to the front instead of stacking a new one.
        Intent intent = new Intent(this, DashboardActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    public boolean isAppDeviceAdmin() {
        return BFUtils.isAppDeviceAdmin(this);
    }

    public void enableAdminMode() {
        BFUtils.enableAdminMode(this);
    }

    /**
     * When a PIN is set, the PIN prompt is on and the PIN was not entered in this session, opens
     * the PIN screen and returns false. Otherwise returns true.
     */
    public boolean checkPIN() {
        AntiTheftConfig config = AntiTheftConfig.load(this);
        if (!TextUtils.isEmpty(config.getPin()) && config.shouldAskForPIN()
                && !((K7Application) getApplication()).isPinVerified()) {
            startActivity(new Intent(this, LockScreenActivity.class));
            return false;
        }
        return true;
    }
}
