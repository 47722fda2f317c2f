/*
 * Draws an antialiased ellipse with radii half of u_res_a, with an optional stroke ring and an
 * optional angular wedge cut away. The fragment shader moves the aliased coordinate so the origin
 * is the ellipse center. It takes outer and inner coverage from ellipseWeight, and the inner
 * coverage picks between stroke and fill color. Alpha is the lesser of the outer coverage and the
 * sweep weight, and rgb is then premultiplied by it. The setters only write uniforms, which draw
 * then renders.
 */
package com.solvelin.TextureEditor.filters.shapes;

import android.graphics.PointF;

import com.solvelin.TextureEditor.filters.shapes.abstracts.ShapeFilter;
import com.solvelin.tengine.programs.vars.uniforms.TUniformFloat;
import com.solvelin.tengine.programs.vars.uniforms.TUniformInt;
import com.solvelin.tengine.programs.vars.uniforms.TUniformVec2;
import com.solvelin.tengine.programs.vars.uniforms.TUniformVec4;
import com.zalvotec.debug.D;

public class EllipseShapeFilter extends ShapeFilter {
    
    /**
     * These codes are spliced into the shader source as literals, so their values must match the
     * branches in main.
     */
    private static final int SWEEP_MODE_NONE = 0;
    private static final int SWEEP_MODE_UNION = 1, SWEEP_MODE_INTERSECT = 2, SWEEP_MODE_COMPLETE = 3;
    
    private static final long serialVersionUID = 9099175125413953719L;
    
    /**
     * ellipseWeight is 0 when the smaller radius is below -0.5 and 1 within half a unit of the
     * center. Otherwise it is 0.5 minus an estimated distance past the edge. With radii (10,10),
     * (10,0) gives 0.5, (11,0) gives 0 and (9.5,0) gives 0.975. A stroke wider than the radius by
     * more than half a unit makes iw 0, so the whole ellipse takes the stroke color.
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
            "    vec2 oRadii_a = u_res_a * 0.5;\n" +
            "    vec2 coord_ao = coordXA_au - oRadii_a;\n" +
            "    float ow = ellipseWeight(coord_ao, oRadii_a);\n" +
            "    float iw = (u_strokeSize_c > 0.0 ? ellipseWeight(coord_ao, oRadii_a - vec2(strokeSize_a)) : 1.0);\n" +
            
            "    \n" +
            
            "    float sw;\n" +
            "    if (u_sweepMode == " + SWEEP_MODE_NONE + ") {\n" +
            "        sw = 1.0;\n" +
            "    } else if (u_sweepMode == " + SWEEP_MODE_COMPLETE + ") {\n" +
            "        sw = 0.0;\n" +
            "    } else {\n" +
            "        float wA = clamp(dot(coord_ao, u_sweepADir) + 0.5, 0.0, 1.0);\n" +
            "        float wB = clamp(dot(coord_ao, u_sweepBDir) + 0.5, 0.0, 1.0);\n" +
            "        sw = (u_sweepMode == " + SWEEP_MODE_UNION + " ? max(wA, wB) : min(wA, wB));\n" +
            "    }\n" +
            
            "    \n" +
            
            "    vec4 ic = mix(u_strokeColor, u_fillColor, iw);\n" +
            "    gl_FragColor.rgb = ic.rgb;\n" +
            "    gl_FragColor.a = mix(0.0, ic.a, min(ow, sw));\n" +
            "    gl_FragColor.rgb *= gl_FragColor.a;\n" +
            
            "}\n";
    
    /*
        Data
    */
    
    public TUniformVec4 u_fillColor = new TUniformVec4();
    public TUniformVec4 u_strokeColor = new TUniformVec4();
    public TUniformFloat u_strokeSize_c = new TUniformFloat();
    /**
     * Starts at NONE, so the full ellipse draws until setEllipseSweepRange is called.
     */
    public TUniformInt u_sweepMode = new TUniformInt(SWEEP_MODE_NONE);
    public TUniformVec2 u_sweepADir = new TUniformVec2(), u_sweepBDir = new TUniformVec2();
    
    /*
        Constructors
    */
    
    protected EllipseShapeFilter() {
        super("varying vec2 v_coord_uu;\n\nvoid main() {\n    gl_Position = (u_vertexTransform * a_vertexPosition);\n    v_coord_uu = a_coord_uu;\n}",
                FRAGMENT_SHADER_MOLD);
    }
    
    public EllipseShapeFilter(int color) {
        this();
        setFillColor(color);
    }
    
    /*
        Control
    */
    
    protected PointF _getDir(float a) {
        // The assignment inside the first argument converts a to radians before the cosine reads
        // it, because Java evaluates arguments left to right. 0 degrees gives (0,-1) and 90 gives
        // (1,0).
        return new PointF((float)Math.sin(a = (float)(a * Math.PI / 180)), (float)-Math.cos(a));
    }
    
    @Override
    public void draw() {
        // Zero areas only pass a message to D.e; drawing still goes ahead.
        if (u_res_c.getArea() == 0)
            D.e("Ellipse requires resolution information to render correctly");
        if (u_res_a.getArea() == 0)
            D.e("Ellipse requires aliasing information to render correctly");
        
        super.draw();
    }
    
    public void setEllipseSweepRange(float startDeg, float sweepDeg) {
        // In _getDir's angles, A keeps startDeg±90 and B keeps startDeg+180+sweepDeg±90. The union
        // used up to 180 and the intersection used above it both cut out startDeg+90 to
        // startDeg+90+sweepDeg. For example, start 0 with sweep 90 hides 90 to 180, and sweep 270
        // keeps only 0 to 90.
        if (sweepDeg > 0 && sweepDeg < 360) {
            u_sweepMode.set(sweepDeg <= 180 ? SWEEP_MODE_UNION : SWEEP_MODE_INTERSECT);
            u_sweepADir.set(_getDir(startDeg));
            u_sweepBDir.set(_getDir(startDeg + 180 + sweepDeg));
        } else {
            // A sweep of 0 or less means NONE, and 360 or more means COMPLETE, which sets the
            // shader's alpha to zero. Neither mode reads the directions, so they are zeroed.
            u_sweepMode.set(sweepDeg <= 0 ? SWEEP_MODE_NONE : SWEEP_MODE_COMPLETE);
            u_sweepADir.set(0, 0);
            u_sweepBDir.set(0, 0);
        }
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
        // The shader scales this by u_resACR.z. A value of 0 or less skips the inner ellipse, so
        // iw is 1 and no stroke shows.
        u_strokeSize_c.set(px_c);
    }
    
    
}
