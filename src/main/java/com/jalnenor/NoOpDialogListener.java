/*
 * Dialog click listener that keeps a gesture handler reference and takes no action when a dialog
 * button is clicked.
 */
package com.jalnenor;

import android.content.DialogInterface;

class NoOpDialogListener implements DialogInterface.OnClickListener {
    final GestureHandler owner;

    NoOpDialogListener(final GestureHandler owner) {
        this.owner = owner;
    }

    public void onClick(DialogInterface dialog, int id) {
        // Do nothing
    }
}
