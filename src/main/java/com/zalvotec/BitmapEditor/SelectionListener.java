package com.zalvotec.BitmapEditor;

import android.graphics.Rect;

/** Told by a selection tool each time its selection rectangle changes */
public interface SelectionListener {
	void onSelectionChanged(Rect selection);
}
