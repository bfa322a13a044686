package org.parceler;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

/**
 * A dialog in the app's theme, built step by step
 */
public class DialogBuilder {
    private final AlertDialog.Builder builder;

    public DialogBuilder(Context context) {
        builder = new AlertDialog.Builder(context);
    }

    /** Sets the message */
    public DialogBuilder setMessage(String message) {
        builder.setMessage(message);
        return this;
    }

    /** Puts a view below the message */
    public DialogBuilder setView(View view) {
        builder.setView(view);
        return this;
    }

    /** Adds a button that closes the dialog */
    public DialogBuilder addCloseButton(int text) {
        builder.setNegativeButton(text, null);
        return this;
    }

    /** Adds the button that confirms */
    public DialogBuilder addConfirmButton(int text, DialogInterface.OnClickListener listener) {
        builder.setPositiveButton(text, listener);
        return this;
    }

    /** Shows the dialog */
    public AlertDialog show() {
        return builder.show();
    }
}
