/*
 * Holds two booleans for a GLSL bvec2 uniform. use sends them as 1 or 0 through glUniform2i,
 * skipping the call when the program has no such uniform. Equality and hash go by the two values.
 * duplicate copies the values only, so the copy starts without a name or location.
 */
package com.solvelin.tengine.programs.vars.uniforms;

import com.solvelin.appsupport.helper.OH;
import com.solvelin.tengine.context.TContextShare;
import com.solvelin.tengine.gl.XGL;
import com.solvelin.tengine.programs.vars.TVariable;

public class TUniformBVec2 extends TUniform {
    private static final long serialVersionUID = -7699449583748812426L;

    protected boolean x;
    protected boolean y;

    /**
     * Both components start false.
     */
    public TUniformBVec2(){ }

    public TUniformBVec2(boolean x, boolean y){
        set(x, y);
    }

    public TVariable duplicate(){
        return new TUniformBVec2(x, y);
    }

    public boolean equals(Object o){
        return o instanceof TUniformBVec2 && ((TUniformBVec2)o).x == x && ((TUniformBVec2)o).y == y;
    }

    public String getType(){
        return "bvec2";
    }

    public boolean getX(){
        return x;
    }

    public boolean getY(){
        return y;
    }

    @Override
    public int hashCode() {
        return OH.hash(OH.hash(x), OH.hash(y));
    }

    public void set(TUniformBVec2 uniform){
        this.x = uniform.x;
        this.y = uniform.y;
    }

    public void set(boolean x, boolean y){
        this.x = x;
        this.y = y;
    }

    /**
     * Reads only indices 0 and 1. A shorter array throws ArrayIndexOutOfBoundsException, and extra
     * entries are ignored.
     */
    public void set(boolean[] values){
        set(values[0], values[1]);
    }

    public void setX(boolean x){
        this.x = x;
    }

    public void setY(boolean y){
        this.y = y;
    }

    @Override
    public String toString() {
        return OH.format(this, "%s, x,y=%b,%b", _nameInfo(), x, y);
    }

    public void use(TContextShare context){
        Integer location = locationGPUIDs.get(context);
        if(location != TVariable.LOCATION_UNUSED){
            // Booleans are sent through the integer entry point, so true becomes 1 and false
            // becomes 0.
            XGL.glUniform2i(location, x ? 1 : 0, y ? 1 : 0);
        }
    }
}
