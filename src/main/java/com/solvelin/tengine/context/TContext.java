package com.solvelin.tengine.context;

import android.graphics.Rect;

import com.solvelin.appsupport.helper.OH;
import com.solvelin.tengine.TFramebuffer;
import com.solvelin.tengine.gl.XEGL;
import com.solvelin.tengine.gl.XGL;
import com.solvelin.tengine.gl.XGLH;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

import static android.opengl.GLES20.GL_BLEND;
import static android.opengl.GLES20.GL_CULL_FACE;
import static android.opengl.GLES20.GL_DEPTH_TEST;
import static android.opengl.GLES20.GL_DST_ALPHA;
import static android.opengl.GLES20.GL_DST_COLOR;
import static android.opengl.GLES20.GL_FRAMEBUFFER;
import static android.opengl.GLES20.GL_FUNC_ADD;
import static android.opengl.GLES20.GL_FUNC_REVERSE_SUBTRACT;
import static android.opengl.GLES20.GL_ONE;
import static android.opengl.GLES20.GL_ONE_MINUS_DST_ALPHA;
import static android.opengl.GLES20.GL_ONE_MINUS_DST_COLOR;
import static android.opengl.GLES20.GL_ONE_MINUS_SRC_ALPHA;
import static android.opengl.GLES20.GL_SCISSOR_TEST;
import static android.opengl.GLES20.GL_SRC_ALPHA;
import static android.opengl.GLES20.GL_ZERO;

/**
 * Rendering context - combination of EGLContext + GL10 + some state
 */
public class TContext {
    /**
     * Holds six GL enum values for glBlendEquationSeparate and glBlendFuncSeparate, in the
     * constructor order equationRGB, srcRGB, dstRGB, equationA, srcA, dstA. As _glEnumName shows,
     * 0 is GL_ZERO and 1 is GL_ONE.
     */
    public static class BlendMode implements Serializable {
        private static final long serialVersionUID = 2915034495269435307L;

