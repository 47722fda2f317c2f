package com.solvelin.appsupport.components.colorpicker.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.components.colorpicker.ColorSelectorMemoryHandler;
import com.solvelin.appsupport.helper.ATR;

/**
 * Sat and Val selector based on the Hue
 *<p>
 * Drag-able color palette selector.<br/>
 * Draws a gradient background and moves a selector image over it.</p>
 */

public class SVSelectorView extends FrameLayout {

	/**
	 * Cache of the background colored gradient
	 */
	private Bitmap drawCache;
	/**
	 * Current Hue color to create the background
	 */
	private float hue;
	/**
	 * Current saturation of the color
	 */
	private float saturation;
	private float value;
	private ImageView selectorView;
	private Drawable colorSelector;
	private OnSaturationOrValueChanged listener;
    /**
     * Last measured width and height, used when the view has no size yet
     */
	private int lastMeasuredWidth = -1;
	private int lastMeasuredHeight = -1;

	/**
	 * Drawing colored gradient
	 */
	private Paint paint;
	/**
	 * true while a touch is in progress
	 */
	private boolean down;

	public SVSelectorView(Context context) {
		super(context);
		this.hue = 0f;
		this.drawCache = null;
		this.saturation = 0f;
		this.value = 1f;
		this.down = false;
		init();
	}

