package com.zalvotec.classes.java.awt.geom;

/**
 * A point of the plane (the part of java.awt.geom.Point2D the filters use).
 */
public abstract class Point2D {
	public abstract double getX();

	public abstract double getY();

	public abstract void setLocation(double x, double y);

	public static class Double extends Point2D {
		public double x, y;

		public Double() {
		}

		public Double(double x, double y) {
			this.x = x;
			this.y = y;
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
		public void setLocation(double x, double y) {
			this.x = x;
			this.y = y;
		}
	}
}
