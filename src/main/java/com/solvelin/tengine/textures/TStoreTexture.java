/*
 * Exposes a width x height section in the top-left corner of a backing TTexture, the store, whose
 * own size stays fixed. Drawing is limited to that section, and setSize can change the section to
 * any size that fits inside the store. The name and the read-only flag belong to the store and are
 * passed through to it.
 */
package com.solvelin.tengine.textures;

import android.graphics.Rect;

import com.solvelin.appsupport.helper.OH;

public class TStoreTexture implements TTextureSection {

	public static final long serialVersionUID = 7228783085428475064L;

	private TTexture store;
	private int width, height;

	/**
	 * Builds a new store of exactly the given size, so the section starts out covering all of it.
	 */
	public TStoreTexture(int width, int height, boolean compress) {
		this.store = new TTexture(width, height, compress);

		this.width = width;
		this.height = height;
	}

	public TStoreTexture(TTexture store) {
		this.store = store;

		width = store.getWidth();
		height = store.getHeight();
	}


	public boolean deleteLocalIfAny() {
		return store.deleteLocalIfAny();
	}

	@Override
	public void drawCalls(Runnable drawCalls) {
		// The rectangle starts at the origin, so with a 64x32 section on a 256x256 store, draw
		// calls reach only the 64x32 corner.
		store.drawCalls(new Rect(0, 0, width, height), null, drawCalls);
	}

	@Override
	public int getHeight() {
		return height;
	}

	public String getName() {
		return store.getName();
	}

	public TTexture getStore() {
		return store;
	}

	public int getStoreHeight() {
		return store.getHeight();
	}

	public int getStoreWidth() {
		return store.getWidth();
	}

	@Override
	public int getWidth() {
		return width;
	}

	public boolean isReadOnly() {
		return store.isReadOnly();
	}

	public void setName(String name) {
		store.setName(name);
	}

	public void setSize(int width, int height) {
		// Each side is checked against the store on its own, so 300x10 on a 256x256 store throws
		// and leaves the old section in place.
		if (width > store.getWidth() || height > store.getHeight())
			throw new IllegalArgumentException("Width and height must fit within store");

		this.width = width;
		this.height = height;
	}

	@Override
	public String toString() {
		return OH.format(this, "%dx%d store=%s",
			width, height, store);
	}

}