        /**
         * Marks a blend equation value, as passed to glBlendEquationSeparate
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface BlendEquation {
        }

        /**
         * Blend expression source component
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface BlendExprSrc {
        }

        /**
         * Blend expression destination component
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface BlendExprDst {
        }

        /**
         * Source-over blend mode for when the source color is straight (unpremultiplied) color.<br />
         * <em>Equations:</em><br />
         * <tt>C = Cs * As + Cd * (1 - As)</tt><br />
         * <tt>A = As + Ad * (1 - As)</tt><br />
         * <em>Terms:</em><br />
         * <tt>C</tt>: Blended color<br />
         * <tt>A</tt>: Blended alpha<br />
         * <tt>Cs</tt>: Source color<br />
         * <tt>As</tt>: Source alpha<br />
         * <tt>Cd</tt>: Destination color<br />
         * <tt>Ad</tt>: Destination alpha<br />
         */
        public static final BlendMode UNPREMULTIPLIED_SRC_OVER = new BlendMode(GL_FUNC_ADD, GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA, GL_FUNC_ADD, GL_ONE, GL_ONE_MINUS_SRC_ALPHA);
        /**
         * Destination-over counterpart of UNPREMULTIPLIED_SRC_OVER.<br />
         * <em>Equations:</em><br />
         * <tt>C = Cs * (1 - Ad) + Cd</tt><br />
         * <tt>A = As * (1 - Ad) + Ad * Ad</tt><br />
         * <em>Terms:</em><br />
         * <tt>C</tt>: Blended color<br />
         * <tt>A</tt>: Blended alpha<br />
         * <tt>Cs</tt>: Source color<br />
         * <tt>As</tt>: Source alpha<br />
         * <tt>Cd</tt>: Destination color<br />
         * <tt>Ad</tt>: Destination alpha<br />
         */
        public static final BlendMode UNPREMULTIPLIED_DST_OVER = new BlendMode(GL_FUNC_ADD, GL_ONE_MINUS_DST_ALPHA, GL_ONE, GL_FUNC_ADD, GL_ONE_MINUS_DST_ALPHA, GL_DST_ALPHA);
        /**
         * Blendmode for when both source and destination is premultiplied. Produces a visual
         * premultiplied result.<br />
         * <em>Equations:</em><br />
         * <tt>C = Cs + Cd * (1 - As)</tt><br />
         * <tt>A = As + Ad * (1 - As)</tt><br />
         * <em>Terms:</em><br />
         * <tt>C</tt>: Blended color<br />
         * <tt>A</tt>: Blended alpha<br />
         * <tt>Cs</tt>: Source color<br />
         * <tt>As</tt>: Source alpha<br />
         * <tt>Cd</tt>: Destination color<br />
         * <tt>Ad</tt>: Destination alpha<br />
         */
        public static final BlendMode PREMULTIPLIED_SRC_OVER = new BlendMode(GL_FUNC_ADD, GL_ONE, GL_ONE_MINUS_SRC_ALPHA, GL_FUNC_ADD, GL_ONE, GL_ONE_MINUS_SRC_ALPHA);
        /**
         * Blendmode for when both source and destination is premultiplied. Produces a visual
         * premultiplied result.<br />
         * <em>Equations:</em><br />
         * <tt>C = Cs * (1 - Ad) + Cd</tt><br />
         * <tt>A = As * (1 - Ad) + Ad</tt><br />
         * <em>Terms:</em><br />
         * <tt>C</tt>: Blended color<br />
         * <tt>A</tt>: Blended alpha<br />
         * <tt>Cs</tt>: Source color<br />
         * <tt>As</tt>: Source alpha<br />
         * <tt>Cd</tt>: Destination color<br />
         * <tt>Ad</tt>: Destination alpha<br />
         */
        public static final BlendMode PREMULTIPLIED_DST_OVER = new BlendMode(GL_FUNC_ADD, GL_ONE_MINUS_DST_ALPHA, GL_ONE, GL_FUNC_ADD, GL_ONE_MINUS_DST_ALPHA, GL_ONE);
        /**
         * Simply equals PREMULTIPLIED_SRC_OVER
         */
        public static final BlendMode SRC_OVER = PREMULTIPLIED_SRC_OVER;
        /**
         * Simply equals PREMULTIPLIED_DST_OVER
         */
        public static final BlendMode DST_OVER = PREMULTIPLIED_DST_OVER;
        /**
         * Blendmode for when both source and destination is premultiplied. Produces a visual
         * premultiplied result.<br />
         * <em>Equations:</em><br />
         * <tt>C = Cs * Ad</tt><br />
         * <tt>A = As * Ad</tt><br />
         * <em>Terms:</em><br />
         * <tt>C</tt>: Blended color<br />
         * <tt>A</tt>: Blended alpha<br />
         * <tt>Cs</tt>: Source color<br />
         * <tt>As</tt>: Source alpha<br />
         * <tt>Cd</tt>: Destination color<br />
         * <tt>Ad</tt>: Destination alpha<br />
         */
        public static final BlendMode SRC_IN = new BlendMode(GL_FUNC_ADD, GL_DST_ALPHA, GL_ZERO, GL_FUNC_ADD, GL_DST_ALPHA, GL_ZERO);
        /**
         * Blendmode for when both source and destination is premultiplied. Produces a visual
         * premultiplied result.<br />
         * <em>Equations:</em><br />
         * <tt>C = Cd * As</tt><br />
         * <tt>A = Ad * As</tt><br />
         * <em>Terms:</em><br />
         * <tt>C</tt>: Blended color<br />
         * <tt>A</tt>: Blended alpha<br />
         * <tt>Cs</tt>: Source color<br />
         * <tt>As</tt>: Source alpha<br />
         * <tt>Cd</tt>: Destination color<br />
         * <tt>Ad</tt>: Destination alpha<br />
         */
        public static final BlendMode DST_IN = new BlendMode(GL_FUNC_ADD, GL_ZERO, GL_SRC_ALPHA, GL_FUNC_ADD, GL_ZERO, GL_SRC_ALPHA);
        /**
         * Blendmode for when both source and destination is premultiplied. Produces a visual
         * premultiplied result.<br />
         * <em>Equations:</em><br />
         * <tt>C = Cs * (1 - Ad)</tt><br />
         * <tt>A = As * (1 - Ad)</tt><br />
         * <em>Terms:</em><br />
         * <tt>C</tt>: Blended color<br />
         * <tt>A</tt>: Blended alpha<br />
         * <tt>Cs</tt>: Source color<br />
         * <tt>As</tt>: Source alpha<br />
         * <tt>Cd</tt>: Destination color<br />
         * <tt>Ad</tt>: Destination alpha<br />
         */
        public static final BlendMode SRC_OUT = new BlendMode(GL_FUNC_ADD, GL_ONE_MINUS_DST_ALPHA, GL_ZERO, GL_FUNC_ADD, GL_ONE_MINUS_DST_ALPHA, GL_ZERO);
        /**
         * Blendmode for when both source and destination is premultiplied. Produces a visual
         * premultiplied result.<br />
         * <em>Equations:</em><br />
         * <tt>C = Cd * (1 - As)</tt><br />
         * <tt>A = Ad * (1 - As)</tt><br />
         * <em>Terms:</em><br />
         * <tt>C</tt>: Blended color<br />
         * <tt>A</tt>: Blended alpha<br />
         * <tt>Cs</tt>: Source color<br />
         * <tt>As</tt>: Source alpha<br />
         * <tt>Cd</tt>: Destination color<br />
         * <tt>Ad</tt>: Destination alpha<br />
         */
        public static final BlendMode DST_OUT = new BlendMode(GL_FUNC_ADD, GL_ZERO, GL_ONE_MINUS_SRC_ALPHA, GL_FUNC_ADD, GL_ZERO, GL_ONE_MINUS_SRC_ALPHA);
        /**
         * Blendmode for when both source and destination is premultiplied. Produces a visual
         * premultiplied result.<br />
         * <em>Equations:</em><br />
         * <tt>C = Cs * Ad + Cd * (1 - As)</tt><br />
         * <tt>A = Ad</tt><br />
         * <em>Terms:</em><br />
         * <tt>C</tt>: Blended color<br />
         * <tt>A</tt>: Blended alpha<br />
         * <tt>Cs</tt>: Source color<br />
         * <tt>As</tt>: Source alpha<br />
         * <tt>Cd</tt>: Destination color<br />
         * <tt>Ad</tt>: Destination alpha<br />
         */
        public static final BlendMode DST_SRC_ATOP = new BlendMode(GL_FUNC_ADD, GL_DST_ALPHA, GL_ONE_MINUS_SRC_ALPHA, GL_FUNC_ADD, GL_ZERO, GL_ONE);
        /**
         * Blendmode for when both source and destination is premultiplied. Produces a visual
         * premultiplied result.<br />
         * <em>Equations:</em><br />
         * <tt>C = Cs * (1 - Ad) + Cd * As</tt><br />
         * <tt>A = As</tt><br />
         * <em>Terms:</em><br />
         * <tt>C</tt>: Blended color<br />
         * <tt>A</tt>: Blended alpha<br />
         * <tt>Cs</tt>: Source color<br />
         * <tt>As</tt>: Source alpha<br />
         * <tt>Cd</tt>: Destination color<br />
         * <tt>Ad</tt>: Destination alpha<br />
         */
        public static final BlendMode DST_ATOP = new BlendMode(GL_FUNC_ADD, GL_ONE_MINUS_DST_ALPHA, GL_SRC_ALPHA, GL_FUNC_ADD, GL_ONE, GL_ZERO);
        /**
         * Blend mode where the color and alpha contribution from the source fragment is used, and
         * the destination components disregarded.<br />
         * <em>Equations:</em><br />
         * <tt>C = Cs</tt><br />
         * <tt>A = As</tt><br />
         * <em>Terms:</em><br />
         * <tt>C</tt>: Blended color<br />
         * <tt>A</tt>: Blended alpha<br />
         * <tt>Cs</tt>: Source color<br />
         * <tt>As</tt>: Source alpha<br />
         * <tt>Cd</tt>: Destination color<br />
         * <tt>Ad</tt>: Destination alpha<br />
         */
        public static final BlendMode SRC = new BlendMode(GL_FUNC_ADD, GL_ONE, GL_ZERO, GL_FUNC_ADD, GL_ONE, GL_ZERO);
        /**
         * Blend mode where the color and alpha contribution from the destination fragment is used, and
         * the source components disregarded.<br />
         * <em>Equations:</em><br />
         * <tt>C = Cd</tt><br />
         * <tt>A = Ad</tt><br />
         * <em>Terms:</em><br />
         * <tt>C</tt>: Blended color<br />
         * <tt>A</tt>: Blended alpha<br />
         * <tt>Cs</tt>: Source color<br />
         * <tt>As</tt>: Source alpha<br />
         * <tt>Cd</tt>: Destination color<br />
         * <tt>Ad</tt>: Destination alpha<br />
         */
        public static final BlendMode DST = new BlendMode(GL_FUNC_ADD, GL_ZERO, GL_ONE, GL_FUNC_ADD, GL_ZERO, GL_ONE);
        /**
         * Blend mode for when the source and destination is strictly one or the other, and there is no
         * overlap between the two. Result is premultiplied. Both source and destination must be
         * premultiplied for this to produce visual premultiplied result.<br />
         * <em>Equations:</em><br />
         * <tt>C = Cs * (1 - Ad) + Cd * (1 - As)</tt><br />
         * <tt>A = As * (1 - Ad) + Ad * (1 - As)</tt><br />
         * <em>Terms:</em><br />
         * <tt>C</tt>: Blended color<br />
         * <tt>A</tt>: Blended alpha<br />
         * <tt>Cs</tt>: Source color<br />
         * <tt>As</tt>: Source alpha<br />
         * <tt>Cd</tt>: Destination color<br />
         * <tt>Ad</tt>: Destination alpha<br />
         */
        public static final BlendMode XOR = new BlendMode(GL_FUNC_ADD, GL_ONE_MINUS_DST_ALPHA, GL_ONE_MINUS_SRC_ALPHA, GL_FUNC_ADD, GL_ONE_MINUS_DST_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
        /**
         * Simple multiplication blendmode.<br />
         * <em>Equations:</em><br />
         * <tt>C = Cs * Cd</tt><br />
         * <tt>A = As * Ad</tt><br />
         * <em>Terms:</em><br />
         * <tt>C</tt>: Blended color<br />
         * <tt>A</tt>: Blended alpha<br />
         * <tt>Cs</tt>: Source color<br />
         * <tt>As</tt>: Source alpha<br />
         * <tt>Cd</tt>: Destination color<br />
         * <tt>Ad</tt>: Destination alpha<br />
         */
        public static final BlendMode MULTIPLY = new BlendMode(GL_FUNC_ADD, GL_DST_COLOR, GL_ZERO, GL_FUNC_ADD, GL_DST_ALPHA, GL_ZERO);
        /**
         * Simple color screen blendmode.<br />
         * <em>Equations:</em><br />
         * <tt>C = (1 - Cd) * Cs + Cd * 1</tt><br />
         * <tt>A = (1 - Ad) * As + Ad * 1</tt><br />
         * <em>Terms:</em><br />
         * <tt>C</tt>: Blended color<br />
         * <tt>A</tt>: Blended alpha<br />
         * <tt>Cs</tt>: Source color<br />
         * <tt>As</tt>: Source alpha<br />
         * <tt>Cd</tt>: Destination color<br />
         * <tt>Ad</tt>: Destination alpha<br />
         */
        public static final BlendMode SCREEN = new BlendMode(GL_FUNC_ADD, GL_ONE_MINUS_DST_COLOR, GL_ONE, GL_FUNC_ADD, GL_ONE_MINUS_DST_ALPHA, GL_ONE);
        /**
         * Simple additive blendmode.<br />
         * <em>Equations:</em><br />
         * <tt>C = Cs + Cd</tt><br />
         * <tt>A = As + Ad * (1 - As)</tt><br />
         * <em>Terms:</em><br />
         * <tt>C</tt>: Blended color<br />
         * <tt>A</tt>: Blended alpha<br />
         * <tt>Cs</tt>: Source color<br />
         * <tt>As</tt>: Source alpha<br />
         * <tt>Cd</tt>: Destination color<br />
         * <tt>Ad</tt>: Destination alpha<br />
         */
        public static final BlendMode ADD = new BlendMode(GL_FUNC_ADD, GL_ONE, GL_ONE, GL_FUNC_ADD, GL_ONE, GL_ONE_MINUS_SRC_ALPHA);
        /**
         * Simple subtractive blendmode; the source color is subtracted from the destination color.<br />
         * <em>Equations:</em><br />
         * <tt>C = Cd - Cs</tt><br />
         * <tt>A = As + Ad * (1 - As)</tt><br />
         * <em>Terms:</em><br />
         * <tt>C</tt>: Blended color<br />
         * <tt>A</tt>: Blended alpha<br />
         * <tt>Cs</tt>: Source color<br />
         * <tt>As</tt>: Source alpha<br />
         * <tt>Cd</tt>: Destination color<br />
         * <tt>Ad</tt>: Destination alpha<br />
         */
        public static final BlendMode SUBTRACT = new BlendMode(GL_FUNC_REVERSE_SUBTRACT, GL_ONE, GL_ONE, GL_FUNC_ADD, GL_ONE, GL_ONE_MINUS_SRC_ALPHA);

        /**
         * These annotations have source retention only; nothing checks the values at run time. All
         * six fields are public and mutable, and equals, hashCode, getName and setBlendMode
         * compare all six.
         */
        @BlendEquation
        public int equationRGB;
        @BlendExprSrc
        public int srcRGB;
        @BlendExprDst
        public int dstRGB;
        @BlendEquation
        public int equationA;
        @BlendExprSrc
        public int srcA;
        @BlendExprDst
        public int dstA;

        /**
         * Returns new BlendMode with the specified values
         *
         * @param equationRGB
         * @param srcRGB
         * @param dstRGB
         * @param equationA
         * @param srcA
         * @param dstA
         */
        public BlendMode(@BlendEquation int equationRGB, @BlendExprSrc int srcRGB, @BlendExprDst int dstRGB,
                @BlendEquation int equationA, @BlendExprSrc int srcA, @BlendExprDst int dstA) {
            this.equationRGB = equationRGB;
            this.srcRGB = srcRGB;
            this.dstRGB = dstRGB;
            this.equationA = equationA;
            this.srcA = srcA;
            this.dstA = dstA;
        }

        /**
         * Copy-construct
         *
         * @param arg
         */
        public BlendMode(BlendMode arg) {
            equationRGB = equationA = GL_FUNC_ADD;
            srcRGB = srcA = GL_ONE;
            dstRGB = dstA = GL_ZERO;
            equationRGB = arg.equationRGB;
            srcRGB = arg.srcRGB;
            dstRGB = arg.dstRGB;
            equationA = arg.equationA;
            srcA = arg.srcA;
            dstA = arg.dstA;
        }

        /**
         * Used by toString. Since 0 and 1 are shared with the boolean names, they are reported as
         * blend factors.
         */
        private String _glEnumName(int value) {
            String ret = XGLH.getGLEnumName(value);
            if ("GL_FALSE".equals(ret))    // GL_ZERO shares the value of GL_FALSE
                return "GL_ZERO";
            if ("GL_TRUE".equals(ret))    // GL_ONE shares the value of GL_TRUE
                return "GL_ONE";
            return ret;
        }

        /**
         * Blend mode by the name of its constant in this class
         *
         * @param blendModeName Accepted only if one of the known constants in this class (SRC_OVER, MULTIPLY, etc.)
         * @return Specified blend mode or null if not known or if the name is null
         */
        public static BlendMode getBlendMode(String blendModeName) {
            if (blendModeName != null) {
                // Scans the class's static fields, so a new constant is found without
                // registration. Matching is exact and case-sensitive. Aliases such as SRC_OVER
                // return the same instance as PREMULTIPLIED_SRC_OVER.
                for (Field field : BlendMode.class.getDeclaredFields()) {
                    if (!Modifier.isStatic(field.getModifiers()))
                        continue;

                    try {
                        if (blendModeName.equals(field.getName()))
                            return (BlendMode) field.get(null);
                    } catch (IllegalAccessException ignored) {
                    }
                }
            }

            return null;
        }

        /**
         * Constant name of a blend mode in this class
         *
         * @param blendMode Accepted only if equal to one of the known constants in this class (SRC_OVER, MULTIPLY, etc.)
         * @return Name of the constant, if known, else null
         */
        public static String getName(BlendMode blendMode) {
            if (blendMode != null) {
                // Matches by value, not identity. Aliased constants share a value, and
                // getDeclaredFields returns fields in no particular order, so either SRC_OVER or
                // PREMULTIPLIED_SRC_OVER may come back. Static fields of other types never match,
                // since equals rejects them.
                for (Field field : BlendMode.class.getDeclaredFields()) {
                    if (!Modifier.isStatic(field.getModifiers()))
                        continue;

                    try {
                        if (blendMode.equals(field.get(null)))
                            return field.getName();
                    } catch (IllegalAccessException ignored) {
                    }
                }
            }

            return null;
        }

        @Override
        public boolean equals(Object o) {
            if (o == null)
                return false;
            if (o == this)
                return true;
            if (!(o instanceof BlendMode))
                return false;

            BlendMode b2 = (BlendMode) o;

            // Value equality over all six ints, consistent with hashCode, so a copy made by the
            // copy constructor equals its source.
            return b2.equationRGB == equationRGB && b2.srcRGB == srcRGB && b2.dstRGB == dstRGB &&
                    b2.equationA == equationA && b2.srcA == srcA && b2.dstA == dstA;
        }

        @Override
        public int hashCode() {
            return OH.hash(equationRGB, srcRGB, dstRGB, equationA, srcA, dstA);
        }

        @Override
        public String toString() {
            return OH.format(this, "RGB=%s:%s,%s A=%s:%s,%s",
                    _glEnumName(equationRGB), _glEnumName(srcRGB), _glEnumName(dstRGB),
                    _glEnumName(equationA), _glEnumName(srcA), _glEnumName(dstA));
        }
    }

