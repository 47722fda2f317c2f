package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.filters.helpers.FilterPass;
import com.solvelin.TextureEditor.filters.helpers.FilterPassQueue;
import com.solvelin.tengine.programs.vars.uniforms.TUniformFloat;

/**
 * Scatters pixels: each pixel shows the one at a random angle and a random distance up to
 * u_scale_c canvas pixels away.
 */
public class DiffuseFilter extends FilterProgram {
    public static final long serialVersionUID = -1318795573306718207L;

    private static final String FRAGMENT_SHADER_MOLD =
            "#define M_TAU 6.2831853071795864769252867665590\n" +
            "varying vec2 v_coord_uu;\n" +
                    "vec2 mod289(vec2 x) {\n" +
                    "    return x - floor(x * (1.0 / 289.0)) * 289.0;\n" +
                    "}\n" +
                    "vec3 mod289(vec3 x) {\n" +
                    "    return x - floor(x * (1.0 / 289.0)) * 289.0;\n" +
                    "}\n" +
                    "vec4 mod289(vec4 x) {\n" +
                    "    return x - floor(x * (1.0 / 289.0)) * 289.0;\n" +
                    "}\n" +
                    "vec3 permute(vec3 x) {\n" +
                    "    return mod289(((x*34.0)+1.0)*x);\n" +
                    "}\n" +
                    "vec4 permute(vec4 x) {\n" +
                    "    return mod289(((x*34.0)+1.0)*x);\n" +
                    "}\n" +
                    "float precisionSafeUniformNoise2D(vec2 v) {\n" +
                    "    vec4 C = vec4(0.211324865405187, 0.366025403784439, -0.577350269189626, 0.024390243902439);\n" +
                    "    \n" +
                    "    vec2 i  = floor(v + dot(v, C.yy) );\n" +
                    "    vec2 x0 = v - i + dot(i, C.xx);\n" +
                    "    \n" +
                    "    vec2 i1;\n" +
                    "    i1 = (x0.x > x0.y) ? vec2(1.0, 0.0) : vec2(0.0, 1.0);\n" +
                    "    vec4 x12 = x0.xyxy + C.xxzz;\n" +
                    "    x12.xy -= i1;\n" +
                    "    \n" +
                    "    i = mod289(i); // Avoid truncation effects in permutation\n" +
                    "    vec3 p = permute( permute( i.y + vec3(0.0, i1.y, 1.0 )) + i.x + vec3(0.0, i1.x, 1.0 ));\n" +
                    "    \n" +
                    "    vec3 m = max(0.5 - vec3(dot(x0,x0), dot(x12.xy,x12.xy), dot(x12.zw,x12.zw)), 0.0);\n" +
                    "    m = m*m;\n" +
                    "    m = m*m;\n" +
                    "    \n" +
                    "    vec3 x = 2.0 * fract(p * C.www) - 1.0;\n" +
                    "    vec3 h = abs(x) - 0.5;\n" +
                    "    vec3 ox = floor(x + 0.5);\n" +
                    "    vec3 a0 = x - ox;\n" +
                    "    \n" +
                    "    m *= 1.79284291400159 - 0.85373472095314 * ( a0*a0 + h*h );\n" +
                    "    \n" +
                    "    vec3 g;\n" +
                    "    g.x  = a0.x  * x0.x  + h.x  * x0.y;\n" +
                    "    g.yz = a0.yz * x12.xz + h.yz * x12.yw;\n" +
                    "    return 130.0 * dot(m, g);\n" +
                    "}\n" +
                    "float precisionSafeRandUniform2D(vec2 v) {\n" +
                    "    float r = precisionSafeUniformNoise2D(v * 10.);\n" +
                    "    r = .5 + .5*r;\n" +
                    "    return fract(sin(mod(r*18.902, 3.14)+1.) * 40.5453);\n" +
                    "}\n" +
                    "float randUniform(vec2 v) {\n" +
                    "  #ifdef GL_FRAGMENT_PRECISION_HIGH\n" +
                    "    return fract(sin(mod(dot(v, vec2(12.9898, 78.233)), 3.14)) * 43758.5453);\n" +
                    "  #else\n" +
                    "    return precisionSafeRandUniform2D(v);\n" +
                    "  #endif\n" +
                    "}\n" +
                    "\n" +
                    "void main() {\n" +
                    "    vec2 coordXC_cu = " + CODE_coordXC_cu("v_coord_uu") + ";\n" +
                    "    vec2 coordXC_uu = " + CODE_coordFromC_u("coordXC_cu") + ";\n" +
                    "    \n" +
                    "    float angle = randUniform(coordXC_uu) * M_TAU;\n" +
                    "    float dist = randUniform(coordXC_uu + 0.5) * u_scale_c;\n" +
                    "    vec2 p_cu = coordXC_cu + dist * vec2(cos(angle), sin(angle));\n" +
                    "    \n" +
                    "    gl_FragColor = texture2D(u_texture, " + CODE_coordFromC_u("p_cu") + ");\n" +
                    "}\n";

    /**
     * Largest distance, in canvas pixels.
     */
    public TUniformFloat u_scale_c = new TUniformFloat();

    private DiffuseFilter() {
        super("varying vec2 v_coord_uu;\n\nvoid main() {\n    gl_Position = (u_vertexTransform * a_vertexPosition);\n    v_coord_uu = a_coord_uu;\n}",
                FRAGMENT_SHADER_MOLD);
    }

    public DiffuseFilter(float scale_c) {
        this();
        u_scale_c.set(scale_c);
    }

    @Override
    public void queuePasses(FilterPassQueue pq) {
        FilterPass pass = pq.add(this);
        pass.distortionLevel = FilterPass.DistortionLevel.SOFT;
        pass.isHighVariance = true;
    }

    public static class Preset extends Filter.PresetBase<DiffuseFilter> {
        public static final long serialVersionUID = 2460693565569451866L;

        /**
         * scale is a fraction of the shorter side of the area: 0.004 on a 1000x600 area gives
         * 2.4 px.
         */
        public Preset(int titleRes, String label, final float scale) {
            super(titleRes, label, new FilterGenerator<DiffuseFilter>() {
                private static final long serialVersionUID = -6005536932180829385L;

                @Override
                public DiffuseFilter generate(Rect rect) {
                    return new DiffuseFilter(scale * Math.min(rect.width(), rect.height()));
                }
            });
        }
    }
}
