package com.zalvotec.ImageEditor;

import android.content.Context;
import android.widget.Button;

/**
 * A button of the lists (open files, layers, actions) that shows whether it is the selected
 * one through its selected state.
 */
public class CheckButton extends Button {

	public CheckButton(Context context) {
		super(context);
	}
}
