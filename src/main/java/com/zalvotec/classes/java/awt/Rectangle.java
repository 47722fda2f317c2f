package com.zalvotec.classes.java.awt;

import com.zalvotec.classes.java.awt.geom.Rectangle2D;

/**
 * An integer rectangle: origin x, y and size width x height.
 */
public class Rectangle extends Rectangle2D {
	public int x, y, width, height;

	public Rectangle(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	/**
	 * The overlap of both rectangles, or null where they do not overlap (the callers test for
	 * null).
	 */
	public Rectangle intersection(Rectangle r) {
		int x1 = Math.max(x, r.x), y1 = Math.max(y, r.y);
		int x2 = Math.min(x + width, r.x + r.width), y2 = Math.min(y + height, r.y + r.height);
		if (x2 <= x1 || y2 <= y1)
			return null;
		return new Rectangle(x1, y1, x2 - x1, y2 - y1);
	}

	@Override
	public double getX() {
		return x;
	}

	@Override
	public double getY() {
		return y;
	}

	@Override
	public double getWidth() {
		return width;
	}

	@Override
	public double getHeight() {
		return height;
	}

	@Override
	public String toString() {
		return "Rectangle[x=" + x + ",y=" + y + ",width=" + width + ",height=" + height + "]";
	}
}
