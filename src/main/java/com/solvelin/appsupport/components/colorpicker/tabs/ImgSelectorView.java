package com.solvelin.appsupport.components.colorpicker.tabs;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.solvelin.appsupport.components.colorpicker.ColorPickerView;
import com.solvelin.appsupport.components.colorpicker.components.ImgColorSelector;

/**
 * Picks the color of a pixel of an image (e.g. the document) under a draggable selector.
 */
public class ImgSelectorView extends FrameLayout implements ColorPickerView.ColorSelector {
	/** The image colors are picked from; null until the client supplies it. */
	public Bitmap pickerBmp;
	private final ImgColorSelector imgColorSelector;
	private OnColorChangedListener listener;

	public ImgSelectorView(Context context) {
		this(context, null);
	}

	public ImgSelectorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		imgColorSelector = new ImgColorSelector(context);
		addView(imgColorSelector, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		imgColorSelector.setOnColorChanged(new ImgColorSelector.OnColorChanged() {
			@Override
			public void onColorChanged(ImgColorSelector view, int newColor, boolean fastPreview) {
				if (listener != null)
					listener.onColorChanged(newColor, fastPreview);
			}
		});
	}

	@Override
	public int getColor() {
		return imgColorSelector.getColor();
	}

	@Override
	public void setColor(int color) {
		imgColorSelector.setColor(color);
	}

	public void setPickerBitmap(Bitmap bmp) {
		pickerBmp = bmp;
		imgColorSelector.setSrcBitmap(bmp);
	}

	public void setOnColorChangedListener(OnColorChangedListener listener) {
		this.listener = listener;
	}

	public interface OnColorChangedListener {
		/**
		 * @param newColor  the color of the picked pixel
		 * @param fromTouch whether the change is part of an ongoing touch
		 */
		void onColorChanged(int newColor, boolean fromTouch);
	}
}
