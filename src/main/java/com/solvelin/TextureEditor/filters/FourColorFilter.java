/*
 * Builds a gradient layer for BlendFilter: the template computes the gradient fc and the texture
 * sample tc and marks with {MARKER_BLEND} where the blend code goes, while _c1Var and _c2Var name
 * those two variables as its inputs. The public constructor sets the operation and the corner
 * colours from ARGB ints, and Preset gives every area the same corners and operation.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import com.solvelin.TextureEditor.filters.abstracts.BlendFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.tengine.programs.vars.uniforms.TUniformVec4;

/**
 * Fills the layer with a bilinear mix of four corner colours (NW top left, NE top right, SW bottom
 * left, SE bottom right) and blends it (fc) over the texture (tc) by u_operation.
 */
public class FourColorFilter extends BlendFilter {
    public static final long serialVersionUID = 2880307613787744932L;

    /**
     * At coordinate (0.25, 0.5), top is three parts NW to one part NE, bottom is mixed the same
     * way from SW and SE, and fc is an even mix of the two. Alpha is mixed like the colour
     * channels.
     */
    private static final String FRAGMENT_SHADER_MOLD = "" +
            "varying vec2 v_coord_uu;\n" +
            "\n" +
            "void main() {\n" +
            "    vec2 coordXC_uu = " + CODE_coordXC_uu("v_coord_uu") + ";\n" +
            "    \n" +
            "    vec4 top = mix(u_colorNW, u_colorNE, coordXC_uu.x);\n" +
            "    vec4 bottom = mix(u_colorSW, u_colorSE, coordXC_uu.x);\n" +
            "    vec4 fc = mix(top, bottom, coordXC_uu.y);\n" +
            "    vec4 tc = texture2D(u_texture, coordXC_uu);\n" +
            "{MARKER_BLEND}" +
            "}\n";

    public TUniformVec4 u_colorNW = new TUniformVec4();
    public TUniformVec4 u_colorNE = new TUniformVec4();
    public TUniformVec4 u_colorSW = new TUniformVec4();
    public TUniformVec4 u_colorSE = new TUniformVec4();

    private FourColorFilter() {
        super(FRAGMENT_SHADER_MOLD);
    }

    /**
     * Calls BlendFilter directly with the operation instead of going through the private
     * constructor.
     */
    public FourColorFilter(int colorNW, int colorNE, int colorSW, int colorSE, BlendOperation operation) {
        super(FRAGMENT_SHADER_MOLD, operation);
        u_colorNW.set(colorNW);
        u_colorNE.set(colorNE);
        u_colorSW.set(colorSW);
        u_colorSE.set(colorSE);
    }

    /**
     * These returns must match the variable names in the template; renaming fc or tc there
     * requires changing them here too.
     */
    @Override
    protected String _c1Var() {
        return "fc";
    }

    @Override
    protected String _c2Var() {
        return "tc";
    }

    public static class Preset extends Filter.PresetBase<FourColorFilter> {
        public static final long serialVersionUID = -7316262740212409946L;

        public Preset(int titleRes, String label, final int colorNW, final int colorNE, final int colorSW, final int colorSE, final BlendFilter.BlendOperation operation) {
            super(titleRes, label, new FilterGenerator<FourColorFilter>() {
                private static final long serialVersionUID = 8934043710185553424L;

                @Override
                public FourColorFilter generate(Rect rect) {
                    return new FourColorFilter(colorNW, colorNE, colorSW, colorSE, operation);
                }
            });
        }
    }
}