    /**
     * EGL attribute for the requested client API version
     */
    public static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

    /**
     * Factory method: get major version attribute for a new EGL context
     *
     * @return List with major version attribute for a new EGL context
     */
    private static int[] _getEGLContextAttribs() {
        // EGL attribute lists are key/value pairs ended by EGL_NONE; this one requests client API
        // version 2.
        return new int[]{EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE};
    }

    /**
     * EGL version obtained on display initialization
     */
    private final int[] version = new int[2];
    private EGLDisplay eglDisplay;
    private EGLConfig eglConfig;
    private EGLContext eglContext;
    private TContextShare share;
    private GL10 gl;
    /**
     * Changed only through incrementMakeCurrentCount; this class never increments it on its own.
     */
    private int makeCurrentCount = 0;

    /**
     * The cached state starts at GL's initial values: the SRC blend factors, with blend, depth
     * test, cull face and scissor test all disabled. Setters skip GL calls when the cache already
     * matches, so the cache stays valid only if these states change solely through this object.
     */
    private BlendMode currentBlendMode = BlendMode.SRC;

    private boolean currentBlendEnabled;
    private boolean currentDepthTestEnabled;
    private boolean currentCullFaceEnabled;
    private boolean currentScissorTestEnabled;

    /**
     * Last bound framebuffer
     */
    private TFramebuffer boundFramebuffer = null;
    /**
     * Null until first set. A null cache means the next non-null rectangle always reaches GL.
     */
    private Rect currentViewport = null;

