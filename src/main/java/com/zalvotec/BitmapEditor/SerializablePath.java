/*
 * Extends android.graphics.Path and records every moveTo, lineTo and quadTo as a ControlPoint
 * alongside the native geometry. Path itself is not Serializable, so only the control point list
 * is written; readObject replays that list through mapActions to rebuild the drawn shape.
 * setActions replays a supplied list the same way.
 */
package com.zalvotec.BitmapEditor;

import android.annotation.SuppressLint;
import android.graphics.Path;

import com.zalvotec.helpers.Str;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SerializablePath extends Path implements Serializable {
	private static final long serialVersionUID = -5974912367682897467L;

	/**
	 * One recorded path command; x and y are its end point.
	 */
	public static class ControlPoint implements Serializable{
		private static final long serialVersionUID = -7198142191254133295L;
		public float x;
		public float y;
		public enum Type {LINE_TO, MOVE_TO, QUAD_TO};
		public Type type;
		public ControlPoint(float x, float y, Type type){
			this.x = x;
			this.y = y;
			this.type = type;
		}
		
		@Override
		@SuppressLint("DefaultLocale")
		public String toString() {
			// Prefix "-" marks a line, "^" a quad, and a move gets none.
			return String.format("%s(%.2f, %.2f)", (type == ControlPoint.Type.LINE_TO ? "-" : (type == ControlPoint.Type.QUAD_TO ? "^" : "")), x, y);
		}
		/**
		 * Mutates this point and returns it for chaining.
		 */
		public ControlPoint withType(Type type) {
			this.type = type;
			return this;
		}
	}
	
	/**
	 * Iterators work on a snapshot, so iterating while points are added does not throw
	 * ConcurrentModificationException.
	 */
	private CopyOnWriteArrayList<ControlPoint> controlPoints = new CopyOnWriteArrayList<ControlPoint>();
		
	public SerializablePath(){
		super();
	}
	
	/**
	 * Copies both the native geometry and each control point, so edits to the new path's points
	 * leave the source's points untouched.
	 */
	public SerializablePath(SerializablePath path) {
		super(path);
		for (ControlPoint cp : path.controlPoints)
			controlPoints.add(new ControlPoint(cp.x, cp.y, cp.type));
	}
	
	/**
	 * Returns the live list, so changes through it alter what is serialized but not the drawn
	 * geometry.
	 */
	public List<ControlPoint> getControlPoints(){
		return controlPoints;
	}

	@Override
	public void lineTo(float x, float y) {
		controlPoints.add(new ControlPoint(x, y, ControlPoint.Type.LINE_TO));
		super.lineTo(x, y);
	}
	
	@Override
	public void moveTo(float x, float y) {
		controlPoints.add(new ControlPoint(x, y, ControlPoint.Type.MOVE_TO));
		super.moveTo(x, y);
	}
	
	/**
	 * Smooths by using the previous point as the curve control and the midpoint as the end, e.g.
	 * last (0,0) then quadTo(10,10) draws super.quadTo(0,0,5,5); with no prior point it becomes a
	 * line.
	 */
	public void quadTo(float x, float y){
		if (controlPoints.size() == 0){
			this.lineTo(x, y);
		}else{
			ControlPoint lastCP = controlPoints.get(controlPoints.size() - 1);
			controlPoints.add(new ControlPoint(x, y, ControlPoint.Type.QUAD_TO));
			_quadTo(x, y, lastCP.x, lastCP.y);
		}
	}
	
	protected void _quadTo(float x, float y, float lx, float ly) {
		super.quadTo(lx, ly, (x+lx)/2f, (y+ly)/2f);
	}
	
	public void setActions(CopyOnWriteArrayList<ControlPoint> controlPoints){
		this.controlPoints = controlPoints;
		mapActions();
	}
	
	/**
	 * Calls the super methods so replaying does not append the points a second time.
	 */
	private void mapActions() {
		for(int i = 0; i < controlPoints.size(); i++){
			ControlPoint action = controlPoints.get(i);
			
			if (action.type.equals(ControlPoint.Type.MOVE_TO))
				super.moveTo(action.x, action.y);
			else if (action.type.equals(ControlPoint.Type.LINE_TO))
				super.lineTo(action.x, action.y);
			else if (action.type.equals(ControlPoint.Type.QUAD_TO)){
				ControlPoint lastCP = controlPoints.get(i - 1);
				_quadTo(action.x, action.y, lastCP.x, lastCP.y);
			}
		}
	}
	
	/**
	 * Restores the list, then rebuilds the geometry, which is not part of the stream.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
	    in.defaultReadObject();
	    mapActions();
	}
	
	@Override
	public String toString() {
		return "{Path " + Str.join(" ", controlPoints) +"}";
	}
}
