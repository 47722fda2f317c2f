package com.solvelin.TextureEditor.documents.layers;

import android.graphics.Bitmap;
import android.graphics.Point;

import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.documents.layers.abstracts.TextureLayer;
import com.solvelin.TextureEditor.documents.loadables.MemoryBitmapLoadable;
import com.solvelin.appsupport.helper.OH;
import com.solvelin.tengine.loadables.BitmapLoadable;
import com.solvelin.tengine.textures.TTexture;

/** Layer backed by a texture.
 */
public class ImageLayer extends TextureLayer<ImageLayer.State> {

	private static final long serialVersionUID = 2393146000664976198L;

	/** Create image layer from specified size (freshly created TTexture)
	 * @param width width
	 * @param height height
	 */
	public ImageLayer(int width, int height) {
		this(width, height, true);
	}

	/**
	 * Create image layer from specified size (freshly created TTexture)
	 * 
	 * @param width
	 *          width
	 * @param height
	 *          height
	 * @param hasAlpha
	 *          has Alpha
	 */
	public ImageLayer(int width, int height, boolean hasAlpha) {
		this(new State(new TTexture(width, height, hasAlpha)));
		// This check runs only after the texture has been built, because the call to this(...)
		// must come first.
		if (state.width <= 0 || state.height <= 0) {
			throw new RuntimeException("Invalid size: " + state.width + "x" + state.height);
		}
	}

	/**
	 * Create image layer from specified Bitmap
	 * 
	 * @param bitmap
	 *          bitmap
	 */
	public ImageLayer(Bitmap bitmap) {
		this(new MemoryBitmapLoadable(bitmap));
	}

	/**
	 * Create image layer from specified size (freshly created TTexture)
	 * 
	 * @param size
	 *          size
	 */
	public ImageLayer(Point size) {
		this(size.x, size.y, true);
	}

	/**
	 * ImageLayer state constructor
	 * 
	 * @param state
	 *          state
	 */
	protected ImageLayer(ImageLayer.State state) {
		super(state);

		// if texture has no name, name its with ILt
		if (state.texture.getName() == null)
			state.texture.setName("ILt");
	}

	/**
	 * Import texture from bitmap loadable
	 * 
	 * @param loadable
	 *          loadable
	 */
	public ImageLayer(BitmapLoadable loadable) {
		this(new TTexture(loadable, true));
	}

	/**
	 * Import texture from existing TTexture
	 * 
	 * @param texture
	 *          texture
	 */
	public ImageLayer(TTexture texture) {
		this(new State(texture));
	}

	@Override
	public ImageLayer duplicate(boolean deep) {
		return _duplicateFieldsTo(new ImageLayer(state.duplicate(deep, "copy")));
	}

	@Override
	public TTexture getTexture() {
		return state.texture;
	}

	/**
	 * Width and height are taken from the new texture so the state matches it. They are updated
	 * after invalidate() has already run.
	 */
	public void setTexture(TTexture texture) {
		state.texture = texture;
		invalidate();

		state.width = texture.getWidth();
		state.height = texture.getHeight();
	}

	public static class State extends Layer.State {

		private static final long serialVersionUID = 1967214935545546865L;

		public TTexture texture;

		public State(TTexture texture) {
			super(texture.getWidth(), texture.getHeight());

			this.texture = texture;
		}

		<S extends ImageLayer.State> S copyTo(S state, boolean deep, String nameSuffix) {
			// A deep copy duplicates the texture. A shallow copy shares the same TTexture object
			// with this state.
			state.texture = deep ? texture.duplicate() : texture;

			return super.copyTo(state, nameSuffix);
		}

		@Override
		public ImageLayer.State duplicate(boolean deep, String nameSuffix) {
			// The new state takes its size from this texture. copyTo then keeps or replaces the
			// texture according to deep.
			return copyTo(new ImageLayer.State(texture), deep, nameSuffix);
		}

		@Override
		public int getVisualHash() {
			return OH.hash(super.getVisualHash(), texture.getVisualHash());
		}

		@Override
		public void markAsReadOnly() {
			super.markAsReadOnly();
			// In a shallow copy the texture is shared, so every state using it becomes read-only
			// too.
			texture.setReadOnly(true);
		}

		@Override
		public String toString() {
			// This shortens the nested class name, e.g. "ImageLayer$State" becomes "$State".
			return OH.format(this, "%s, tex=%s", _baseInfo(), texture).replace("ImageLayer$", "$");
		}
	}
}