    private Rect currentScissor = null;

    /**
     * The thread that constructed the context; shown by toString only.
     */
    private long creatorThreadId = Thread.currentThread().getId();

    /**
     * Create a context in the same display, config and share group as the given context
     */
    public TContext(TContext sharedContext) {
        // Takes the display, config and share group of the given context, and the new EGL context
        // shares GL objects with one of that group.
        this(sharedContext.eglDisplay, sharedContext.eglConfig, sharedContext.share);
    }

    protected TContext(EGLDisplay display, EGLConfig config, EGLContext eglContext, TContextShare share) {
        // eglInitialize runs for every context, whether the display was given or defaulted.
        // version is the two-element array passed for the major and minor EGL version.
        eglDisplay = display != null ? display : XEGL.getDefaultDisplay();
        XEGL.eglInitialize(eglDisplay, version);

        eglConfig = config == null ? TEgl.chooseConfig(eglDisplay) : config;

        // A null share starts a new group of its own.
        this.share = share != null ? share : new TContextShare();

        // A given EGL context is wrapped as is; otherwise a new one is created.
        if (eglContext != null)
            this.eglContext = eglContext;
        else {
            EGLContext eglShareContext = null;
            // Looked up before this context joins the group, so it never shares with itself, and
            // the first context in a group passes EGL_NO_CONTEXT. Only the caller's share is
            // consulted, so a freshly created group has nothing to share with.
            TContext anyShareContext = share != null ? share.getAnyTContext() : null;
            if (anyShareContext != null)
                eglShareContext = anyShareContext.eglContext;

            this.eglContext = XEGL.eglCreateContext(eglDisplay, eglConfig, eglShareContext != null ? eglShareContext : EGL10.EGL_NO_CONTEXT, _getEGLContextAttribs());
            // Failure throws with the EGL error code instead of leaving a context without an EGL
            // context.
            if (this.eglContext == EGL10.EGL_NO_CONTEXT)
                throw new IllegalStateException("Failed to create context: " + XEGL.EGL.eglGetError());
        }

        gl = (GL10) this.eglContext.getGL();

        // Registered last, once the EGL context exists, so later contexts in the group can share
        // with it.
        this.share.add(this);
    }

