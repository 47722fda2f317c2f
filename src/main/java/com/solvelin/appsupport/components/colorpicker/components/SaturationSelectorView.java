/*
 * A vertical saturation slider: a selector image sits beside a gradient image that runs from gray
 * at the bottom to the current fully saturated color at the top. A touch's Y position is clamped
 * to the gradient, turned into a saturation from 0 at the bottom to 1 at the top, and then the
 * selector is moved and the listener is notified. The gradient bitmap needs a known size, so when
 * none is available it is deferred through the dirty flag and rebuilt in onDraw. setHue and
 * setSaturationValue move the selector and redraw the gradient without notifying the listener.
 */
package com.solvelin.appsupport.components.colorpicker.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.components.colorpicker.ColorSelectorMemoryHandler;
import com.solvelin.appsupport.components.colorpicker.HSVA;
import com.solvelin.appsupport.helper.ATR;

public class SaturationSelectorView extends LinearLayout {

	private OnSaturationChangedListener listener;
	/**
	 * Lower bound for the gradient's top and bottom margin; getOffset uses the larger of this and
	 * half the selector's height.
	 */
	private int minOffset = 0;
	private Drawable seekSelector;
	/**
	 * Kept between 0 and 1 on the touch path, which clamps it; setSaturationValue stores what it
	 * is given.
	 */
	private float saturation = 0;
	/**
	 * Color drawn at the top of the gradient, replaced by setHue.
	 */
	private int color = Color.MAGENTA;

	private ImageView imgSeekSelector, imgSaturation;

	// Last measured size, used when the view has no size yet
	private int lastMeasuredWidth = -1;
	private int lastMeasuredHeight = -1;
	/**
	 * Starts true so the first onDraw builds the gradient; setSaturationImage sets it again when
	 * no size is known yet.
	 */
	private boolean dirty = true;
	/**
	 * True between ACTION_DOWN and ACTION_UP, so ACTION_MOVE events count only after a press that
	 * began on this view.
	 */
	private boolean down = false;

	public SaturationSelectorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SaturationSelectorView(Context context) {
		super(context);
		init();
	}

	private void buildUI() {
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_HORIZONTAL);
		// LinearLayout skips onDraw by default, and onDraw is where the deferred gradient gets
		// built.
		setWillNotDraw(false);

		// Seek selector
		imgSeekSelector = new ImageView(getContext());
		imgSeekSelector.setImageDrawable(seekSelector);

		LayoutParams layoutParams = new LayoutParams(seekSelector.getIntrinsicWidth(), seekSelector.getIntrinsicHeight());
		addView(imgSeekSelector, layoutParams);

