package com.solvelin.tengine;

import android.graphics.Rect;
import android.opengl.GLES20;

import com.solvelin.TextureEditor.activities.app.TEApplication;
import com.solvelin.TextureEditor.activities.editor.TEEditorActivity;
import com.solvelin.appsupport.helper.OH;
import com.solvelin.appsupport.runnables.Function;
import com.solvelin.tengine.context.TContext;
import com.solvelin.tengine.context.TContextShare;
import com.solvelin.tengine.context.TContextShareLocal;
import com.solvelin.tengine.context.TEgl;
import com.solvelin.tengine.gl.XGL;
import com.solvelin.tengine.gl.XGLH;
import com.solvelin.tengine.textures.TTexture;
import com.zalvotec.debug.D;

import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Framebuffer Object wrapper - draw to texture
 */
public class TFramebuffer {
    /**
     * Holds one framebuffer ID per context share group. _initTransients replaces this instance
     * with one that generates the framebuffer on first use in a group.
     */
    public TContextShareLocal<Integer> framebufferGPUIDs = new TContextShareLocal<Integer>();

    private boolean oldScissorTestEnabled;

    private Rect oldScissors;

    /**
     * Saved by _bind and restored by _unbind. There is a single set of slots, so an instance must
     * not be bound again before it is unbound.
     */
    private transient TFramebuffer oldBoundFramebuffer = null;
    private transient Rect oldViewport = null;

    public TFramebuffer() {
        _initTransients();
    }

