/*
 * Draws an antialiased line segment with round caps between points A and B, in a single color. The
 * fragment shader scales A, B and the half-width into aliased units. It takes the largest of two
 * cap coverages from circleWeight and a body coverage from lineWeight, and uses that as alpha on
 * the color before premultiplying rgb. setAB and setStrokeSize fill the uniforms that draw then
 * renders.
 */
package com.solvelin.TextureEditor.filters.shapes;

import com.solvelin.TextureEditor.filters.shapes.abstracts.ShapeFilter;
import com.solvelin.tengine.programs.vars.uniforms.TUniformFloat;
import com.solvelin.tengine.programs.vars.uniforms.TUniformVec2;
import com.solvelin.tengine.programs.vars.uniforms.TUniformVec4;

public class LineShapeFilter extends ShapeFilter {
    
    private static final long serialVersionUID = -160672457331433047L;
    
    /**
     * lineWeight measures u along AB and v across it, both from the segment midpoint, and each
     * edge softens over one unit. With A (0,0), B (10,0) and radius 2, the point (5,2) has |v|
     * equal to 2, so wV is 0.5. The point (12,0) has |u| 7 against a half-length of 5, so wU is 0
     * and only its cap coverage of 0.5 remains. The precisionSafe helpers divide by 64 before
     * squaring, which shrinks the squared sum by 4096.
     */
    private static final String FRAGMENT_SHADER_MOLD =
        
        "varying vec2 v_coord_uu;\n" +
            
            "float circleWeight(vec2 coord, float radius) {\n" +
            
            "    if (radius < -0.5) return 0.0;\n" +
            "    if (distance(coord, vec2(0.0)) < 0.5) return 1.0;\n" +
            
            "    \n" +
            
            "    float k = length(coord / radius) - 1.0;\n" +
            "    float o = k * length(coord);\n" +
            "    return clamp(0.5 - o, 0.0, 1.0);\n" +
            "}\n" +
            
            "float precisionSafeLength_c(vec2 p_c) {\n" +
            "    return length(p_c / 64.) * 64.;\n" +
            "}\n" +
            "vec2 precisionSafeNormalize_c(vec2 p_c) {\n" +
            "    return normalize(p_c / 64.);\n" +
            "}\n" +
            "float lineWeight(vec2 coord, vec2 pointA, vec2 pointB, float radius) {\n" +
            "    vec2 AB = (pointB - pointA);\n" +
            "    vec2 ABn = precisionSafeNormalize_c(AB);\n" +
            "    vec2 ABn90cw = vec2(+ABn.y, -ABn.x);\n" +
            
            "    \n" +
            
            "    vec2 centerCoord = coord - mix(pointA, pointB, 0.5);\n" +
            "    float u = dot(centerCoord, ABn);\n" +
            "    float v = dot(centerCoord, ABn90cw);\n" +
            
            "    \n" +
            
            "    float wU = clamp(0.5 - (abs(u) - precisionSafeLength_c(AB) * 0.5), 0.0, 1.0);\n" +
            "    float wV = clamp(0.5 - (abs(v) - radius), 0.0, 1.0);\n" +
            "    return min(wU, wV);\n" +
            "}\n" +
            
            "\n" +
            
            "void main() {\n" +
            "    vec2 coordXA_au = " + CODE_coordXA_au("v_coord_uu") + ";\n" +
            "    \n" +
            "    float strokeRadius_a = u_strokeRadius_c * u_resACR.z;\n" +
            "    vec2 A_ac = u_A_cc * u_resACR.z;\n" +
            "    vec2 B_ac = u_B_cc * u_resACR.z;\n" +
            "    \n" +
            "    float wA = circleWeight(coordXA_au - A_ac, strokeRadius_a);\n" +
            "    float wB = circleWeight(coordXA_au - B_ac, strokeRadius_a);\n" +
            "    float wL = lineWeight(coordXA_au, A_ac, B_ac, strokeRadius_a);\n" +
            "    float w = max(max(wA, wB), wL);\n" +
            "    \n" +
            "    gl_FragColor.rgb = u_strokeColor.rgb;\n" +
            "    gl_FragColor.a = mix(0.0, u_strokeColor.a, w);\n" +
            "    gl_FragColor.rgb *= gl_FragColor.a;\n" +
            "}\n";
    
    /*
        Data
    */
    
    public TUniformVec4 u_strokeColor = new TUniformVec4();
    /**
     * Half the stroke width, in the same units as u_A_cc and u_B_cc; the shader scales all of them
     * by u_resACR.z.
     */
    public TUniformFloat u_strokeRadius_c = new TUniformFloat();
    public TUniformVec2 u_A_cc = new TUniformVec2(), u_B_cc = new TUniformVec2();
    
    /*
        Constructors
    */
    
    protected LineShapeFilter() {
        super("varying vec2 v_coord_uu;\n\nvoid main() {\n    gl_Position = (u_vertexTransform * a_vertexPosition);\n    v_coord_uu = a_coord_uu;\n}",
                FRAGMENT_SHADER_MOLD);
    }
    
    public LineShapeFilter(int color) {
        this();
        
        setFillColor(color);
        setStrokeColor(0xffff0000);
    }
    
    /*
        Control
    */
    
    public void setAB(float ax_cc, float ay_cc, float bx_cc, float by_cc) {
        // Swapping A and B draws the same line, because the caps, the midpoint and the absolute u
        // and v do not depend on direction.
        u_A_cc.set(ax_cc, ay_cc);
        u_B_cc.set(bx_cc, by_cc);
    }
    
    /*
        Public methods
    */
    
    @Override
    public void setFillColor(int color) {
        // The line has a single color uniform, so the fill and stroke setters both write it and
        // whichever runs last wins.
        u_strokeColor.set(color);
    }
    
    @Override
    public void setStrokeColor(int color) {
        u_strokeColor.set(color);
    }
    
    @Override
    public void setStrokeSize(float px_c) {
        // Halved because the shader treats the value as a radius reaching to both sides of the
        // center line and around each cap.
        u_strokeRadius_c.set(px_c * 0.5f);
    }
    
    
}
