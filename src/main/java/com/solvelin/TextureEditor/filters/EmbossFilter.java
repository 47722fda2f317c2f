/*
 * Shades an image as if lit from one direction. The fragment shader samples each pixel's 3x3
 * neighbourhood and turns the brightness differences across its columns and rows into a surface
 * normal. It then takes the normal's dot product with a light vector. The public azimuth,
 * elevation and bump-height uniforms are the settings. Just before the base class draws, draw
 * turns them into the private light and normal uniforms, so the shader sees values derived from
 * the current settings. Preset keeps fixed settings in a serializable generator.
 */
package com.solvelin.TextureEditor.filters;

import android.graphics.Rect;

import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.appsupport.helper.MH;
import com.solvelin.tengine.programs.vars.uniforms.TUniformBool;
import com.solvelin.tengine.programs.vars.uniforms.TUniformFloat;

public class EmbossFilter extends FilterProgram {
    public static final long serialVersionUID = -7531156927565831507L;

    /**
     * Nx is the left column's summed colour minus the right column's, and Ny is the +y row minus
     * the -y row, each reduced to mean brightness. With (Nx, Ny, u_Nz) as the normal, a flat area
     * gets shade u_Lz, a face turned away from the light gets 0, and any other face gets the
     * cosine between normal and light. u_emboss chooses between tinting the centre colour by the
     * shade and writing the shade as grey. Alpha always comes from the centre sample.
     */
    private static final String FRAGMENT_SHADER_MOLD =
            "varying vec2 v_coord_uu;\n" +
                    "vec4 premultiply(vec4 c) {\n" +
                    "    return vec4(c.rgb * c.a, c.a);\n" +
                    "}\n" +
                    "vec4 unpremultiply(vec4 c) {\n" +
                    "    return vec4(c.rgb / (c.a + 0.0000001), c.a);\n" +
                    "}\n" +
                    "float brightness(vec4 c) {\n" +
                    "    return (c.r + c.g + c.b) * 0.333333;\n" +
                    "}\n" +
                    "float brightness(vec3 c) {\n" +
                    "    return (c.r + c.g + c.b) * 0.333333;\n" +
                    "}\n" +
                    "\n" +
                    "void main() {\n" +
                    "    vec2 coordXC_uu = " + CODE_coordXC_uu("v_coord_uu") + ";\n" +
                    "    \n" +
                    "    vec2 offset_u = " + CODE_coordFromC_u("1.") + ";\n" +
                    "    vec4 scBB = texture2D(u_texture, coordXC_uu + vec2(-offset_u.x, -offset_u.y));\n" +
                    "    vec4 sc0B = texture2D(u_texture, coordXC_uu + vec2(         0., -offset_u.y));\n" +
                    "    vec4 scAB = texture2D(u_texture, coordXC_uu + vec2(+offset_u.x, -offset_u.y));\n" +
                    "    vec4 scB0 = texture2D(u_texture, coordXC_uu + vec2(-offset_u.x,          0.));\n" +
                    "    vec4 sc00 = texture2D(u_texture, coordXC_uu + vec2(         0.,          0.));\n" +
                    "    vec4 scA0 = texture2D(u_texture, coordXC_uu + vec2(+offset_u.x,          0.));\n" +
                    "    vec4 scBA = texture2D(u_texture, coordXC_uu + vec2(-offset_u.x, +offset_u.y));\n" +
                    "    vec4 sc0A = texture2D(u_texture, coordXC_uu + vec2(         0., +offset_u.y));\n" +
                    "    vec4 scAA = texture2D(u_texture, coordXC_uu + vec2(+offset_u.x, +offset_u.y));\n" +
                    "    \n" +
                    "    float Nx = brightness(scBB + scB0 + scBA - scAB - scA0 - scAA);\n" +
                    "    float Ny = brightness(scBA + sc0A + scAA - scBB - sc0B - scAB);\n" +
                    "    \n" +
                    "    float shade;\n" +
                    "    if (Nx == 0. && Ny == 0.) {\n" +
                    "        shade = u_Lz;\n" +
                    "    } else {\n" +
                    "        float NDotL = Nx * u_Lx + Ny * u_Ly + u_Nz * u_Lz;\n" +
                    "        if (NDotL < 0.) {\n" +
                    "            shade = 0.;\n" +
                    "        } else {\n" +
                    "            shade = NDotL / sqrt(Nx * Nx + Ny * Ny + u_Nz * u_Nz);\n" +
                    "        }\n" +
                    "    }\n" +
                    "    \n" +
                    "    if (u_emboss) {\n" +
                    "        gl_FragColor.rgb = sc00.rgb * shade;\n" +
                    "    } else {\n" +
                    "        gl_FragColor.rgb = vec3(shade);\n" +
                    "    }\n" +
                    "    gl_FragColor.a = sc00.a;\n" +
                    "}\n";

