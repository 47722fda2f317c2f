/*
 * Fills the layer bounds with one solid color through a color filter that the painter draws. The
 * color is given at construction and read back from the filter, since the layer itself stores no
 * color.
 */
package com.solvelin.TextureEditor.documents.layers;

import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.patterns.ColorFilter;
import com.solvelin.tengine.renderer.TRenderer;

/**
 * Layer filled with a single solid color.
 */
public class ColorLayer extends Layer<Layer.State> {

	private static final long serialVersionUID = -9054602921548412286L;

	private ColorFilter colorFilter;

	public ColorLayer(int width, int height, int color) {
		super(new State(width, height));
		colorFilter = new ColorFilter(color);
	}
	/** State-derived constructor */
	private ColorLayer(State state, ColorFilter colorFilter) {
		super(state);
		this.colorFilter = colorFilter;
	}

	@Override
	protected void _drawFiltered(TRenderer renderer) {
		getPainter().paint(colorFilter, getBounds(), renderer, this);
	}

	@Override
	public ColorLayer duplicate(boolean deep) {
		// Duplicating the filter as well as the state keeps the copy from drawing through the
		// source layer's filter object.
		return _duplicateFieldsTo(new ColorLayer(state.duplicate(deep, "copy"), (ColorFilter) colorFilter.duplicate()));
	}

	public int getColor() {
		return colorFilter.getColor();
	}
}
