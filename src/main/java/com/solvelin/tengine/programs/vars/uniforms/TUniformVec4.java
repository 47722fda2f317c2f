/*
 * Wraps a TVec4 and uploads its four floats as a vec4 uniform with glUniform4fv, one vector per
 * call. get returns the live TVec4, so changes made through it are sent on the next use, while
 * duplicate makes a separate TVec4.
 */
package com.solvelin.tengine.programs.vars.uniforms;

import com.solvelin.tengine.context.TContextShare;
import com.solvelin.tengine.data.TVec4;
import com.solvelin.tengine.gl.XGL;
import com.solvelin.tengine.programs.vars.TVariable;

public class TUniformVec4 extends TUniform {

	private static final long serialVersionUID = 821522582871059854L;
	protected TVec4 value = new TVec4();


	public TUniformVec4() {
	}

	public TUniformVec4(int color) {
		set(color);
	}

	/**
	 * Adopts the given instance as is, with no copy.
	 */
	protected TUniformVec4(TVec4 values) {
		this.value = values;
	}

	@Override
	public TVariable duplicate() {
		return new TUniformVec4(value.duplicate());
	}

	public TVec4 get() {
		return value;
	}

	public int getAsColor() {
		return value.getAsColor();
	}

	@Override
	public String getType() {
		return "vec4";
	}

	@Override
	public int hashCode() {
		return value.hashCode();
	}

	public void set(int color) {
		value.set(color);
	}

	@Override
	public void use(TContextShare context) {
		Integer location = locationGPUIDs.get(context);
		if (location == -1) return;

		// A count of 1 sends one vec4 read from offset 0 of the array.
		XGL.glUniform4fv(location, 1, value.get(), 0);
	}

}
