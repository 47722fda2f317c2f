/*
 * Blurs by merging repeated copies of the image, each shifted by one small step of a combined
 * move, rotation and zoom, through TransformedMergeFilter. The constructor stores the four motion
 * values as uniforms. _updateMatrix derives the iteration count from the largest displacement, in
 * the units of u_res_c, that any of the three motions produces. It then builds a per-step matrix
 * holding the total motion divided evenly across those iterations and hands it over with
 * _setMatrix.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Matrix;
import android.graphics.Rect;

import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.filters.abstracts.TransformedMergeFilter;
import com.solvelin.appsupport.helper.MH;
import com.solvelin.tengine.programs.vars.uniforms.TUniformFloat;

public class MotionBlurFilter extends TransformedMergeFilter
{

	public static final long serialVersionUID = -3164230317760443953L;
	public TUniformFloat u_moveAngleDeg = new TUniformFloat();
	public TUniformFloat u_moveDistance_c = new TUniformFloat();
	public TUniformFloat u_zoom = new TUniformFloat();
	public TUniformFloat u_rotationDeg = new TUniformFloat();


	MotionBlurFilter()
	{
		super();
	}

	/**
	 * @param moveAngleDeg in degrees
	 */
	public MotionBlurFilter(float moveDistance_c, float moveAngleDeg, float zoom, float rotationDeg)
	{
		super(null, true, 1f, 0f, 1);

		u_moveAngleDeg.set(moveAngleDeg);
		u_moveDistance_c.set(moveDistance_c);
		u_zoom.set(zoom);
		u_rotationDeg.set(rotationDeg);
	}

	@Override
	protected void _updateMatrix()
	{
		// s is the longer side and d is half the diagonal, the farthest a point sits from the
		// centre.
		float w = u_res_c.getX();
		float h = u_res_c.getY();
		float s = Math.max(w, h);
		float d = (float) Math.sqrt(w * w + h * h) / 2;

		float md = u_moveDistance_c.get();
		float rd = MH.radFromDeg(u_rotationDeg.get());
		float z = (float) Math.exp(u_zoom.get());
		// Rotation moves a corner by about |rd|*d, and zoom moves the far edge by |z-1|*s/2. For w
		// = 300 and h = 400, d = 250; with md = 20 and no rotation or zoom, maxPxls = 10, giving
		// 10 iterations.
		float maxPxls = Math.max(Math.max(md / 2, Math.abs(rd) * d), Math.abs(z - 1) * s / 2);

		// iterations needed to blend
		int iterations = MH.clamp((int) maxPxls, 1, 50);
		u_iterations.set(iterations);

		// zoom offset
		z = (float) Math.exp(u_zoom.get() / iterations);

		// translation offset, relative to half the diagonal
		float dx = (float) (md * Math.cos(MH.radFromDeg(u_moveAngleDeg.get())) / d) / iterations;
		float dy = (float) (md * Math.sin(MH.radFromDeg(u_moveAngleDeg.get())) / d) / iterations;

		// rotation offset
		float rotDeg = u_rotationDeg.get() / iterations;

		// Translating by -0.5 first makes rotation and zoom pivot about the centre (0.5, 0.5) of
		// normalised coordinates. The last translation both undoes that shift and adds the
		// per-step move; postRotate takes degrees, which is why rotDeg is not converted.
		Matrix m = new Matrix();
		m.postTranslate(-.5f, -.5f);
		m.postRotate(rotDeg);
		m.postScale(z, z);
		m.postTranslate(dx + .5f, dy + .5f);
		_setMatrix(m);
	}


	/**
	 * The generator ignores destRect_u and builds a new filter from the captured motion values.
	 */
	public static class Preset extends Filter.PresetBase<MotionBlurFilter>
	{
		public static final long serialVersionUID = 5216210363174695066L;

		public Preset(int childIfVisible, String name, final float moveDistance_c, final float moveAngleDeg, final float zoom, final float rotationDeg)
		{
			super(childIfVisible, name, new FilterProgram.FilterGenerator<MotionBlurFilter>()
			{
				private static final long serialVersionUID = -8794745537167556365L;

				@Override
				public MotionBlurFilter generate(Rect destRect_u)
				{
					return new MotionBlurFilter(moveDistance_c, moveAngleDeg, zoom, rotationDeg);
				}
			});
		}
	}
}
