package com.solvelin.tengine.programs.vars.uniforms;

import android.graphics.Matrix;

import com.solvelin.tengine.context.TContextShare;
import com.solvelin.tengine.gl.XGL;
import com.solvelin.tengine.programs.vars.TVariable;
import com.zalvotec.helpers.Arr;

import java.util.Arrays;

/**
 * A {@link TUniform} containing matrix of 9 values in column-major order.<br>
 * 
 * Valid in both vertex and fragment shaders as type "mat3".<br>
 */
public class TUniformMat3 extends TUniform {

	public static final long serialVersionUID = 9046499680913752584L;
	/** How many float array cells the matrix has internally */
	public static final int COMPONENTS = 9;



	protected float[] matrix;


	public TUniformMat3() {
	}

	public TUniformMat3(float[] matrix) {
		this.matrix = matrix;
	}

	@Override
	public TVariable duplicate() {
		// Deep copy, so the duplicate and the original never share one array. A null matrix stays
		// null.
		return new TUniformMat3(matrix != null ? Arr.copy(matrix) : null);
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof TUniformMat3)
			return Arrays.equals(((TUniformMat3) o).matrix, matrix);

		return false;
	}

	/** @return reference to internally stored matrix */
	public float[] get() {
		return matrix;
	}

	/** Creates new object on EVERY call. May be better to call once */
	public Matrix getAsMatrix() {
		Matrix m = new Matrix();
		m.setValues(matrix);
		return m;
	}

	@Override
	public String getType() {
		return "mat3";
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(matrix);
	}

	/** Copies values from given matrix (transposed) */
	public void set(Matrix m) {
		// Reuses an existing array, so a reference obtained from get() or passed to set(float[])
		// sees the new values.
		if (matrix == null)
			matrix = new float[COMPONENTS];
		m.getValues(matrix); 
		transpose(matrix); // Matrix (Android) uses different internal array order than GL
	}

	/** Copies matrix from given TUniformMat3. Note: copying is better than accessing ({@link #get()}) inner reference.*/
	public void set(TUniformMat3 mat) {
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
			matrix = new float[] {1, 0, 0,
					0, 1, 0,
					0, 0, 1};

		// matrix: location=index to which values are applied, count=how many matrices to use from array (use always 1), transpose (must be false), fv=direct float[] array copy, offset 
		XGL.glUniformMatrix3fv(location, 1, false, matrix, 0);
	}

	/**
	 * Transposes a 3x3 array of at least 9 floats in place by swapping the off-diagonal pairs
	 * (1,3), (2,6) and (5,7). Example: {a,b,c,d,e,f,g,h,i} becomes {a,d,g,b,e,h,c,f,i}.
	 */
	public static void transpose(float[] m) {
		float tmp = m[1];
		m[1] = m[3];
		m[3] = tmp;

		tmp = m[2];
		m[2] = m[6];
		m[6] = tmp;

		tmp = m[5];
		m[5] = m[7];
		m[7] = tmp;
	}

}
