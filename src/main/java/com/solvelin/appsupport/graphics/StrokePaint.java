package com.solvelin.appsupport.graphics;

/**
 * A paint of one colour and stroke width, for borders and outlines; the style stays FILL until
 * withStyle changes it.
 */
public class StrokePaint extends BasePaint
{
    public StrokePaint(int color, int strokeWidth)
    {
        super();
        setColor(color);
        setStrokeWidth(strokeWidth);
    }

    public StrokePaint withStyle(Style style)
    {
        setStyle(style);
        return this;
    }
}
