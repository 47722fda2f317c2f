/*
 * Lays out a saturation/value square that takes the spare width, then a hue strip and an alpha
 * strip of 32dp each, and keeps the three in step. Each child's listener updates the others and
 * then reports the combined color through the single OnColorChangedListener. setColor pushes a
 * color into all three, and getColor reads their current values back through HSVA. The alpha strip
 * always gets the current color made opaque, so its gradient shows that color fading from opaque
 * to transparent.
 */
package com.solvelin.appsupport.components.colorpicker.tabs;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.solvelin.appsupport.components.colorpicker.ColorPickerView;
import com.solvelin.appsupport.components.colorpicker.HSVA;
import com.solvelin.appsupport.components.colorpicker.components.AlphaSelectorView;
import com.solvelin.appsupport.components.colorpicker.components.HueSelectorView;
import com.solvelin.appsupport.components.colorpicker.components.SVSelectorView;
import com.zalvotec.debug.DIM;

/**
 * Combines the saturation/value square, the hue strip and the alpha strip.
 */
public class HsvSelectorView extends LinearLayout implements ColorPickerView.ColorSelector {
	private OnColorChangedListener listener;

	private SVSelectorView svSelectorView;
	private HueSelectorView hueSelectorView;
	private AlphaSelectorView alphaSelectorView;

	public HsvSelectorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public HsvSelectorView(Context context) {
		super(context);
		init();
	}

	private void init() {
		setOrientation(HORIZONTAL);
		int stripWidth = DIM.px(getContext(), 32);

		svSelectorView = new SVSelectorView(getContext());
		// A width of 0 with weight 1 lets the square take whatever width the two fixed strips
		// leave.
		addView(svSelectorView, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		hueSelectorView = new HueSelectorView(getContext());
		addView(hueSelectorView, new LayoutParams(stripWidth, LayoutParams.MATCH_PARENT));
		alphaSelectorView = new AlphaSelectorView(getContext());
		addView(alphaSelectorView, new LayoutParams(stripWidth, LayoutParams.MATCH_PARENT));

		hueSelectorView.setOnValueChangedListener(new HueSelectorView.OnValueChangedListener() {
			@Override
			public void valueChanged(HueSelectorView view, float value, boolean fastPreview) {
				// The square needs the new hue to redraw its gradient. getColor itself takes the
				// hue from the strip.
				svSelectorView.setHue(value);
				// ORing with 0xFF000000 sets alpha to 255, so the strip's gradient runs from the
				// opaque color to transparent.
				alphaSelectorView.setColor(getColor() | 0xFF000000);
				onColorChanged(fastPreview);
			}
		});
		svSelectorView.setOnSaturationOrValueChanged(new SVSelectorView.OnSaturationOrValueChanged() {
			@Override
			public void saturationOrValueChanged(SVSelectorView view, float saturation, float value, boolean fastPreview) {
				alphaSelectorView.setColor(getColor() | 0xFF000000);
				onColorChanged(fastPreview);
			}
		});
		alphaSelectorView.setOnAlphaChangedListener(new AlphaSelectorView.OnAlphaChangedListener() {
			@Override
			public void alphaChanged(AlphaSelectorView view, int alpha, boolean fromTouch) {
				// A change of alpha doesn't affect the other selectors, so only the listener is
				// told.
				onColorChanged(fromTouch);
			}
		});

		// This runs from init, before any client could call setOnColorChangedListener, so listener
		// is still null here.
		setColor(Color.BLACK);
	}

	/**
	 * The hue strip and the square pass their fastPreview flag as fromTouch, and the alpha strip
	 * passes its own fromTouch.
	 */
	private void onColorChanged(boolean fromTouch) {
		if (listener != null)
			listener.onColorChanged(getColor(), fromTouch);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The strips get the square's margins so that all three line up.
		hueSelectorView.setMinContentOffset(svSelectorView.getBackgroundOffset());
		// This runs on every measure, before the children are measured, so the strips' top and
		// bottom margins follow the square's current background offset.
		alphaSelectorView.setMinContentOffset(svSelectorView.getBackgroundOffset());
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/** The selectors' values; saturation and value are clamped because touches past the edges give values outside 0..1. */
	@Override
	public int getColor() {
		float s = Math.max(0f, Math.min(1f, svSelectorView.getSaturation()));
		float v = Math.max(0f, Math.min(1f, svSelectorView.getValue()));
		// For example, a drag past the square's right edge that gives saturation 1.2 is clamped to
		// 1 before HSVA builds the color.
		return new HSVA(hueSelectorView.getHue(), s, v, alphaSelectorView.getAlphaValue()).getColor();
	}

	/** Sets the selectors to the color without calling the listener. */
	@Override
	public void setColor(int color) {
		HSVA hsva = new HSVA(color);
		hueSelectorView.setHue(hsva.getHue());
		// Both the strip and the square get the hue: the strip to place its marker, the square to
		// draw its colors.
		svSelectorView.setHue(hsva.getHue());
		svSelectorView.setSaturation(hsva.getSaturation());
		svSelectorView.setValue(hsva.getValue());
		alphaSelectorView.setAlphaValue(hsva.getAlpha());
		// The given color is used rather than getColor, with its alpha forced to 255 as in the
		// listeners.
		alphaSelectorView.setColor(color | 0xFF000000);
	}

	public void setOnColorChangedListener(OnColorChangedListener listener) {
		this.listener = listener;
	}

	public interface OnColorChangedListener {
		/**
		 * @param newColor  the new color in ARGB
		 * @param fromTouch whether the change is part of an ongoing touch
		 */
		void onColorChanged(int newColor, boolean fromTouch);
	}
}