    private void _bind(TContext ctx, TTexture dstTex, int dstTexMipmapLevel, Rect dstViewport, Rect dstScissors) {
        // Paired with XGLH.finish under the same label in _unbind.
        XGLH.embark("TFb.bound");

        // The default viewport covers the texel array of the chosen mipmap level, not level 0.
        if (dstViewport == null) {
            int width = XGLH.getMipmapSize(dstTex.getWidth(), dstTexMipmapLevel);
            int height = XGLH.getMipmapSize(dstTex.getHeight(), dstTexMipmapLevel);
            dstViewport = new Rect(0, 0, width, height);
        }

        // The bind must come before the attachment, because the attachment applies to the
        // currently bound framebuffer. The status check must follow the attachment.
        oldBoundFramebuffer = ctx.bindFramebuffer(this);
        XGL.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, dstTex.getTextureGPUID(), dstTexMipmapLevel);
        XGLH.checkFramebufferStatus();
        // A null scissor turns the test off and leaves the GL scissor rectangle unchanged.
        oldViewport = ctx.setViewport(dstViewport);
        oldScissors = ctx.setScissor(dstScissors);
        oldScissorTestEnabled = ctx.setScissorTestEnabled(dstScissors != null);
    }

    private void _deleteLocalGLFramebuffer(int framebufferGPUID) {
        XGLH.logGPUResource("DELETE GL FRAMEBUFFER " + framebufferGPUID);
        int[] ids = new int[]{framebufferGPUID};
        XGL.glDeleteFramebuffers(ids.length, ids, 0);
    }

    private void _initTransients() {
        framebufferGPUIDs = new TContextShareLocal<Integer>() {
            @Override
            protected Integer initialValue() {
                int framebufferGPUID = XGLH.genFramebuffer();
                XGLH.logGPUResource("CREATE GL FRAMEBUFFER " + framebufferGPUID);
                return framebufferGPUID;
            }
        };
    }

    private static TFramebuffer _obtainFramebuffer() {
        return new TFramebuffer();
    }

    private void _unbind(TContext ctx) {
        // Restores in reverse order of _bind and ends with the previous framebuffer, where null
        // means the default one.
        ctx.setScissorTestEnabled(oldScissorTestEnabled);
        ctx.setScissor(oldScissors);
        ctx.setViewport(oldViewport);
        oldViewport = null;
        ctx.bindFramebuffer(oldBoundFramebuffer);
        oldBoundFramebuffer = null;
        XGLH.finish("TFb.bound");
    }

    /**
     * Draw to texture (if unbound)
     *
     * @param dstTex
     * @param dstTexMipmapLevel
     * @param dstViewport       If null, set to same size as (mipmap) texel array
     * @param dstScissors       If not null, is sent to scissors and enables scissor test
     * @param dstClearColor
     * @param invalidate
     * @param drawInstructions
     */
    public static void quickDrawTo(TTexture dstTex, int dstTexMipmapLevel, Rect dstViewport, Rect dstScissors,
                                   Integer dstClearColor, boolean invalidate, Runnable drawInstructions) {
        // The framebuffer lives only for this call; its GL object is deleted from the current
        // share group afterwards.
        TFramebuffer tmpFb = _obtainFramebuffer();
        tmpFb.drawTo(dstTex, dstTexMipmapLevel, dstViewport, dstScissors, dstClearColor,
                invalidate, drawInstructions);
        tmpFb.deleteLocalIfAny();
    }

    /**
     * Read from texture (if unbound), over the whole (mipmap) texture and without scissors
     *
     * @param dstTex
     * @param dstTexMipmapLevel Mipmap level to use as framebuffer
     * @param readInstructions  To read what is rendered, use glReadPixels
     */
    public static <T> T quickReadFrom(TTexture dstTex, int dstTexMipmapLevel, Function<T> readInstructions) {
        TFramebuffer tmpFb = _obtainFramebuffer();
        T ret = tmpFb.readFrom(dstTex, dstTexMipmapLevel, null, null, readInstructions);
        tmpFb.deleteLocalIfAny();
        return ret;
    }

    private void readObject(java.io.ObjectInputStream stream)
            throws IOException, ClassNotFoundException {
        // Replaces the restored map so that IDs are regenerated per share group on first use.
        stream.defaultReadObject();
        _initTransients();
    }

    /**
     * Destroy framebuffer from a context share group
     *
     * @param ctx
     * @return true if was actually destroyed
     */
    public boolean delete(TContextShare ctx) {
        // Null when this share group never created a framebuffer; then nothing is deleted and
        // false is returned.
        Integer v = framebufferGPUIDs.remove(ctx);
        if (v != null)
            _deleteLocalGLFramebuffer(v);
        return v != null;
    }

    /**
     * Destroy framebuffer from current context's sharing group, if any
     */
    public boolean deleteLocalIfAny() {
        // Returns false when no context is current; the GL object then stays alive.
        TContext ctx = TEgl.contextIfAny();
        return ctx != null && delete(ctx.getShare());
    }

    /**
     * Draw to texture (if unbound)
     *
     * @param dstTex
     * @param dstTexMipmapLevel Mipmap to draw to
     * @param dstViewport       If null, set to same size as (mipmap) texel array
     * @param dstScissors       If not null, is sent to scissors and enables scissor test
     * @param dstClearColor
     * @param invalidate        Invalidate texture after drawing
     * @param drawInstructions
     */
    public void drawTo(TTexture dstTex, int dstTexMipmapLevel, Rect dstViewport, Rect dstScissors, Integer dstClearColor,
                       boolean invalidate, Runnable drawInstructions) {
        // A read-only texture only triggers a warning; drawing still proceeds.
        if (dstTex.isReadOnly())
            D.w("[TFramebuffer] drawTo() called with read-only texture: " + dstTex);

        TContext ctx = TEgl.context();
        try {
            _bind(ctx, dstTex, dstTexMipmapLevel, dstViewport, dstScissors);
            // Clearing happens after the bind, so it hits the texture, and only the scissor
            // rectangle when dstScissors is set.
            if (dstClearColor != null)
                XGLH.clear(dstClearColor);
            if (drawInstructions != null)
                drawInstructions.run();
        } finally {
            // Runs even if drawing throws, so the caller's framebuffer, viewport and scissor state
            // come back.
            _unbind(ctx);
            if (invalidate && TEgl.contextIfAny() != null)  // only while a GL context is current
                dstTex.invalidate();
        }
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            // No GL call is made here. Without an editor activity nothing is queued and the
            // framebuffers are never deleted.
            final TEEditorActivity activity = TEApplication.getEditorIfAny();
            final TFramebuffer _this = this;

            // GL framebuffers are deleted later on the editor's worker, in every shareable context
            if (activity != null) {
                activity.getWorker().addTask(new Runnable() {
                    @Override
                    public void run() {
                        _this.framebufferGPUIDs.runInAllShareableContextsUsync(new TContextShareLocal.ValueRunnable<Integer>() {
                            @Override
                            public void run(TContextShare sharedContext, Integer framebufferGPUID) {
                                _deleteLocalGLFramebuffer(framebufferGPUID);
                            }
                        });
                    }
                });
            }
        } finally {
            super.finalize();
        }
    }

    /**
     * Read from texture (if unbound)
     *
     * @param srcTex
     * @param srcTexMipmapLevel Mipmap level to use as framebuffer
     * @param srcViewport       If null, set to same size as (mipmap) array
     * @param srcScissors       If not null, is sent to scissors and enables scissor test
     * @param readInstructions  To read what is rendered, use glReadPixels
     */
    public <T> T readFrom(TTexture srcTex, int srcTexMipmapLevel, Rect srcViewport, Rect srcScissors, Function<T> readInstructions) {
        TContext ctx = TEgl.context();
        try {
            _bind(ctx, srcTex, srcTexMipmapLevel, srcViewport, srcScissors);
            // _unbind in the finally block runs after the value is computed, and also when
            // readInstructions throws.
            return readInstructions.run();
        } finally {
            _unbind(ctx);
        }
    }

    @Override
    public String toString() {
        return OH.format(this, "");
    }
}
