package com.zalvotec.BitmapEditor.tool;

/** A tool that draws with one colour, which the colour picker reads and sets */
public interface IColoredTool {
	int getColor();

	void setColor(int color);
}
