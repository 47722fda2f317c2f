/*
 * Layer whose content is a single texture, drawn by giving it and the layer bounds to the painter.
 */
package com.solvelin.TextureEditor.documents.layers.abstracts;

import com.solvelin.tengine.renderer.TRenderer;
import com.solvelin.tengine.textures.TTexture;

public abstract class TextureLayer<S extends Layer.State> extends Layer<S> {

	private static final long serialVersionUID = -7447484218049088271L;

	protected TextureLayer(S state) {
		super(state);
	}

	public abstract TTexture getTexture();

	@Override
	protected void _drawFiltered(TRenderer renderer) {
		getPainter().paint(getTexture(), getBounds(), renderer, this);
	}

	@Override
	public void trimMemory(int mode) {
		// The texture is trimmed before the superclass trim runs.
		getTexture().trimMemory(mode);
		super.trimMemory(mode);
	}
}
