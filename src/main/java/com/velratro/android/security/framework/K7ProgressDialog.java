package com.velratro.android.security.framework;

import android.app.ProgressDialog;
import android.content.Context;

public class K7ProgressDialog {

    /**
     * Shows a spinner dialog with the given title and message that only code can close.
     */
    public static ProgressDialog showDialog(Context context, String title, String message) {
        return ProgressDialog.show(context, title, message, true, false);
    }
}
