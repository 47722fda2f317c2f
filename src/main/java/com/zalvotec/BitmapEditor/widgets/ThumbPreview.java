/*
 * Shows a thumbnail image with a text label. The label lies along the bottom edge, or fills the
 * whole view when the view is selected. Width and height are given in dp and converted to pixels
 * with the display density. The image starts as a loading drawable until setThumb replaces it.
 * Each setter for color, selection color, name visibility and the selected flag stores its value,
 * then calls _updateSelected, which rebuilds the label's layout params, background, visibility and
 * line mode from the current state.
 */
package com.zalvotec.BitmapEditor.widgets;

import com.zalvotec.debug.DIM;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvelin.appsupport.helper.AH;
import com.zalvotec.BitmapEditor.R;

/**
 * A view that shows an image thumb with a text at the bottom
 */
public class ThumbPreview extends RelativeLayout {

	protected int selectionColor = 0xFF00FF00;
	protected int color = 0xFFFF0000;
	protected boolean showName = true;

	protected ImageView thumbView;
	protected HorizontalScrollView textScrollView;
	public TextView textView;

	int widthDp, heightDp;

	public ThumbPreview(Context context, int widthDp, int heightDp) {
		super(context);
		this.widthDp = widthDp;
		this.heightDp = heightDp;
		// Only the width is fixed here; the height follows the parent, while the image view gets
		// the fixed pixel height.
		setLayoutParams(new RelativeLayout.LayoutParams(getWidthPx(), ViewGroup.LayoutParams.MATCH_PARENT));
		_createImage();
		_createText();
		_updateSelected();
	}

	protected void _createImage() {
		thumbView = new ImageView(getContext());
		thumbView.setScaleType(ImageView.ScaleType.CENTER);
		thumbView.setImageDrawable(getResources().getDrawable(R.drawable.thumb_preview_loading));
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, getHeightPx());
		addView(thumbView, layoutParams);
	}

	protected void _createText() {
		textView = new TextView(getContext());
		textView.setBackgroundColor(Color.parseColor("#2196F3"));
		textView.setSingleLine(true);
		textView.setEllipsize(TextUtils.TruncateAt.END);
		textView.setFocusable(true);
		textView.setFocusableInTouchMode(true);
		textView.setFreezesText(true);
		textView.setSelected(true);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
		textView.setTextColor(Color.WHITE);
		textView.setGravity(Gravity.CENTER);
		int paddingX = DIM.px(getContext(), 4);
		textView.setPadding(paddingX, 0, paddingX, 0);


		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		addView(textView, params);
	}

	protected int _dpToPx(float dp) {
		// Example: 60 dp at density 2.0 gives 120 px and at 1.5 gives 90 px. Math.round rounds
		// halves up, so 11 dp at 1.5 (16.5) gives 17.
		return Math.round(dp * getContext().getResources().getDisplayMetrics().density);
	}

	/**
	 * Selected: the label covers the whole view in selectionColor, is always visible and may wrap.
	 * Unselected: the label is a bottom strip in color, hidden when showName is false, and kept to
	 * one line. Because the constructor ends with this call, the blue background set in
	 * _createText is replaced by color at once.
	 */
	protected void _updateSelected() {
		if (isSelected()) {
			LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			params.addRule(RelativeLayout.CENTER_VERTICAL);
			textView.setLayoutParams(params);
			textView.setBackgroundColor(selectionColor);
			textView.setVisibility(VISIBLE);
			textView.setSingleLine(false);
		} else {
			LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			textView.setLayoutParams(params);
			textView.setBackgroundColor(color);
			textView.setVisibility(showName ? VISIBLE : GONE);
			textView.setSingleLine(true);
		}
	}

	public void addPresetTabStyle() {
	}

	public int getHeightPx() {
		return _dpToPx(heightDp);
	}

	public int getWidthPx() {
		return _dpToPx(widthDp);
	}

	public void setColor(int color) {
		this.color = color;
		_updateSelected();
	}

	@Override
	public void setSelected(boolean _selected) {
		super.setSelected(_selected);
		_updateSelected();
	}

	public void setSelectionColor(int selectionColor) {
		this.selectionColor = selectionColor;
		_updateSelected();
	}

	public void setShowName(boolean showName) {
		this.showName = showName;
		_updateSelected();
	}

	public void setText(String text) {
		textView.setText(text);
		// A null text hides the label even when showName is true. The next _updateSelected call,
		// from any setter or a selection change, sets visibility again from showName or the
		// selection.
		textView.setVisibility(text != null ? VISIBLE : GONE);
	}

	public void setTextIcon(Drawable drawable) {
		// The icon goes on the right side of the label, at its intrinsic size.
		textView.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
	}

	public void setThumb(Drawable thumb) {
		thumbView.setImageDrawable(thumb);
	}
}
