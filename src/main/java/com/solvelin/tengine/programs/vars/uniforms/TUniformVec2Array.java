/*
 * Keeps x,y pairs interleaved in one flat float array and uploads them as a vec2 array uniform
 * with glUniform2fv. The element count sent to GL comes from getSize, which halves the array
 * length. set stores the caller's array by reference, so later changes to it reach the GPU on the
 * next use call, while duplicate copies the array. values starts as an empty array, and getSize,
 * equals, hashCode and toString all read it without a null check.
 */
package com.solvelin.tengine.programs.vars.uniforms;

import com.solvelin.appsupport.helper.OH;
import com.solvelin.tengine.context.TContextShare;
import com.solvelin.tengine.context.TEgl;
import com.solvelin.tengine.gl.XGL;
import com.solvelin.tengine.programs.vars.TVariable;
import com.zalvotec.helpers.Arr;

import java.util.Arrays;

@Deprecated
public class TUniformVec2Array extends TUniformArray {

	private static final int COMPONENTS_SIZE = 2;
	public static final long serialVersionUID = 422282418319334077L;

	protected float[] values;


	public TUniformVec2Array() {
		values = new float[0]; // NEVER SET NULL WITHOUT CHANGING OTHERS
	}

	private TUniformVec2Array(float[] values) {
		this();
		set(values);
	}

	@Override
	public TVariable duplicate() {
		return new TUniformVec2Array(Arr.copy(values));
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) return true;
		if (o instanceof TUniformVec2Array)
			return Arrays.equals(((TUniformVec2Array) o).values, values);
		else
			return false;
	}

	/** @return direct array ref */
	public float[] get() {
		return values;
	}

	@Override
	public int getSize() {
		// Integer division drops an unpaired trailing float, e.g. 5 floats give 2 vectors.
		return values.length / COMPONENTS_SIZE;
	}

	@Override
	public String getType() {
		return "vec2";
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(values);
	}

	/** Array is NOT copied, only leaves reference !!! */
	public void set(float[] array) {
		// The limit is compared with the raw float count, not the vector count, so 2*N floats must
		// not exceed MAX_FRAGMENT_UNIFORM_VECTORS.
		if (array.length > TEgl.MAX_FRAGMENT_UNIFORM_VECTORS)
			throw new IllegalArgumentException("Given array length > MAX_FRAGMENT_UNIFORM_VECTORS");
		this.values = array;
	}

	@Override
	public String toString() {
		return OH.format(this, "%s, values=%s",
				_nameInfo(), Arrays.toString(values));
	}

	@Override
	public void use(TContextShare context) {
		Integer locationId = locationGPUIDs.get(context);
		if (locationId == -1) return;
		// GL reads getSize()*2 floats starting at offset 0.
		XGL.glUniform2fv(locationId, getSize(), values, 0);
	}

}
