/*
 * A Paint subclass whose setters return this, so calls can be chained, as in new
 * SolidPaint(color).antialiased().setStroke(2f).
 */
package com.solvelin.appsupport.graphics;

import android.graphics.Paint;

/**
 * Helper class for creating and chain invoking paint operations
 */
public class BasePaint extends Paint
{
    public BasePaint antialiased()
    {
        setAntiAlias(true);
        return this;
    }

    /**
     * Both setStroke overloads switch the style to STROKE, replacing any fill style set earlier.
     */
    public BasePaint setStroke(float strokeWidth)
    {
        setStyle(Style.STROKE);
        setStrokeWidth(strokeWidth);
        return this;
    }

    public BasePaint setStroke(float strokeWidth, int color)
    {
        setStyle(Style.STROKE);
        setStrokeWidth(strokeWidth);
        setColor(color);
        return this;
    }

    public BasePaint shadow(float radius, float dx, float dy, int shadowColor)
    {
        setShadowLayer(radius, dx, dy, shadowColor);
        return this;
    }


}
