/*
 * Blends a source pixel row onto a destination row with one of several Porter-Duff style rules,
 * after scaling the source alpha by an extra alpha between 0 and 1. Overlay holds that alpha and
 * the blend type, and createContext copies both into an OverlayContext. compose walks each row of
 * dstOut, reads the matching rows of src and dstIn, and lets composeRGB blend them pixel by pixel
 * in premultiplied floats before writing the row back. Progress goes to a static ProgressEvents
 * shared by every instance and replaced by each constructor call, so one must be set before
 * compose runs.
 */
package com.zalvotec.ImageEditor;

import android.graphics.Color;

import com.zalvotec.BitmapEditor.filters.image.ImageMath;
import com.zalvotec.classes.java.awt.Composite;
import com.zalvotec.classes.java.awt.CompositeContext;
import com.zalvotec.classes.java.awt.RenderingHints;
import com.zalvotec.classes.java.awt.image.ColorModel;
import com.zalvotec.classes.java.awt.image.Raster;

public class Overlay implements Composite {
    public static final int OVERLAY_DEFAULT = 0;
    public static final int OVERLAY_SUBTRACT = 1;
    public static final int OVERLAY_DARKEN = 2;
    public static final int OVERLAY_DST = 3;
    public static final int OVERLAY_DST_ATOP = 4;
    public static final int OVERLAY_DST_IN = 5;
    public static final int OVERLAY_DST_OUT = 6;
    public static final int OVERLAY_DST_OVER = 7;
    public static final int OVERLAY_LIGHTEN = 8;
    public static final int OVERLAY_MULTIPLY = 9;
    public static final int OVERLAY_SCREEN = 10;
    public static final int OVERLAY_SRC = 11;
    public static final int OVERLAY_SRC_ATOP = 12;
    public static final int OVERLAY_SRC_IN = 13;
    public static final int OVERLAY_SRC_OUT = 14;
    public static final int OVERLAY_SRC_OVER = 15;
    public static final int OVERLAY_XOR = 16;
    public static final int OVERLAY_ADD = 17;
    protected int extraType =0;
    protected float extraAlpha = 1.0f;
    static ProgressEvents event =null;
    /**
     * Uses full extra alpha and type 0, OVERLAY_DEFAULT, which falls through to the source-over
     * formula in composeRGB.
     */
    public Overlay( ProgressEvents event){
        this(1.0f, 0, event);
    }

    /**
     * Constructs an Overlay with a given transparency value and blend type.
     * @param alpha the extraAlpha value, between 0 and 1
     * @param type one of the OVERLAY_* blend types
     * @param event receiver of progress notifications
     */
    public Overlay(float alpha, int type, ProgressEvents event) {
        // Rejects values outside 0..1 with IllegalArgumentException; NaN passes, since both
        // comparisons are false for it.
        if (alpha < 0.0f || alpha > 1.0f) {
            throw new IllegalArgumentException("RGBComposite: alpha must be"+
            " between 0 and 1");
        }
        extraAlpha = alpha;
        extraType = type;
        // The field is static, so this replaces the receiver for all existing Overlay instances
        // and their contexts.
        Overlay.event = event;
    }


    public CompositeContext createContext(ColorModel srcColorModel,
                                          ColorModel dstColorModel,
                                          RenderingHints hints) {
        // The context takes copies of the current alpha and type, so it is unaffected by later
        // changes to this object's fields.
        return new OverlayContext(extraAlpha, extraType, srcColorModel, dstColorModel);
    }

    public float getAlpha() {
        return extraAlpha;
    }

    public int hashCode() {
        // extraAlpha and extraType are hashed, which matches equals.
        return 31 * Float.floatToIntBits(extraAlpha) + extraType;
    }

    public boolean equals(Object o) {
        if (o instanceof Overlay) {
            Overlay c = (Overlay) o;
           // Floats are compared exactly with ==, so alphas that differ only by rounding are not
           // equal.
           return (extraAlpha==c.extraAlpha && extraType==c.extraType);
        }
        return false;
    }

    public static class OverlayContext implements CompositeContext {
        private ColorModel srcColorModel, dstColorModel;
        /**
         * The int type is stored widened to float, and the blend-constant comparisons stay exact
         * for these small values.
         */
        private float type;
        private float alpha;

        public OverlayContext(float alpha, int type,
                                ColorModel srcColorModel, ColorModel dstColorModel) {
            this.alpha = alpha;
            this.type = type;
            this.srcColorModel = srcColorModel;
            this.dstColorModel = dstColorModel;
        }

