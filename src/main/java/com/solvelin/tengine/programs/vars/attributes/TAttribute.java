/*
 * Common base for vertex attributes. They are declared with the attribute qualifier and ordered at
 * 2000, while uniforms use 1000. The location is looked up by name after each link, and disuse
 * disables the attribute's vertex array.
 */
package com.solvelin.tengine.programs.vars.attributes;

import com.solvelin.tengine.context.TContextShare;
import com.solvelin.tengine.gl.XGL;
import com.solvelin.tengine.programs.vars.TVariable;

public abstract class TAttribute extends TVariable {
    private static final long serialVersionUID = 876546408842693975L;
    /**
     * Bytes per float, used to size the direct buffer and the glBufferData upload.
     */
    static final int SIZEOF_FLOAT = 4;

    public float getOrder() {
        return 2000;
    }

    public String getQualifier() {
        return "attribute";
    }

    public void onProgramLinked(TContextShare context, int program) {
        int location = XGL.glGetAttribLocation(program, name);
        locationGPUIDs.set(context, location);
    }

    /**
     * Disables the associated vertex attribute array
     */
    public void disuse(TContextShare context) {
        Integer location = locationGPUIDs.get(context);
        // A location of -1 means the program has no such attribute, so there is no array to
        // disable.
        if(location != TVariable.LOCATION_UNUSED){
            XGL.glDisableVertexAttribArray(location);
        }
    }
}