    public TUniformFloat u_azimuthDeg = new TUniformFloat();
    public TUniformFloat u_elevationDeg = new TUniformFloat();
    public TUniformFloat u_bumpHeight = new TUniformFloat();
    public TUniformBool u_emboss = new TUniformBool();
    /**
     * Set only in draw, from azimuth and elevation. Lx, Ly and Lz form a unit-length vector
     * because cos²el·(cos²az + sin²az) + sin²el = 1.
     */
    private TUniformFloat u_Lx = new TUniformFloat();
    private TUniformFloat u_Ly = new TUniformFloat();
    private TUniformFloat u_Lz = new TUniformFloat();
    /**
     * The z part of the surface normal, 2 / bumpHeight. A larger bump height gives a smaller Nz,
     * so the same brightness step tilts the normal further and the relief looks deeper.
     */
    private TUniformFloat u_Nz = new TUniformFloat();


    private EmbossFilter() {
        super("varying vec2 v_coord_uu;\n" +
                        "\n" +
                        "void main() {\n" +
                        "    gl_Position = (u_vertexTransform * a_vertexPosition);\n" +
                        "    v_coord_uu = a_coord_uu;\n" +
                        "}",
                FRAGMENT_SHADER_MOLD);
    }

    public EmbossFilter(float azimuthDeg, float elevationDeg, float bumpHeight, boolean emboss) {
        this();
        u_azimuthDeg.set(azimuthDeg);
        u_elevationDeg.set(elevationDeg);
        u_bumpHeight.set(bumpHeight);
        u_emboss.set(emboss);
    }

    @Override
    public void draw() {
        float azimuthRad = MH.radFromDeg(u_azimuthDeg.get());
        float elevationRad = MH.radFromDeg(u_elevationDeg.get());
        // Example: azimuth 0 and elevation 45 give Lx ≈ 0.707, Ly = 0 and Lz ≈ 0.707, a light
        // along +x raised 45 degrees.
        u_Lx.set((float) (Math.cos(azimuthRad) * Math.cos(elevationRad)));
        u_Ly.set((float) (Math.sin(azimuthRad) * Math.cos(elevationRad)));
        u_Lz.set((float) (Math.sin(elevationRad)));
        // Example: bumpHeight 4 gives Nz = 0.5, while bumpHeight 1 gives 2.
        u_Nz.set(2 / u_bumpHeight.get());

        // The derived uniforms are written before super.draw, so the base class's draw sees the
        // values computed in this call.
        super.draw();
    }

    // ========================================================================

    public static class Preset extends Filter.PresetBase<EmbossFilter> {
        public static final long serialVersionUID = -7828206039514783623L;

        public Preset(int id, String name, final float azimuthDeg, final float elevationDeg, final float bumpHeight, final boolean emboss) {
            super(id, name, new FilterGenerator<EmbossFilter>() {
                private static final long serialVersionUID = -4946636201467210839L;

                // srcRect is ignored: every filter made here gets the same captured settings,
                // whatever the size of the image.
                @Override public EmbossFilter generate(Rect srcRect) {
                    return new EmbossFilter(azimuthDeg, elevationDeg, bumpHeight, emboss);
                }
            });
        }
    }
}
