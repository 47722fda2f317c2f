/*
 * Pixelates a texture. The shader divides the context resolution by the block size to get a grid
 * of blocks. It then snaps each coordinate to the center of its block and samples the colour
 * there. Alpha is still sampled at the pixel's own coordinate, so the shape of the edges is kept
 * while the colour becomes blocky. draw switches mipmaps off on the bound texture before drawing,
 * and the queued pass is marked as strong distortion.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.filters.helpers.FilterPass;
import com.solvelin.TextureEditor.filters.helpers.FilterPassQueue;
import com.solvelin.tengine.programs.vars.uniforms.TUniformFloat;
import com.solvelin.tengine.textures.TTexture;

public class BlockFilter extends FilterProgram
{
    public static final long serialVersionUID = 1390517783417169928L;

    // fragment shader
    public static final String FRAGMENT_SHADER_MOLD = "" +
            "varying vec2 v_coord_uu;\n" +
            "\n" +
            "void main() {\n" +
            "    vec2 coordXC_uu = " + CODE_coordXC_uu("v_coord_uu") + ";\n" +
            "    gl_FragColor.a = texture2D(u_texture, coordXC_uu).a;\n" +
            "    \n" +
            "    vec2 res_b = (u_res_c / u_blockSize_c);\n" +
            "    vec2 blockCoord_uu = (floor(coordXC_uu * res_b) + 0.5) / res_b;\n" +
            "    gl_FragColor.rgb = texture2D(u_texture, blockCoord_uu).rgb;\n" +
            "}\n";

    /**
     * Block edge length in context units. For example, with a 512-wide context and a block size of
     * 16, res_b is 32, so a coordinate of 0.1 snaps to (floor(3.2) + 0.5) / 32 ≈ 0.109.
     */
    public TUniformFloat u_blockSize_c = new TUniformFloat();

    // constructors

    public BlockFilter()
    {
        super("" +
                "varying vec2 v_coord_uu;\n" +
                "\n" +
                "void main() {\n" +
                "    gl_Position = (u_vertexTransform * a_vertexPosition);\n" +
                "    v_coord_uu = a_coord_uu;\n" +
                "}", FRAGMENT_SHADER_MOLD);
    }

    public BlockFilter(float blockSizeAsPercentageFromContextSize)
    {
        this();
        u_blockSize_c.set(blockSizeAsPercentageFromContextSize);
    }

    // overrides

    @Override
    public void draw()
    {
        TTexture texture = u_texture.get();
        // A null texture is skipped, and drawing goes ahead either way.
        if (texture != null)
            texture.setUseMipmaps(false);
        super.draw();
    }

    @Override
    public void queuePasses(FilterPassQueue queue)
    {
        FilterPass pass = queue.add(this);
        // Marks the pass as strong distortion, since every pixel's colour is taken from another
        // position.
        pass.distortionLevel = FilterPass.DistortionLevel.STRONG;
    }

    // others

    public static class Preset extends Filter.PresetBase<BlockFilter>
    {
        public static final long serialVersionUID = 1283626054881308436L;

        public Preset(int id, String name, final float blockSizeAsPercentageFromContextSize)
        {
            super(id, name, new FilterGenerator<BlockFilter>() {
                private static final long serialVersionUID = 3081162775191897650L;

                @Override
                public BlockFilter generate(Rect reqBounds)
                {
                    // The block size scales with the smaller side of the bounds. For example,
                    // bounds of 400x300 with a fraction of 0.05 give a contextSize of 300 and a
                    // block size of 15.
                    float contextSize = Math.min(reqBounds.width(), reqBounds.height());
                    float blockSize = contextSize * blockSizeAsPercentageFromContextSize;
                    return new BlockFilter(blockSize);
                }
            });

        }
    }

}
