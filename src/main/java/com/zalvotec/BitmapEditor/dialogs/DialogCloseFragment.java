/*
 * Builds a yes/no alert that asks whether to close the active document. Yes calls closeActiveDoc
 * on the host activity's frag, and no cancels the dialog.
 */
package com.zalvotec.BitmapEditor.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.zalvotec.BitmapEditor.R;

public class DialogCloseFragment extends DialogAbstractFragment {

    public Dialog onCreateDialog(Bundle data) {
        // Uses beActivity, which the base onCreate sets, so this dialog only works when it is
        // hosted by a BEActivity.
        AlertDialog.Builder builder = new AlertDialog.Builder(beActivity);

        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(R.string.dialog_close_doc_title);
        builder.setMessage(R.string.dialog_close_doc_message);

        builder.setPositiveButton(R.string.button_text_yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    beActivity.frag.closeActiveDoc();
                }
            }
        );
        builder.setNegativeButton(R.string.button_text_no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancelling leaves the document open; only the positive button reaches
                    // closeActiveDoc.
                    dialog.cancel();
                }
            }
        );
        return builder.create();
    }

}
