/*
 * Shows the passed message in a dialog with a single OK button, and finishes the activity however
 * the dialog is dismissed, so no empty screen is left behind.
 */
package com.mividex.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Shows the widget's message from the extra "widgetDialogueMsg" in a dialog and closes with it.
 */
public class MyOrderWidgetMsgDialogActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is null when the intent carries no such extra.
        String message = getIntent().getStringExtra("widgetDialogueMsg");
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                })
                .show();
    }
}