    public TContext(EGLDisplay display, EGLConfig config, EGLContext eglContext) {
        this(display, config, eglContext, null);
    }

    public TContext(EGLDisplay display, EGLConfig config, TContextShare share) {
        this(display, config, null, share);
    }

    public TContext(TContextShare share) {
        this(null, null, null, share);
    }

    /**
     * Bind given framebuffer to GL_FRAMEBUFFER
     *
     * @param fb  If null, reset to default framebuffer
     * @return Previously bound framebuffer
     */
    public TFramebuffer bindFramebuffer(TFramebuffer fb) {
        // Unlike the other setters, this always calls GL, even when fb is already bound. The
        // previous framebuffer is returned so the caller can rebind it.
        TFramebuffer ret = boundFramebuffer;
        boundFramebuffer = fb;

        // The ID comes from framebufferGPUIDs, whose initialValue generates a framebuffer for this
        // share group on first use. Passing 0 selects the default framebuffer.
        XGL.glBindFramebuffer(GL_FRAMEBUFFER, fb != null ? fb.framebufferGPUIDs.get() : 0);

        return ret;
    }

    public void destroy() {
    }

    public boolean getBlendEnabled() {
        return currentBlendEnabled;
    }

    public BlendMode getBlendMode() {
        return currentBlendMode;
    }

