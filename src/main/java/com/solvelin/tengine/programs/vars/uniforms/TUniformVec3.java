/*
 * Holds three floats, often an RGB color, and uploads them as a vec3 uniform with glUniform3f.
 * Color ints are turned into 0..1 channels on set, with alpha dropped, and turned back into opaque
 * colors by getAsColor. Setters only store values, and the upload happens later, when use runs for
 * a context whose location is not -1.
 */
package com.solvelin.tengine.programs.vars.uniforms;

import android.graphics.Color;

import com.solvelin.appsupport.helper.OH;
import com.solvelin.tengine.context.TContextShare;
import com.solvelin.tengine.gl.XGL;
import com.solvelin.tengine.programs.vars.TVariable;

public class TUniformVec3 extends TUniform {

	private static final long serialVersionUID = 6472041032800297071L;

	protected float x, y, z;


	public TUniformVec3() {
	}

	public TUniformVec3(float x, float y, float z) {
		set(x, y, z);
	}

	public TUniformVec3(int color) {
		set(color);
	}

	@Override
	public TVariable duplicate() {
		return new TUniformVec3(x, y, z);
	}

	@Override
	public boolean equals(Object o) {
		return (o instanceof TUniformVec3) && ((TUniformVec3) o).x == x && ((TUniformVec3) o).y == y && ((TUniformVec3) o).z == z;
	}

	public int getAsColor() {
		// Each channel is scaled by 255 and truncated, e.g. 0.5 gives 127.5 and then 127, and
		// alpha is always 255.
		return Color.argb(255,
				(int) (x * 255), (int) (y * 255), (int) (z * 255));
	}

	@Override
	public String getType() {
		return "vec3";
	}

	@Override
	public int hashCode() {
		// Folds the three component hashes into one, so vectors that are equal under equals hash
		// the same.
		return OH.hash(OH.hash(x), OH.hash(y), OH.hash(z));
	}

	public void set(float color_x, float color_y, float color_z) {
		this.x = color_x;
		this.y = color_y;
		this.z = color_z;
	}

	/** @param color color int; only its red, green and blue channels are used */
	public void set(int color) {
		// Each 0..255 channel is divided by 255, e.g. red 51 gives 0.2 and 255 gives 1.0.
		this.x = Color.red(color) / 255.F;
		this.y = Color.green(color) / 255.F;
		this.z = Color.blue(color) / 255.F;
	}

	public void set(TUniformVec3 uVec3) {
		this.x = uVec3.x;
		this.y = uVec3.y;
		this.z = uVec3.z;
	}

	@Override
	public String toString() {
		return OH.format(this, "%s, x,y,z=%.2f,%.2f,%.2f",
				_nameInfo(), x, y, z);
	}

	@Override
	public void use(TContextShare context) {
		Integer location = locationGPUIDs.get(context);
		// -1 marks no location in this context's program, so the upload is skipped.
		if (location == -1) return;

		XGL.glUniform3f(location, x, y, z);
	}

}
