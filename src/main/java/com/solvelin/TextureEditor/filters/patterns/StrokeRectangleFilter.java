/*
 * Filter drawing a rectangle outline: a fragment whose coordinate lies within u_strokeSize_u of
 * any edge of the unit square gets the stroke colour, otherwise the fill colour. Colours come from
 * setColors and sizes from setStrokeSize.
 */
package com.solvelin.TextureEditor.filters.patterns;

import com.solvelin.TextureEditor.filters.FilterProgram;
import com.solvelin.tengine.programs.vars.uniforms.TUniformVec2;
import com.solvelin.tengine.programs.vars.uniforms.TUniformVec4;

public class StrokeRectangleFilter extends FilterProgram {
	
	private static final long serialVersionUID = 8866912245832099152L;
	
	
	private final static String FRAGMENT_SHADER_MOLD =
    		  "" + "varying vec2 v_coord_uu;\n"
            + "" + "\n"
            + "" + "void main() {\n"
            + "" + "    gl_FragColor = ("+ "v_coord_uu" + ".x < " + "u_strokeSize_u" + ".x || " + "v_coord_uu" + ".x > 1.0 - " + "u_strokeSize_u" + ".x\n"
            + "" + "                 || " + "v_coord_uu" + ".y < " + "u_strokeSize_u" + ".y || " + "v_coord_uu" + ".y > 1.0 - " + "u_strokeSize_u" + ".y\n"
            + "" + "                  ? " + "u_strokeColor" + " : " + "u_fillColor" + ");\n"
            + "" + "}\n";


	private TUniformVec4 u_fillColor = new TUniformVec4();
	private TUniformVec4 u_strokeColor = new TUniformVec4();

	/**
	 * At the default 0.5 per axis, any x or y off exactly 0.5 is stroke, so nearly the whole
	 * output is stroke colour until setStrokeSize is called.
	 */
	private TUniformVec2 u_strokeSize_u = new TUniformVec2(0.5f, 0.5f);
	
	
	public StrokeRectangleFilter() {

		super("varying vec2 v_coord_uu;\n\nvoid main() {\n    gl_Position = (u_vertexTransform * a_vertexPosition);\n    v_coord_uu = a_coord_uu;\n}",
				FRAGMENT_SHADER_MOLD);
		
	}
	
	@Override
	public void draw() {
		
		setResAlias(0, 0, 0, 0);
		
		super.draw();
		
	}
	
	
	public void setColors(int fill, int stroke) {
		u_fillColor.set(fill);
		u_strokeColor.set(stroke);
	}
	

	public void setStrokeSize(float x, float y) {
		u_strokeSize_u.set(x, y);
	}
	

}
