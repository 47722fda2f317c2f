/*
 * Three rows of nine swatches built around the current HSL color. Row 0 varies the hue over fixed
 * values, row 1 varies the saturation and row 2 varies the luminance. Tapping a swatch makes its
 * stored HSLA the current color, rebuilds the other two rows around it, highlights the color in
 * every row and notifies the listener with fromTouch false. setColor only changes the highlight
 * and does not rebuild any row.
 */
package com.solvelin.appsupport.components.colorpicker.tabs;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.LinearLayoutCompat;

import com.solvelin.appsupport.components.colorpicker.ColorPickerView;
import com.solvelin.appsupport.components.colorpicker.HSLA;
import com.solvelin.appsupport.components.colorpicker.components.ColorButton;
import com.solvelin.appsupport.components.colorpicker.components.ColorsListView;
import com.zalvotec.debug.DIM;

import java.util.ArrayList;

public class HslGridView extends LinearLayout implements ColorPickerView.ColorSelector {
	/**
	 * Hue values for the nine columns of row 0, on the same 0 to 360 scale the hue slider uses.
	 */
	public static int HUE_RED = 10, HUE_ORANGE = 35, HUE_YELLOW = 60, HUE_LIME = 70, HUE_GREEN = 100, HUE_TEAL = 170, HUE_BLUE = 200, HUE_PURPLE = 275, HUE_PINK = 320;

	ArrayList<ColorsListView> colorsListViews = new ArrayList<ColorsListView>();
	int hues[] = new int[]{HUE_RED, HUE_ORANGE, HUE_YELLOW, HUE_LIME, HUE_GREEN, HUE_TEAL, HUE_BLUE, HUE_PURPLE, HUE_PINK};
	/**
	 * Saturation and luminance steps for rows 1 and 2; updateLineColors indexes them by the column
	 * of hues, so they need at least as many entries as hues.
	 */
	int sats[] = new int[]{0, 12, 25, 37, 50, 62, 75, 87, 100};
	int lums[] = new int[]{0, 25, 37, 50, 63, 75, 85, 95, 100};

	/**
	 * Null until the first setColor or tap; updateLineColors falls back to black while it is null.
	 */
	private HSLA color;

	private OnColorChangedListener listener;

	public HslGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public HslGridView(Context context) {
		super(context);
		init();
	}

	private void init() {
		LinearLayoutCompat ll = new LinearLayoutCompat(getContext());
		ll.setOrientation(LinearLayoutCompat.VERTICAL);
		addView(ll, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		final int pad = DIM.px(4f);
		setPadding(pad, 0, pad, 0);

		for(int line = 0; line < 3; line++) {
			ColorsListView colorView = new ColorsListView(getContext());
			// Final copy of the row index, captured by the listener so it knows which row was
			// tapped.
			final int l = line;

			colorView.setOnColorChangedListener(new ColorsListView.OnColorChangedListener() {
				@Override
				public void onColorChanged(int position, Object tag) {
					// The tag is the HSLA that updateLineColors stored with the swatch.
					color = (HSLA) tag;
					HslGridView.this.onColorChanged(l);
				}
			});
			updateLineColors(colorView, line);
			ll.addView(colorView, new LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			colorsListViews.add(colorView);
		}
	}

	private void onColorChanged(int lineNo) {
		// The tapped row is left as it is, and the other two are rebuilt around the new color.
		if(lineNo != 0)
			updateLineColors(colorsListViews.get(0), 0);
		if(lineNo != 1)
			updateLineColors(colorsListViews.get(1), 1);
		if(lineNo != 2)
			updateLineColors(colorsListViews.get(2), 2);

		updateSelection();
		if(listener != null)
			listener.onColorChanged(getColor(), false);
	}

	private void uncheckAll(ColorsListView skip) {
		// Passes Color.TRANSPARENT to selectColor on every row except skip.
		for(ColorsListView colorsListView : colorsListViews)
			if(colorsListView != skip)
				colorsListView.selectColor(Color.TRANSPARENT);
	}

	private void updateLineColors(ColorsListView group, int lineNo) {
		// Black, HSLA(0, 0, 0, 1), serves as the base when no color is set.
		HSLA selector = color != null ? color : new HSLA(0, 0, 0, 1);
		int count = hues.length;

		group.clear();
		for(int i = 0; i < hues.length; i++) {
			float h = selector.getHue(), s = selector.getSaturation(), l = selector.getLuminance();

			if(lineNo == 0) {
				h = hues[i];
				// Row 0: a luminance of 0 or 100 becomes lums[3] = 50, and a saturation of 0
				// becomes sats[6] = 75; from black this row shows the nine hues at s 75 and l 50.
				if(l == 0 || l == 100)
					l = lums[3];
				if(s == 0)
					s = sats[6];
			}
			if(lineNo  == 1) {
				// Row 1 keeps the hue; a luminance of 0 or 100 again becomes 50, so the saturation
				// steps differ visibly.
				s = sats[i];
				if(l == 0 || l == 100)
					l = lums[3];
			}
			if(lineNo  == 2) {
				// Row 2 keeps the hue and saturation as they are, including black or white.
				l = lums[i];
			}
			HSLA hsla = new HSLA(h, s, l, 1f);
			group.addColor(hsla.getColor(), hsla);
		}
	}

	@Override
	public int getColor() {
		return color.getColor();
	}

	/**
	 * Pairs a hue with the color of HSLA(hue, 100, 100, 1) and a button field.
	 */
	class ColorData {
		ColorButton button;
		int hue;
		int color;

		public ColorData(int hue) {
			this.hue = hue;
			this.color = new HSLA(hue, 100, 100, 1f).getColor();
		}
	}

	@Override
	public void setColor(int color) {
		if(this.color != null && color == this.color.getColor())
			return;

		this.color = new HSLA(color);
		// Rows keep their current swatches; only the highlight follows the new color.
		updateSelection();
	}

	public void setOnColorChangedListener(OnColorChangedListener listener) {
		this.listener = listener;
	}

	void updateSelection() {
		for(ColorsListView colorsListView : colorsListViews) {
			colorsListView.selectColor(color.getColor());
		}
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
