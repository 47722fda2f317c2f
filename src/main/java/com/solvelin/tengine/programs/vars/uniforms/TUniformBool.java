/*
 * Holds one boolean for a GLSL bool uniform and sends it as 1 or 0 through glUniform1i when used.
 * The call is skipped for location -1. duplicate copies the value but not the name or location.
 */
package com.solvelin.tengine.programs.vars.uniforms;

import com.solvelin.tengine.context.TContextShare;
import com.solvelin.tengine.gl.XGL;
import com.solvelin.tengine.programs.vars.TVariable;

public class TUniformBool extends TUniform {
    private static final long serialVersionUID = -1682643967464837820L;

    protected boolean value;

    public TUniformBool(){
        value = false;
    }

    public TUniformBool(boolean value){
        this.value = value;
    }

    public TVariable duplicate(){
        return new TUniformBool(value);
    }

    public boolean equals(Object o){
        return o instanceof TUniformBool && ((TUniformBool)o).value == value;
    }

    public boolean get(){
        return value;
    }

    public String getType(){
        return "bool";
    }

    @Override
    public int hashCode() {
        // Same hash as the boxed Boolean: 1231 for true and 1237 for false.
        return Boolean.valueOf(value).hashCode();
    }

    public void set(boolean value){
        this.value = value;
    }

    public void use(TContextShare context){
        Integer location = locationGPUIDs.get(context);
        if(location != TVariable.LOCATION_UNUSED){
            XGL.glUniform1i(location, value ? 1 : 0);
        }
    }
}
