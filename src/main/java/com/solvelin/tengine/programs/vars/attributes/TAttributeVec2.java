/*
 * GLSL vec2 attribute. duplicate copies the data array so the copy and the original can change
 * separately, but the copy has no name or location. get and set forward to the base class.
 */
package com.solvelin.tengine.programs.vars.attributes;

import com.zalvotec.helpers.Arr;

public class TAttributeVec2 extends TAttributeVec {
    private static final long serialVersionUID = -5184754127775396585L;

    public TAttributeVec2(float[] data, int componentSize){
        super(data, componentSize);
    }

    public TAttributeVec2 duplicate(){
        return new TAttributeVec2(Arr.copy(data), componentSize);
    }

    public float[] get(){
        return super.get();
    }

    public String getType(){
        return "vec2";
    }

    public void set(float[] data){
        super.set(data);
    }
}
