/*
 * Adjusts a texture's brightness, contrast and saturation in a single fragment pass, with one
 * float uniform per strength. The vertex shader passes position and texture coordinate through
 * unchanged. The fragment shader samples, unpremultiplies, scales by brightness, stretches each
 * channel about 0.5 by contrast, and pushes each channel away from the channel mean by saturation,
 * then premultiplies again. Presets hold fixed values and build a new filter whenever their
 * generator is called.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.tengine.programs.vars.uniforms.TUniformFloat;

public class CorrectFilter extends FilterProgram
{
    private static final long serialVersionUID = -1796539164191180255L;

    /**
     * The colour math runs on unpremultiplied values so alpha does not weaken the adjustments, and
     * the 0.0000001 term keeps fully transparent texels from dividing by zero. Each strength is a
     * multiplier, so 1 for all three leaves a colour unchanged. Example: contrast 2 maps a channel
     * of 0.75 to (0.75-0.5)*2+0.5 = 1.0, and saturation 0 sets all three channels to their mean.
     */
    private static final String FRAGMENT_SHADER_MOLD = "" +
            "varying vec2 v_coord_uu;\n" +
            "vec4 premultiply(vec4 c) {\n" +
            "    return vec4(c.rgb * c.a, c.a);\n" +
            "}\n" +
            "vec4 unpremultiply(vec4 c) {\n" +
            "    return vec4(c.rgb / (c.a + 0.0000001), c.a);\n" +
            "}\n" +
            "\n" +
            "void main() {\n" +
            "    vec2 coordXC_uu = " + CODE_coordXC_uu("v_coord_uu") + ";\n" +
            "    vec4 c = texture2D(u_texture, coordXC_uu);\n" +
            "    c = unpremultiply(c);\n" +
            "    \n" +
            "    // apply brightness\n" +
            "    c.rgb *= u_brightness;\n" +
            "    \n" +
            "    // apply contrast\n" +
            "    c.rgb = (c.rgb - vec3(0.5)) * u_contrast + vec3(0.5);\n" +
            "    \n" +
            "    // apply saturation\n" +
            "    float v = (c.r + c.g + c.b) / 3.0;\n" +
            "    c.rgb = v + (c.rgb - v) * u_saturation;\n" +
            "    \n" +
            "    c = premultiply(c);\n" +
            "    gl_FragColor = c;\n" +
            "}";

    public TUniformFloat u_brightness = new TUniformFloat();
    public TUniformFloat u_contrast = new TUniformFloat();
    public TUniformFloat u_saturation = new TUniformFloat();

    public CorrectFilter()
    {
        super("" +
                "varying vec2 v_coord_uu;\n" +
                "\n" +
                "void main() {\n" +
                "    gl_Position = (u_vertexTransform * a_vertexPosition);\n" +
                "    v_coord_uu = a_coord_uu;\n" +
                "}", FRAGMENT_SHADER_MOLD);
    }

    /**
     * Runs the shader setup through this() first, then stores the three multipliers; outside code
     * reaches these values only through Preset.
     */
    private CorrectFilter(float brightness, float contrast, float saturation)
    {
        this();
        u_brightness.set(brightness);
        u_contrast.set(contrast);
        u_saturation.set(saturation);
    }

    public static class Preset extends Filter.PresetBase<CorrectFilter>
    {
        private static final long serialVersionUID = -2521830494422229998L;

        /**
         * The generator captures the three values and ignores frameRect, so every call yields a
         * separate filter with identical settings.
         */
        public Preset(int ID, String nameKey, float brightness, float contrast, float saturation)
        {
            super(ID, nameKey, new FilterGenerator<CorrectFilter>()
            {
                private static final long serialVersionUID = -447453600341667111L;

                @Override
                public CorrectFilter generate(Rect frameRect)
                {
                    return new CorrectFilter(brightness, contrast, saturation);
                }
            });
        }

        public Preset(String nameKey, float brightness, float contrast, float saturation)
        {
            // Reuses nameKey as the title key.
            this(nameKey, nameKey, brightness, contrast, saturation);
        }

        /**
         * Keyed by name and title rather than by an ID; the generator behaves the same as in the
         * ID-based constructor.
         */
        public Preset(String nameKey, String titleKey, float brightness, float contrast, float saturation)
        {
            super(nameKey, titleKey, new FilterGenerator<CorrectFilter>()
            {
                private static final long serialVersionUID = -447453600341667111L;

                @Override
                public CorrectFilter generate(Rect frameRect)
                {
                    return new CorrectFilter(brightness, contrast, saturation);
                }
            });
        }
    }
}
