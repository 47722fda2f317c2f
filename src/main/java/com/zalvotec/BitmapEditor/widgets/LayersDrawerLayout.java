package com.zalvotec.BitmapEditor.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.drawerlayout.widget.DrawerLayout;

/**
 * The editor's layout with the layers panel as a drawer that slides in from the side.
 */
public class LayersDrawerLayout extends DrawerLayout {

	public LayersDrawerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
