/*
 * Recycles TStoreTexture objects so their stores can be reused instead of allocated again. release
 * appends a writable texture to the list, and obtain scans from the newest end for a writable
 * store large enough, resizing its section to the request or creating a new texture when none
 * fits. Section pixels in the list are capped by maxPixels, with the oldest entries evicted first
 * and a renderer GC run afterwards. The list is locked by synchronizing on it.
 */
package com.solvelin.tengine.textures;

import com.solvelin.tengine.renderer.TRenderer;
import com.zalvotec.debug.D;

import java.util.ArrayList;

public class TStoreTexturePool {

	private static boolean DEBUG = false;

	private final ArrayList<TStoreTexture> pool = new ArrayList<TStoreTexture>();

	private int maxPixels;

	public TStoreTexturePool(int maxPixels) {
		this.maxPixels = maxPixels;
	}


	private void _debug(String s) {
		if (DEBUG)
			D.v("[TPartialTexturePool] " + s);
	}

	/**
	 * Counts section pixels, not store pixels, and removes from index 0, the oldest. With a cap of
	 * 10000 and entries of 64x64 (4096) and 80x80 (6400), the total of 10496 is too high, so the
	 * first entry goes and 6400 remains.
	 */
	private void _removeEldestOverflowEntries() {
		if (maxPixels <= 0)
			return;

		boolean gc = false;
		synchronized (pool) {
			int pixels = 0;
			for (TStoreTexture e : pool)
				pixels += e.getWidth() * e.getHeight();
			while (pixels > maxPixels) {
				TStoreTexture e = pool.remove(0);
				pixels -= e.getWidth() * e.getHeight();
				gc = true;
			}
		}

		// GC runs outside the lock, and only when at least one entry was removed.
		if (gc)
			TRenderer.GC();
	}


	public void clear() {
		synchronized (pool) {
			pool.clear();
		}
	}

	public int getMaxPixels() {
		return maxPixels;
	}

	public TStoreTexture obtain(int width, int height) {

		synchronized (pool) {
			// Scans from the newest entry and drops read-only entries along the way. The first
			// store big enough is returned with its section set to width x height.
			for (int i = pool.size() - 1; i >= 0; i--) {
				TStoreTexture tex = pool.get(i);
				if (tex.isReadOnly()) {
					pool.remove(i);
				} else if (tex.getStoreWidth() >= width && tex.getStoreHeight() >= height) {
					TStoreTexture res = pool.remove(i);
					res.setSize(width, height);
					_debug("obtain(" + width + ", " + height + ") -> " + res);
					return res;
				}
			}
		}

		// A new texture is uncompressed and exactly the requested size.
		TStoreTexture res = new TStoreTexture(width, height, false);
		_debug("obtain(" + width + ", " + height + ") -> NEW " + res);
		return res;
	}

	public void release(TStoreTexture t) {
		_debug("[TPartialTexturePool] release(" + t + ")");

		if (t.isReadOnly()) {
			D.w("[TPartialTexturePool] release() called with read-only texture: " + t);
			return;
		}

		// A second release of the same texture only logs a warning, so no texture is listed twice.
		if (pool.contains(t)) {
			D.w("[TPartialTexturePool] release() called with texture already in pool: " + t);
			return;
		}

		synchronized (pool) {
			pool.add(t);
			// The texture just added counts toward the cap and, being newest, is the last to be
			// evicted.
			_removeEldestOverflowEntries();
		}
	}

	public void setMaxPixels(int maxPixels) {
		this.maxPixels = maxPixels;
		// Lowering the cap evicts entries at once.
		_removeEldestOverflowEntries();
	}
}
