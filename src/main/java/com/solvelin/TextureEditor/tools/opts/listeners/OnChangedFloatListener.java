/*
 * Callback interface with one method that receives a changed float value.
 */
package com.solvelin.TextureEditor.tools.opts.listeners;

public interface OnChangedFloatListener {
	void onChanged(float value);
}
