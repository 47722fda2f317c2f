/*
 * Uniform float array declared as float name[n], where n is the current length. It is uploaded in
 * one glUniform1fv call. set rejects arrays longer than TEgl.MAX_FRAGMENT_UNIFORM_VECTORS and
 * keeps the caller's array as given, while duplicate passes an Arr.copy of it. The array starts
 * empty. Equality and hash compare contents.
 */
package com.solvelin.tengine.programs.vars.uniforms;

import com.solvelin.appsupport.helper.OH;
import com.solvelin.tengine.context.TContextShare;
import com.solvelin.tengine.context.TEgl;
import com.solvelin.tengine.gl.XGL;
import com.solvelin.tengine.programs.vars.TVariable;
import com.zalvotec.helpers.Arr;

import java.util.Arrays;

@Deprecated
public class TUniformFloatArray extends TUniformArray {
    public static final long serialVersionUID = -5496608608162829413L;

    /**
     * One float per vector slot, so an array of 10 counts as 10 against the limit.
     */
    private static final int COMPONENTS_SIZE = 1;

    protected float[]  values;

    public TUniformFloatArray() {
        values = new float[0];
    }

    public TUniformFloatArray(float[] values) {
        // this() first sets an empty array, then set checks the limit. A null argument throws
        // NullPointerException at values.length.
        this();
        set(values);
    }


    public TVariable duplicate() {
        return new TUniformFloatArray(Arr.copy(values));
    }

    public boolean equals(Object o) {
        if(o == this) return true;
        else if(o instanceof TUniformFloatArray) return Arrays.equals(((TUniformFloatArray)o).values, values);
        else return false;
    }

    public float[] get() {
        return values;
    }

    public int getSize() {
        return values.length;
    }

    public String getType() {
        return "float";
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values);
    }

    public void set(float[] values) {
        if((values.length / COMPONENTS_SIZE) > TEgl.MAX_FRAGMENT_UNIFORM_VECTORS)
            throw new IllegalArgumentException("Given array length > MAX_FRAGMENT_UNIFORM_VECTORS");

        this.values = values;
    }

    @Override
    public String toString() {
        return OH.format(this, "%s, values=%s", _nameInfo(), Arrays.toString(values));
    }

    public void use(TContextShare context) {
        Integer location = locationGPUIDs.get(context);
        if(location != TVariable.LOCATION_UNUSED){
            // The count is the current length, so an empty array sends a count of 0.
            XGL.glUniform1fv(location, getSize(), values, 0);
        }
    }
}
