/*
 * Bundles one drawn stroke: its SerializablePath, width, color, smoothing and erase flags. Being
 * Serializable, the path is written through its control points.
 */
package com.zalvotec.BitmapEditor;

import java.io.Serializable;

public class PathProp implements Serializable
{
	private static final long serialVersionUID = 8157786427014971846L;

	public SerializablePath path;
    public float strokeWidth;
    public int color;
    public boolean smooth;
    public boolean erase;
    
    public PathProp(SerializablePath path, float strokeWidth, int color, boolean smooth, boolean erase)
    {
        this.path = path;
        this.strokeWidth = strokeWidth;
        this.color = color;
        this.smooth = smooth;
        this.erase = erase;
    }

	@Override
	public String toString() {
		// Needs a non-null path, as it reads the control point count.
		String ret = "PathProp{ path size:"+path.getControlPoints().size()+",";
		ret+=" strokeWidth:"   +strokeWidth+",";
		ret+=" color:" +             color+",";
		ret+=" erase:" +             erase+",";
		ret+=" smooth:" +             smooth+")";
		ret+="}";
		
		return ret;
	}
}
