package com.solvelin.TextureEditor.helpers;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.zalvotec.helpers.Geom;

/**
 * Geometry helpers of the editor. length(PointF), dot and round(RectF) come from Geom.
 */
public class GeomHelper extends Geom {

	/**
	 * Rounds outward: left/top take the floor and right/bottom the ceiling, so the result always
	 * covers r, also for negative coordinates.
	 */
	public static Rect roundOut(RectF r) {
		Rect result = new Rect();
		r.roundOut(result);
		return result;
	}

	public static float length(float x, float y) {
		return (float)Math.sqrt(x * x + y * y);
	}

	public static PointF sub(PointF a, PointF b) {
		return substract(a, b);
	}

	public static float sqr(float v) {
		return v * v;
	}

	/**
	 * Modulo that is never negative: posMod(-90, 360) gives 270.
	 */
	public static float posMod(float v, int mod) {
		float r = v % mod;
		return r < 0 ? r + mod : r;
	}
}
