/*
 * Runs secondary passes supplied by subclasses, then draws itself once over their result while
 * still sampling the texture that fed the first secondary pass. queuePasses attaches listeners.
 * Before the first secondary pass draws, its input texture is locked read-only. Before the self
 * pass draws, that texture is bound to u_sourceTexture, and its position and size relative to the
 * secondary output are loaded. After the self pass draws, the read-only flag is restored. The hash
 * mixes in the secondary filters' hash.
 */
package com.solvelin.TextureEditor.filters.abstracts;

import android.graphics.RectF;

import com.solvelin.TextureEditor.filters.FilterProgram;
import com.solvelin.TextureEditor.filters.helpers.FilterFunctions;
import com.solvelin.TextureEditor.filters.helpers.FilterPass;
import com.solvelin.TextureEditor.filters.helpers.FilterPassQueue;
import com.solvelin.appsupport.helper.OH;
import com.solvelin.tengine.programs.vars.uniforms.TUniformSampler2D;
import com.solvelin.tengine.programs.vars.uniforms.TUniformVec2;
import com.solvelin.tengine.textures.TStoreTexture;
import com.solvelin.tengine.textures.TTexture;

/**
 * A filter that queues secondary passes first and then draws itself over their result,
 * with the texture that entered the secondary passes available as u_sourceTexture.
 */
public abstract class SplitFilter extends FilterProgram {

    public static final long serialVersionUID = -7737869334966322416L;


    /* Source texture and its placement, set at draw time */
    private TUniformSampler2D u_sourceTexture = new TUniformSampler2D(1);
    private TUniformVec2 u_sourceLoc_uu = new TUniformVec2();
    private TUniformVec2 u_sourceSize_u = new TUniformVec2();



    /**
     * Whatever pass this returns becomes the one that receives the source-texture uniforms and
     * restores the read-only flag.
     */
    protected FilterPass _addSelfPass(FilterPassQueue q) {
        return q.add(this);
    }


    public SplitFilter(String fs) {
        super("" +
                "varying vec2 v_coord_uu;\n" +
                "\n" +
                "void main() {\n" +
                "    gl_Position = (u_vertexTransform * a_vertexPosition);\n" +
                "    v_coord_uu = a_coord_uu;\n" +
                "}", fs);
    }



    protected abstract int _getSecondaryFiltersHash();

    protected abstract void _queueSecondaryPasses(FilterPassQueue q);


    @Override
    public void draw() {
        TTexture srcTexture = u_sourceTexture.get();
        // The sampler is set only by the pre-draw listener and is cleared after every draw, so it
        // can be null here.
        if (srcTexture != null)
            srcTexture.setProperties(TTexture.Interpolation.LINEAR, TTexture.Interpolation.LINEAR, true);
        super.draw();
        // Clearing after drawing keeps a later draw from reading a texture left from an earlier
        // run.
        u_sourceTexture.set((TTexture) null);
    }


    // // Filter interface //////////////////////////////////////////////////////

    @Override
    public int getHash(boolean includeDrawAttributes) {
        // Folding in the secondary hash means a change to the secondary filter's settings changes
        // this filter's hash too.
        return OH.hash(
                super.getHash(includeDrawAttributes),
                _getSecondaryFiltersHash());
    }


    @Override
    public void queuePasses(final FilterPassQueue q) {

        // This records the index of the first pass this filter adds; the listener attaches to the
        // pass at that index.
        final int filterStart = q.size();

        _queueSecondaryPasses(q);
        // If the secondary step queued nothing, a base pass is added so that a pass exists at
        // filterStart to carry the listener.
        if (q.size() == filterStart)
            q.addBase();


        final FilterPass postPass = _addSelfPass(q);

        q.get(filterStart).addPreDrawListener(new FilterPass.PreDrawListener() {
            @Override
            public void run(FilterPass pass, final TStoreTexture srcTexture, final RectF srcBounds_cc) {

                if (srcTexture == null)
                    throw new IllegalStateException("source texture missing");

                // keep the source texture from being written until the self pass has drawn
                final boolean was = srcTexture.isReadOnly();
                srcTexture.getStore().setReadOnly(true);

                postPass.addPreDrawListener(new FilterPass.PreDrawListener() {
                    @Override
                    public void run(FilterPass pass2, TStoreTexture blurredTexture, RectF blurredBounds_cc) { // set source texture uniforms for the self pass
                        if (blurredTexture == null)
                            throw new IllegalStateException("Blurred texture missing");

                        u_sourceTexture.set(srcTexture.getStore());

                        float left = blurredBounds_cc.left, top = blurredBounds_cc.top;
                        float tw = blurredTexture.getStoreWidth(), th = blurredTexture.getStoreHeight();
                        // For example, if the blurred bounds start at x 90, the source starts at x
                        // 100, and the blurred store is 200 wide, the location x is 0.05. A
                        // 180-wide source store gives a size of 0.9.
                        u_sourceLoc_uu.set((srcBounds_cc.left - left) / tw, (srcBounds_cc.top - top) / th);
                        u_sourceSize_u.set(srcTexture.getStoreWidth() / tw, srcTexture.getStoreHeight() / th);
                    }
                });

                postPass.addPostDrawListener(new FilterPass.PostDrawListener() {
                    @Override
                    public void run(FilterPass pass2) {
                        srcTexture.getStore().setReadOnly(was); // restore the source texture's read-only state
                    }
                });
            }
        });

        postPass.canBeOutputPass = false;
    }


    /**
     * Subtracts the source location and divides by its relative size. With location 0.05 and size
     * 0.9, coord_uu 0.05 maps to 0 and 0.95 maps to 1 in source-texture coordinates.
     */
    protected static String CODE_coordFromUu_ss(String coordUu) {
        return "(({coord_uu} - u_sourceLoc_uu) / u_sourceSize_u)".replace("{coord_uu}", FilterFunctions.expr(coordUu));
    }

}
