/*
 * Base for uniforms. They are declared with the uniform qualifier, ordered at 1000 and need no
 * disuse step. The location is looked up by name each time a program is linked for a context.
 */
package com.solvelin.tengine.programs.vars.uniforms;

import com.solvelin.TextureEditor.utils.TEA;
import com.solvelin.tengine.context.TContextShare;
import com.solvelin.tengine.context.TEgl;
import com.solvelin.tengine.gl.XGL;
import com.solvelin.tengine.programs.vars.TVariable;
import com.zalvotec.analytics.A;

public abstract class TUniform extends TVariable {
    private static final long serialVersionUID = 1375328859939694367L;


    public float getOrder() {
        return 1000;
    }

    public String getQualifier() {
        return "uniform";
    }

    public void disuse(TContextShare context){ }

    public void onProgramLinked(TContextShare context, int program) {
        int location = XGL.glGetUniformLocation(program, name);

        // A location above TEgl.MAX_FRAGMENT_UNIFORM_VECTORS is passed with the name, location,
        // limit and TEA.stdInfo() to A.sendNonFatalException. The location is stored either way.
        if(location > TEgl.MAX_FRAGMENT_UNIFORM_VECTORS){
            A.sendNonFatalException("TUniform location exceeds MAX_FRAGMENT_UNIFORM_VECTORS"
                    + ", name=" + name
                    + ", loc=" + location
                    + ", MAX_FRAGMENT_UNIFORM_VECTORS="+TEgl.MAX_FRAGMENT_UNIFORM_VECTORS
                    + ", std=" + TEA.stdInfo());
        }

        locationGPUIDs.set(context, location);
    }
}
