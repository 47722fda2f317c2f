/*
 * Abstract callback set for layer deletion, color changes and zoom, with a public caller layer
 * field.
 */
package com.zalvotec.BitmapEditor;

public abstract class BEViewEvents {
	
	public BELayer caller = null;
	
	public BEViewEvents() { 
		
	}

	public BEViewEvents(Object object) {
		
	}

	abstract void onDeleteLayer(BELayer caller);
	abstract void onColorChange(int color);
	abstract void onZoom(float zoom);
}
