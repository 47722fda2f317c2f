package com.zalvotec.ImageEditor.filters.image;

/**
 * Maps a value to a color.
 */
public interface Colormap {

	/**
	 * Returns the colour for value f as a packed int.
	 */
	public int getColor(float f);

}
