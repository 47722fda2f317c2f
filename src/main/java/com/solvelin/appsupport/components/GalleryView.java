package com.solvelin.appsupport.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * Grid of thumbnails that tells a listener when its size changes, so the number of columns and
 * the thumb size can follow the available width.
 */
public class GalleryView extends GridView {

	public interface OnSizeChangedListener {
		void onSizeChanged(int w, int h, int oldw, int oldh);
	}

	protected OnSizeChangedListener mOnSizeChangedListener;

	public GalleryView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** A later listener replaces the earlier one. */
	public void setOnSizeChangedListener(OnSizeChangedListener listener) {
		mOnSizeChangedListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (mOnSizeChangedListener != null)
			mOnSizeChangedListener.onSizeChanged(w, h, oldw, oldh);
	}
}
