/*
 * Applies one of four sepia tonings in a GLSL fragment shader. The toning id lives in an int
 * uniform and selects a branch in the shader. Colour is divided by alpha before toning and
 * multiplied by it again afterwards. Preset captures one toning and builds a new filter from it on
 * each request.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.tengine.programs.vars.uniforms.TUniformInt;

public class SepiaFilter extends FilterProgram {
    
    /**
     * The ids 0 to 3 follow declaration order, which getById depends on.
     */
    public enum Toning implements LabeledIdEnum {
        SOFT(0, R.string.Soft),
        BLUE_MAJORED(1, R.string.Blue_Majored),
        TOP_SEPIA(2, R.string.t_Top),
        GREEN_MAJORED(3, R.string.Green_Majored);
        
        private int id;
        private int labelRes;
        
        Toning(int id, int labelRes) {
            this.id = id;
            this.labelRes = labelRes;
        }
        
        /**
         * Uses the id as an array index, so an id outside 0..3 throws
         * ArrayIndexOutOfBoundsException.
         */
        public static Toning getById(int id) {
            return values()[id];
        }
        
        @Override
        public int getId() {
            return id;
        }
        
        @Override
        public int getLabelRes() {
            return labelRes;
        }
    }
    
    /// Instance
    
    public static final long serialVersionUID = -8151137514067551310L;
    
    /**
     * Toning works on straight colour: rgb is divided by alpha plus 0.0000001, so a zero alpha
     * does not divide by zero, and at the end rgb is multiplied by alpha again. In SOFT each
     * channel is a dot product, so white becomes (1.351, 1.203, 0.937). The other tonings add
     * 0.117 times a tint to a 0.3/0.59/0.11 gray. TOP_SEPIA and any unknown id take the last
     * branch, which turns black into (0.1755, 0.0702, 0.01404).
     */
    private static final String FRAGMENT_SHADER_MOLD = "" +
            "varying vec2 v_coord_uu;\n" +
            "vec4 unpremultiply(vec4 c) {\n" +
            "    return vec4(c.rgb / (c.a + 0.0000001), c.a);\n" +
            "}\n" +
            "\n" +
            "void main() {\n" +
            "    vec2 coordXC_uu = " + CODE_coordXC_uu("v_coord_uu") + ";\n" +
            "    \n" +
            "    vec4 tc = texture2D(u_texture, coordXC_uu);\n" +
            "    tc = unpremultiply(tc);\n" +
            "    \n" +
            "    gl_FragColor = tc;\n" +
            "    if (u_toning == " + Toning.SOFT.getId() + ") {\n" +
            "        gl_FragColor.r = dot(tc.rgb, vec3(0.393, 0.769, 0.189));\n" +
            "        gl_FragColor.g = dot(tc.rgb, vec3(0.349, 0.686, 0.168));\n" +
            "        gl_FragColor.b = dot(tc.rgb, vec3(0.272, 0.534, 0.131));\n" +
            "        \n" +
            "    } else {\n" +
            "        float depth = 0.117;\n" +
            "        float grayscale = tc.r * 0.3 + tc.g * 0.59 + tc.b * 0.11;\n" +
            "        if (u_toning == " + Toning.GREEN_MAJORED.getId() + ") {\n" +
            "            gl_FragColor.rgb = grayscale + depth * vec3(0.88, 2.45, 1.43);\n" +
            "        } else if (u_toning == " + Toning.BLUE_MAJORED.getId() + ") {\n" +
            "            gl_FragColor.rgb = grayscale + depth * vec3(1.20, 0.87, 2.10);\n" +
            "        } else {\n" +
            "            gl_FragColor.rgb = grayscale + depth * vec3(1.50, 0.60, 0.12);\n" +
            "        }\n" +
            "    }\n" +
            "gl_FragColor.rgb *= gl_FragColor.a;\n" +
            "}\n" +
            "";
    
    
    /**
     * Defaults to the SOFT id, so a filter built only through the private constructor tones as
     * SOFT.
     */
    public TUniformInt u_toning = new TUniformInt(Toning.SOFT.getId());
    
    
    /**
     * The vertex stage transforms positions by u_vertexTransform and forwards a_coord_uu as
     * v_coord_uu.
     */
    private SepiaFilter() {
        super("" +
                "varying vec2 v_coord_uu;\n" +
                "\n" +
                "void main() {\n" +
                "    gl_Position = (u_vertexTransform * a_vertexPosition);\n" +
                "    v_coord_uu = a_coord_uu;\n" +
                "}",
                FRAGMENT_SHADER_MOLD);
    }
    
    /**
     * Calls the private constructor first, so the shader sources are handed to the base class
     * before the uniform changes.
     */
    public SepiaFilter(Toning toning) {
        this();
        u_toning.set(toning.getId());
    }
    
    /// Preset
    
    public static class Preset extends Filter.PresetBase<SepiaFilter> {
        
        private static final long serialVersionUID = 3849892487478968095L;
        
        public Preset(int id, String name, final Toning toning) {
            super(id, name, new FilterGenerator<SepiaFilter>() {
                private static final long serialVersionUID = 1738946199442420449L;
                
                @Override
                public SepiaFilter generate(Rect bitmapPortion) {
                    return new SepiaFilter(toning);
                }
            });
        }
    }
}
