/*
 * Builds GLSL filter programs on top of TProgram. The static CODE_ helpers emit shader expressions
 * that convert between unit texture coordinates and pixel coordinates in canvas (C) and
 * canvas-view (A) space, optionally snapped to pixel centres. Subclasses bake these expressions
 * into their fragment molds. setResAlias fills the location and resolution uniforms that those
 * expressions read, and offsetLocationVars shifts canvas-space parameters. queuePasses adds the
 * program to the queue as a single pass.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.filters.helpers.FilterFunctions;
import com.solvelin.TextureEditor.filters.helpers.FilterPassQueue;
import com.solvelin.tengine.programs.TProgram;
import com.solvelin.tengine.programs.vars.TVariable;
import com.solvelin.tengine.programs.vars.uniforms.TUniformVec2;
import com.solvelin.tengine.programs.vars.uniforms.TUniformVec3;

import java.io.Serializable;

/**
 * Shader program of a filter. Holds the shader code and variables.
 */
public class FilterProgram extends TProgram implements Filter
{
	public static final long serialVersionUID = -3198041656587317534L;
	
	private static final String BASE_FRAGMENT_SHADER_MOLD = "" + //
			"varying vec2 v_coord_uu;\n" + //
			"\n" + //
			"void main() {\n" + //
			"    vec2 coordXC_uu = "+ CODE_coordXC_uu("v_coord_uu")+";\n" + //
			"    \n" + //
			"    gl_FragColor = texture2D(u_texture, v_coord_uu);\n" + //
			"}";
	
	/**
	 * These are the draw-time uniforms: canvas location, canvas resolution, canvas store
	 * resolution, their canvas-view (_a) counterparts, and the ratio vector. Both setResAlias
	 * overloads write every one of them.
	 */
	@DrawTime
	public TUniformVec2 u_loc_cc = new TUniformVec2();
	@DrawTime
	public TUniformVec2 u_res_c = new TUniformVec2();
	@DrawTime
	public TUniformVec2 u_storeRes_c = new TUniformVec2();
	@DrawTime
	public TUniformVec2 u_loc_ac = new TUniformVec2();
	@DrawTime
	public TUniformVec2 u_res_a = new TUniformVec2();
	@DrawTime
	public TUniformVec2 u_storeRes_a = new TUniformVec2();
	@DrawTime
	public TUniformVec3 u_resACR = new TUniformVec3();
	public TUniformVec2 u_origin_cc = new TUniformVec2(0, 0);
	
	protected static String CODE_coordFromA_u(String coordA_au) {
		return "({coord_au} / u_storeRes_a)".replace("{coord_au}", FilterFunctions.expr(coordA_au));
	}
	protected static String CODE_coordFromAc_uu(String coordA_ac) {
		// Removes the view origin u_loc_ac from an absolute canvas-view pixel position, then
		// divides by the view store resolution to get unit coordinates.
		return "(({coord_ac} - u_loc_ac) / u_storeRes_a)".replace("{coord_ac}", FilterFunctions.expr(coordA_ac));
	}
	protected static String CODE_coordFromC_u(String coordC_cu) {
		return "({coord_cu} / u_storeRes_c)".replace("{coord_cu}", FilterFunctions.expr(coordC_cu));
	}
	protected static String CODE_coordFromCc_uu(String coordC_cc) {
		return "(({coord_cc} - u_loc_cc) / u_storeRes_c)".replace("{coord_cc}", FilterFunctions.expr(coordC_cc));
	}
	/** XA */
	protected static String CODE_coordXA_ac(String coordXA_au) {
		return "(u_loc_ac + floor({coord_uu} * u_storeRes_a) + 0.5 /*XA*/)".replace("{coord_uu}", FilterFunctions.expr(coordXA_au));
	}
	/** XA */
	protected static String CODE_coordXA_au(String coordXA_au) {
		return "(floor({coord_uu} * u_storeRes_a) + 0.5 /*XA*/)".replace("{coord_uu}", FilterFunctions.expr(coordXA_au));
	}
	/** XA */
	protected static String CODE_coordXA_uu(String coordXA_uu) {
		return "((floor({coord_uu} * u_storeRes_a) + 0.5) / u_storeRes_a /*XA*/)".replace("{coord_uu}", FilterFunctions.expr(coordXA_uu));
	}
	/** XC */
	protected static String CODE_coordXC_cc(String coordXC_cc) {
		// Does the same snapping in canvas space plus u_loc_cc. For example, coord 0.3 with a
		// store width of 10 and an origin of 100 gives 100 + 3 + 0.5 = 103.5.
		return "(u_loc_cc + floor({coord_uu} * u_storeRes_c) + 0.5 /*XC*/)".replace("{coord_uu}", coordXC_cc);
	}
	protected static String CODE_coordXC_cu(String coordXC_cu) {
		return "(floor({coord_uu} * u_storeRes_c) + 0.5 /*XC*/)".replace("{coord_uu}", FilterFunctions.expr(coordXC_cu));
	}
	/** XC */
	protected static String CODE_coordXC_uu(String coordXC_uu) {
		// Snaps to a texel centre in unit space. For example, 0.3 with u_storeRes_c 10 gives
		// (floor(3) + 0.5) / 10 = 0.35, so every fragment inside one stored pixel samples the same
		// point.
		return "((floor({coord_uu} * u_storeRes_c) + 0.5) / u_storeRes_c /*XC*/)".replace("{coord_uu}", FilterFunctions.expr(coordXC_uu));
	}
	
	
	public FilterProgram(String vertexSrc, String fragmentShaderMold) {
		super(vertexSrc, fragmentShaderMold);
	}
	/**
	 * The pass-through vertex shader forwards a_coord_uu to the fragment stage. Each subclass in
	 * this package passes the same vertex source.
	 */
	public static FilterProgram createBase() {
		return new FilterProgram("" + //
				"varying vec2 v_coord_uu;\n" + //
				"\n" + //
				"void main() {\n" + //
				"    gl_Position = (u_vertexTransform * a_vertexPosition);\n" + //
				"    v_coord_uu = a_coord_uu;\n" + //
				"}", BASE_FRAGMENT_SHADER_MOLD);
	}
	
