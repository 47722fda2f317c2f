/*
 * Applies an android.graphics.Matrix as a transform on top of AbstractTransformFilter:
 * transformSpace sizes the output to the transformed bounds, and transformInverse maps each output
 * pixel back to a source position using the inverse values cached at construction.
 */
package com.zalvotec.BitmapEditor.filters.image;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

import com.zalvotec.BitmapEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.Rectangle;

/**
 * Transforms the image by an android.graphics.Matrix; the output covers the transformed bounds,
 * cropped to the visible pixels when autocrop is set.
 */
public class MatrixFilter extends AbstractTransformFilter {
	private final Matrix matrix;
	private final float[] inv = new float[9];

	public MatrixFilter(Matrix matrix, boolean autocrop, ProgressEvents event) {
		super(event);
		// The matrix is copied, so later changes by the caller do not alter this filter.
		this.matrix = new Matrix(matrix);
		Matrix inverse = new Matrix();
		this.matrix.invert(inverse);
		inverse.getValues(inv);
		this.autocrop = autocrop;
	}

	/** The bounds of rect after the transform, rounded outwards. */
	public Rect getTransformedBoundingBox(Rect rect) {
		RectF r = new RectF(rect);
		matrix.mapRect(r);
		Rect out = new Rect();
		// Rounding outward keeps every touched pixel: a 10x10 rect rotated 45° about the origin
		// maps to about (-7.07,0,7.07,14.14), which becomes (-8,0,8,15).
		r.roundOut(out);
		return out;
	}

	@Override
	protected void transformSpace(Rectangle space) {
		Rect r = getTransformedBoundingBox(new Rect(space.x, space.y, space.x + space.width, space.y + space.height));
		space.x = r.left;
		space.y = r.top;
		// Width and height are at least one even when the transform squashes the image to a line;
		// a 2x scale of 100x50 at the origin gives 200x100.
		space.width = Math.max(1, r.width());
		space.height = Math.max(1, r.height());
	}

	@Override
	protected void transformInverse(int x, int y, float[] out) {
		// Perspective divide: when the inverse is a plain halving, w is 1 and output (10,4) maps
		// to source (5,2).
		float w = inv[Matrix.MPERSP_0] * x + inv[Matrix.MPERSP_1] * y + inv[Matrix.MPERSP_2];
		out[0] = (inv[Matrix.MSCALE_X] * x + inv[Matrix.MSKEW_X] * y + inv[Matrix.MTRANS_X]) / w;
		out[1] = (inv[Matrix.MSKEW_Y] * x + inv[Matrix.MSCALE_Y] * y + inv[Matrix.MTRANS_Y]) / w;
	}
}
