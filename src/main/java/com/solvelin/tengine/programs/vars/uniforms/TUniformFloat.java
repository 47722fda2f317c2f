package com.solvelin.tengine.programs.vars.uniforms;

import com.solvelin.appsupport.helper.OH;
import com.solvelin.tengine.context.TContextShare;
import com.solvelin.tengine.gl.XGL;
import com.solvelin.tengine.programs.vars.TVariable;

/**
 * Holds one float for a GLSL float uniform and sends it with glUniform1f when used. The call is
 * skipped when the linked program has no such uniform. duplicate copies the value only, and the
 * default constructor leaves it at 0.
 */
public class TUniformFloat extends TUniform {
    private static final long serialVersionUID = 7499855300408322455L;

    protected float value;

    public TUniformFloat(){ }

    public TUniformFloat(float value){
        this.value = value;
    }

    public TUniformFloat duplicate(){
        return new TUniformFloat(value);
    }

    public boolean equals(Object o){
        // Compares with ==, so NaN never equals NaN here.
        return o instanceof TUniformFloat && ((TUniformFloat)o).value == value;
    }

    public float get(){
        return value;
    }

    public String getType(){
        return "float";
    }

    @Override
    public int hashCode() {
        // The hash is the float's bit pattern, so 1.0f gives 0x3F800000.
        return Float.floatToIntBits(value);
    }

    public void set(float value){
        this.value = value;
    }

    @Override
    public String toString() {
        return OH.format(this, "%s, value=%s", _nameInfo(), value);
    }

    public void use(TContextShare context){
        Integer location = locationGPUIDs.get(context);
        if(location != TVariable.LOCATION_UNUSED){
            XGL.glUniform1f(location, value);
        }
    }
}
