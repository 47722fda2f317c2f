/*
 * Base class for editor tools. It keeps the document and its fragment, flags for drawing, panning
 * and zooming, and empty touch and lifecycle hooks that subclasses override. By default it draws
 * every layer and handles pan and zoom gestures. State pairs a tool with a document so a snapshot
 * can be redrawn through that tool. HandleDesign draws circular drag handles.
 */
package com.zalvotec.BitmapEditor.tool;

import com.zalvotec.debug.DIM;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.solvelin.appsupport.graphics.SolidPaint;
import com.solvelin.appsupport.helper.AH;
import com.zalvotec.BitmapEditor.BEDocument;
import com.zalvotec.BitmapEditor.BEFragment;
import com.zalvotec.BitmapEditor.BELayer;
import com.zalvotec.BitmapEditor.R;

import java.io.IOException;
import java.util.List;

public abstract class Tool {

	/**
	 * Shared default handle paints; their colours are reset by every Tool constructor.
	 */
	public static final Paint DEFAULT_INNER_PAINT = new SolidPaint(0xff33b5e5).antialiased();
	public static final Paint DEFAULT_OUTER_PAINT = new SolidPaint(0x4433b5e5).antialiased();

	/** Read-only shared paint */
	public static Paint EMPTY_PAINT = new Paint() {
		protected static final String ERROR_MESSAGE = "Tool.EMPTY_PAINT is read-only and must not be changed";
		
		@Override
		public void setARGB(int a, int r, int g, int b) {
			throw new Error(ERROR_MESSAGE);
		}
		@Override
		public void setColor(int color) {
			throw new Error(ERROR_MESSAGE);
		}
		@Override
		public void set(Paint src) {
			throw new Error(ERROR_MESSAGE);
		}
	};

	protected float sTouchStartX, sTouchStartY;

	public BEFragment frag;
	public BEDocument doc;
	public boolean allowDraw = true, allowPan = true, allowZoom = true;
	
	public Tool(BEDocument doc) {
		this.doc = doc;
		frag = doc.frag;
		
		// These paints are static, so each new tool resets the handle colours for all tools: white
		// inside, the theme's primary colour outside.
		DEFAULT_INNER_PAINT.setColor(Color.WHITE);
		DEFAULT_OUTER_PAINT.setColor(AH.getCurrentThemeAttrColor(doc.ct, R.attr.colorPrimary));
		
		initInterface(true);
	}
	
	public void clean() {
		// nothing to clean
	}

	public void click(BEDocument doc, MotionEvent event) {

	}
	
	/**
	 * Default rendering draws all layers of the document.
	 */
	public void draw(BEDocument doc, BEDocument.DrawArgs sdc) throws IOException {
		sdc.draw(doc.getLayers());
	}

	/**
	 * Does a full refresh after a gesture only when panning or zooming is enabled.
	 */
	public void endPanAndZoom(BEDocument doc) {
		if(allowPan || allowZoom)
			doc.refreshFull();
	}
	
	public void execute(BEDocument doc, boolean fromHistory, Object[] values) {
	}
	
	public State getCurrentState(BEDocument doc) {return new State(this, doc); }
	public String getDebugInfo() { return null; }
	
	/**
	 * Not-selected layers which should be below current tool's working sheet 
	 */
	public List<BELayer> getNonTargetLayers() { return getNonTargetLayers(doc); }
	/**
	 * Returns null when no layer is selected, because every layer is then a target.
	 */
	public List<BELayer> getNonTargetLayers(BEDocument doc) { return doc.hasSelectedLayer() ? doc.getUnselectedLayers() : null; }
	
	/**
	 * Selected layers on which currents tool's working operations will be applied
	 */
	public List<BELayer> getTargetLayers() { return getTargetLayers(doc); }
	/**
	 * Without a selection, every layer is a target.
	 */
	public List<BELayer> getTargetLayers(BEDocument doc) { return doc.hasSelectedLayer() ? doc.getSelectedLayers() : doc.getLayers(); }

	public void initInterface(boolean reset){
		
	}
	
	public void onColorChange(BEDocument doc, int color) {
		// do nothing
	}
	
	public void onViewStateRestored() {}
	
	public void onZoom(BEDocument doc) {
	}

	/**
	 * Pans when allowed, and zooms only when allowed, the zoom is positive and it differs from the
	 * current zoom. If no zoom is applied but panning is allowed, it does a draft refresh.
	 */
	public void panAndZoom(BEDocument doc, float panX, float panY, float zoom) {
		if(allowPan)
			doc.scrollSurfaceBy(panX, panY);
		if(allowZoom && zoom > 0 && zoom != doc.getViewZoom())
			doc.setZoom(zoom, true);
		else if(allowPan)
			doc.refreshDraft();
	}
	
	public void rebuildViews(){};
	
	public void touchMove(final BEDocument doc, MotionEvent event) {}        

    public void touchSingleToMultiple(BEDocument doc, MotionEvent event){}        
    
    public void touchStart(BEDocument doc, MotionEvent event) {}
    
    public void touchUp(BEDocument doc, MotionEvent event) {}
    
	@Override
	public String toString() { return "{" + getClass().getSimpleName() + "}"; } 

	/**
	 * Links a tool to a document; draw delegates to that tool's draw.
	 */
	public static class State {
		public Tool tool;
		public BEDocument doc;

		public State(Tool tool, BEDocument doc) {
			this.tool = tool;
			this.doc = doc;
		}

		public void draw(BEDocument.DrawArgs sdc) throws IOException {
			tool.draw(doc, sdc);
		}
	}
	
	/**
	 * Draws a handle as an outer circle with a smaller inner circle on top, radii from DIM.px of
	 * 16 and 4. A null paint falls back to the shared default paint.
	 */
	public class HandleDesign {
		public float
			sOuterRadius = DIM.px(doc.ct, 16f),
			sInnerRadius = DIM.px(doc.ct, 4f);
		public Paint innerPaint, outerPaint;
		
		public void draw(Canvas c, float x, float y) {

			c.drawCircle(x, y, sOuterRadius, outerPaint != null ? outerPaint : DEFAULT_OUTER_PAINT);
			c.drawCircle(x, y, sInnerRadius, innerPaint != null ? innerPaint : DEFAULT_INNER_PAINT);
			
		}
		public void draw(Canvas c, PointF pt) {
			draw(c, pt.x, pt.y);
		}
	}
}
