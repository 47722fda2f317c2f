/*
 * Draws a rectangle whose far edges lie at u_res_a, with an optional stroke and optional
 * elliptical rounded corners. The fragment shader takes one of three paths, in order. Pixels
 * inside a corner square get ellipse coverage and return, but only when both roundness components
 * are positive. Other pixels get a blend of stroke and fill when a stroke is set, and the rest get
 * plain fill. Every path premultiplies rgb by alpha.
 */
package com.solvelin.TextureEditor.filters.shapes;

import com.solvelin.TextureEditor.filters.shapes.abstracts.ShapeFilter;
import com.solvelin.tengine.programs.vars.uniforms.TUniformFloat;
import com.solvelin.tengine.programs.vars.uniforms.TUniformVec2;
import com.solvelin.tengine.programs.vars.uniforms.TUniformVec4;

public class RectangleShapeFilter extends ShapeFilter {
    
    private static final long serialVersionUID = 8866712245839099152L;
    
    /**
     * The ellipse is used only where a horizontal and a vertical corner flag are both set. cox is
     * 0 on the left and u_res_a.x minus twice the roundness on the right, and adding the roundness
     * then puts the ellipse center that far from the edge: with width 100 and roundness 10, the
     * right center sits at x 90. The straight-edge path takes alpha from the color blend rather
     * than from a coverage value. With stroke 3, x 1 gives pure stroke color and x 3 gives an even
     * mix.
     */
    private static final String FRAGMENT_SHADER_MOLD =
        
        "varying vec2 v_coord_uu;\n" +
            
            "float ellipseWeight(vec2 coord, vec2 radii) {\n" +
            
            "    if (min(radii.x, radii.y) < -0.5) return 0.0;\n" +
            "    if (distance(coord, vec2(0.0)) < 0.5) return 1.0;\n" +
            
            "    \n" +
            
            "    float k = length(coord / radii) - 1.0;\n" +
            "    float o = k * length(coord);\n" +
            "    return clamp(0.5 - o, 0.0, 1.0);\n" +
            "}\n" +
            
            "\n" +
            
            "void main() {\n" +
            "    vec2 coordXA_au = " + CODE_coordXA_au("v_coord_uu") + ";\n" +
            
            "    \n" +
            "    float strokeSize_a = u_strokeSize_c * u_resACR.z;\n" +
            "    \n" +
            
            "    // draw rectangle with stroke and rounded corners\n" +
            "    if (u_roundnessSize_c.x > 0.0 && u_roundnessSize_c.y > 0.0) {\n" +
            "        vec2 roundnessSize_a = u_roundnessSize_c * u_resACR.z;\n" +
            "        bool cL = (coordXA_au.x <             roundnessSize_a.x);\n" +
            "        bool cT = (coordXA_au.y <             roundnessSize_a.y);\n" +
            "        bool cR = (coordXA_au.x > u_res_a.x - roundnessSize_a.x);\n" +
            "        bool cB = (coordXA_au.y > u_res_a.y - roundnessSize_a.y);\n" +
            
            "        if ((cL || cR) && (cT || cB)) {\n" +
            "            float cox = (cL ? 0.0 : u_res_a.x - roundnessSize_a.x * 2.0);\n" +
            "            float coy = (cT ? 0.0 : u_res_a.y - roundnessSize_a.y * 2.0);\n" +
            
            "            vec2 cornerCoord_ao = coordXA_au - vec2(cox, coy) - roundnessSize_a;\n" +
            
            "            float iw = ellipseWeight(cornerCoord_ao, roundnessSize_a - strokeSize_a);\n" +
            "            float ow = ellipseWeight(cornerCoord_ao, roundnessSize_a);\n" +
            
            "            vec4 c = mix(u_strokeColor, u_fillColor, iw);\n" +
            "            gl_FragColor.rgb = c.rgb;\n" +
            "            gl_FragColor.a = mix(0.0, c.a, ow);\n" +
            "            gl_FragColor.rgb *= gl_FragColor.a;\n" +
            
            "            return;\n" +
            "        }\n" +
            "    }\n" +
            "    \n" +
            
            "    // draw rectangle with stroke\n" +
            "    if (u_strokeSize_c > 0.0) {" +
            
            "        float wX0 = clamp(0.5 + (             coordXA_au.x  - strokeSize_a), 0.0, 1.0);\n" +
            "        float wX1 = clamp(0.5 + ((u_res_a.x - coordXA_au.x) - strokeSize_a), 0.0, 1.0);\n" +
            "        float wY0 = clamp(0.5 + (             coordXA_au.y  - strokeSize_a), 0.0, 1.0);\n" +
            "        float wY1 = clamp(0.5 + ((u_res_a.y - coordXA_au.y) - strokeSize_a), 0.0, 1.0);\n" +
            "        \n" +
            
            "        float w = min(min(wX0, wX1), min(wY0, wY1));\n" +
            "        gl_FragColor = mix(u_strokeColor, u_fillColor, w);\n" +
            "        gl_FragColor.rgb *= gl_FragColor.a;\n" +
            
            "        return;\n" +
            "    }\n" +
            "    \n" +
            
            "    // draw rectangle\n" +
            "    gl_FragColor = u_fillColor;\n" +
            "    gl_FragColor.rgb *= gl_FragColor.a;\n" +
            
            "}\n";
    
    /*
        Data
    */
    
    private TUniformVec4 u_fillColor = new TUniformVec4();
    /**
     * The fill color, stroke color and stroke size are reachable only through the setters, unlike
     * u_roundnessSize_c.
     */
    private TUniformVec4 u_strokeColor = new TUniformVec4();
    private TUniformFloat u_strokeSize_c = new TUniformFloat();
    
    /**
     * Corner radii per axis in the caller's units, scaled by u_resACR.z in the shader. Rounding
     * applies only while both components are above 0.
     */
    public TUniformVec2 u_roundnessSize_c = new TUniformVec2();
    
    /*
        Constructors
    */
    
    private RectangleShapeFilter() {
        super("varying vec2 v_coord_uu;\n\nvoid main() {\n    gl_Position = (u_vertexTransform * a_vertexPosition);\n    v_coord_uu = a_coord_uu;\n}",
                FRAGMENT_SHADER_MOLD);
    }
    
    public RectangleShapeFilter(int color) {
        this();
        setFillColor(color);
        // Default stroke color until setStrokeColor is called.
        setStrokeColor(0xffff0000);
    }
    
    /*
        Public methods
    */
    
    @Override
    public void setFillColor(int color) {
        u_fillColor.set(color);
    }
    
    @Override
    public void setStrokeColor(int color) {
        u_strokeColor.set(color);
    }

    @Override
    public void setStrokeSize(float px_c) {
        // The shader scales this by u_resACR.z. A value of 0 or less skips the stroke path, but
        // the corners still subtract it from their inner radii.
        u_strokeSize_c.set(px_c);
    }
    
    
}