    public int getConfigAttribute(int attr) {
        int[] value = new int[1];
        // A failed query gives 0, which callers cannot tell apart from a real value of 0.
        boolean valueOK = XEGL.eglGetConfigAttrib(eglDisplay, eglConfig, attr, value);
        return valueOK ? value[0] : 0;
    }

    public EGLConfig getEGLConfig() {
        return eglConfig;
    }

    public EGLContext getEGLContext() {
        return eglContext;
    }

    public EGLDisplay getEGLDisplay() {
        return eglDisplay;
    }

    public GL10 getGL() {
        return gl;
    }

    public int getMakeCurrentCount() {
        return makeCurrentCount;
    }

    public Rect getScissor() {
        return currentScissor;
    }

    public TContextShare getShare() {
        return share;
    }

    public void incrementMakeCurrentCount() {
        ++makeCurrentCount;
    }

    public boolean setBlendEnabled(boolean enabled) {
        // Returns the previous flag for restoring; GL is called only when the flag changes.
        boolean ret = currentBlendEnabled;
        currentBlendEnabled = enabled;
        if (enabled != ret)
            if (enabled)
                XGL.glEnable(GL_BLEND);
            else
                XGL.glDisable(GL_BLEND);
        return ret;
    }

    public BlendMode setBlendMode(BlendMode blendMode) {
        BlendMode ret = currentBlendMode;
        currentBlendMode = blendMode;
        // A null mode is cached without a GL call. Because equals(null) is false, the next
        // non-null mode is always sent. Comparison is by value, so a different instance with the
        // same six values is skipped.
        if (blendMode != null && !blendMode.equals(ret)) {
            XGL.glBlendEquationSeparate(blendMode.equationRGB, blendMode.equationA);
            XGL.glBlendFuncSeparate(blendMode.srcRGB, blendMode.dstRGB,
                    blendMode.srcA, blendMode.dstA);
        }
        return ret;
    }

