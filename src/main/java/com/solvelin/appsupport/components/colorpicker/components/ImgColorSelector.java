package com.solvelin.appsupport.components.colorpicker.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.components.colorpicker.ColorSelectorMemoryHandler;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.ATR;
import com.zalvotec.debug.D;

/**
 * Layout containing an arbitrary image.
 * User can move mouse/finger to pick the color of the pixel under the selector.
 */

public class ImgColorSelector extends FrameLayout {

	/** View of the selected pixel */
	private ImageView selPosImageView;
	/** Drawable for displaying the selected pixel */
	private Drawable selPosDrawable;
	/** Source image the colors are picked from */
	private Bitmap srcBitmap;
	private Paint paint;
	private OnColorChanged listener;
	private Bitmap cacheBitmap = null;
	/** Last measured width and height, used when the view has no size yet */
	private int lastMeasuredWidth = -1;
	private int lastMeasuredHeight = -1;

	/** Current selected RGB color */
	private int color = 0xFFFF00FF;
	int selW, selH;			// selection size
	int offset;				// translation offset of the background image
	/**
	 * Static, so the last position is shared by every instance of this view.
	 */
	private static int posX;		// last position
	private static int posY;		// last position
	private boolean down = false;
	
	/**
	 * Listener for color changes
	 */
	public static interface OnColorChanged {
		void onColorChanged(ImgColorSelector view, int newColor, boolean fastPreview);
	}

	public ImgColorSelector(Context context) {
		super(context);
		init();
	}

