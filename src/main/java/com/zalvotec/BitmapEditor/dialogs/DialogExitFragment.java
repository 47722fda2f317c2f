package com.zalvotec.BitmapEditor.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.zalvotec.BitmapEditor.R;

/**
 * Asks whether to exit although some projects are not saved. Uses beActivity, so it must be shown
 * from a BEActivity.
 */
public class DialogExitFragment extends DialogAbstractFragment {

    public Dialog onCreateDialog(Bundle data) {
        AlertDialog.Builder builder = new AlertDialog.Builder(beActivity);

        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(R.string.dialog_exit_title);
        builder.setMessage(R.string.dialog_exit_message);

        // Yes exits without saving; No leaves the projects open.
        builder.setPositiveButton(R.string.button_text_yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    beActivity.frag.exit();
                }
            }
        );
        builder.setNegativeButton(R.string.button_text_no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            }
        );
        return builder.create();
    }

}
