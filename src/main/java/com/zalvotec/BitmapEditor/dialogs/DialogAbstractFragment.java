/*
 * Base dialog fragment that, when its host is a BEActivity, keeps a typed reference to that
 * activity and uses the activity's theme resource as the dialog style. Subclasses read beActivity
 * in onCreateDialog, which the framework calls after onCreate. When the view of a retained
 * instance is torn down, it detaches the dialog's dismiss listener and message first.
 */
package com.zalvotec.BitmapEditor.dialogs;

import android.os.Bundle;
import androidx.fragment.app.DialogFragment;

import com.solvelin.appsupport.activity.ContentBaseActivity;
import com.zalvotec.BitmapEditor.BEActivity;
import com.zalvotec.BitmapEditor.BEDrawerFragment;
import com.zalvotec.BitmapEditor.BEFragment;
import com.zalvotec.BitmapEditor.BEState;

public class DialogAbstractFragment extends DialogFragment {

    /**
     * Stays null when the host activity is not a BEActivity, and the dialog style is then left at
     * its default.
     */
    BEActivity<BEFragment, BEDrawerFragment<ContentBaseActivity<?, ?, ?>>, BEState> beActivity;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(getActivity() instanceof BEActivity) {
            beActivity = (BEActivity<BEFragment, BEDrawerFragment<ContentBaseActivity<?, ?, ?>>, BEState>) getActivity();
            setStyle(DialogFragment.STYLE_NORMAL, beActivity.app.settThemeResid);
        }
    }

    @SuppressWarnings("deprecation")
    public void onDestroyView() {
        // Only a retained instance does this, because its dialog outlives the view and would
        // otherwise keep the listener and message across recreation.
        if(getDialog() != null && getRetainInstance()) {
            getDialog().setOnDismissListener(null);
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    /**
     * Shorthand that resolves a string resource through this fragment's resources.
     */
    protected String t(int resId) {
        return getResources().getString(resId);
    }

}