        public void dispose() {
        }

        /**
         * Approximates a*b/255 with rounding, using shifts instead of a division. For a=255 and
         * b=255, tmp is 65153, tmp>>8 is 254, and (65153+254)>>8 gives 255.
         */
        static int multiply255(int a, int b) {
            int tmp = a * b + 128;
            return (tmp + (tmp >> 8)) >> 8;
        }

        /**
         * For example, -3 gives 0, 300 gives 255 and 128 is returned unchanged.
         */
        static int clamp(int x) {
            if (x < 0) {
                return 0;
            } else if (x > 255) {
                return 255;
            } else {
                return x;
            }
        }

        /**
         * Treats each int as packed ARGB and overwrites dstRGBdata in place. dstRGBdata must hold
         * at least as many entries as srcRGBdata, since the loop runs over the source length.
         */
        public void composeRGB(int[] srcRGBdata, int[] dstRGBdata, float extraAlpha2) {
            int width = srcRGBdata.length;
            // With zero extra alpha the destination is returned untouched, so compose then writes
            // the dstIn row out unchanged.
            if (extraAlpha2 == 0.0f) {
                return;
            }

            // Reports one unit per pixel. When called from compose, this nests inside the
            // row-level progress started there.
            Overlay.event.onStartProgress("Overlaying",width);
            for (int i = 0; i < width; i++) {
                int src = srcRGBdata[i];
                int Sa = Color.alpha(src);
                int Sr = Color.red(src);
                int Sg = Color.green(src);
                int Sb = Color.blue(src);
                int dst = dstRGBdata[i];
                int Da = Color.alpha(dst);
                int Dr = Color.red(dst);
                int Dg = Color.green(dst);
                int Db = Color.blue(dst);
                float sr, sg, sb, sa, dr, dg, db, da;

                float sa_src, ca, cr, cg, cb;
                // The source is premultiplied by sa, which includes the extra alpha, and the
                // destination by da. For example, Sa 255 with extraAlpha 0.5 gives sa 0.5, and
                // Sr 200 then gives sr of about 0.392.
                sa_src = ((float) Sa) / 255;
                sa = extraAlpha2 * sa_src;
                sr = Sr * sa / 255;
                sg = Sg * sa / 255;
                sb = Sb * sa / 255;
                da = Da / 255f;
                dr = Dr * da / 255f;
                dg = Dg * da / 255f;
                db = Db * da / 255f;

                // Add sums premultiplied channels without limits, so white over white gives cr 2,
                // which the clamp below turns into 255.
                if (type == OVERLAY_ADD) {
                    ca = sa + (1.0f - sa) * da;
                    cr = sr + dr;
                    cg = sg + dg;
                    cb = sb + db;
                } else if (type == OVERLAY_SUBTRACT) {
                    ca = sa + (1.0f - sa) * da;
                    cr = dr - sr;
                    cg = dg - sg;
                    cb = db - sb;
                } else if (type == OVERLAY_DARKEN) {
                    ca = sa + da - sa * da;
                    cr = dr * (1.0f - sa) + sr * (1.0f - da) + Math.min(sr, dr);
                    cg = dg * (1.0f - sa) + sg * (1.0f - da) + Math.min(sg, dg);
                    cb = db * (1.0f - sa) + sb * (1.0f - da) + Math.min(sb, db);
                } else if (type == OVERLAY_DST) {
                    ca = da;
                    cr = dr;
                    cg = dg;
                    cb = db;
                } else if (type == OVERLAY_DST_ATOP) {
                    ca = sa;
                    cr = sa * dr + (1.0f - da) * sr;
                    cg = sa * dg + (1.0f - da) * sg;
                    cb = sa * db + (1.0f - da) * sb;
                } else if (type == OVERLAY_DST_IN) {
                    ca = sa * da;
                    cr = sa * dr;
                    cg = sa * dg;
                    cb = sa * db;
                } else if (type == OVERLAY_DST_OUT) {
                    ca = (1.0f - sa) * da;
                    cr = (1.0f - sa) * dr;
                    cg = (1.0f - sa) * dg;
                    cb = (1.0f - sa) * db;
                } else if (type == OVERLAY_DST_OVER) {
                    ca = sa + (1.0f - sa) * da;
                    cr = dr + (1.0f - da) * sr;
                    cg = dg + (1.0f - da) * sg;
                    cb = db + (1.0f - da) * sb;
                } else if (type == OVERLAY_LIGHTEN) {
                    ca = sa + da - sa * da;
                    cr = dr * (1.0f - sa) + sr * (1.0f - da) + Math.max(sr, dr);
                    cg = dg * (1.0f - sa) + sg * (1.0f - da) + Math.max(sg, dg);
                    cb = db * (1.0f - sa) + sb * (1.0f - da) + Math.max(sb, db);
                } else if (type == OVERLAY_MULTIPLY) {
                    ca = sa * da;
                    cr = sr * dr;
                    cg = sg * dg;
                    cb = sb * db;
                } else if (type == OVERLAY_SCREEN) {
                    ca = sa + da - sa * da;
                    cr = sr + dr - sr * dr;
                    cg = sg + dg - sg * dg;
                    cb = sb + db - sb * db;
                } else if (type == OVERLAY_SRC_ATOP) {
                    ca = da;
                    cr = sr * da + dr * (1.0f - sa);
                    cg = sg * da + dg * (1.0f - sa);
                    cb = sb * da + db * (1.0f - sa);
                } else if (type == OVERLAY_SRC_IN) {
                    ca = sa * da;
                    cr = sr * da;
                    cg = sg * da;
                    cb = sb * da;
                } else if (type == OVERLAY_SRC_OUT) {
                    ca = sa * (1.0f - da);
                    cr = sr * (1.0f - da);
                    cg = sg * (1.0f - da);
                    cb = sb * (1.0f - da);
                } else if (type == OVERLAY_SRC_OVER) {
                    ca = sa + da * (1.0f - sa);
                    cr = sr + dr * (1.0f - sa);
                    cg = sg + dg * (1.0f - sa);
                    cb = sb + db * (1.0f - sa);
                } else if (type == OVERLAY_SRC) {
                    ca = sa;
                    cr = sr;
                    cg = sg;
                    cb = sb;
                } else if (type == OVERLAY_XOR) {
                    ca = sa + da -2f* sa * da;
                    cr = sr * (1.0f - da) + dr * (1.0f - sa);
                    cg = sg * (1.0f - da) + dg * (1.0f - sa);
                    cb = sb * (1.0f - da) + db * (1.0f - sa);
                } else { // Default (OVERLAY_DEFAULT) is the same as OVERLAY_SRC_OVER
                    ca = sa + (1.0f - sa) * da;
                    cr = sr + (1.0f - sa) * dr;
                    cg = sg + (1.0f - sa) * dg;
                    cb = sb + (1.0f - sa) * db;
                }

                // clamp limits values to 0..255. Colour channels are already premultiplied, so
                // they are stored as they are. For example, cr 0.2 gives round(51) = 51.
                Sa =  clamp(Math.round(ca*255));
                Sr = clamp(Math.round(cr*255));
                Sg = clamp(Math.round(cg*255));
                Sb = clamp(Math.round(cb*255));

                int value = Color.argb(
                        Sa,
                        Sr,
                        Sg,
                        Sb
                );
                dstRGBdata[i] = value;
            }

            Overlay.event.onEndProgress();
            // Runs once after the loop, so ImageMath.unpremultiply receives the entire row written
            // above, indexes 0 up to the source length.
            ImageMath.unpremultiply(dstRGBdata,0,srcRGBdata.length);
        }

        public void compose(Raster src, Raster dstIn, Raster dstOut) {
            // Get the data and call composeRGB for each row of the
            // destination.
            float alpha = this.alpha;


            // The rectangle comes from dstOut alone, so src and dstIn must cover the same x range
            // and rows.
            int x = dstOut.getMinX();
            int w = dstOut.getWidth();
            int y0 = dstOut.getMinY();
            int y1 = y0 + dstOut.getHeight();

            // Counts rows here, while each composeRGB call starts and ends its own per-pixel
            // progress inside this span.
            Overlay.event.onStartProgress("Overlaying",y1-y0);
            for (int y = y0; y < y1; y++) {
                int[] srcRGBdata = src.getPixels(x, y, w, 1, (int[]) null);
                int[] dstRGBdata = dstIn.getPixels(x, y, w, 1, (int[]) null);

                composeRGB( srcRGBdata,dstRGBdata, alpha);
                // Each row is written immediately, so dstOut is partly updated if a later row
                // throws.
                dstOut.setPixels(x, y, w, 1, dstRGBdata);
            }
            Overlay.event.onEndProgress();
        }
    }
}