		// Background
		imgSaturation = new ImageView(getContext());
		imgSaturation.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.transparentbackrepeat));

		imgSaturation.setScaleType(ImageView.ScaleType.FIT_XY);

		layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// A margin of about half the selector's height lets the selector's middle reach both the
		// top and the bottom edge of the gradient.
		layoutParams.setMargins(0, getOffset(), 0, getOffset());
		addView(imgSaturation, layoutParams);
	}

	private int getOffset() {
		// Example: an intrinsic height of 25 gives ceil(12.5) = 13, and with minOffset set to 20
		// the result is 20.
		return Math.max(minOffset, (int) Math.ceil((double) seekSelector.getIntrinsicHeight() / 2));
	}

	private void init() {
		seekSelector = ATR.getResDrawable(getContext(), R.drawable.selector_seek);
		buildUI();
	}

	private void onSaturationChanged(boolean fromTouch) {
		if(listener != null)
			listener.saturationChanged(this, saturation, fromTouch);
	}

	private void placeSelector() {
		// Distance from the gradient's top: saturation 1 maps to the top and 0 to the bottom; with
		// a height of 200 and saturation 0.25, y is 150.
		int y = (int) ((1 - saturation) * imgSaturation.getHeight());
		// Subtracting the offset roughly centres the selector on y; its current width and height
		// are kept.
		imgSeekSelector.layout(0, imgSaturation.getTop() + y - getOffset(), imgSeekSelector.getWidth(), imgSeekSelector.getHeight() +
											imgSaturation.getTop() + y - getOffset());
	}

	private void setPosition(int y, boolean fromTouch) {
		// Example: gradient top at 13, height 200, touch at 63 gives 50 / 200 = 0.25, so the
		// saturation is 0.75; a touch above the top clamps to 0, giving saturation 1.
		saturation = 1 - Math.min(1f, Math.max(0f, (y - imgSaturation.getTop()) / (float) imgSaturation.getHeight()));
		placeSelector();
		onSaturationChanged(fromTouch);
	}

	/*
	 * Used to set the image of the saturation gradient according to the
	 * selected hue
	 */
	private void setSaturationImage() {
		// Falls back from the laid-out size to the measured size and then to the size saved in
		// onMeasure, so a gradient can be built before the first layout.
		int width = getWidth() > 0 ? getWidth() : (getMeasuredWidth()> 0 ?getMeasuredWidth() : lastMeasuredWidth);
		int height = getHeight() > 0 ? getHeight() : (getMeasuredHeight() > 0 ? getMeasuredHeight() : lastMeasuredHeight);

		// With no usable size, the rebuild is deferred to the next onDraw.
		if(width <= 0 || height <= 0) {
			dirty = true;
			invalidate();
			return;
		}

		Paint paint = new Paint();
		Shader shader;
		// Vertical gradient from gray at y = height up to the hue color at y = 0; CLAMP keeps the
		// end colors beyond the range.
		shader = new LinearGradient(0, height, 0, 0, Color.GRAY, color, Shader.TileMode.CLAMP);
		paint.setShader(shader);

		Bitmap bitmapSaturation = ColorSelectorMemoryHandler.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmapSaturation);
		canvas.drawRect(0, 0, width, height, paint);

		imgSaturation.setImageBitmap(bitmapSaturation);
	}

	public float getSaturationValue() {
		return saturation;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if(dirty) {
			// The flag is cleared first because setSaturationImage sets it again if the size is
			// still unknown.
			dirty = false;
			setSaturationImage();
		}
		super.onDraw(canvas);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// LinearLayout places the selector in its normal slot, so it is moved back to the current
		// saturation after every layout.
		placeSelector();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Saved for setSaturationImage, which uses it when width and height read 0.
		lastMeasuredWidth = getMeasuredWidth();
		lastMeasuredHeight = getMeasuredHeight();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// DOWN and MOVE report fromTouch true and UP reports false; returning true on DOWN is what
		// makes the view receive the MOVE and UP events that follow.
		if(event.getAction() == MotionEvent.ACTION_DOWN) {
			down = true;
			setPosition((int) event.getY(), true);
			return true;
		} else if(event.getAction() == MotionEvent.ACTION_UP) {
			down = false;
			setPosition((int) event.getY(), false);
			return true;
		} else if(down && event.getAction() == MotionEvent.ACTION_MOVE) {
			setPosition((int) event.getY(), true);
			return true;
		} else
			return super.onTouchEvent(event);
	}

	public void setHue(int hue, float value) {
		// The argument is turned into an HSVA with saturation and value forced to 1, so only its
		// hue reaches the gradient; the saturation is then set without notifying, and the gradient
		// is redrawn.
		HSVA hsv = new HSVA(hue);
		hsv.setSaturation(1);
		hsv.setValue(1);
		this.color = hsv.getColor();
		setSaturationValue(value);
		setSaturationImage();
	}

	/**
	 * Sets the minimum top and bottom margin of the saturation image
	 *
	 * @param offset
	 *            The minimum margin in pixels
	 */
	public void setMinContentOffset(int offset) {
		minOffset = offset;
		// The existing params are copied so only the margins change; setLayoutParams then requests
		// a new layout.
		LayoutParams layoutParams = new LayoutParams(imgSaturation.getLayoutParams());
		layoutParams.setMargins(0, getOffset(), 0, getOffset());
		imgSaturation.setLayoutParams(layoutParams);
	}

	public void setOnSaturationChangedListener(OnSaturationChangedListener listener) {
		this.listener = listener;
	}

	public void setSaturationValue(float saturation) {
		// Exact float equality skips the work; unlike a touch, this path never calls the listener.
		if(this.saturation == saturation)
			return;

		this.saturation = saturation;
		placeSelector();
	}

	/**
	 * Classes implementing this interface can be notified of changes in
	 * saturation.
	 */
	public interface OnSaturationChangedListener {
		/**
		 * Called when the saturation has changed.
		 *
		 * @param view
		 *            The SaturationSelectorView that detected the saturation
		 *            change
		 * @param saturation
		 *            The new saturation
		 * @param fromTouch
		 *            True if the new position depends on an ACTION_DOWN or an
		 *            ACTION_MOVE event
		 */
		public void saturationChanged(SaturationSelectorView view, float saturation, boolean fromTouch);
	}
}
