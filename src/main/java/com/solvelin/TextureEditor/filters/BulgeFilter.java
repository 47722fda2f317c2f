/*
 * Bulge distortion around a center point. The shader scales the center and radius by u_resACR and
 * measures each pixel's distance d from the center. Inside the radius R, it multiplies the pixel's
 * offset from the center by r², where r = 1 - (1 - d/R) * u_scale, and samples the texture at the
 * moved point. At d = R, r is 1, so the edge of the circle joins the untouched area without a
 * jump. The pass is marked as soft distortion.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.filters.helpers.FilterPass;
import com.solvelin.TextureEditor.filters.helpers.FilterPassQueue;
import com.solvelin.tengine.programs.vars.uniforms.TUniformFloat;
import com.solvelin.tengine.programs.vars.uniforms.TUniformVec2;

public class BulgeFilter extends FilterProgram
{
    private static final long serialVersionUID = 8126871751369381311L;

    // fragment shader
    private static final String FRAGMENT_SHADER_MOLD = "" +
            "varying vec2 v_coord_uu;\n" +
            "\n" +
            "void main() {\n" +
            "    vec2 coordXA_ac = " + CODE_coordXA_ac("v_coord_uu") + ";\n" +
            "    vec2 u_center_ac = u_center_cc * u_resACR.xy;\n" +
            "    float u_radius_a = u_radius_c * u_resACR.z;\n" +
            "    \n" +
            "    vec2 pos_ac = coordXA_ac;\n" +
            "    float dist_a = distance(pos_ac, u_center_ac);\n" +
            "    if (dist_a < u_radius_a) {\n" +
            "        pos_ac -= u_center_ac;\n" +
            "        \n" +
            "        float r = 1.0 - (1.0 - dist_a / u_radius_a) * u_scale;\n" +
            "        pos_ac *= r * r;\n" +
            "        \n" +
            "        pos_ac += u_center_ac;\n" +
            "    }\n" +
            "    \n" +
            "    gl_FragColor = texture2D(u_texture, " + CODE_coordFromA_u("pos_ac") + ");\n" +
            "}\n";

    /**
     * Absolute center position in context units, as Preset computes it from the request bounds.
     */
    public TUniformVec2 u_center_cc = new TUniformVec2();
    /**
     * Radius in context units; pixels at this distance or beyond are sampled unchanged.
     */
    public TUniformFloat u_radius_c = new TUniformFloat();
    /**
     * Strength of the effect. For example, with scale 0.5 at d = R/2, r = 0.75 and r² = 0.5625, so
     * the pixel samples from 56% of its distance to the center and the middle looks enlarged. A
     * negative scale makes r greater than 1 and pulls content inward instead.
     */
    public TUniformFloat u_scale = new TUniformFloat();

    // constructors

    public BulgeFilter()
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
     * Private: instances built with values come from Preset, which passes absolute context values.
     */
    private BulgeFilter(float center_cc_x, float center_cc_y, float radius_c, float scale)
    {
        this();
        u_center_cc.set(center_cc_x, center_cc_y);
        u_radius_c.set(radius_c);
        u_scale.set(scale);
    }

    // overrides

    @Override
    public void queuePasses(FilterPassQueue queue)
    {
        FilterPass pass = queue.add(this);
        pass.distortionLevel = FilterPass.DistortionLevel.SOFT;
    }

    public static class Preset extends Filter.PresetBase<BulgeFilter>
    {
        private static final long serialVersionUID = -1872676089128939991L;

        public Preset(int id, String name, final float center_cc_x, final float center_cc_y, final float radius_c, final float scale)
        {
            super(id, name, new FilterGenerator<BulgeFilter>() {
                private static final long serialVersionUID = 2539425891619338897L;

                @Override
                public BulgeFilter generate(Rect reqBounds)
                {
                    // Converts the fractional center into absolute coordinates within the bounds.
                    // For example, bounds with left 10, top 20 and size 200x100, and a center of
                    // (0.5, 0.5), give (110, 70). A radius fraction of 0.4 of the smaller side,
                    // 100, gives 40.
                    float absCi_cc_x = reqBounds.left + reqBounds.width() * center_cc_x;
                    float absCi_cc_y = reqBounds.top + reqBounds.height() * center_cc_y;
                    float cide = Math.min(reqBounds.width(), reqBounds.height());
                    float absCiradius_c = cide * radius_c;
                    return new BulgeFilter(absCi_cc_x, absCi_cc_y, absCiradius_c, scale);
                }
            });
        }
    }

}
