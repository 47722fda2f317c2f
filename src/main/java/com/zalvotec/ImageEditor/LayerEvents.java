/*
 * Abstract per-layer listener for bitmap and focus changes, optionally holding a tag object.
 */
package com.zalvotec.ImageEditor;

public abstract class LayerEvents {
	public IELayer caller=null;
	public Object tag=null;
	abstract void onBitmapChanged();
	abstract void onFocusChanged();


	public LayerEvents() {}
	public LayerEvents(Object tag) {
		this.tag=tag;
	}
}
