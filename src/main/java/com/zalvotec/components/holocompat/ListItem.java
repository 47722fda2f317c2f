/*
 * Builds a 48dp-high row holding an optional icon followed by optional text, styled from the
 * theme's spinnerItemStyle and selectableItemBackground. Each constructor runs init, which reads
 * the style's side padding, sets the background and height, then calls update. setText and setIcon
 * store their value and call update, which creates child views lazily on first need and later only
 * shows, hides or refills them.
 */
package com.zalvotec.components.holocompat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ListItem extends LinearLayout {

	Context context;
	CharSequence text;
	Drawable icon;

	private TextView mTextView;
	private ImageView mIconView;
	
	int textAppearance;


	public ListItem(Context context) {
		super(context, null);
		init(context, null, null);
	}

	public ListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, null);
	}

	public ListItem(Context context, String text) {
		super(context, null);
		init(context, null, text);
	}

	@Override
	public void setSelected(boolean sel) {
		super.setSelected(sel);
		// Pressed follows selected both ways, so deselecting also clears the pressed look.
		setPressed(sel);
	}

	@Override
	public void draw(Canvas canvas) {
		// Touch handling can clear the pressed state on its own; reasserting it before each draw
		// keeps a selected item looking pressed.
		if (isSelected()) {
			setPressed(true);
		}
		super.draw(canvas);
	}

	private void init(Context context, AttributeSet attrs, String text) {
		this.context = context;
		this.text = text;
		
		/*	Get the style-resource	*/
		int style = Functions.getResIdFromThemeAttr(context, R.attr.spinnerItemStyle);
		
		/*	Get text appearance	*/
		textAppearance = Functions.getResIdFromStyleAttr(context, style, android.R.attr.textAppearance);
		
		/*	Get item padding	*/
		int paddingLeft = Functions.getPxFromStyleAttr(context, style, android.R.attr.paddingLeft);
		int paddingRight = Functions.getPxFromStyleAttr(context, style, android.R.attr.paddingRight);

		/*	Create list item skeleton	*/
		setBackgroundResource(Functions.getResIdFromThemeAttr(context, R.attr.selectableItemBackground));
		setGravity(Gravity.CENTER);
		// Only left and right come from the style; top and bottom keep what the view already had.
		setPadding(paddingLeft, getPaddingTop(), paddingRight, getPaddingBottom());

		ViewGroup.LayoutParams lp = getLayoutParams();
		// Before the view is added to a parent it has no layout params, so new wrap_content params
		// are made to carry the fixed height.
		if (lp == null) {
			lp = new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		}
		// 48dp rounded to pixels, e.g. density 2.0 gives 96.5 truncated to 96.
		lp.height = Functions.px(context, 48);
		setLayoutParams(lp);
		
		update();
	}

	public void setText(CharSequence text) {
		this.text = text;
		update();
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
		update();
	}

	public CharSequence getText() {
		return text;
	}

	public Drawable getIcon() {
		return icon;
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public void update() {
		if (icon != null) {
			if (mIconView == null) {
				ImageView iv = new ImageView(getContext());
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				lp.gravity = Gravity.CENTER_VERTICAL;
				iv.setLayoutParams(lp);

				// Index 0 keeps the icon ahead of any text view already added.
				addView(iv, 0);
				mIconView = iv;
			}
			mIconView.setImageDrawable(icon);
			mIconView.setVisibility(VISIBLE);
		} else if (mIconView != null) {
			// The view is hidden and kept rather than removed, so a later setIcon reuses it.
			mIconView.setVisibility(GONE);
			mIconView.setImageDrawable(null);
		}

		if (text != null) {
			if (mTextView == null) {
				TextView tv = new TextView(getContext(), null);
				tv.setEllipsize(TextUtils.TruncateAt.END);
				tv.setTypeface(Typeface.DEFAULT);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				lp.gravity = Gravity.CENTER_VERTICAL;
				tv.setLayoutParams(lp);

				addView(tv);
				mTextView = tv;
				
				tv.setTextColor(Functions.getColorFromThemeAttr(context, R.attr.textColor));
			}
			mTextView.setText(text.toString());
			mTextView.setVisibility(VISIBLE);
			// An 8dp gap separates the text from a visible icon; without an icon the left padding
			// is 0.
			mTextView.setPadding(icon != null ? Functions.px(context, 8) : 0, mTextView.getPaddingTop(), mTextView.getPaddingRight(), mTextView.getPaddingBottom());
		} else if (mTextView != null) {
			mTextView.setVisibility(GONE);
			mTextView.setText(null);
		}

		if (mIconView != null) {
			mIconView.setContentDescription(text);
		}
	}
}
