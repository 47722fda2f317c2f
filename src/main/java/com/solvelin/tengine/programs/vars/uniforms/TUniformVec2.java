/*
 * Holds two floats and uploads them as a GLSL vec2 uniform with glUniform2f when use is called for
 * a context. Every setter writes straight into x and y, so the next use call sends the latest
 * values, and duplicate gives an independent copy.
 */
package com.solvelin.tengine.programs.vars.uniforms;

import android.graphics.PointF;

import com.solvelin.appsupport.helper.OH;
import com.solvelin.tengine.context.TContextShare;
import com.solvelin.tengine.gl.XGL;
import com.solvelin.tengine.programs.vars.TVariable;

public class TUniformVec2 extends TUniform {

	private static final long serialVersionUID = -7536929367636392292L;

	protected float x, y;


	public TUniformVec2() {
	}

	public TUniformVec2(float x, float y) {
		set(x, y);
	}

	@Override
	public TVariable duplicate() {
		return new TUniformVec2(x, y);
	}

	@Override
	public boolean equals(Object o) {
		return (o instanceof TUniformVec2)
				&& ((TUniformVec2) o).x == x && ((TUniformVec2) o).y == y;
	}

	/**
	 * Multiplies the two components, e.g. (4, 3) gives 12.
	 */
	public float getArea() {
		return x * y;
	}

	public float getMax() {
		return Math.max(x, y);
	}

	public PointF getPointF() {
		return new PointF(x, y);
	}

	@Override
	public String getType() {
		return "vec2";
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	@Override
	public int hashCode() {
		// Combines the per-component hashes, so two vectors whose x and y compare equal also hash
		// the same, as equals needs.
		return OH.hash(OH.hash(x), OH.hash(y));
	}

	public void set(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public void set(PointF pointF) {
		set(pointF.x, pointF.y);
	}

	public void set(TUniformVec2 uVec2) {
		this.x = uVec2.x;
		this.y = uVec2.y;
	}

	/**
	 * Reads only cells 0 and 1, so any further cells are ignored.
	 */
	public void set(float[] xy) {
		set(xy[0], xy[1]);
	}

	@Override
	public String toString() {
		return OH.format(this, "%s, x,y=%.2f,%.2f",
				_nameInfo(), x, y);
	}

	@Override
	public void use(TContextShare context) {
		Integer location = locationGPUIDs.get(context);
		// A location of -1 means this context's program has no slot for the uniform, so nothing is
		// uploaded.
		if (location == -1) return;

		XGL.glUniform2f(location, x, y);
	}

	public void setX(float x) {
		this.x = x;
	}

	public void setY(float y) {
		this.y = y;
	}

}
