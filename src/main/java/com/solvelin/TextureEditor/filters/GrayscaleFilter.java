/*
 * Converts each texture pixel to gray in a GLSL fragment shader and keeps its alpha. The
 * composition chosen at construction is stored in an int uniform, and the shader's chain of ifs
 * uses that id to pick the weighting. Preset wraps one fixed composition in a generator that
 * builds a new filter on each request.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.tengine.programs.vars.uniforms.TUniformInt;

public class GrayscaleFilter extends FilterProgram {
    
    /**
     * The ids run 0 to 5 in declaration order, so each id equals the constant's ordinal, which
     * getById relies on.
     */
    public enum Composition implements LabeledIdEnum {
        EQUAL(0, R.string.t_Equal),
        INTENSITY(1, R.string.t_Intensity),
        NTSC_LUMA(2, R.string.t_Ntsc_Luma),
        FROM_RED(3, R.string.t_From_Red),
        FROM_GREEN(4, R.string.t_From_Green),
        FROM_BLUE(5, R.string.t_From_Blue);
        
        private int id;
        private int labelRes;
        
        Composition(int id, int labelRes) {
            this.id = id;
            this.labelRes = labelRes;
        }
        
        /**
         * Indexes values() directly, so an id outside 0..5 throws ArrayIndexOutOfBoundsException
         * instead of returning null.
         */
        public static Composition getById(int id) {
            return Composition.values()[id];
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
    
    public static final long serialVersionUID = -8151137514067551310L;
    
    /**
     * Enum ids are concatenated into the source when the class loads, so the shader branches
     * follow the enum values. Each weight set sums to 1.000 (0.211+0.715+0.074, 0.301+0.590+0.109,
     * 0.333+0.334+0.333), so white stays 1.0. Pure red under INTENSITY gives 0.211. EQUAL has no
     * branch of its own: id 0 and any unknown id fall into the final else.
     */
    private static final String FRAGMENT_SHADER_MOLD = "" +
            "varying vec2 v_coord_uu;\n" +
            "\n" +
            "void main() {\n" +
            "    vec2 coordXC_uu = " + CODE_coordXC_uu("v_coord_uu") + ";\n" +
            "    \n" +
            "    vec4 tc = texture2D(u_texture, coordXC_uu);\n" +
            "    \n" +
            "    float gray;\n" +
            "    if (u_composition == " + Composition.INTENSITY.getId() + ") {\n" +
            "        gray = tc.r * 0.211 + tc.g * 0.715 + tc.b * 0.074;\n" +
            "        \n" +
            "    } else if (u_composition == " + Composition.NTSC_LUMA.getId() + ") {\n" +
            "        gray = tc.r * 0.301 + tc.g * 0.590 + tc.b * 0.109;\n" +
            "        \n" +
            "    } else if (u_composition == " + Composition.FROM_RED.getId() + ") {\n" +
            "        gray = tc.r;\n" +
            "        \n" +
            "    } else if (u_composition == " + Composition.FROM_GREEN.getId() + ") {\n" +
            "        gray = tc.g;\n" +
            "        \n" +
            "    } else if (u_composition == " + Composition.FROM_BLUE.getId() + ") {\n" +
            "        gray = tc.b;\n" +
            "        \n" +
            "    } else {\n" +
            "        gray = tc.r * 0.333 + tc.g * 0.334 + tc.b * 0.333;\n" +
            "        \n" +
            "    }\n" +
            "    \n" +
            "    gl_FragColor = vec4(gray, gray, gray, tc.a);\n" +
            "}\n" +
            "";
    
    
    /**
     * Starts without a value, and only the public constructor sets it.
     */
    public TUniformInt u_composition = new TUniformInt();
    
    
    /**
     * The vertex stage transforms a_vertexPosition by u_vertexTransform and passes a_coord_uu
     * unchanged to the fragment stage as v_coord_uu.
     */
    private GrayscaleFilter() {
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
     * Chains to the private constructor first, so both shader sources reach the base class before
     * the uniform is set.
     */
    public GrayscaleFilter(Composition composition) {
        this();
        u_composition.set(composition.getId());
    }
    
    public static class Preset extends Filter.PresetBase<GrayscaleFilter> {
        
        private static final long serialVersionUID = 3849892487478968095L;
        
        public Preset(int id, String name, final Composition composition) {
            super(id, name, new FilterGenerator<GrayscaleFilter>() {
                private static final long serialVersionUID = -6322574881935368723L;
                
                @Override
                public GrayscaleFilter generate(Rect bitmapPortion) {
                    return new GrayscaleFilter(composition);
                }
            });
        }
    }
}
