package com.zalvotec.BitmapEditor;

import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * A dialog of the editor fragment: the fragment's onCreateDialog(type) builds it. Type and title
 * travel in the arguments, so they survive when the framework re-creates the fragment. It must be
 * shown from a BEActivity.
 */
public class BEDialogFragment extends DialogFragment {

	int dlg_type;

	public static BEDialogFragment newInstance(int type, String title) {
		BEDialogFragment f = new BEDialogFragment();

		Bundle args = new Bundle();
		args.putInt("dlg_type", type);
		args.putString("dlg_title", title);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dlg_type = getArguments().getInt("dlg_type");
		setStyle(DialogFragment.STYLE_NORMAL, ((BEActivity<?, ?, ?>) getActivity()).app.settThemeResid);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return ((BEActivity<?, ?, ?>) getActivity()).frag.onCreateDialog(dlg_type);
	}
}
