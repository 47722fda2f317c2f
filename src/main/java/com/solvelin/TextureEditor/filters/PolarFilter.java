/*
 * Warps a texture by remapping each output pixel to a sample point in the input, in one of three
 * modes picked by the integer uniform u_type: rectangular to polar, polar to rectangular, or
 * inversion in a circle. The Type ids are concatenated into the fragment shader as literals, so
 * the shader compares u_type against the same numbers the Java side stores with set(type.getId()).
 * queuePasses adds a single pass tagged with how strongly it distorts. draw switches the input
 * texture to clamp-to-edge before delegating to the base class.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.filters.helpers.FilterPass;
import com.solvelin.TextureEditor.filters.helpers.FilterPassQueue;
import com.solvelin.tengine.programs.vars.uniforms.TUniformInt;
import com.solvelin.tengine.textures.TTexture;

/**
 * The shader treats coordXC_cu on the same scale as u_res_c: d_cX is the offset from the image
 * centre and radius is half the larger side. In rectangular-to-polar mode the angle is 0 along
 * negative y and grows through +x, +y and -x, giving out.x = res.x*(1 - theta/TAU) and out.y =
 * res.y*r/radius. Example, 100x100 image, offset (+10, 0): theta = PI/2, out = (75, 20), sampled
 * at (0.75, 0.2). precisionSafeLength_c divides by 64 before length() and multiplies back, keeping
 * the squared terms small for low-precision floats.
 */
public class PolarFilter extends FilterProgram {
    /**
     * Polar-to-rectangular mode runs the other way: theta = x/res.x*TAU and r = radius*y/res.y.
     * theta is folded into theta2 in [0, PI/2], and the signs are chosen per quadrant; for theta
     * below PI/2 the sample is centre + r*(-sin, -cos). Inversion maps offset d to centre +
     * centre*centre*d/|d|², a component-wise product, so a non-square image inverts with a
     * different radius on each axis.
     */
    public static final long serialVersionUID = 683107496186080913L;

    // =================== shader ======================
    public static final String FRAGMENT_SHADER_MOLD = "" +
            (""
                    // varyings
                    + "varying vec2 v_coord_uu;\n"

                    + ""
                    + "#define M_TAU 6.2831853071795864769252867665590\n"
                    + "#define M_PI 3.1415926535897932384626433832795\n"
                    + "#define M_HALF_PI 1.57079632679489661923132169163975\n"

                    + "float precisionSafeLength_c(vec2 p_c) {\n"
                    + "    return length(p_c / 64.) * 64.;\n"
                    + "}\n"

                    // start main
                    + "\n"
                    + "void main() {\n"
                    + "    vec2 coordXC_cu = " + CODE_coordXC_cu("v_coord_uu") + ";\n"
                    + "    \n"
                    + "    vec2 center_cc = u_res_c * 0.5;\n"
                    + "    vec2 d_cX = coordXC_cu - center_cc;\n"
                    + "    float radius = max(u_res_c.x, u_res_c.y) / 2.0;\n"
                    + "    \n"
                    + "    float r = 0.0;\n"
                    + "    vec2 out_cc;\n"
                    + "    if (u_type == " + Type.RECT_TO_POLAR.id + ") {\n"
                    + "        float theta = 0.0;\n"
                    + "        float r = precisionSafeLength_c(d_cX);\n"
                    + "        if (d_cX.x >= 0.0) {\n"
                    + "            if (d_cX.y > 0.0) {\n"
                    + "                theta = M_PI - atan(+d_cX.x / +d_cX.y);\n"
                    + "            } else if (d_cX.y < 0.0) {\n"
                    + "                theta = atan(+d_cX.x / -d_cX.y);\n"
                    + "            } else {\n"
                    + "                theta = M_PI * 0.5;\n"
                    + "            }\n"
                    + "            \n"
                    + "        } else if (d_cX.x < 0.0) {\n"
                    + "            if (d_cX.y < 0.0) {\n"
                    + "                theta = M_PI * 2.0 - atan(-d_cX.x / -d_cX.y);\n"
                    + "            } else if (d_cX.y > 0.0) {\n"
                    + "                theta = M_PI + atan(-d_cX.x / +d_cX.y);\n"
                    + "            } else {\n"
                    + "                theta = M_PI * 1.5;\n"
                    + "            }\n"
                    + "            \n"
                    + "        }\n"
                    + "        \n"
                    + "        out_cc.x = u_res_c.x * (1.0 - theta / M_TAU);\n"
                    + "        out_cc.y = u_res_c.y * r / radius;\n"
                    + "        \n"
                    + "    } else if (u_type == " + Type.POLAR_TO_RECT.id + ") {\n"
                    + "        float theta = coordXC_cu.x / u_res_c.x * M_TAU;\n"
                    + "        float theta2;\n"
                    + "        \n"
                    + "        if (theta >= M_PI * 1.5) {\n"
                    + "            theta2 = M_PI * 2.0 - theta;\n"
                    + "        } else if (theta >= M_PI) {\n"
                    + "            theta2 = theta - M_PI;\n"
                    + "        } else if (theta >= M_PI * 0.5) {\n"
                    + "            theta2 = M_PI - theta;\n"
                    + "        } else {\n"
                    + "            theta2 = theta;\n"
                    + "        }\n"
                    + "        \n"
                    + "        float r = radius * coordXC_cu.y / u_res_c.y;\n"
                    + "        \n"
                    + "        float s = sin(theta2);\n"
                    + "        float c = cos(theta2);\n"
                    + "        if (theta >= M_PI * 1.5) {\n"
                    + "            out_cc = center_cc + r * vec2(+s, -c);\n"
                    + "        } else if (theta >= M_PI) {\n"
                    + "            out_cc = center_cc + r * vec2(+s, +c);\n"
                    + "        } else if (theta >= M_PI * 0.5) {\n"
                    + "            out_cc = center_cc + r * vec2(-s, +c);\n"
                    + "        } else {\n"
                    + "            out_cc = center_cc + r * vec2(-s, -c);\n"
                    + "        }\n"
                    + "        \n"
                    + "    } else if (u_type == " + Type.INVERT_IN_CIRCLE.id + ") {\n"
                    + "        float distance2_c = dot(d_cX, d_cX);\n"
                    + "        out_cc = center_cc + center_cc * center_cc * d_cX / distance2_c;\n"
                    + "        \n"
                    + "    }\n"
                    + "    \n"
                    + "    gl_FragColor = texture2D(u_texture, out_cc / u_res_c);\n"
                    + "}\n"
                    + ""
            );

