/*
 * Bundles a serializable path with a stroke width, a colour and erase and smooth flags, all in
 * public mutable fields, plus a one-line text summary.
 */
package com.zalvotec.ImageEditor;

import com.zalvotec.BitmapEditor.SerializablePath;

import java.io.Serializable;

public  class PathProp  implements Serializable {
    private static final long serialVersionUID = 8157786427014971846L;
    public SerializablePath path;
    public float strokeWidth;
    public int color;
    public boolean erase;
    public boolean smooth;
    /**
     * The width arrives as an int and is widened to the float field.
     */
    public PathProp(SerializablePath path, int strokeWidth, int color, boolean smooth, boolean erase){
        this.path = path;
        this.strokeWidth = strokeWidth;
        this.color = color;
        this.smooth =  smooth;
        this.erase = erase;
    }

    public String toString(){
        String txt = "PathProp{";
        // Only the control point count is printed, and a null path makes this throw
        // NullPointerException.
        txt += " path size:"+ this.path.getControlPoints().size()+",";
        txt += " strokeWidth:"+ this.strokeWidth+",";
        txt += " color:"+ this.color+",";
        txt += " erase:"+ this.erase+",";
        txt += " smooth:"+ this.smooth+")";
        return txt+"}";
    }
}
