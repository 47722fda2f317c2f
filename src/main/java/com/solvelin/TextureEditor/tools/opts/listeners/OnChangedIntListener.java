/*
 * Callback interface with one method that receives a changed int value.
 */
package com.solvelin.TextureEditor.tools.opts.listeners;

public interface OnChangedIntListener {
	void onChanged(int value);
}
