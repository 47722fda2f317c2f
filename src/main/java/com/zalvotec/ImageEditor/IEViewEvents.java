/*
 * Abstract listener with one callback per editor event: undo, zoom, color, layer add, delete,
 * swap, bitmap and focus, and info; the package-private abstract methods mean implementations must
 * live in this package.
 */
package com.zalvotec.ImageEditor;

public abstract class IEViewEvents {
	public IELayer caller=null;

	public IEViewEvents() {}
	public IEViewEvents(Object tag) {}

	abstract void onUndo();
	abstract void onZoom(float zoom);
	abstract void onColorChange(int color);
	abstract void onAddLayer(IELayer layer);
	abstract void onDeleteLayer(IELayer layer);
	abstract void onSwapLayer(IELayer layer);
	abstract void onLayerBitmapChanged(IELayer layer);
	abstract void onLayerFocusChanged(IELayer layer);

	abstract void onInfoChanged();
}
