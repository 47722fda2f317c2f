/*
 * An HSL-style picker made from three child selectors inflated from a layout: an HLSelectorView, a
 * SaturationSelectorView and an AlphaSelectorView. A change in any child rebuilds the color from
 * the HLSelectorView's selected color plus the alpha value, tints the alpha selector with the
 * opaque version, stores the result and notifies the listener. setColor works the other way:
 * updateSelectionPercentages turns the color into positions held in the shared percentage fields,
 * and every child is placed from those fields without notifying the listener.
 */
package com.solvelin.appsupport.components.colorpicker.tabs;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.components.colorpicker.ARGB255;
import com.solvelin.appsupport.components.colorpicker.ColorPickerView;
import com.solvelin.appsupport.components.colorpicker.HSVA;
import com.solvelin.appsupport.components.colorpicker.components.AlphaSelectorView;
import com.solvelin.appsupport.components.colorpicker.components.HLSelectorView;
import com.solvelin.appsupport.components.colorpicker.components.SaturationSelectorView;

public class HslSelectorView extends LinearLayout implements ColorPickerView.ColorSelector {
	/**
	 * Last color set or reported, alpha included.
	 */
	private int color = Color.MAGENTA;
	private OnColorChangedListener listener;

	private AlphaSelectorView alphaSelectorView;
	private HLSelectorView HLSelectorView;
	private SaturationSelectorView saturationSelectorView;

	public HslSelectorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public HslSelectorView(Context context) {
		super(context);
		init();
	}

	private void buildUI() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.view_selector_hsl, null);
		addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		alphaSelectorView = (AlphaSelectorView) view.findViewById(R.id.hslAlphaSelectorView);
		HLSelectorView = (HLSelectorView) view.findViewById(R.id.hlSelectorView);
		saturationSelectorView = (SaturationSelectorView) view.findViewById(R.id.saturationSelectorView);

		HLSelectorView.setOnHueOrValueChanged(new HLSelectorView.OnColorChanged() {

			@Override
			public void colorChanged(HLSelectorView HLSelectorView, int color, boolean fromTouch) {
				updateSelectionPercentages(color);
				// ySatPercentage was just refreshed by updateSelectionPercentages, so these two
				// calls must stay in this order.
				saturationSelectorView.setHue(color, (float) ySatPercentage);
				// The alpha selector receives the opaque color, and the stored color carries the
				// alpha value.
				alphaSelectorView.setColor(getCurrentColor(false));
				internalSetColor(getCurrentColor(true), fromTouch, true);
			}
		});

		saturationSelectorView.setOnSaturationChangedListener(new SaturationSelectorView.OnSaturationChangedListener() {
			@Override
			public void saturationChanged(SaturationSelectorView HLSelectorView, float saturation, boolean fromTouch) {
				// The graph gets the new saturation before getCurrentColor reads the
				// HLSelectorView's selected color, so the reported color already reflects it.
				HslSelectorView.this.HLSelectorView.setGraphSaturation(saturation);
				int currentColor = getCurrentColor(false);
				alphaSelectorView.setColor(currentColor);
				internalSetColor(getCurrentColor(true), fromTouch, true);
			}
		});

		alphaSelectorView.setOnAlphaChangedListener(new AlphaSelectorView.OnAlphaChangedListener() {
			@Override
			public void alphaChanged(AlphaSelectorView alphaSelectorView, int alpha, boolean fromTouch) {
				internalSetColor(getCurrentColor(true), fromTouch, true);
			}
		});

		// Runs after the listeners are attached; setColor does not call the listener.
		setColor(Color.BLACK);
	}

	private int getCurrentColor(boolean includeAlpha) {
		int hval = HLSelectorView.getSelectedColor();
		ARGB255 argb255 = new ARGB255(hval);

		// 255 gives the opaque color used to tint the alpha selector; otherwise the alpha
		// selector's value is used.
		argb255.alpha = includeAlpha ? alphaSelectorView.getAlphaValue() : 255;
		int currentColor = argb255.getColor();
		return currentColor;
	}

	private void init() {
		buildUI();
	}

	private void internalSetColor(int newColor, boolean fromTouch, boolean callListener) {
		color = newColor;
		if(callListener)
			onColorChanged(fromTouch);
	}

	private void onColorChanged(boolean fromTouch) {
		if(listener != null)
			listener.onColorChanged(color, fromTouch);
	}

	@Override
	public int getColor() {
		return color;
	}

	/**
	 * Written by updateSelectionPercentages and read right after it by colorChanged and setColor.
	 */
	double xHuePercentage, ySatPercentage, yValPercentage;

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The children's minimum margins follow the HLSelectorView's background offset, and
		// measuring a second time takes the changed margins into account.
		saturationSelectorView.setMinContentOffset(HLSelectorView.getBackgroundOffset());
		alphaSelectorView.setMinContentOffset(HLSelectorView.getBackgroundOffset());
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * Sets the view to a given color, without calling the listener
	 *
	 */
	@Override
	public void setColor(int newColor) {
		// Strip alpha for the color components, keep it for the alpha selector

		int alpha = Color.alpha(newColor);
		// The shift binds tighter than the OR, so this forces the alpha byte to 0xFF: 0x80FF0000
		// gives alpha 128 and an opaque color of 0xFFFF0000.
		int opaqueColor = newColor | 0xFF << 24;

		updateSelectionPercentages(newColor);
		saturationSelectorView.setHue(opaqueColor, (float) ySatPercentage);
		HLSelectorView.setSelection((float) xHuePercentage, (float) yValPercentage);
		HLSelectorView.setGraphSaturation((float) ySatPercentage);
		alphaSelectorView.setAlphaValue(alpha);
		alphaSelectorView.setColor(opaqueColor);

		// Stores the new color without calling the listener.
		internalSetColor(newColor, color != newColor, false);
	}

	public void setOnColorChangedListener(OnColorChangedListener listener) {
		this.listener = listener;
	}

	/**
	 * Computes the hue, saturation and value positions of the selectors for
	 * the given color
	 *
	 * @param selectedColor
	 *            the selected color
	 */
	void updateSelectionPercentages(int selectedColor) {
		HSVA hsva = new HSVA(selectedColor);

		float h, s, v;
		h = hsva.getHue();
		s = hsva.getSaturation();
		v = hsva.getValue();

		// Example: pure red (h 0, s 1, v 1) gives x 0 and y 1 - 0.5 = 0.5, so the else branch runs
		// and the saturation is 1 / (1 + 2 - 2) = 1.
		xHuePercentage = h / 360d;
		yValPercentage = v - s / 2d;
		if(yValPercentage < 0.5) {
			// Example: s 1 and v 0.5 give 0.5 - 0.5 = 0, which is below 0.5, so y becomes 0.5 / 2
			// = 0.25 and the saturation stays 1.
			yValPercentage = v / (1 + s);
			ySatPercentage = s;
		} else
			ySatPercentage = s / (s + 2f - v * 2);
	}

	public interface OnColorChangedListener {
		/**
		 * Called when the color has changed.
		 *
		 * @param newColor
		 *            The new color expressed in ARGB
		 * @param fromTouch
		 *            Whether the change is part of an ongoing touch
		 */
		public void onColorChanged(int newColor, boolean fromTouch);
	}
}
