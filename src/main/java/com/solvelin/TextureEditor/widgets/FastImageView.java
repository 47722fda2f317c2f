package com.solvelin.TextureEditor.widgets;

import android.content.Context;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image of list items and thumb cards. Changing its image to one of the same size does not
 * lay the list out again (ImageView asks for a layout only when the drawable size changes).
 */
public class FastImageView extends AppCompatImageView {

	public FastImageView(Context context) {
		super(context);
	}
}
