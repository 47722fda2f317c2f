/*
 * Vector and rectangle helpers for Android's PointF, Rect and RectF. The inputs are never
 * modified. Methods that use a mutating framework call (inset, offset, offsetTo, sort) first copy
 * into a new object, and the rest build their result directly. Only area and equal check for null,
 * and the other methods dereference their arguments directly.
 */
package com.zalvotec.helpers;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

public class Geom {
	public static float atan2(PointF a) {
		// x goes in Math.atan2's first parameter and y in the second, so the angle is measured
		// from the +y axis toward +x. For example, (1,0) gives π/2.
		return (float)Math.atan2(a.x, a.y);
	}

	public static float length(PointF p) {
		return (float)Math.sqrt(p.x * p.x + p.y * p.y);
	}

	public static float dot(PointF a, PointF b) {
		return a.x * b.x + a.y * b.y;
	}

	public static PointF negate(PointF n) {
		return new PointF(-n.x, -n.y);
	}

	public static PointF substract(PointF a, PointF b) {
		return new PointF(a.x - b.x, a.y - b.y);
	}

	public static PointF mapMatrix(PointF src, Matrix matrix) {
		float[] d = new float[]{ src.x, src.y };
		// mapPoints transforms the coordinate pair in place inside d.
		matrix.mapPoints(d);
		return new PointF(d[0], d[1]);
    }

	public static float area(RectF r) {
		// A null rectangle counts as zero area.
		return r == null ? 0.0f : r.width() * r.height();
	}

	public static int area(Rect r) {
		return r == null ? 0 : r.width() * r.height();
	}

	public static PointF add(PointF a, PointF b) {
		return new PointF(a.x + b.x, a.y + b.y);
	}

	public static PointF scale(PointF n, float scale) {
		return new PointF(n.x * scale, n.y * scale);
	}

	public static boolean equal(RectF a, RectF b) {
		// Two nulls are equal, and exactly one null is unequal.
		if (a == null || b == null)
			return a == null && b == null;
		// Exact float comparison with no tolerance.
		return a.left == b.left
				&& a.top == b.top
				&& a.right == b.right
				&& a.bottom == b.bottom;
	}

	public static boolean equal(Rect a, Rect b) {
		if (a == null || b == null)
			return a == null && b == null;
		return a.left == b.left
				&& a.top == b.top
				&& a.right == b.right
				&& a.bottom == b.bottom;
	}

	public static RectF inset(RectF src, float dx, float dy) {
		RectF result = new RectF(src);
		result.inset(dx, dy);
		return result;
	}

	public static Rect inset(Rect src, int dx, int dy) {
		Rect result = new Rect(src);
		result.inset(dx, dy);
		return result;
	}

	public static Rect intersect(Rect a, Rect b) {
		Rect result = new Rect();
		// setIntersect returns false for disjoint rectangles, including ones that only touch at an
		// edge, and null is returned then.
		if (result.setIntersect(a, b))
			return result;
		return null;
	}

	public static RectF intersect(RectF a, RectF b) {
		RectF result = new RectF();
		if (result.setIntersect(a, b))
			return result;
		return null;
	}

	public static Rect floor(RectF src) {
		// The (int) casts truncate toward zero, so 2.7 becomes 2 and -1.5 becomes -1.
		return new Rect(
				(int)src.left,
				(int)src.top,
				(int)src.right,
				(int)src.bottom);
	}

	public static Rect round(RectF src) {
		// Math.round rounds halves up, so 2.5 becomes 3 and -2.5 becomes -2.
		return new Rect(
				Math.round(src.left),
				Math.round(src.top),
				Math.round(src.right),
				Math.round(src.bottom));
	}

	public static Rect offset(Rect src, int dx, int dy) {
		Rect result = new Rect(src);
		result.offset(dx, dy);
		return result;
	}

	public static RectF offset(RectF src, float dx, float dy) {
		RectF result = new RectF(src);
		result.offset(dx, dy);
		return result;
	}

	public static RectF scale(RectF src, float sx, float sy) {
		return new RectF(
				src.left * sx,
				src.top * sy,
				src.right * sx,
				src.bottom * sy);
	}

	public static RectF scale(RectF src, float s) {
		return new RectF(
				src.left * s,
				src.top * s,
				src.right * s,
				src.bottom * s);
	}

	public static RectF scaleOffset(RectF src, float s, float dx, float dy) {
		// Scales first, then offsets. For example, left 10 with s 2 and dx 5 gives 25.
		return new RectF(
				(src.left * s) + dx,
				(src.top * s) + dy,
				(src.right * s) + dx,
				(src.bottom * s) + dy);
	}

	public static RectF offsetScale(RectF src, float dx, float dy, float s) {
		// Offsets first, then scales. For example, left 10 with dx 5 and s 2 gives 30.
		return new RectF(
				(src.left + dx) * s,
				(src.top + dy) * s,
				(src.right + dx) * s,
				(src.bottom + dy) * s);
	}

	public static Rect scaleRounded(RectF src, float s) {
		return new Rect(
				Math.round(src.left * s),
				Math.round(src.top * s),
				Math.round(src.right * s),
				Math.round(src.bottom * s));
	}

	//center returns float point
	public static PointF center(RectF r) {
		return new PointF((r.left + r.right) / 2, (r.top + r.bottom)/2);
	}

	public static PointF center(Rect r) {
		// Float division keeps half-pixel centers, for example left 0 and right 5 give 2.5.
		return new PointF((r.left + r.right) / 2.0f, (r.top + r.bottom) / 2.0f);
	}

	public static Rect offsetTo(Rect r, int x, int y) {
		Rect result = new Rect(r);
		result.offsetTo(x, y);
		return result;
	}

	public static RectF offsetTo(RectF r, float x, float y) {
		RectF result = new RectF(r);
		result.offsetTo(x, y);
		return result;
	}

	public static RectF relative(RectF dst, RectF parent) {
		// Subtracts the parent's top-left to express dst in the parent's coordinates, for example
		// dst left 30 with parent left 10 gives 20.
		return offset(dst, -parent.left, -parent.top);
	}

	public static Rect relative(Rect dst, Rect parent) {
		return offset(dst, -parent.left, -parent.top);
	}

	public static Rect roundFit(RectF r) {
		// Truncates left and top but takes the ceiling of right and bottom, so for non-negative
		// coordinates the Rect covers the whole RectF. For example, (1.2, 0.5, 3.1, 2.0) becomes
		// (1, 0, 4, 2).
		return new Rect(
				(int)r.left,
				(int)r.top,
				(int)Math.ceil(r.right),
				(int)Math.ceil(r.bottom));
	}

	//sorted (left, top, right, bottom)
	public static Rect sort(Rect a) {
		Rect r = new Rect(a);
		// sort swaps left with right and top with bottom when they are reversed.
		r.sort();
		return r;
	}

}