    public boolean setCullFaceEnabled(boolean enabled) {
        boolean ret = currentCullFaceEnabled;
        currentCullFaceEnabled = enabled;
        if (enabled != ret)
            if (enabled)
                XGL.glEnable(GL_CULL_FACE);
            else
                XGL.glDisable(GL_CULL_FACE);
        return ret;
    }

    public boolean setDepthTestEnabled(boolean enabled) {
        boolean ret = currentDepthTestEnabled;
        currentDepthTestEnabled = enabled;
        if (enabled != ret)
            if (enabled)
                XGL.glEnable(GL_DEPTH_TEST);
            else
                XGL.glDisable(GL_DEPTH_TEST);
        return ret;
    }

    public Rect setScissor(int x0, int y0, int x1, int y1) {
        return setScissor(new Rect(x0, y0, x1, y1));
    }

    /**
     * Reset current scissor region
     *
     * @param rect [left,top,right,bottom] rectangle
     * @return Previous scissor region
     */
    public Rect setScissor(Rect rect) {
        Rect ret = currentScissor;
        currentScissor = rect;
        // GL takes x, y, width and height, so Rect(10, 20, 110, 70) becomes glScissor(10, 20, 100,
        // 50). top is passed as GL's y, which counts from the bottom edge. Null only clears the
        // cache; the scissor test is toggled separately.
        if (rect != null && !rect.equals(ret))
            XGL.glScissor(rect.left, rect.top, rect.width(), rect.height());
        return ret;
    }

