/*
 * Fragment shaders come out of get, which reuses one instance per source hash code stored in a
 * static SparseArray. When TEgl.BUG_SHADER_REUSE_CRASHES is set, each call builds a new shader and
 * nothing is cached.
 */
package com.solvelin.tengine.programs.shaders;

import android.util.SparseArray;

import com.solvelin.tengine.context.TEgl;

public class TFragmentShader extends TShader {
    private static final long serialVersionUID = 4449317717561624651L;
    /**
     * Keyed by String.hashCode of the source. Entries are never removed here.
     */
    private static SparseArray<TFragmentShader> shaderCache = new SparseArray<>();

    private TFragmentShader(String source){
        super(TShader.Type.FRAGMENT, source);
    }

    public static TFragmentShader get(String source){
        if(TEgl.BUG_SHADER_REUSE_CRASHES) return new TFragmentShader(source);

        int hash = source.hashCode();
        TFragmentShader shader = shaderCache.get(hash);
        if(shader == null){
            shader = new TFragmentShader(source);
            shaderCache.put(hash, shader);
        }
        return shader;
    }
}
