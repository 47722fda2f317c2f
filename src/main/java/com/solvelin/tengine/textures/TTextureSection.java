/*
 * Serializable sized surface that runs a runnable issuing draw calls.
 */
package com.solvelin.tengine.textures;

import java.io.Serializable;

/**
 * Texture section
 */
public interface TTextureSection extends Serializable
{
	int getWidth();
	int getHeight();

	void drawCalls(Runnable drawCallsRunnable);
}
