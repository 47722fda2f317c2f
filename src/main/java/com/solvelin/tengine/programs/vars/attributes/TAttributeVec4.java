/*
 * GLSL vec4 attribute. duplicate copies the data array so the copy and the original can change
 * separately, but the copy has no name or location. get and set forward to the base class.
 */
package com.solvelin.tengine.programs.vars.attributes;

import com.zalvotec.helpers.Arr;

public class TAttributeVec4 extends TAttributeVec {
    private static final long serialVersionUID = 3703508528572176204L;

    public TAttributeVec4(float[] data, int componentSize){
        super(data, componentSize);
    }

    public TAttributeVec4 duplicate(){
        return new TAttributeVec4(Arr.copy(data), componentSize);
    }

    public float[] get(){
        return super.get();
    }

    public String getType(){
        return "vec4";
    }

    public void set(float[] data){
        super.set(data);
    }
}
