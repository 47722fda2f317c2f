package com.solvelin.tengine.programs.vars.uniforms;

import com.solvelin.tengine.context.TContextShare;
import com.solvelin.tengine.gl.XGL;
import com.solvelin.tengine.programs.vars.TVariable;
import com.zalvotec.helpers.Arr;

import java.util.Arrays;

/**
 * A {@link TUniform} containing matrix of 4 values in column-major order.<br>
 * 
 * Valid in both vertex and fragment shaders as type "mat2".<br>
 */
public class TUniformMat2 extends TUniform {

	public static final long serialVersionUID = -6509287377124231509L;
	/** How many float array cells the matrix has internally */
	public static final int COMPONENTS = 4;



	protected float[] matrix;


	public TUniformMat2() {
	}

	/**
	 * The array is kept by reference, so later caller changes reach the GPU on the next use(). It
	 * should hold 4 floats in column-major order.
	 */
	public TUniformMat2(float[] matrix) {
		this.matrix = matrix;
	}

	@Override
	public TVariable duplicate() {
		// Deep copy, so the duplicate and the original never share one array. A null matrix stays
		// null here and becomes identity only in use().
		return new TUniformMat2(matrix != null ? Arr.copy(matrix) : null);
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof TUniformMat2)
			return Arrays.equals(((TUniformMat2) o).matrix, matrix);

		return false;
	}

	/** @return reference to internally stored matrix */
	public float[] get() {
		return matrix;
	}

	@Override
	public String getType() {
		return "mat2";
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(matrix);
	}

	/** Copies matrix from given TUniformMat2. Note: copying is better than accessing ({@link #get()}) inner reference.*/
	public void set(TUniformMat2 mat) {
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

		// A null matrix uploads the identity. That array is then kept, so get() returns it
		// afterwards.
		if (matrix == null)
			matrix = new float[] {1, 0, 0, 1};

		// matrix: location=index to which values are applied, count=how many matrices to use from array (use always 1), transpose (must be false), fv=direct float[] array copy, offset 
		XGL.glUniformMatrix2fv(location, 1, false, matrix, 0);
	}

}
