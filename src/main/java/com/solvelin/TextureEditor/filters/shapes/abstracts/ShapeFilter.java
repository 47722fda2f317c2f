/*
 * Abstract base for shape filters: it passes its two name strings straight to FilterProgram, and
 * subclasses must accept a fill color, a stroke color and a stroke size.
 */
package com.solvelin.TextureEditor.filters.shapes.abstracts;

import com.solvelin.TextureEditor.filters.FilterProgram;

public abstract class ShapeFilter extends FilterProgram {
	private static final long serialVersionUID = -5703869780961382007L;

	public ShapeFilter(String name, String name_desc) {
		super(name, name_desc);
	}

	public abstract void setFillColor(int fillColor);

	public abstract void setStrokeColor(int strokeColor);

	public abstract void setStrokeSize(float strokeSize);
}
