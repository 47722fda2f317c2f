/*
 * DialogFragment whose content comes from MainActivity's frag.onCreateDialog, keyed by the
 * dlg_type stored in its arguments. The host activity must be MainActivity, whose sett_theme_resid
 * supplies the style. Type 4 dialogs have their ancestors forced to wrap-content width once shown.
 */
package com.zalvotec.ImageEditor;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalvotec.debug.D;

public class IEDialogFragment extends DialogFragment {
	
	  
	  static IEDialogFragment newInstance(int num, String title) {
		  D.i("");
		  IEDialogFragment f = new IEDialogFragment();
		  
		  // Supply num input as an argument.
		  Bundle args = new Bundle();
		  args.putInt("dlg_type", num);
		  args.putString("dlg_title", title);
		  // The arguments Bundle is restored when the fragment is re-created, so dlg_type survives
		  // rotation.
		  f.setArguments(args);
		  
		  return f;
	  }
	
	int dlg_type;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		D.i("");
		super.onCreate(savedInstanceState);
		dlg_type = getArguments().getInt("dlg_type");
		
		// возвращаем настройку светлой/темной темы приложения
		setStyle(DialogFragment.STYLE_NORMAL, ((MainActivity)getActivity()).sett_theme_resid);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		D.i("");
		D.w("dlg_type=" + dlg_type);
		// Re-read from the arguments so the value does not depend on onCreate having set the
		// field.
		dlg_type = getArguments().getInt("dlg_type");
		D.w("dlg_type=" + dlg_type);
		return ((MainActivity)getActivity()).frag.onCreateDialog(dlg_type);
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
    }
    
    @Override
    public void onStart() {
    	D.w("");
		super.onStart();
		// getDialog() is only guaranteed to exist from onStart onward, so the width fix for type
		// 4's num_main view runs here.
		if (dlg_type == 4)
			Functions.forceWrapContent(getDialog().findViewById(R.id.num_main));
    }
}
