/*
 * Wraps a ThumbPreview in a rectangular, filled ripple and forwards the text, icon, color, thumb
 * and name settings to it. Selecting while a ripple animation runs is deferred, so the selected
 * state is applied only after the ripple completes.
 */
package com.zalvotec.BitmapEditor.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.andexert.library.RippleView;

public class RippleThumbView extends RippleView {

	ThumbPreview btn;

	public RippleThumbView(Context context) {
		super(context);
		init(context, null, 0);
	}

	public RippleThumbView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}

	public RippleThumbView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}

	private void init(Context context, AttributeSet attrs, int defStyle) {
		// Properties for rectangular view
		rippleAlpha = 255;
		rippleType = RippleType.RECTANGLE_FILL.type;
		rippleColor = Color.parseColor("#2196F3");
		// ThumbPreview takes its size in dp: the editor's thumb size (BEFragment.getThumbWidthDp/HeightDp)
		btn = new ThumbPreview(context, 60, 48);
		addView(btn);
	}

	public void addPresetTabStyle() {
		btn.addPresetTabStyle();
	}

	public String getText() {
		return btn.textView.getText().toString();
	}

	public void setColor(int color) {
		btn.setColor(color);
	}

	/**
	 * Selecting during an animation installs a one-shot completion listener that applies the
	 * selection later. Deselecting, or selecting with no animation running, applies at once and
	 * drops any pending listener, so a deselect cancels a queued select. ViewGroup.setSelected
	 * passes the state on to its children, which is how the ThumbPreview redraws its label.
	 */
	public void setSelected(final boolean selected) {
		if (selected && animationRunning) {
			setOnRippleCompleteListener(new OnRippleCompleteListener() {
				@Override
				public void onComplete(RippleView rippleView) {
					RippleThumbView.super.setSelected(selected);
				}
			});
		} else {
			super.setSelected(selected);
			setOnRippleCompleteListener(null);
		}
	}

	/**
	 * The same color drives both the ripple and the preview's background for the selected label.
	 */
	public void setSelectionColor(int color) {
		rippleColor = color;
		btn.setSelectionColor(color);
	}

	public void setShowName(boolean showName) {
		btn.setShowName(showName);
	}

	public void setText(String text) {
		btn.setText(text);
	}

	public void setTextIcon(Drawable drawable) {
		btn.setTextIcon(drawable);
	}

	public void setThumb(BitmapDrawable thumb) {
		btn.setThumb(thumb);
	}
}
