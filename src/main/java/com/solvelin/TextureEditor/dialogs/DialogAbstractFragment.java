package com.solvelin.TextureEditor.dialogs;

import androidx.fragment.app.DialogFragment;

/**
 * Base for the editor's dialogs (the old com.zalvotec.BitmapEditor.dialogs.DialogAbstractFragment
 * on androidx). The dialog takes the theme of the activity that shows it.
 */
public class DialogAbstractFragment extends DialogFragment {

    @SuppressWarnings("deprecation")
    @Override
    public void onDestroyView() {
        // For a retained fragment, the dismiss hooks are detached so that destroying the dialog's
        // view on recreation does not dismiss the fragment.
        if(getDialog() != null && getRetainInstance()) {
            getDialog().setOnDismissListener(null);
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

}
