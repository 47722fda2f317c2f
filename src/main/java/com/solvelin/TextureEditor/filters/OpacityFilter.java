/*
 * Rescales or resets texture alpha in one shader pass, then premultiplies RGB by the resulting
 * alpha. The Type ids are concatenated into the shader as integer literals and compared with
 * u_type, so the public constructor stores the enum's id rather than the enum. Preset keeps a type
 * and opacity for building new instances.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.tengine.programs.vars.uniforms.TUniformFloat;
import com.solvelin.tengine.programs.vars.uniforms.TUniformInt;

public class OpacityFilter extends FilterProgram
{
    public static final long serialVersionUID = -1154971723227152674L;

    public enum Type implements LabeledIdEnum
    {
        RESET(0, R.string.t_Reset),
        DECREASE(1, R.string.t_Decrease),
        INCREASE(2, R.string.t_Increase);

        private byte id;
        private int labelRes;

        Type(int id, int labelRes)
        {
            this.id = (byte)id;
            this.labelRes = labelRes;
        }

        @Override
        public int getId()
        {
            return id;
        }

        @Override
        public int getLabelRes()
        {
            return labelRes;
        }

        /**
         * Relies on each id equalling its declaration position. An id outside 0..2 throws
         * ArrayIndexOutOfBoundsException.
         */
        public static Type getById(int id) { return Type.values()[id]; }
    }

    //language=glsl
    private static final String FRAGMENT_SHADER_MOLD = "varying vec2 v_coord_uu;\n\nvoid main() {\n    vec2 coordXC_uu = "
            + CODE_coordXC_uu("v_coord_uu")
            + ";\n    \n    vec4 tc = texture2D(u_texture, coordXC_uu);\n    \n    if (u_type == "
            + Type.INCREASE.id
            + ") {\n        tc.a *= (1.0 + 10.0 * u_opacity);\n        \n    } else if (u_type == "
            + Type.DECREASE.id
            + ") {\n        tc.a *= u_opacity;\n        \n    } else if (u_type == "
            + Type.RESET.id
            + ") {\n        tc.a = 1.0;\n        \n    }\n    \n    gl_FragColor = tc;\n    gl_FragColor.rgb *= gl_FragColor.a;\n}\n";


    /**
     * Holds a Type id. A value matching no id leaves alpha untouched, but RGB is still multiplied
     * by alpha.
     */
    public TUniformInt u_type = new TUniformInt();
    /**
     * Its effect depends on the type. DECREASE multiplies alpha by it directly. INCREASE
     * multiplies alpha by 1 + 10 * opacity, so 0.5 gives a factor of 6. RESET ignores it and sets
     * alpha to 1.
     */
    public TUniformFloat u_opacity = new TUniformFloat();

    private OpacityFilter()
    {
        super("varying vec2 v_coord_uu;\n\nvoid main() {\n    gl_Position = (u_vertexTransform * a_vertexPosition);\n    v_coord_uu = a_coord_uu;\n}",
                FRAGMENT_SHADER_MOLD);
    }

    /**
     * type must not be null, since its id is read immediately.
     */
    public OpacityFilter(Type type, float opacity)
    {
        this();
        u_type.set(type.id);
        u_opacity.set(opacity);
    }


    public static class Preset extends Filter.PresetBase<OpacityFilter>
    {
        public static final long serialVersionUID = -2959723117742338729L;

        public Preset(int labelRes, String descriptionText, final Type type, final float opacity)
        {
            super(labelRes, descriptionText, new FilterGenerator<OpacityFilter>()
            {
                private static final long serialVersionUID = 2823751089502876669L;

                @Override
                public OpacityFilter generate(Rect textureSize)
                {
                    return new OpacityFilter(type, opacity);
                }
            });
        }
    }
}
