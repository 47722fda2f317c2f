/*
 * Older box blur that runs its own shader once per axis pass. queuePasses queues horizontal
 * passes, vertical passes, or both in turn for each iteration, depending on which radii survive
 * _getSafeRadius_c. Unless preserveBounds is set, each pass widens its output bounds by the radius
 * along its axis. Each pass also writes the loop uniforms in a pre-draw listener, just before it
 * is drawn. The shader walks from u_iStart to u_iEnd in steps of u_iInc along u_offsetDir_cc,
 * counts samples outside the texture as zero and divides the sum by u_iCount. With
 * premultiplication on, it weights colour by alpha before averaging and divides alpha back out
 * afterwards.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;
import android.graphics.RectF;

import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.filters.helpers.FilterPass;
import com.solvelin.TextureEditor.filters.helpers.FilterPassQueue;
import com.solvelin.tengine.programs.TProgram;
import com.solvelin.tengine.programs.vars.uniforms.TUniformBool;
import com.solvelin.tengine.programs.vars.uniforms.TUniformFloat;
import com.solvelin.tengine.programs.vars.uniforms.TUniformInt;
import com.solvelin.tengine.programs.vars.uniforms.TUniformVec2;
import com.solvelin.tengine.textures.TStoreTexture;

@Deprecated
public class BoxBlurFilter__OLD extends FilterProgram
{
    public static final long serialVersionUID = 1941606021837831436L;
    /**
     * 1/256 is about 0.0039 context units.
     */
    private static final float MIN_STEP_C = 1f / 256;     // min step to be used for texture lookup; beyond this value, 2 offsets would be the same

    // fragment shader
    private static final String FRAGMENT_SHADER_MOLD = "" +
            "vec4 texture2DCropped(sampler2D texture, vec2 coord)" +
            " {\n" +
            "    vec4 tc = texture2D(texture, coord);\n" +
            "    " + "if (coord.x < 0.0 || coord.x > 1.0 || coord.y < 0.0 || coord.y > 1.0)\n" +
            "        " + "return vec4(0.0);\n" +
            "    " + "return tc;\n" +
            "}\n" +
            "varying vec2 v_coord_uu;\n" +
            "\n" +
            "void main() {\n" +
            "    vec2 coordXC_cu = " + CODE_coordXC_cu("v_coord_uu") + ";\n" +
            "    \n" +
            "    vec4 sum = vec4(0.0);\n" +
            "    " + "for (float i = u_iStart; i <= u_iEnd; i += u_iInc)" +
            " {\n" +
            "        vec2 offsetCoord_uu = " + CODE_coordFromCc_uu("coordXC_cu + u_offsetDir_cc * i") + ";\n" +
            "        vec4 c = texture2DCropped(u_texture, offsetCoord_uu);\n" +
            "        if (u_premultiplyAlpha)\n" +
            "            c.rgb *= c.a;\n" +
            "        sum += c;\n" +
            "    }\n" +
            "    sum /= u_iCount;\n" +
            "    if (u_premultiplyAlpha && sum.a > 0.0)\n" +
            "        sum.rgb /= sum.a;\n" +
            "    \n" +
            "    gl_FragColor = sum;\n" +
            "}\n";

    /**
     * x is the horizontal radius and y the vertical one, in context units. Negative values are
     * used by their magnitude.
     */
    public TUniformVec2 u_boxRadius_c = new TUniformVec2();
    /**
     * Number of rounds; a value below 1 queues nothing.
     */
    public TUniformInt u_iterations = new TUniformInt();
    public TUniformBool u_premultiplyAlpha = new TUniformBool(true);      // ensure sum of RGBs doesn't exceed A

    /**
     * Callers do not set these five uniforms. Each pass's pre-draw listener overwrites them, so
     * their values always belong to the pass being drawn.
     */
    @TProgram.DrawTime
    private TUniformFloat u_iStart = new TUniformFloat();	// sample-start offset
    @TProgram.DrawTime
    private TUniformFloat u_iEnd = new TUniformFloat();	// sample-end offset
    @TProgram.DrawTime
    private TUniformFloat u_iInc = new TUniformFloat();
    @TProgram.DrawTime
    private TUniformFloat u_iCount = new TUniformFloat();
    @TProgram.DrawTime
    private TUniformVec2 u_offsetDir_cc = new TUniformVec2();
    /**
     * When true, passes keep the previous output bounds instead of growing them by the radius. It
     * is read when a pass is queued, so a change affects only passes queued later.
     */
    private boolean preserveBounds = false;

    public BoxBlurFilter__OLD()
    {
        super("" +
                "varying vec2 v_coord_uu;\n" +
                "\n" +
                "void main() {\n" +
                "    gl_Position = (u_vertexTransform * a_vertexPosition);\n" +
                "    v_coord_uu = a_coord_uu;\n" +
                "}", FRAGMENT_SHADER_MOLD);
    }

    public BoxBlurFilter__OLD(float hRadius_c, float vRadius_c, int iterations, boolean premultiplyAlpha)
    {
        this();
        u_boxRadius_c.set(hRadius_c, vRadius_c);
        u_iterations.set(iterations);
        u_premultiplyAlpha.set(premultiplyAlpha);
    }

    private float _getSafeRadius_c(float requestedRadius_c)
    {
        // For example, -0.002 becomes 0.002, which is below 1/256 (about 0.0039), so the radius
        // becomes 0.
        float radius_c = Math.abs(requestedRadius_c);
        // radii below MIN_STEP_C are treated as zero
        if (radius_c < MIN_STEP_C)
            radius_c = 0;
        return radius_c;
    }

    private void _queuePass(FilterPassQueue queue, final boolean forX)
    {
        final float radius_c = _getSafeRadius_c(forX ? u_boxRadius_c.getX() : u_boxRadius_c.getY());
        // The bounds are copied so that widening them leaves the queue's rectangle unchanged. For
        // example, a left of 0 and a right of 100 with radius 5 become -5 and 105 for an x pass.
        RectF bounds_cc = new RectF(queue.getLastOutBounds_cc());
        if (!preserveBounds)
            if (forX)
            {
                bounds_cc.left -= radius_c;
                bounds_cc.right += radius_c;
            }
            else
            {
                bounds_cc.top -= radius_c;
                bounds_cc.bottom += radius_c;
            }
        FilterPass pass = new FilterPass(this, bounds_cc, new FilterPass.PreDrawListener() {
            @Override
            public void run(FilterPass pass, TStoreTexture texture, RectF bounds_cc)
            {
                // iG is the number of gaps between taps: twice the integer part of the radius, and
                // at least 1. For example, radius 2.5 gives iG 4, a step of 5/4 = 1.25 and 5 taps
                // at -2.5, -1.25, 0, 1.25 and 2.5. The end value is padded by half a minimum step
                // so that float rounding cannot drop the last tap.
                int iG = Math.max((int)radius_c * 2, 1);
                u_iStart.set(-radius_c);
                u_iEnd.set(radius_c + (MIN_STEP_C / 2));
                if (radius_c > 0)
                {
                    u_iInc.set((radius_c * 2) / (float)iG);
                    u_iCount.set(iG + 1);
                }
                else
                {
                    // With a zero radius there is a single tap at offset 0: the start is 0, the
                    // end is 1/512 and the count is 1. The pass then reproduces its input.
                    u_iInc.set(1);
                    u_iCount.set(1);
                }
                // Rejects a step below MIN_STEP_C, where neighbouring taps would read the same
                // texel, and a loop range that is empty.
                if (u_iInc.get() < MIN_STEP_C || u_iStart.get() >= u_iEnd.get())
                    throw new IllegalStateException();
                if (forX)
                    u_offsetDir_cc.set(1, 0);
                else
                    u_offsetDir_cc.set(0, 1);
            }
        });
        // For example, radius 4 gives iG 8, so 9 taps per pixel, and is the first radius flagged
        // as slow.
        pass.isSlow = radius_c >= 4;
        queue.add(pass);
    }

    // overrides

    @Override
    public void queuePasses(FilterPassQueue queue)
    {
        int iterations = u_iterations.get();
        float rX_c = _getSafeRadius_c(u_boxRadius_c.getX());
        float rY_c = _getSafeRadius_c(u_boxRadius_c.getY());
        // && binds tighter than ||, so this returns when iterations is below 1, or when both safe
        // radii are zero.
        if (iterations < 1 || rX_c <= 0 && rY_c <= 0)
            return;
        // An axis with a zero radius is left out. With both radii non-zero, each iteration queues
        // x and then y, so 2 iterations give x, y, x, y.
        if (rY_c == 0)
            for (int i = 0; i < iterations; i++)
                _queuePass(queue, true);
        else if (rX_c == 0)
            for (int i = 0; i < iterations; i++)
                _queuePass(queue, false);
        else
            for (int i = 0; i < iterations; i++)
            {
                _queuePass(queue, true);
                _queuePass(queue, false);
            }
    }

    public void setPreserveBounds(boolean preserveBounds)
    {
        this.preserveBounds = preserveBounds;
    }

    // others

    public static class Preset extends Filter.PresetBase<BoxBlurFilter__OLD>
    {
        private static final long serialVersionUID = -5185314834780548132L;

        public Preset(int id, String name, final float hRadius_c, final float vRadius_c, final int iterations)
        {
            super(id, name, new FilterGenerator<BoxBlurFilter__OLD>() {
                private static final long serialVersionUID = -774030507109599130L;

                @Override
                public BoxBlurFilter__OLD generate(Rect reqBounds)
                {
                    // The bounds are ignored, and premultiplication is always off.
                    return new BoxBlurFilter__OLD(hRadius_c, vRadius_c, iterations, false);
                }
            });
        }
    }

}
