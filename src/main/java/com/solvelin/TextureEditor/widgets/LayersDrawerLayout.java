package com.solvelin.TextureEditor.widgets;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

/**
 * Drawer layout holding the layers panel on the right of the documents. The panel stays open
 * beside the canvas, so the canvas is not dimmed and touches outside the open panel go to the
 * canvas instead of closing the panel.
 */
public class LayersDrawerLayout extends DrawerLayout {

	public LayersDrawerLayout(Context context) {
		this(context, null);
	}

	public LayersDrawerLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public LayersDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setScrimColor(Color.TRANSPARENT);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (_isOutsideOpenDrawer(ev))
			return false;
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (_isOutsideOpenDrawer(ev))
			return false;
		return super.onTouchEvent(ev);
	}

	/** true: a drawer is open and the touch is not on it */
	private boolean _isOutsideOpenDrawer(MotionEvent ev) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			if (lp.gravity == Gravity.NO_GRAVITY || !isDrawerVisible(child))
				continue;
			float x = ev.getX(), y = ev.getY();
			return x < child.getLeft() || x >= child.getRight() || y < child.getTop() || y >= child.getBottom();
		}
		return false;
	}
}
