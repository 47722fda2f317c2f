package com.zalvotec.BitmapEditor.dialogs;

import android.app.Dialog;
import android.os.Bundle;

/**
 * Asks whether to exit although some projects are not saved: Yes exits without saving; No leaves
 * the projects open. Uses beActivity, so it must be shown from a BEActivity.
 */
public class DialogExitFragment extends DialogExitConfirmationFragment {

    public Dialog onCreateDialog(Bundle data) {
        setPositiveAction(new Runnable() {
                public void run() {
                    beActivity.frag.exit();
                }
            }
        );
        return super.onCreateDialog(data);
    }

}
