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
import com.solvelin.appsupport.helper.ATR;
import com.zalvotec.debug.D;

/**
 * Drag-able color HUE selector.
 * Draws a vertical hue gradient as background and moves a seek image over it.
 */

public class HueSelectorView extends LinearLayout {



	private int minOffset;						// top/bottom min offsets
	private OnValueChangedListener listener;
	private float value;
	
	/**
	 * child views
	 */
	private ImageView seekImageView;
	private Drawable seekDrawable;
	private int color;

    /**
     * last measured size, used when the view has no size yet
     */
    private int lastMeasuredWidth = -1;
    private int lastMeasuredHeight = -1;


	/**
	 * true if update needed before next onDraw()
	 */
	private boolean dirty = true;
	private boolean down;


	/**
	 * value is the hue in degrees, 0 to 360. fastPreview is true while a drag is in progress and
	 * false for the report sent on release.
	 */
	public static interface OnValueChangedListener {
		void valueChanged(HueSelectorView view, float value, boolean fastPreview);
	}



	public HueSelectorView(Context context) {
		super(context);
		minOffset = 0;
		value = 0f;
		color = Color.WHITE;
		down = false;
		init();
	}

	public HueSelectorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		minOffset = 0;
		down = false;
		value = 0f;
		color = Color.WHITE;
		init();
	}

	/**
	 * Initializes instance
	 */
	private void init() {		
		seekDrawable = ATR.getResDrawable(getContext(), R.drawable.selector_seek);
		buildUI();
	}

	/**
	 * Build the UI
	 */
	private void buildUI() {
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_HORIZONTAL);
		// LinearLayout skips onDraw by default, so the gradient bitmap would never be painted
		// without this.
		setWillNotDraw(false); // draw seek box
		
		seekImageView = new ImageView(getContext());
		seekImageView.setImageDrawable(seekDrawable);
		
		LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(seekDrawable.getIntrinsicWidth(), 
				seekDrawable.getIntrinsicHeight());
		addView(seekImageView, ip);
	}

	/**
	 * Notify listener of a value change
	 */
	private void onValueChanged(boolean fastPreview) {

        D.wc("fastPreview=" + fastPreview);
        D.w("value=" + value);

        if(this.listener!=null) {
			this.listener.valueChanged(this, value, fastPreview);
		}
	}

	/**
	 * Get child left offset inside this container
	 * @return The offset
	 */
	private int getLeftOffset() {
		// The gradient starts right of the seek image, offset by its full width and never by less
		// than minOffset.
		return Math.max(minOffset, (int)Math.ceil((float)seekImageView.getWidth()));
	}

	/**
	 * Get up/down offsets inside this container
	 * @return The offset
	 */
	private int getOffset() {
		// Half the seek image height, rounded up, and at least minOffset. A 21 px image gives
		// ceil(10.5) = 11.
		return Math.max(minOffset, (int)Math.ceil(seekImageView.getHeight() / 2.0));
	}

	/**
	 * @return The background height
	 */
	int getBackgroundHeight() {
		// This is the gradient height once the offset is removed at top and bottom. A 300 px view
		// with offset 11 gives 300 - 22 = 278.
		return getHeight() - getOffset() * 2;
	}
	
	/**
	 * @return The HUE value
	 */
	public float getHue() {
		return this.value;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		
		// Cleared before the update because updateBackground sets dirty again when the size is
		// still unknown. That makes it retry on the next draw.
		if (dirty) {
			dirty = false;
			updateBackground();
		}
		
		super.onDraw(canvas);
		if (drawCache != null) {
			canvas.drawBitmap(drawCache, getLeftOffset(), getOffset(), paint);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		dirty = true;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		placeSelector();
	}

    /**
     * remembers the measured size for later cache regeneration
     * @param widthMeasureSpec
     * @param heightMeasureSpec
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        lastMeasuredWidth = getMeasuredWidth();
        lastMeasuredHeight = getMeasuredHeight();
    }

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		// Down starts a drag and reports fastPreview true. Up always reports a final value with
		// fastPreview false. Move is handled only between them.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// start the dragging
			down = true;
			setPosition((int)event.getY(), true);
			return true;
		}
		else if (event.getAction() == MotionEvent.ACTION_UP) {
			// move and finish the dragging
			down = false;
			setPosition((int)event.getY(), false);
			
			return true;
		}
		else if (down) {
			if (event.getAction() == MotionEvent.ACTION_MOVE) {
				// move when dragging
				setPosition((int)event.getY(), true);
				
				return true;
			}
		}
		
		return super.onTouchEvent(event);
	}

	/**
	 * Reset the selector position to the current HUE value
	 */
	private void placeSelector() {
		// Maps hue 0..360 linearly to the seek image top. Value 180 with a 278 px background gives
		// top 139. The image is about two offsets tall, so its centre lands on the gradient row
		// for that hue.
		final int top = (int) (value / (float)360 * (float)getBackgroundHeight());

		seekImageView.layout(0, top, seekImageView.getWidth(), seekImageView.getHeight()+top);
	}
	
	/**
	 * Set selector position according to the coordinate
	 * @param y Selector position
	 */
	private void setPosition(int y, boolean fastPreview)
	{
		// y is measured from the gradient top, clamped to 0..1, then scaled to degrees. y = 150,
		// offset 11 and height 278 give 139 / 278 = 0.5, so 180.
		this.value = Math.min(1f, Math.max(0f, (float)(y - getOffset()) / 
				(float)getBackgroundHeight())) * (float)360;
		
		D.w("value=" + value);

		placeSelector();
		onValueChanged(fastPreview);
	}


    Paint paint = new Paint();
    Bitmap drawCache = null;

	/**
	 * Repaint the background color
	 */
    private void updateBackground() {


        // Size fallback order is current size, then measured size, then last measured size. Width
        // excludes the area left of the gradient.
        int w = getWidth();
		if (w <= 0)
			w = getMeasuredWidth();
        if (w <= 0)
            w = lastMeasuredWidth;
        w -= getLeftOffset();

        int h = getHeight();
		if (h <= 0)
			h = getMeasuredHeight();
        if (h <= 0)
            h = lastMeasuredHeight;

		h -= getOffset() * 2;

		if (w <= 0 || h <= 0) {
			this.dirty = true; // retry on next draw
			invalidate();
			return;
		}

		// Built when missing or when the gradient size has changed.
		if(drawCache==null || drawCache.getWidth()!=w || drawCache.getHeight()!=h) {

			// Runs from y = h up to 0, so the first colour (360) is at the bottom and 0 at the
			// top. This matches placeSelector, where hue 0 is at the top.
			LinearGradient gradient = new LinearGradient(0f, h, 0f, 0f, getVertHuesColors(1f), null, Shader.TileMode.CLAMP);
			paint.setShader(gradient);

			drawCache = ColorSelectorMemoryHandler.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(drawCache);
			canvas.drawRect(0f, 0f, w, h, paint);
		}
	}
	
	/**
	 * Set the color displayed
	 * @param color The color to display
	 */
	public void setColor(int color)
	{		
		// An identical colour returns early, so neither the hue nor the background is touched.
		if (this.color == color) {
			return;
		}
		
		this.color = color;

		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		setHue(hsv[0]);
		
		updateBackground();
	}
	
	/**
	 * Set the view HUE value, updates the selector position
	 * @param value The new HUE value
	 */
	public void setHue(float value)
	{
		// Exact float comparison. This only moves the selector; the listener is not notified.
		if (this.value == value) {
			return;
		}
		
		this.value = value;
		placeSelector();
	}
	
	/**
	 * @param padding The minimum padding on top and bottom
	 */
	public void setMinContentOffset(int padding)
	{
		minOffset = padding;
	}

	/**
	 * Set event listener for HUE changes
	 * @param listener Event handler for HUE changes
	 */
	public void setOnValueChangedListener(OnValueChangedListener listener)
	{
		this.listener = listener;
	}

	/**
	 * Seven stops from 360 down to 0 in 60 degree steps. The argument fills the second HSV slot
	 * (saturation), and the third is fixed at 1.
	 */
	public static int[] getVertHuesColors(float brightness) {
		return new int[]{
				Color.HSVToColor(new float[]{360f, brightness, 1f}),
				Color.HSVToColor(new float[]{300f, brightness, 1f}),
				Color.HSVToColor(new float[]{240f, brightness, 1f}),
				Color.HSVToColor(new float[]{180f, brightness, 1f}),
				Color.HSVToColor(new float[]{120f, brightness, 1f}),
				Color.HSVToColor(new float[]{60f, brightness, 1f}),
				Color.HSVToColor(new float[]{0f, brightness, 1f})
		};
	}

}
