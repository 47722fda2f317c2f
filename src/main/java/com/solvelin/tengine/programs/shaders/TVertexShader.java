/*
 * Vertex shaders come out of get, which reuses one instance per source hash code stored in a
 * static SparseArray. When TEgl.BUG_SHADER_REUSE_CRASHES is set, each call builds a new shader and
 * nothing is cached.
 */
package com.solvelin.tengine.programs.shaders;

import android.util.SparseArray;

import com.solvelin.tengine.context.TEgl;

public class TVertexShader extends TShader {
    private static final long serialVersionUID = 3625167697851176792L;
    /**
     * Keyed by String.hashCode of the source. Entries are never removed here.
     */
    private static SparseArray<TVertexShader> shaderCache = new SparseArray<>();

    private TVertexShader(String source){
        super(TShader.Type.VERTEX, source);
    }

    public static TVertexShader get(String source){
        if(TEgl.BUG_SHADER_REUSE_CRASHES) return new TVertexShader(source);

        int hash = source.hashCode();
        TVertexShader shader = shaderCache.get(hash);
        if(shader == null){
            shader = new TVertexShader(source);
            shaderCache.put(hash, shader);
        }
        return shader;
    }
}
