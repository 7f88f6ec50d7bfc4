package com.velratro.android.security.BackupRestore;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * AlertDialog builder whose positive button does not close the dialog by itself: its listener
 * decides (the label prompt dismisses only for a non-empty label). Tapping outside can be
 * disabled through setCanceledOnTouchOutside.
 */
public class CustomAlertDialogBuilder extends AlertDialog.Builder {
    private DialogInterface.OnClickListener mPositiveListener;
    private boolean mCanceledOnTouchOutside = true;

    public CustomAlertDialogBuilder(Context context) {
        super(context);
    }

    @Override
    public AlertDialog.Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
        mPositiveListener = listener;
        return super.setPositiveButton(text, null);
    }

    public CustomAlertDialogBuilder setCanceledOnTouchOutside(boolean cancel) {
        mCanceledOnTouchOutside = cancel;
        return this;
    }

    @Override
    public AlertDialog show() {
        final AlertDialog dialog = create();
        dialog.setCanceledOnTouchOutside(mCanceledOnTouchOutside);
        dialog.show();
        // Replaces the button's auto-dismissing handler once the button exists.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPositiveListener != null)
                    mPositiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
            }
        });
        return dialog;
    }
}
