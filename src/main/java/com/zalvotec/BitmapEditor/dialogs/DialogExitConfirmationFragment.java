package com.zalvotec.BitmapEditor.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.zalvotec.BitmapEditor.R;

/**
 * Asks whether to go on with an action that closes the projects (a restart) although some are not
 * saved; Yes runs the positive action.
 */
public class DialogExitConfirmationFragment extends DialogAbstractFragment {

    Runnable positiveAction;

    public DialogExitConfirmationFragment setPositiveAction(Runnable action) {
        positiveAction = action;
        return this;
    }

    public Dialog onCreateDialog(Bundle data) {
        AlertDialog.Builder builder = new AlertDialog.Builder(beActivity);

        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(R.string.dialog_exit_title);
        builder.setMessage(R.string.dialog_exit_message);

        builder.setPositiveButton(R.string.button_text_yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // A dialog recreated by the framework has no action: it only closes.
                    if (positiveAction != null)
                        positiveAction.run();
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
