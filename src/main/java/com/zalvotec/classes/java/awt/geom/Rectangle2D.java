package com.zalvotec.classes.java.awt.geom;

/**
 * A rectangle of the plane (the part of java.awt.geom.Rectangle2D the filters use).
 */
public abstract class Rectangle2D {
	public abstract double getX();

	public abstract double getY();

	public abstract double getWidth();

	public abstract double getHeight();
}
