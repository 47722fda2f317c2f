/*
 * Hollows out solid regions of a two-colour image. A texel that is exactly opaque black stays
 * black unless all eight neighbours are also exactly opaque black, in which case it becomes
 * u_newColor. Only the boundary of each black region survives, one texel thick. The constructor
 * sets the replacement colour to white, and Preset builds fresh instances without parameters.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Color;
import android.graphics.Rect;

import com.solvelin.TextureEditor.filters.abstracts.BinaryFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;

/**
 * neighboursOn starts at 1 to count the centre texel, so reaching 9 means the centre and all eight
 * neighbours matched. The comparison is exact vector equality, so a grey texel or one with alpha
 * below 1 counts as off. The eight samples sit one offset_u step around the centre in each
 * direction.
 */
public class OutlineFilter extends BinaryFilter
{
    public static final long serialVersionUID = -8830044851815547069L;

    //language=glsl
    private static final String FRAGMENT_SHADER_MOLD = "varying vec2 v_coord_uu;\n\nconst vec4 ON_COLOR = vec4(0., 0., 0., 1.0);\n\nvoid main() {\n    vec2 coordXC_uu = "
            + CODE_coordXC_uu("v_coord_uu")
            + ";\n    \n    vec4 tc = texture2D(u_texture, coordXC_uu);\n    gl_FragColor = tc;\n    \n    if (tc == ON_COLOR) {\n        vec2 offset_u = "
            + CODE_coordFromC_u("1.")
            + ";\n        int neighboursOn = 1;\n        neighboursOn += texture2D(u_texture, coordXC_uu + vec2(-offset_u.x, -offset_u.y)) == ON_COLOR ? 1 : 0;\n        neighboursOn += texture2D(u_texture, coordXC_uu + vec2(         0., -offset_u.y)) == ON_COLOR ? 1 : 0;\n        neighboursOn += texture2D(u_texture, coordXC_uu + vec2(+offset_u.x, -offset_u.y)) == ON_COLOR ? 1 : 0;\n        neighboursOn += texture2D(u_texture, coordXC_uu + vec2(-offset_u.x,          0.)) == ON_COLOR ? 1 : 0;\n        neighboursOn += texture2D(u_texture, coordXC_uu + vec2(+offset_u.x,          0.)) == ON_COLOR ? 1 : 0;\n        neighboursOn += texture2D(u_texture, coordXC_uu + vec2(-offset_u.x, +offset_u.y)) == ON_COLOR ? 1 : 0;\n        neighboursOn += texture2D(u_texture, coordXC_uu + vec2(         0., +offset_u.y)) == ON_COLOR ? 1 : 0;\n        neighboursOn += texture2D(u_texture, coordXC_uu + vec2(+offset_u.x, +offset_u.y)) == ON_COLOR ? 1 : 0;\n        if (neighboursOn == 9)\n            gl_FragColor = u_newColor;\n    }\n}\n";


    public OutlineFilter()
    {
        super(FRAGMENT_SHADER_MOLD);
        // Replacement colour for interior texels. Setting it to white turns interiors white while
        // edge texels stay black.
        u_newColor.set(Color.WHITE);
    }


    public static class Preset extends Filter.PresetBase<OutlineFilter>
    {
        public static final long serialVersionUID = -5925417896147741549L;

        public Preset(int labelRes, String descriptionText)
        {
            // Takes no settings, so each generate call ignores textureSize and returns an
            // identical new filter.
            super(labelRes, descriptionText, new FilterProgram.FilterGenerator<OutlineFilter>()
            {
                private static final long serialVersionUID = 8695665981614500989L;

                @Override
                public OutlineFilter generate(Rect textureSize)
                {
                    return new OutlineFilter();
                }
            });
        }
    }

}
