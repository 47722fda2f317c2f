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

/**
 * Vertical alpha strip with a draggable marker, drawn over a transparency pattern. The top of the
 * strip is opaque (alpha 255) and the bottom transparent (alpha 0).
 */
public class AlphaSelectorView extends LinearLayout {

	private OnAlphaChangedListener listener;
	private int minOffset = 0;
	private Drawable seekSelector;
	private int alpha = 255;
	private int color = Color.BLACK;

	private ImageView imgSeekSelector, imgAlpha;

	private int lastMeasuredWidth = -1;
	private int lastMeasuredHeight = -1;
	/** Set while the gradient could not be built for want of a size; onDraw retries. */
	private boolean dirty = true;
	private boolean down = false;

	public AlphaSelectorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AlphaSelectorView(Context context) {
		super(context);
		init();
	}

	private void init() {
		seekSelector = ATR.getResDrawable(getContext(), R.drawable.selector_seek);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_HORIZONTAL);
		setWillNotDraw(false);

		imgSeekSelector = new ImageView(getContext());
		imgSeekSelector.setImageDrawable(seekSelector);
		addView(imgSeekSelector, new LayoutParams(seekSelector.getIntrinsicWidth(), seekSelector.getIntrinsicHeight()));

		imgAlpha = new ImageView(getContext());
		imgAlpha.setBackgroundResource(R.drawable.transparentbackrepeat);
		imgAlpha.setScaleType(ImageView.ScaleType.FIT_XY);
		LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		layoutParams.setMargins(0, getOffset(), 0, getOffset());
		addView(imgAlpha, layoutParams);
	}

	/** Half the marker height rounded up, at least minOffset. */
	private int getOffset() {
		return Math.max(minOffset, (int) Math.ceil((double) seekSelector.getIntrinsicHeight() / 2));
	}

	private void onAlphaChanged(boolean fromTouch) {
		if (listener != null)
			listener.alphaChanged(this, alpha, fromTouch);
	}

	private void placeSelector() {
		int y = (int) ((1 - alpha / 255f) * imgAlpha.getHeight());
		int top = imgAlpha.getTop() + y - getOffset();
		imgSeekSelector.layout(0, top, imgSeekSelector.getWidth(), imgSeekSelector.getHeight() + top);
	}

	private void setPosition(int y, boolean fromTouch) {
		// Touches above or below the strip are clamped to 255 or 0.
		float p = Math.min(1f, Math.max(0f, (y - imgAlpha.getTop()) / (float) imgAlpha.getHeight()));
		alpha = Math.round((1 - p) * 255);
		placeSelector();
		onAlphaChanged(fromTouch);
	}

	private void setAlphaImage() {
		int width = getWidth() > 0 ? getWidth() : (getMeasuredWidth() > 0 ? getMeasuredWidth() : lastMeasuredWidth);
		int height = getHeight() > 0 ? getHeight() : (getMeasuredHeight() > 0 ? getMeasuredHeight() : lastMeasuredHeight);
		if (width <= 0 || height <= 0) {
			dirty = true;
			invalidate();
			return;
		}
		int opaque = color | 0xFF000000;
		Paint paint = new Paint();
		paint.setShader(new LinearGradient(0, height, 0, 0, opaque & 0x00FFFFFF, opaque, Shader.TileMode.CLAMP));
		Bitmap bitmap = ColorSelectorMemoryHandler.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		new Canvas(bitmap).drawRect(0, 0, width, height, paint);
		imgAlpha.setImageBitmap(bitmap);
	}

	public int getAlphaValue() {
		return alpha;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (dirty) {
			dirty = false;
			setAlphaImage();
		}
		super.onDraw(canvas);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		placeSelector();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		lastMeasuredWidth = getMeasuredWidth();
		lastMeasuredHeight = getMeasuredHeight();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Down and move report fromTouch true, release reports false.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			down = true;
			setPosition((int) event.getY(), true);
			return true;
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			down = false;
			setPosition((int) event.getY(), false);
			return true;
		} else if (down && event.getAction() == MotionEvent.ACTION_MOVE) {
			setPosition((int) event.getY(), true);
			return true;
		} else
			return super.onTouchEvent(event);
	}

	/** The color whose opacity the strip shows; its own alpha is ignored. */
	public void setColor(int color) {
		if (this.color == color)
			return;
		this.color = color;
		setAlphaImage();
	}

	/** Moves only the marker; the listener is not told. */
	public void setAlphaValue(int alpha) {
		if (this.alpha == alpha)
			return;
		this.alpha = alpha;
		placeSelector();
	}

	/** Sets the minimum top and bottom margin of the strip, to line it up with its neighbours. */
	public void setMinContentOffset(int offset) {
		minOffset = offset;
		LayoutParams layoutParams = new LayoutParams(imgAlpha.getLayoutParams());
		layoutParams.setMargins(0, getOffset(), 0, getOffset());
		imgAlpha.setLayoutParams(layoutParams);
	}

	public void setOnAlphaChangedListener(OnAlphaChangedListener listener) {
		this.listener = listener;
	}

	public interface OnAlphaChangedListener {
		/**
		 * @param alpha     the new alpha, 0..255
		 * @param fromTouch true while a touch is in progress
		 */
		void alphaChanged(AlphaSelectorView view, int alpha, boolean fromTouch);
	}
}
