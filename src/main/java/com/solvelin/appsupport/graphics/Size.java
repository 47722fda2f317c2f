/*
 * A mutable width and height pair, built from one value used for both, two values, a Point's x and
 * y, or a Rect's width and height.
 */
package com.solvelin.appsupport.graphics;

import android.graphics.Point;
import android.graphics.Rect;

public class Size
{
    public int width;   // x
    public int height;  // y

    public Size(int widthEqualsHeight)
    {
        this(widthEqualsHeight, widthEqualsHeight);
    }

    public Size(int width, int height)
    {
        this.width = width;
        this.height = height;
    }

    public Size(Point point)
    {
        this(point.x, point.y);
    }

    public Size(Rect rect)
    {
        this(rect.width(), rect.height());
    }

    /**
     * Empty when either side is zero; for example, Size(0,5) is empty, while Size(-1,5) is not,
     * because negatives are not checked.
     */
    public boolean isEmpty()
    {
        return width == 0 || height == 0;
    }


    @Override
    public String toString()
    {
        return String.format("{Size %dx%d}", width, height);
    }
}
