/*
 * Filter filling its whole output with one uniform colour; the colour is stored in and read back
 * from a uniform, and duplicate copies fields onto an instance made by the private constructor.
 */
package com.solvelin.TextureEditor.filters.patterns;

import com.solvelin.TextureEditor.filters.FilterProgram;
import com.solvelin.tengine.programs.vars.uniforms.TUniformVec4;

public class ColorFilter extends FilterProgram {
	
	private static final long serialVersionUID = -5169406088286463859L;

	
	private final static String FRAGMENT_SHADER_MOLD =
    		  "" + "void main() {\n"
            + "" + "    gl_FragColor = " + "u_color;\n"
            + "" + "}\n";
	

	private TUniformVec4 u_color = new TUniformVec4(); 
	
	
	/**
	 * Builds the program without a colour; duplicate uses it and the field copy supplies the
	 * colour.
	 */
	private ColorFilter() {
		
		super("varying vec2 v_coord_uu;\n\nvoid main() {\n    gl_Position = (u_vertexTransform * a_vertexPosition);\n    v_coord_uu = a_coord_uu;\n}",
				FRAGMENT_SHADER_MOLD);
		
	}

	
	public ColorFilter(int color) {
		
		this();
		
        setColor(color);
		
	}
	
	@Override
	public AliasingLevel getFragmentAliasingLevel() {
		return AliasingLevel.CANVAS_VIEW;
	}
	
	
	public int getColor() {
		return u_color.getAsColor();
	}
	
	public void setColor(int color) {
		u_color.set(color);
	}


	@Override
	public void draw() {
		
		setResAlias(0, 0, 0, 0);
		
		super.draw();
		
	}
	
	
	@Override
	public FilterProgram duplicate() {
		return _duplicateFieldsTo(new ColorFilter());
	}
	

}