    public boolean setScissorTestEnabled(boolean enabled) {
        boolean ret = currentScissorTestEnabled;
        currentScissorTestEnabled = enabled;
        if (enabled != ret)
            if (enabled)
                XGL.glEnable(GL_SCISSOR_TEST);
            else
                XGL.glDisable(GL_SCISSOR_TEST);
        return ret;
    }

    /**
     * Reset current viewport region from [left,top,right,bottom] coordinates
     *
     * @return Previous viewport region
     */
    public Rect setViewport(int x0, int y0, int x1, int y1) {
        // The arguments are corners, not a size: setViewport(10, 10, 110, 60) gives a 100x50
        // viewport at (10, 10).
        return setViewport(new Rect(x0, y0, x1, y1));
    }

    public Rect setViewport(Rect rect) {
        Rect ret = currentViewport;
        currentViewport = rect;
        // Same conversion as setScissor. A null rectangle only clears the cache and leaves the GL
        // viewport unchanged.
        if (rect != null && !rect.equals(ret))
            XGL.glViewport(rect.left, rect.top, rect.width(), rect.height());
        return ret;
    }

    @Override
    public String toString() {
        return OH.format(this, "eglContext=%s, share=%s, tid=%d",
                OH.identity(eglContext), OH.identity(share), creatorThreadId);
    }
}