	public ImgColorSelector(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ImgColorSelector(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}


	/**
	 * Does nothing without a source image. Builds the cache only when none exists; onMeasure drops
	 * it when the size changes.
	 */
	private void ensureCache() {

		if (srcBitmap == null) return;

		if (paint == null)
			paint = new Paint();

		int w = getWidth();
		if(w<=0)
			w = getMeasuredWidth();
        if(w<=0)
            w = lastMeasuredWidth;

		int h = getHeight();
		if(h<=0)
			h = getMeasuredHeight();
        if(h<=0)
            h = lastMeasuredHeight;

		Point localBkgrSize = getBackgroundSize(w, h);

		// A default Paint fills opaque black, so any area the source does not cover stays black.
		if (cacheBitmap == null && localBkgrSize.x > 0) {	// cannot be used until width is > 0

			cacheBitmap = ColorSelectorMemoryHandler.createBitmap(localBkgrSize.x, localBkgrSize.y, Bitmap.Config.ARGB_8888);

			Canvas canvas = new Canvas(cacheBitmap);
			canvas.drawRect(0f, 0f, localBkgrSize.x, localBkgrSize.y, paint);


			// center the source image in the background
			int sw = srcBitmap.getWidth();
			int sh = srcBitmap.getHeight();
			int w2 = localBkgrSize.x;
			int h2 = localBkgrSize.y;
			// The source is centred at its own size, not scaled. A 300 px source in a 200 px
			// background gives destX = -50, so the outer 50 px on each side are cut off.
			int destX = (w2 - sw)/2;
			int destY = (h2 - sh)/2;
			canvas.drawBitmap(srcBitmap, 
				new Rect(0, 0, sw, sh), 
				new Rect(destX, destY, destX + sw, destY + sh), paint);
		}

	}

	/**
	 * @param w View width
	 * @param h View height
	 * @return The size (x, y) of the background (image) itself inside the view
	 */
	private Point getBackgroundSize(int w, int h) {
		// Inset by offset on every side. A 300x300 view with a 40 px selector (offset 20) gives a
		// 260x260 background.
		return new Point(w - offset * 2, h - offset * 2);
	}

	/**
	 * Initializes instance
	 */
	private void init() {
		selPosDrawable = ATR.getResDrawable(getContext(), R.drawable.anybkgr_selector_circle);
		selW = selPosDrawable.getIntrinsicWidth();
		selH = selPosDrawable.getIntrinsicHeight();
		// Half the selector width, so the selector centre can reach every edge of the image.
		offset = selW / 2;
		
		// create selector view
		selPosImageView = new ImageView(getContext());
		selPosImageView.setImageDrawable(selPosDrawable);
		addView(selPosImageView, new FrameLayout.LayoutParams(selW, selH));
		
		
		setWillNotDraw(false); // draw bitmap
	}
	
	/**
	 * Inform listener about a color change
	 */
	private void onColorChanged(boolean fastPreview)
	{
		if(listener != null)
		{
			listener.onColorChanged(this, color, fastPreview);
		}
	}


	/**
	 * Updates the selector position based on last saved posX and posY placing it directly into the image viewer.
	 * Creates image cache if not yet done.
	 */
	private void placeSelector() {
		placeSelector(posX, posY);
	}
	private void placeSelector(int x, int y) {

		D.wc("posX=" + posX);
		D.w("srcImageView=" + selPosImageView);
		D.w("cacheBitmap=" + cacheBitmap);

		ensureCache();

		int originalIconSize = selPosImageView!=null ? selPosImageView.getHeight() : 0;
		int bkHeight = cacheBitmap!=null ? cacheBitmap.getHeight() : 0;
		int bkWidth = cacheBitmap!=null ? cacheBitmap.getWidth() : 0;

		// Half the selector height, rounded up, so the selector is centred on the picked pixel.
		int iconSize = (int)Math.ceil((float)originalIconSize/2);

		// Without a cache nothing is laid out and no change is reported.
		if(selPosImageView==null || cacheBitmap==null)
			return;
			
		// Ensure x and y are within bounds
		// x,y is in "background coordinates", not according to the selPosImageView coordinates.
		int left = Math.max(0, Math.min(bkWidth, x)) + offset - iconSize;
		int top = Math.max(0, Math.min(bkHeight, y)) + offset - iconSize;

		D.w("left=" + left);
		
		// translated the image view to proper location
		selPosImageView.layout(left, top, left + selPosImageView.getWidth(), top + selPosImageView.getHeight());

		// Every placement reports with fastPreview true, including placements from onLayout and
		// setColor. On release the false one from setColorFromPos follows this report.
		onColorChanged(true);
	}
	
	/**
	 * Determine pixel color at given location (used to get selected color)
	 * Called while moving the selector
	 * @param x X-position of monitored pixel
	 * @param y Y-position of monitored pixel
	 */
	private void setColorFromPos(int x, int y, boolean fastPreview)
	{
		// Get pixel color, keep the previous one when outside the image
		if (cacheBitmap != null
		&& x >= 0 && x < cacheBitmap.getWidth()
		&& y >= 0 && y < cacheBitmap.getHeight()) {
			color = cacheBitmap.getPixel(x, y);
		}

		// Inform about change
		onColorChanged(fastPreview);
	}
	
	/**
	 * Places the selector if the background cache exists
	 */
	private void setPosFromSatAndValue() {
		if (cacheBitmap != null) {
			placeSelector();
		}
	}
	
	/**
	 * Sets the location (in background coordinates) of the selector and fetches the corresponding RGB color under that position on the image
	 * @param newPosX X-position of the set position
	 * @param newPosY Y-position of the set position
	 */
	private void setSelectorPositionAndUpdateColor(int newPosX, int newPosY, boolean fastPreview) {

		posX = newPosX;
		posY = newPosY;

		D.w(">posX=" + posX);

		placeSelector(newPosX, newPosY);
		setColorFromPos(newPosX, newPosY, fastPreview);
	}
	
	/**
	 * @return Selected color
	 */
	public int getColor()
	{
		return color;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		ensureCache();
		if(cacheBitmap!=null)
			canvas.drawBitmap(cacheBitmap, offset, offset, paint);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		placeSelector();
	}

	/** Remembers the measured size and drops the cache if the size changed */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// remember last values for cache regeneration
		lastMeasuredWidth = getMeasuredWidth();
		lastMeasuredHeight = getMeasuredHeight();

		// A recycled cache is rebuilt at the new size on the next ensureCache call.
		Point s = getBackgroundSize(lastMeasuredWidth, lastMeasuredHeight);
		if (cacheBitmap != null) {
			if (cacheBitmap.getWidth() != s.x || cacheBitmap.getHeight() != s.y) {
				cacheBitmap.recycle();
				cacheBitmap = null;
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// Touch points are shifted by offset into background coordinates, the same space as
			// cacheBitmap pixels.
			down = true;
			setSelectorPositionAndUpdateColor(
					(int)event.getX() - offset, 
					(int)event.getY() - offset, true);
			
			return true;
		}
		
		else if (event.getAction() == MotionEvent.ACTION_UP) {
			
			down = false;
			setSelectorPositionAndUpdateColor(
					(int)event.getX() - offset, 
					(int)event.getY() - offset, false);
			
			return true;
		}
		
		else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			if (down) {
				setSelectorPositionAndUpdateColor(
						(int)event.getX() - offset, 
						(int)event.getY() - offset, true);
				
				
				return true;
			}
		}
		
		return super.onTouchEvent(event);
	}
	
	/**
	 * Set the color displayed
	 * @param color The color to display
	 */
	public void setColor(int color)
	{
		// Stores the colour as given and re-places the selector at the stored posX/posY. It does
		// not search the image for that colour.
		this.color = color;
		setPosFromSatAndValue();
	}

	/**
	 * Set event listener for color changes
	 * @param listener Event listener
	 */
	public void setOnColorChanged(OnColorChanged listener)
	{
		this.listener = listener;
	}

	/**
	 * Sets the source image the colors are picked from and repaints the view
	 * @param attr_bitmap the source image
     */
	public void setSrcBitmap(Bitmap attr_bitmap) {

		this.srcBitmap = attr_bitmap;

		// An existing cache is dropped, so the new source is drawn and picked from at once.
		cacheBitmap = null;
		ensureCache();

		AH.runOnUI(new Runnable() {
			@Override
			public void run() {
				invalidate();
			}
		});
	}
	
}
