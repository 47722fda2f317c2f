/*
 * A BasePaint preset with a colour and/or an alpha given as a float from 0 to 1, scaled by 255 and
 * truncated, so 0.5 gives 127.
 */
package com.solvelin.appsupport.graphics;

public class SolidPaint extends BasePaint
{
    public SolidPaint(float alpha)
    {
        super();
        setAlpha((int)(alpha * 0xff));
    }

    public SolidPaint(int color)
    {
        super();
        setColor(color);
    }

    public SolidPaint(int color, float alpha)
    {
        super();
        // The colour is set first because setColor also sets alpha, which the next line then
        // overrides.
        setColor(color);
        setAlpha((int)(alpha * 0xff));
    }

}
