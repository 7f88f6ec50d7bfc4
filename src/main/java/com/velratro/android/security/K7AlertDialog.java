/*
 * Builds a custom-layout dialog with a title, a message and three optional buttons. The
 * constructor hides all three buttons, and each button setter fills in the label, shows the button
 * and wraps its listener so the dialog closes after it runs. Get an instance from the static
 * factory, set the texts and buttons, then show it.
 */
package com.velratro.android.security;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

/**
 * Dialog with a title, a message and up to three buttons. Only the buttons that were set are
 * shown; a click runs the button's listener, if any, and closes the dialog. Back or a touch
 * outside cancels it.
 */
public class K7AlertDialog extends Dialog {

    private K7AlertDialog(Context context) {
        super(context, R.style.Theme_PopUpDialog);
        // The platform requires window features to be requested before content is set, so this
        // must come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.k7_dialog);
        // Buttons start hidden, so a dialog given only a positive button shows just that one.
        findViewById(R.id.k7_dialog_positive_button).setVisibility(View.GONE);
        findViewById(R.id.k7_dialog_negative_button).setVisibility(View.GONE);
        findViewById(R.id.k7_dialog_neutral_button).setVisibility(View.GONE);
    }

    public static K7AlertDialog createK7AlertDialog(Context context) {
        return new K7AlertDialog(context);
    }

    public void setTitle(String title) {
        ((TextView) findViewById(R.id.k7_dialog_title)).setText(title);
    }

    public void setMessage(String message) {
        ((TextView) findViewById(R.id.k7_dialog_body)).setText(message);
    }

    public void setPositiveButton(String text, View.OnClickListener listener) {
        setButton(R.id.k7_dialog_positive_button, text, listener);
    }

    public void setNegativeButton(String text, View.OnClickListener listener) {
        setButton(R.id.k7_dialog_negative_button, text, listener);
    }

    public void setNeutralButton(String text, View.OnClickListener listener) {
        setButton(R.id.k7_dialog_neutral_button, text, listener);
    }

    /**
     * Calling this again for the same id replaces the label and the listener, since
     * setOnClickListener keeps only the last one.
     */
    private void setButton(int id, String text, final View.OnClickListener listener) {
        TextView button = (TextView) findViewById(id);
        button.setText(text);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null listener still gives a button that simply closes the dialog.
                if (listener != null) {
                    listener.onClick(v);
                }
                dismiss();
            }
        });
    }
}
