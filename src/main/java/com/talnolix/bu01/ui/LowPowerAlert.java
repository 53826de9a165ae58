/*
 * Shows a one-button alert with the low-power message from string resources, built and shown in
 * one static call.
 */
package com.talnolix.bu01.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.talnolix.xiaojingling.easyuhf.R;

public class LowPowerAlert {

    public static void show(Context context) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setMessage(context.getResources().getString(R.string.alert_low_power));
        // The listener does nothing, so the button only closes the dialog.
        dialogBuilder.setPositiveButton(context.getResources().getString(R.string.alert_ok_confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        dialogBuilder.show();
    }
}
