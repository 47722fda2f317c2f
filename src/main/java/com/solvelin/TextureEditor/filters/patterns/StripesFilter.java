/*
 * Filter drawing diagonal stripes in two colours; the fragment stage converts the coordinate with
 * CODE_coordXA_au and scales u_stripeSize_c by u_resACR.z before testing. The setters are private,
 * so values are fixed at construction.
 */
package com.solvelin.TextureEditor.filters.patterns;

import com.solvelin.TextureEditor.filters.FilterProgram;
import com.solvelin.tengine.programs.vars.uniforms.TUniformFloat;
import com.solvelin.tengine.programs.vars.uniforms.TUniformVec4;

public class StripesFilter extends FilterProgram {
	
	private static final long serialVersionUID = -32794862619926766L;


	private final static String FRAGMENT_SHADER_MOLD =
    		  "" + "varying vec2 v_coord_uu;\n"
            + "" + "\n"
            + "" + "void main() {\n"
            + "" + "    vec2 " + "coordXA_au" + " = "  + CODE_coordXA_au("v_coord_uu") + ";\n"
            + "" + "    float " + "u_stripeSize_a" + " = " + "u_stripeSize_c" + " * " + "u_resACR.z" + ";\n"
            + "" + "    \n"
            + "" + "    float m = mod(" + "coordXA_au" + ".x + " + "coordXA_au" + ".y" + ", " + "u_stripeSize_a" + " * 2.0);\n"
            + "" + "    gl_FragColor = (m < " + "u_stripeSize_a" + " ? " + "u_color1" + " : "+ "u_color2" + ");\n"
            + "" + "}\n";

	
	private TUniformVec4 u_color1 = new TUniformVec4();
	private TUniformVec4 u_color2 = new TUniformVec4();
	
	private TUniformFloat u_stripeSize_c = new TUniformFloat();
	
	
	public StripesFilter(int color1, int color2, float stripeSize) {
		
		super("varying vec2 v_coord_uu;\n\nvoid main() {\n    gl_Position = (u_vertexTransform * a_vertexPosition);\n    v_coord_uu = a_coord_uu;\n}",
				FRAGMENT_SHADER_MOLD);
		
        setColor1(color1);
        setColor2(color2);
        setStripeSize(stripeSize);
	}
	
	
	private void setColor1(int color) {
		u_color1.set(color);
	}

	private void setColor2(int color) {
		u_color2.set(color);
	}

	private void setStripeSize(float size) {
		u_stripeSize_c.set(size);
	}

}
