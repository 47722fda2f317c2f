/*
 * Draws a checkerboard that keeps its squares at a fixed 25-unit edge. The filter takes the square
 * size as a fraction of the layer's width and height. That fraction is computed at construction
 * and again on every resize, and drawing hands the filter and the layer bounds to the painter.
 */
package com.solvelin.TextureEditor.documents.layers;

import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.patterns.CheckersFilter;
import com.solvelin.appsupport.helper.OH;
import com.solvelin.tengine.renderer.TRenderer;

/**
 * Layer filled with a checkerboard pattern of fixed-size squares.
 */
public class CheckersLayer extends Layer<Layer.State> {

	public static final long serialVersionUID = 7846599035943129772L;

	/**
	 * Square edge in the layer's own size units. The filter gets it divided by the layer size, so
	 * 25 on a layer 100 wide becomes 0.25.
	 */
	private static final float SQUARE_SIZE = 25f;

	private CheckersFilter checkersFilter;

	/** State-derived constructor */
	private CheckersLayer(State state, CheckersFilter checkersFilter) {
		super(state);
		this.checkersFilter = checkersFilter;
	}

	public CheckersLayer(int width, int height) {
		super(new State(width, height));
		checkersFilter = new CheckersFilter(0xffffffff, 0xffbbbbbb, SQUARE_SIZE / width, SQUARE_SIZE / height);
	}

	@Override
	protected void _drawFiltered(TRenderer renderer) {
		getPainter().paint(checkersFilter, getBounds(), renderer, this);
	}

	@Override
	public CheckersLayer duplicate(boolean deep) {
		// The filter is duplicated along with the state, so a later setSize on the copy changes
		// only the copy's square size.
		return _duplicateFieldsTo(new CheckersLayer(state.duplicate(deep, "copy"), (CheckersFilter) checkersFilter.duplicate()));
	}

	@Override
	public void setSize(int width, int height) {
		super.setSize(width, height);

		// Recomputed after the base resize so squares keep their edge length: widening from 100 to
		// 200 turns 0.25 into 0.125.
		checkersFilter.setSquareSize(SQUARE_SIZE / width, SQUARE_SIZE / height);
	}

	@Override
	public String toString() {
		return OH.format(this, "");
	}
}
