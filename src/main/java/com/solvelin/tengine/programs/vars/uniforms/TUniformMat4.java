package com.solvelin.tengine.programs.vars.uniforms;

import android.opengl.Matrix;

import com.solvelin.tengine.context.TContextShare;
import com.solvelin.tengine.gl.XGL;
import com.solvelin.tengine.programs.vars.TVariable;
import com.zalvotec.helpers.Arr;

import java.util.Arrays;

/**
 * A {@link TUniform} containing matrix of 16 values in column-major order.<br>
 * 
 * Valid in both vertex and fragment shaders as type "mat4".<br>
 */
public class TUniformMat4 extends TUniform {

	public static final long serialVersionUID = 4400462089599136119L;
	/** How many float array cells the matrix has internally */
	public static final int COMPONENTS = 16;



	protected float[] matrix;


	public TUniformMat4() {
	}

	/**
	 * The array is kept by reference, not copied. It should hold 16 floats in column-major order.
	 */
	public TUniformMat4(float[] matrix) {
		this.matrix = matrix;
	}

	@Override
	public TVariable duplicate() {
		// Deep copy, so the duplicate and the original never share one array. A null matrix stays
		// null until use().
		return new TUniformMat4(matrix != null ? Arr.copy(matrix) : null);
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof TUniformMat4)
			return Arrays.equals(((TUniformMat4) o).matrix, matrix);

		return false;
	}

	/** @return reference to internally stored matrix */
	public float[] get() {
		return matrix;
	}

	@Override
	public String getType() {
		return "mat4";
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(matrix);
	}

	/** Copies matrix from given TUniformMat4. Note: copying is better than accessing ({@link #get()}) inner reference.*/
	public void set(TUniformMat4 mat) {
		this.matrix = Arr.copy(mat.matrix);
	}

	/** Given matrix is NOT copied (is referenced) */
	public void set(float[] matrix) {
		this.matrix = matrix;
	}

	@Override
	public void use(TContextShare context) {
		int location = locationGPUIDs.get(context);
		if (location == -1) return;

		if (matrix == null)
			Matrix.setIdentityM(matrix = new float[16], 0);

		// matrix: location=index to which values are applied, count=how many matrices to use from array (use always 1), transpose (must be false), mat4fv=direct float[] array copy, offset 
		XGL.glUniformMatrix4fv(location, 1, false, matrix, 0);
	}

}