	@Override
	public void draw() {
		super.draw();
	}
	@Override
	public FilterProgram duplicate() {
		return (FilterProgram) super.duplicate();
	}
	
	/**
	 * Searches the mold text for the markers that the CODE_ helpers emit. XC is tested first, so a
	 * mold containing both markers reports CANVAS.
	 */
	public AliasingLevel getFragmentAliasingLevel() {
		if(fragmentMold.contains("/*XC*/"))
			return AliasingLevel.CANVAS;
		else if(fragmentMold.contains("/*XA*/"))
			return AliasingLevel.CANVAS_VIEW;
		else
			return AliasingLevel.NONE;
	}
	
	@Override
	public void offsetLocationVars(final float dx, final float dy) {
		// Only TUniformVec2 variables that are not draw-time and whose names end in _cc are moved
		// by (dx, dy) canvas pixels. Scalars and other vector types stay unchanged.
		for(TVariable var : getVars())
			if(!var.isDrawTime()
			&& var.getName().endsWith("_cc")
			&& var instanceof TUniformVec2) {
				TUniformVec2 varVec2 = ((TUniformVec2) var);
				varVec2.set(varVec2.getX() + dx, varVec2.getY() + dy);
			}
	}
	@Override
	public void queuePasses(FilterPassQueue fpq) {
		fpq.add(this);
	}
	/**
	 * Updates the most important vars, {@link #u_res_c}, {@link #u_storeRes_c}, {@link #u_loc_ac}, ...
	 */
	public void setResAlias(final float x_cc, final float y_cc, final float w, final float h) {
		u_loc_cc.set(x_cc, y_cc);
		u_res_c.set(w, h);
		
		/* Store resolution */
		u_storeRes_c.set(w, h);
		
		/* Canvas-view resolution */
		u_loc_ac.set(x_cc, y_cc);
		// Without scaling, the canvas-view values equal the canvas ones, so the two spaces
		// coincide.
		u_res_a.set(w, h);
		/* smaller versions of stores (for aliasing) */
		u_storeRes_a.set(w, h);
		
		/* Set u_resACR its simple - both resAR will be 1:1 for drawing on canvas and screen */
		u_resACR.set(1, 1, 1);
	}
	/**
	 * w and h are the canvas size and scaleW/scaleH are the store resolution. scaleC scales widths
	 * and scaleA scales heights. For example, w=1000, h=500, scaleC=scaleA=0.5 and x_cc=100 give
	 * u_res_a (500, 250), u_loc_ac.x = 100*500/1000 = 50, and u_resACR (0.5, 0.5, 0.5).
	 */
	public void setResAlias(final float x_cc, final float y_cc, final float w, final float h, final float scaleW, final float scaleH, final float scaleC, final float scaleA) {
		// These values are rounded to whole pixels, so the ratios in u_loc_ac and u_resACR use the
		// rounded sizes. A zero w or h makes those float divisions yield infinity or NaN rather
		// than throw.
		final float aliasW = Math.round(w * scaleC);
		final float aliasH = Math.round(h * scaleA);
		final float aliasScaledW = Math.round(scaleW * scaleC);
		final float aliasScaledH = Math.round(scaleH * scaleA);
		
		u_loc_cc.set(x_cc, y_cc);
		u_res_c.set(w, h);
		
		/* Store resolution */
		u_storeRes_c.set(scaleW, scaleH);
		
		/* Canvas-view resolution */
		u_loc_ac.set(x_cc * aliasW / w, y_cc * aliasH / h);
		u_res_a.set(aliasW, aliasH);
		/* smaller versions of stores (for aliasing) */
		u_storeRes_a.set(aliasScaledW, aliasScaledH);
		
		// The third component is the geometric mean of the two scale factors.
		u_resACR.set(aliasW / w, aliasH / h, (float) Math.sqrt(scaleC * scaleA));
	}
	
	public enum AliasingLevel {
		NONE,
		CANVAS,
		CANVAS_VIEW
	}
	/**
	 * A serializable factory that builds a filter for a crop rectangle. Preset classes in this
	 * package hand anonymous subclasses of it to Filter.PresetBase.
	 */
	public static abstract class FilterGenerator<F> implements Serializable {
		private static final long serialVersionUID = 652967256267467212L;
		
		public abstract F generate(Rect cropRect);
	}
	
	public interface LabeledIdEnum {		
		int getId();
		int getLabelRes();
	}
}
