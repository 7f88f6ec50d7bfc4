/*
 * Dialog for one-off notices: the constructor loads the layout and wires the OK button to dismiss,
 * and the two setters fill in the texts before the dialog is shown.
 */
package com.velratro.android.security;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

/**
 * Information popup with a title, a message and an OK button that dismisses it.
 */
public class K7Popup extends Dialog {

    public K7Popup(Context context, int themeResId) {
        super(context, themeResId);
        // Window features must be requested before content is set, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.k7_popup);
        findViewById(R.id.k7_ok_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void setMessageText(String message) {
        ((TextView) findViewById(R.id.k7_popup_message)).setText(message);
    }

    public void setTitleText(String title) {
        ((TextView) findViewById(R.id.k7_popup_title)).setText(title);
    }
}
