/*
 * Shader filter drawing a two-colour checkerboard: the vertex stage passes a_coord_uu through as
 * v_coord_uu, and the fragment stage picks a colour per pixel from that coordinate and
 * u_squareSize. The setters only update uniform values.
 */
package com.solvelin.TextureEditor.filters.patterns;

import com.solvelin.TextureEditor.filters.FilterProgram;
import com.solvelin.tengine.programs.vars.uniforms.TUniformVec2;
import com.solvelin.tengine.programs.vars.uniforms.TUniformVec4;

public class CheckersFilter extends FilterProgram {
	
	private static final long serialVersionUID = 8074740012087141420L;


	private final static String FRAGMENT_SHADER_MOLD =
    		  "" + "varying vec2 v_coord_uu;\n"
            + "" + "\n"
            + "" + "void main() {\n"
            + "" + "    vec2 m = mod(" + "v_coord_uu" + ", " + "u_squareSize * 2.0);\n"
            + "" + "    gl_FragColor = (m.x < " + "u_squareSize.x && m.y < " + "u_squareSize.y\n"
            + "" + "                 || m.x >= " + "u_squareSize.x && m.y >= " + "u_squareSize.y\n"
            + "" + "                 ? " + "u_color1 : " + "u_color2);\n"
            + "" + "}\n";

	
	private TUniformVec4 u_color1 = new TUniformVec4();
	private TUniformVec4 u_color2 = new TUniformVec4();
	
	private TUniformVec2 u_squareSize = new TUniformVec2();
	
	
	public CheckersFilter(int color1, int color2, float squareSizeX, float squareSizeY) {
		
		super("varying vec2 v_coord_uu;\n\nvoid main() {\n    gl_Position = (u_vertexTransform * a_vertexPosition);\n    v_coord_uu = a_coord_uu;\n}",
				FRAGMENT_SHADER_MOLD);
		
        setColor1(color1);
        setColor2(color2);
		setSquareSize(squareSizeX, squareSizeY);
	}
	
	
	@Override
	public AliasingLevel getFragmentAliasingLevel() {
		// Returning CANVAS_VIEW rather than NONE keeps normalize from appending a base pass for
		// aliasing alone when this is the last pass.
		return AliasingLevel.CANVAS_VIEW;
	}
	
	
	public void setColor1(int color) {
		u_color1.set(color);
	}

	public void setColor2(int color) {
		u_color2.set(color);
	}

	public void setSquareSize(float x, float y) {
		u_squareSize.set(x, y);
	}

}
