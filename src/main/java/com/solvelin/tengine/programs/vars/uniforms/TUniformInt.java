package com.solvelin.tengine.programs.vars.uniforms;

import com.solvelin.tengine.context.TContextShare;
import com.solvelin.tengine.gl.XGL;
import com.solvelin.tengine.programs.vars.TVariable;

/**
 * Holds one int for a GLSL int uniform and sends it with glUniform1i when used. The call is
 * skipped for location -1. The hash is the value itself. duplicate copies the value but not the
 * name or location.
 */
public class TUniformInt extends TUniform {
    private static final long serialVersionUID = -1593353746488979363L;

    protected int value;

    public TUniformInt(){
        value = 0;
    }

    public TUniformInt(int value){
        this.value = value;
    }

    public TVariable duplicate(){
        return new TUniformInt(value);
    }

    public boolean equals(Object o){
        return o instanceof TUniformInt && ((TUniformInt)o).value == value;
    }

    public int get(){
        return value;
    }

    public String getType(){
        return "int";
    }

    @Override
    public int hashCode() {
        return value;
    }

    public void set(int value){
        this.value = value;
    }

    public void use(TContextShare context){
        Integer location = locationGPUIDs.get(context);
        if(location != TVariable.LOCATION_UNUSED){
            // A location of -2 (not linked yet) still reaches this call, because only -1 is
            // filtered out.
            XGL.glUniform1i(location, value);
        }
    }
}
