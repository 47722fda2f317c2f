/*
 * Holds the content, bounding rectangle, font, color, size, style flags, alignment, autofit, line
 * spacing and drop-shadow settings of one text element. The only constructor assigns every field,
 * so the initializer values are replaced on construction.
 */
package com.zalvotec.BitmapEditor;

import android.graphics.Color;
import android.graphics.Rect;

public class TextProp
{
	public Rect lTextRect = null;// text boundary 
	public String text = null;// text
	public String fontName = null;
	public int color = Color.BLACK;
	public float size = 11;

	public boolean bold = false;
	public boolean italic = false;
	public boolean strikethru = false;
	public boolean underline = false;
	public int alignment = 3;
	public boolean autofit = false;
	public float lineSpacing = 0f;

	public boolean shadowCast = false;
	public float shadowRadius = 0.01f;
	public float shadowOffsetX = 0.1f;
	public float shadowOffsetY = 0.1f;
	public int shadowColor = Color.BLACK;

	public TextProp(Rect lTextRect, String text, String fontName, int color, float size, boolean bold, boolean italic, boolean strikethru, boolean underline, int alignment, boolean autofit, float lineSpacing,
			boolean shadowCast, float shadowRadius, float shadowOffsetX, float shadowOffsetY, int shadowColor) {
		this.lTextRect = lTextRect;
		this.text = text;
		this.fontName = fontName;
		this.color = color;
		this.size = size;
		this.bold = bold;
		this.italic = italic;
		this.strikethru = strikethru;
		this.underline = underline;
		this.alignment = alignment;
		this.autofit = autofit;
		this.lineSpacing = lineSpacing;
		
		this.shadowCast = shadowCast;
		this.shadowRadius = shadowRadius;
		this.shadowOffsetX = shadowOffsetX;
		this.shadowOffsetY = shadowOffsetY;
		this.shadowColor = shadowColor;
	}
	

	@Override
	public String toString() {
		// Covers only text, font, color, size, bold and italic; the text is passed through
		// F.shrink with a length of 10 before printing.
		String ret = "{";
		ret += "text:"+"\""+F.shrink(text, 10)+"\";";
		ret += "font:"+"\""+fontName+"\";";
		ret += "color:"+F.hexColor(color)+";";
		ret += "size:"+size+";";
		ret += "bold:"+bold+";";
		ret += "italic:"+italic+";";
		return ret+"}";
	}
}