	public SVSelectorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.hue = 0f;
		this.drawCache = null;
		this.saturation = 0f;
		this.value = 1f;
		this.down = false;
		init();
	}

	public SVSelectorView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.hue = 0f;
		this.drawCache = null;
		this.saturation = 0f;
		this.value = 1f;
		this.down = false;
		init();
	}

	/**
	 * Update the background bitmap if not yet done. Multiplies two gradients:
	 * <p>This will create the following background:<br/>
	 *	<table border="1">
	 *       <tr><td>white</td>	<td>hue color</td></tr>
	 *       <tr><td>black</td>	<td>black</td></tr>
	 *  </table></p>
	 */
	private void ensureCache() {

		// Built once per size and hue. onMeasure and setHue set it back to null to force a
		// rebuild.
		if (drawCache != null) return;

		if (paint == null)
			paint = new Paint();

		int w = getWidth();
		if(w<=0)
			w = getMeasuredWidth();
        if(w<=0)
            w = lastMeasuredWidth;
		w = getBackgroundSize(w);

		int h = getHeight();
		if(h<=0)
			h = getMeasuredHeight();
        if(h<=0)
            h = lastMeasuredHeight;
		h = getBackgroundSize(h);

		// Skipped while the width or height is unknown, leaving drawCache null.
		if (drawCache == null && w > 0 && h > 0) {	// cannot be used until width and height are > 0

			// set background bitmap
			// Set validity (lightness) to black gradient
			LinearGradient gradient = new LinearGradient(0f, 0f, 0f, h, Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP);
			int hueColor = Color.HSVToColor(new float[]{this.hue, 1f, 1f});
			// Set saturation to white-hueColor gradient
			LinearGradient gradient2 = new LinearGradient(0f, 0f, w, 0f, Color.WHITE, hueColor, Shader.TileMode.CLAMP);

			// Overlay both gradients
			ComposeShader composeShader = new ComposeShader(gradient, gradient2, PorterDuff.Mode.MULTIPLY);

			// and paint gradient background
			paint.setShader(composeShader);

			drawCache = ColorSelectorMemoryHandler.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(drawCache);
			canvas.drawRect(0f, 0f, w, h, paint);
		}

	}

	/**
	 * Get background size
	 * @param dimensionSize  width or height of the view
	 * @return The size of the background
	 */
	private int getBackgroundSize(int dimensionSize) {
		// A view size of 300 with a 41 px selector (offset 21) gives 300 - 42 = 258.
		return dimensionSize - getBackgroundOffset() * 2;
	}

	/**
	 * Initializes instance
	 */
	private void init() {
		this.colorSelector = ATR.getResDrawable(getContext(), R.drawable.anybkgr_selector_circle);

		// Set selected circle to selectorView
		this.selectorView = new ImageView(getContext());
		this.selectorView.setImageDrawable(this.colorSelector);
		addView(this.selectorView, new FrameLayout.LayoutParams(
				this.colorSelector.getIntrinsicWidth(),
				this.colorSelector.getIntrinsicHeight()));

		setWillNotDraw(false); // draw colored bitmap
	}

	/**
	 * Notify listener of a value change
	 */
	private void onSaturationOrValueChanged(boolean fastPreview) {
		if(this.listener != null) {
			this.listener.saturationOrValueChanged(this, this.saturation, this.value, fastPreview);
		}
	}
	
	/** 
	 * Place the selector according to Val and Sat instance values.
	 */
	private void placeSelector() {

        int offset = getBackgroundOffset();
		// make selector position centered on the draw point
		int iconSize = (int)Math.ceil((float)this.selectorView.getHeight()/2);
		
		// Saturation 0.5 on a 258 px background gives left 129 before clamping and centring.
		int left = (int)(this.saturation * getBackgroundWidth());
		// Inverted because value 1 is the top row. Value 0.25 on 258 px gives top (int) 193.5 =
		// 193.
		int top = (int)((1 - this.value) * getBackgroundHeight());

		// Ensure x and y are within bounds
		// x,y is in "background coordinates", not according to the selectorView coordinates.
		left = Math.max(0, Math.min(getBackgroundWidth(), left)) + offset - iconSize;
		top = Math.max(0, Math.min(getBackgroundHeight(), top)) + offset - iconSize;
		
		// translated the image view to proper location
		this.selectorView.layout(left, top, 
			left + this.selectorView.getWidth(), top + this.selectorView.getHeight());
	}

	/** 
	 * Place the selector from the S and V values if the background cache exists.
	 */
	private void setPosFromSatAndValue() {
		if (this.drawCache != null) {
			placeSelector();
		}
	}
	
	/** 
	 * Update S and V values based on the Selector position x,y.
	 * @param x selector position x
	 * @param y selector position y
	 */
	private void setSatAndValueFromPos(int x, int y, boolean fastPreview) {
        int offset = getBackgroundOffset();
		// Not clamped, so touches past the edges give saturation or value below 0 or above 1. Only
		// the drawn selector position is clamped.
		this.saturation = (float)(x - offset) / (float)getBackgroundWidth();	// from left
		this.value = 1f - (float)(y - offset) / (float)getBackgroundHeight();	// from bottom
		
		onSaturationOrValueChanged(fastPreview);
	}

	/**
	 * @param newPosX selector position x
	 * @param newPosY selector position y
	 */
	private void setSelectorPosition(int newPosX, int newPosY, boolean fastPreview) {
		setSatAndValueFromPos(newPosX, newPosY, fastPreview);
		placeSelector();
	}

	/**
	 * Get background height
	 * @return background bitmap's height
	 */
	public int getBackgroundHeight() {
		// Forces the cache first so the size matches the drawn gradient.
		ensureCache();
		return this.drawCache.getHeight();
	}

	/**
	 * @return The offset of the background from the top and left.
	 */
	public int getBackgroundOffset() {
		// Taken from the intrinsic height and used for both axes. A 41 px selector gives
		// ceil(20.5) = 21.
		return (int)Math.ceil((float)this.colorSelector.getIntrinsicHeight()/2);
	}

	/**
	 * @return background bitmap's width
	 */
	public int getBackgroundWidth() {
        ensureCache();
		return this.drawCache.getWidth();
	}
	/**
	 * @return The saturation
	 */
	public float getSaturation() {
		return this.saturation;
	}
	public float getValue() {
		return this.value;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		ensureCache();
		if (this.drawCache != null)
			canvas.drawBitmap(this.drawCache, getBackgroundOffset(), getBackgroundOffset(), paint);
	}

	/**
	 * Relocate the selector according to Sat and Val values
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		ensureCache();
		setPosFromSatAndValue();
	}

    /**
     * Remembers the measured size and drops drawCache if the size changed
     * @param widthMeasureSpec
     * @param heightMeasureSpec
     */
    @Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // remember last values for cache regeneration
        this.lastMeasuredWidth = getMeasuredWidth();
        this.lastMeasuredHeight = getMeasuredHeight();

        // The cache is rebuilt at the new size on the next ensureCache call.
        if (this.drawCache != null)
			if (this.drawCache.getWidth() != getBackgroundSize(this.lastMeasuredWidth)
			|| this.drawCache.getHeight() != getBackgroundSize(this.lastMeasuredHeight)) {
				this.drawCache.recycle();
				this.drawCache = null;
			}
	}

	/**
	 * Moves the selector while touching; reports a final change on release.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		// Down and move report with fastPreview true, and release reports false. Move is honoured
		// only after a down.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			this.down = true;
			setSelectorPosition(
					(int)event.getX(), 
					(int)event.getY(), true);
			
			return true;
		}
		
		else if (event.getAction() == MotionEvent.ACTION_UP) {
			
			this.down = false;
			setSelectorPosition(
					(int)event.getX(), 
					(int)event.getY(), false);
			
			return true;
		}
		
		else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			if (this.down) {
				setSelectorPosition(
						(int)event.getX(), 
						(int)event.getY(), true);
				
				return true;
			}
		}
		
		return super.onTouchEvent(event);
	}

	/**
	 * Sets the hue of the background; the cache is rebuilt on next draw.
	 * @param newHue the new hue
	 */
	public void setHue(float newHue) {
		this.hue = newHue;
		// The cache is rebuilt with the new hue on the next draw. Saturation, value and the
		// selector position stay as they are.
		this.drawCache = null;
		invalidate();
	}

	/**
	 * Set to listen events for Sat and Val changes
	 * @param listener event handler object
	 */
	public void setOnSaturationOrValueChanged(OnSaturationOrValueChanged listener) {
		this.listener = listener;
	}

	/**
	 * Set the position (saturation) of the selector
	 * @param saturation The new position in range [0..1]
	 */
	public void setSaturation(float saturation) {
		// The selector moves now only when a cache exists; otherwise onLayout places it later. The
		// listener is not notified.
		this.saturation = saturation;
		setPosFromSatAndValue();
	}

	/**
	 * Set the position (value) of the selector
	 * @param value The new position in range [0..1]
	 */
	public void setValue(float value) {
		this.value = value;
		setPosFromSatAndValue();
	}


	/**
	 * Event listener interface
	 */
	public static interface OnSaturationOrValueChanged {
		/**
		 * saturation and value normally lie in 0..1. fastPreview is false only for the report sent
		 * on release.
		 */
		void saturationOrValueChanged(SVSelectorView view, float saturation, float value, boolean fastPreview);
	}
}
