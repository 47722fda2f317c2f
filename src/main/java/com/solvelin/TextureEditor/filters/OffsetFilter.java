/*
 * Shifts a texture by a fraction of its size in a single shader pass. Each output texel samples
 * the input at its own coordinate minus u_offset_uu. Depending on u_wrap, the shader either wraps
 * around the edges or leaves uncovered areas transparent black. queuePasses registers that one
 * pass with a SOFT distortion level, and Preset stores fixed settings for building new instances.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.filters.helpers.FilterPass;
import com.solvelin.TextureEditor.filters.helpers.FilterPassQueue;
import com.solvelin.tengine.programs.vars.uniforms.TUniformBool;
import com.solvelin.tengine.programs.vars.uniforms.TUniformVec2;

public class OffsetFilter extends FilterProgram
{
    private static final long serialVersionUID = 9179719608787421909L;

    //language=glsl
    public static final String FRAGMENT_SHADER_MOLD = "varying vec2 v_coord_uu;\n\nvoid main() {\n    vec2 coordXC_uu = "
            + CODE_coordXC_uu("v_coord_uu")
            + ";\n    \n    coordXC_uu -= u_offset_uu;\n    if (u_wrap) {\n        coordXC_uu = mod(coordXC_uu, 1.0);\n        gl_FragColor = texture2D(u_texture, coordXC_uu);\n    } else {\n        if (coordXC_uu.x >= 0.0 && coordXC_uu.x <= 1.0 && coordXC_uu.y >= 0.0 && coordXC_uu.y <= 1.0) {\n            gl_FragColor = texture2D(u_texture, coordXC_uu);\n        } else {\n            gl_FragColor = vec4(0.0);\n        }\n    }\n}\n";


    /**
     * Offset in the same normalized units as the texture coordinates. With wrap on, an x offset of
     * 0.25 makes the output at x = 0.1 read the input at 0.1 - 0.25 = -0.15, which mod 1.0 turns
     * into 0.85.
     */
    public TUniformVec2 u_offset_uu = new TUniformVec2();
    /**
     * When false, any coordinate pushed outside [0, 1] yields vec4(0.0) instead of a texture
     * sample.
     */
    public TUniformBool u_wrap = new TUniformBool();

    public OffsetFilter()
    {
        super("varying vec2 v_coord_uu;\n\nvoid main() {\n    gl_Position = (u_vertexTransform * a_vertexPosition);\n    v_coord_uu = a_coord_uu;\n}",
                FRAGMENT_SHADER_MOLD);
    }

    public OffsetFilter(float offset_u_x_uu, float offset_u_y_uu, boolean wrap)
    {
        this();
        u_offset_uu.set(offset_u_x_uu, offset_u_y_uu);
        u_wrap.set(wrap);
    }


    @Override
    public void queuePasses(FilterPassQueue queue) {
        FilterPass pass = queue.add(this);
        pass.distortionLevel = FilterPass.DistortionLevel.SOFT;
    }



    public static class Preset extends Filter.PresetBase<OffsetFilter>
    {
        private static final long serialVersionUID = 4660077275172757034L;

        /**
         * The generator ignores textureSize, so the offsets stay in normalized units whatever the
         * image size.
         */
        public Preset(int labelRes, String descriptionText, final float x_uu, final float y_uu, final boolean wrap)
        {
            super(labelRes, descriptionText, new FilterGenerator<OffsetFilter>()
            {
                private static final long serialVersionUID = -670423263775499344L;

                @Override
                public OffsetFilter generate(Rect textureSize)
                {
                    return new OffsetFilter(x_uu, y_uu, wrap);
                }
            });
        }
    }
}