    /**
     * Each id is both the value written into u_type and the literal baked into the shader; getById
     * indexes values() directly, which matches only while ids stay 0, 1, 2 in declaration order,
     * and any other index throws ArrayIndexOutOfBoundsException.
     */
    public enum Type implements LabeledIdEnum {
        RECT_TO_POLAR(0, R.string.t_Rectangular_to_polar),
        POLAR_TO_RECT(1, R.string.t_Polar_to_rectangular),
        INVERT_IN_CIRCLE(2, R.string.t_Invert_in_a_circle);


        private byte id;
        private int labelRes;

        Type(int id, int labelRes) {
            this.id = (byte) id;
            this.labelRes = labelRes;
        }

        public static Type getById(int index) {
            return values()[index];
        }

        public int getId() {
            return id;
        }

        public int getLabelRes() {
            return labelRes;
        }
    }


    // =================== uniforms ======================
    public TUniformInt u_type = new TUniformInt();


    // =================== lifecycle ======================

    public PolarFilter() {
        // The vertex shader applies u_vertexTransform to the position and passes a_coord_uu
        // through as the varying v_coord_uu that the fragment shader reads.
        super(""
                        // vertex shader
                        + "varying vec2 v_coord_uu;\n"
                        + "\n"
                        + "void main() {\n"
                        + "    gl_Position = (u_vertexTransform * a_vertexPosition);\n"
                        + "    v_coord_uu = a_coord_uu;\n"
                        + "}",

                // fragment shader
                FRAGMENT_SHADER_MOLD);
    }

    /**
     * this() builds the shader program first; the Type's id then goes into u_type, which selects
     * the branch the fragment shader runs.
     */
    public PolarFilter(Type type) {
        this();

        u_type.set(type.getId());
    }


    // =================== methods ======================
    public void queuePasses(FilterPassQueue pq) {
        // Only inversion is marked STRONG; both polar conversions are SOFT. The level is read from
        // the current u_type, so changing it after construction changes what the next queue
        // reports.
        FilterPass pass = pq.add(this);
        pass.distortionLevel = u_type.get() == Type.INVERT_IN_CIRCLE.getId() ? FilterPass.DistortionLevel.STRONG : FilterPass.DistortionLevel.SOFT;
    }


    // clamp sampling to the texture edges
    @Override
    public void draw() {
        // Remapped coordinates can fall outside 0..1, and with CLAMP_TO_EDGE those samples repeat
        // the border texels. A null texture is skipped and the base draw still runs.
        TTexture tex = u_texture.get();
        if (tex != null)
            tex.setWrap(TTexture.Wrap.CLAMP_TO_EDGE);
        super.draw();
    }


    // =================== preset ====================

    public static class Preset extends Filter.PresetBase<PolarFilter> {
        public static final long serialVersionUID = 7463535475680090548L;


        // =================== lifecycle ====================

        public Preset(int nameId, String key, final Type type) {
            // The generator captures the final type and returns a new PolarFilter on each call.
            super(nameId, key, new FilterGenerator<PolarFilter>() {

                public static final long serialVersionUID = -4401050231769077594L;

                @Override
                public PolarFilter generate(Rect rect) {
                    int ww = rect.width(), hh = rect.height();

                    float radius = Math.min((float) ww, (float) hh);

                    // create filter
                    PolarFilter filter = new PolarFilter(type);

                    return filter;
                }
            });
        }
    }

}
