/*
 * For each texel, averages four overlapping square windows, one per quadrant around the texel. It
 * outputs the mean colour of the window whose summed RGB variance is smallest and keeps the centre
 * texel's alpha. The radius is not read as a uniform but written into the shader source as text.
 * Changing it therefore changes the source, and the content hash reported to the base class is
 * derived from it. Preset builds instances with a fixed integer radius.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.appsupport.helper.OH;
import com.solvelin.tengine.programs.vars.uniforms.TUniformFloat;
import com.zalvotec.helpers.Str;

/**
 * Per channel the shader computes variance as E[c²] - E[c]², wrapped in abs so tiny negative
 * rounding results stay non-negative. Colours in [0, 1] keep the sum of three channel variances at
 * most 0.75, so starting minSigma2 at 100 makes the first quadrant win at least once and
 * gl_FragColor is always written. The strict < keeps the earlier quadrant on ties.
 */
public class OilFilter extends FilterProgram
{
    public static final long serialVersionUID = -3421465431211698321L;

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

        public static Type getById(int id) { return Type.values()[id]; }
    }

    //language=glsl
    private static final String FRAGMENT_SHADER_MOLD = "varying vec2 v_coord_uu;\n\nvoid main() {\n    vec3 m[4];\n    vec3 s[4];\n    for (int k = 0; k < 4; ++k) {\n        m[k] = vec3(0.0);\n        s[k] = vec3(0.0);\n    }\n    \n    vec2 offset_u = "
            + CODE_coordFromC_u("1.")
            + ";\n    float alpha = 1.;\n    for (float y = -{radius}; y <= 0.; y++)  {\n        for (float x = -{radius}; x <= 0.; x++)  {\n            vec4 tc = texture2D(u_texture, v_coord_uu + offset_u * vec2(x,y));\n            vec3 c = tc.rgb;\n            m[0] += c;\n            s[0] += c * c;\n            if (x == 0. && y == 0.) alpha = tc.a;\n        }\n    }\n    \n    for (float y = -{radius}; y <= 0.; y++)  {\n        for (float x = 0.; x <= {radius}; x++)  {\n            vec3 c = texture2D(u_texture, v_coord_uu + offset_u * vec2(x,y)).rgb;\n            m[1] += c;\n            s[1] += c * c;\n        }\n    }\n    \n    for (float y = 0.; y <= {radius}; y++)  {\n        for (float x = 0.; x <= {radius}; x++)  {\n            vec3 c = texture2D(u_texture, v_coord_uu + offset_u * vec2(x,y)).rgb;\n            m[2] += c;\n            s[2] += c * c;\n        }\n    }\n    \n    for (float y = 0.; y <= {radius}; y++)  {\n        for (float x = -{radius}; x <= 0.; x++)  {\n            vec3 c = texture2D(u_texture, v_coord_uu + offset_u * vec2(x,y)).rgb;\n            m[3] += c;\n            s[3] += c * c;\n        }\n    }\n    \n    float n = ({radius} + 1.) * ({radius}+ 1.);\n    float minSigma2 = 100.;\n    for (int k = 0; k < 4; ++k) {\n        m[k] /= n;\n        s[k] = abs(s[k] / n - m[k] * m[k]);\n        \n        float sigma2 = s[k].r + s[k].g + s[k].b;\n        if (sigma2 < minSigma2) {\n            minSigma2 = sigma2;\n            gl_FragColor = vec4(m[k], alpha);\n        }\n    }\n}\n";


    /**
     * Window half-size in texels. Each quadrant window spans radius + 1 texels per side, including
     * the centre row and column, so radius 2 samples 3 x 3 = 9 texels per quadrant and n in the
     * shader is 9. The shader never reads it as a uniform; its value reaches the GPU only through
     * the substituted source.
     */
    public TUniformFloat u_radius_c = new TUniformFloat();

    private OilFilter()
    {
        super("varying vec2 v_coord_uu;\n\nvoid main() {\n    gl_Position = (u_vertexTransform * a_vertexPosition);\n    v_coord_uu = a_coord_uu;\n}",
                FRAGMENT_SHADER_MOLD);
    }

    public OilFilter(float radius_c)
    {
        this();
        u_radius_c.set(radius_c);
    }

    /**
     * Derived only from the radius, the one value written into the fragment source, so filters
     * with equal radii report the same hash.
     */
    @Override
    protected int _getFragmentMoldContentHash()
    {
        return OH.hash(u_radius_c.get());
    }
    /**
     * String.replace swaps every occurrence of the marker, so all loop bounds and the window size
     * get the same literal. The %.6f pattern keeps a decimal point, which the float loop counters
     * need; for example, radius 3 becomes 3.000000.
     */
    @Override
    protected String _getFragmentShaderSource(String fragmentMold)
    {
        // the radius is baked into the shader source as a literal
        String source = fragmentMold.replace(MARKER_radius, Str.format("%.6f", u_radius_c.get()));
        return super._getFragmentShaderSource(source);
    }
    private static final String MARKER_radius = "{radius}";


    public static class Preset extends Filter.PresetBase<OilFilter>
    {
        public static final long serialVersionUID = 8853284119967938100L;

        /**
         * radius_c is an int here and is widened to float when the generator builds the filter.
         */
        public Preset(int labelRes, String descriptionText, final int radius_c)
        {
            super(labelRes, descriptionText, new FilterGenerator<OilFilter>()
            {
                public static final long serialVersionUID = 7379234325111511731L;

                @Override
                public OilFilter generate(Rect textureSize)
                {
                    return new OilFilter(radius_c);
                }
            });
        }
    }
}
