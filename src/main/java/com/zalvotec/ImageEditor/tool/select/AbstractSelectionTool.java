/*
 * Shared base for rectangular selection tools. It keeps the selection twice: screenBounds in
 * screen space for drawing, and canvasBounds in canvas space for building commands. draw paints an
 * optional preview of the current layer's buffer, then a dashed black-and-white outline and square
 * corner handles. doAction turns a named action into an editor command that receives canvasBounds
 * through clearSelection. clearSelection nulls both rectangles, so afterwards draw paints nothing
 * and doAction does nothing; subclasses must keep the two rectangles in step.
 */
package com.zalvotec.ImageEditor.tool.select;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.zalvotec.ImageEditor.IELayer;
import com.zalvotec.ImageEditor.IEView;
import com.zalvotec.ImageEditor.commands.CropCommand;
import com.zalvotec.ImageEditor.commands.DrawTextCommand;
import com.zalvotec.ImageEditor.commands.ResizeCommand;
import com.zalvotec.ImageEditor.commands.RotateCommand;
import com.zalvotec.ImageEditor.commands.SelectionSeparateCommand;
import com.zalvotec.ImageEditor.commands.ShapeCommand;
import com.zalvotec.ImageEditor.tool.Tool;
import com.zalvotec.components.holocompat.Functions;
import com.zalvotec.debug.D;

import java.io.IOException;

public abstract class AbstractSelectionTool extends Tool {

	/**
	 * In draw, TYPE_RESIZE selects the scaled preview; every other value, TYPE_CROP and TYPE_NONE
	 * included, selects the clipped crop preview.
	 */
	public final static int TYPE_NONE = 0;
	public final static int TYPE_RESIZE = 1;
	public final static int TYPE_CROP = 2;

	/**
	 * Selection bounds in screen and canvas coordinates.
	 */
	protected RectF screenBounds = new RectF();
	/**
	 * doAction hands canvasBounds to commands, while draw reads screenBounds; clearSelection sets
	 * both to null.
	 */
	protected RectF canvasBounds = new RectF();
	protected Paint rectPaint;
	protected Paint fillPaint;
	Context context;
	/**
	 * rad and dash are assigned only by the two-color constructor; with the one-color constructor
	 * they stay 0.
	 */
	protected int rad;
	protected int dash;
	protected boolean drawBounds = true;
	public int type = TYPE_NONE;
	/**
	 * Switch for the layer preview in draw; draw shadows it with a local flag that is true only
	 * when a current layer exists.
	 */
	protected boolean drawLayerPreview = true;

	/**
	 * Creates a selection tool with a stroke paint for the bounds.
	 * 
	 * @param context
	 *            The context on which to draw
	 * @param rectPaintColor
	 *            Color of the bounds rectangle.
	 */
	public AbstractSelectionTool(Context context,
			int rectPaintColor) {
		this.context = context;
	    rectPaint = new Paint();
	    rectPaint.setStyle(Paint.Style.STROKE);
	    rectPaint.setColor(rectPaintColor);
	}

	/**
	 * Creates a selection tool with a stroke paint for the bounds and a fill paint.
	 * 
	 * @param context
	 *            The context on which to draw
	 * @param rectPaintColor
	 *            Color of the bounds rectangle.
	 * @param fillPaintColor
	 *            Color used to fill the selection.
	 */
	public AbstractSelectionTool(Context context,
			int rectPaintColor, int fillPaintColor) {
		// With the one-color constructor fillPaint stays null, and draw then never fills the
		// selection.
		this(context, rectPaintColor);
	    fillPaint = new Paint();
	    fillPaint.setStyle(Paint.Style.FILL);
	    fillPaint.setColor(fillPaintColor);
		rad = Functions.px(context,7);
		dash = Functions.px(context,6);
	}

	@Override
	public void draw(IEView context, Canvas canvas, State state) throws IOException {
		if (screenBounds != null) {
		    boolean drawLayerPreview = context.ie.currLayer != null;
		    if (this.drawLayerPreview && drawLayerPreview) {
		    	// preview the layer buffer under selection:
		    	if (type == TYPE_RESIZE) {
		    		drawResizeLayerPreview(context.ie.currLayer, canvas, screenBounds, true);
		    	} else {
		    		// r is the current layer's bounds converted to screen space, and cropR is the
		    		// selection, so only the overlap of the layer and the selection is previewed.
		    		drawCropLayerPreview(context.ie.currLayer, canvas,
		    				context.ie.getCanvasToScreenRect(context.ie.currLayer.getCanvasBounds()),
		    				screenBounds);
		    	}
	        }
			if (drawBounds) {
			    // The outline takes two passes with opposite dash phases. With dash=6, black is
			    // drawn over 0–6 and skipped over 6–12, while white is skipped over 0–6 and drawn
			    // over 6–12, so black and white segments alternate.
			    rectPaint.setColor(Color.BLACK);
			    rectPaint.setPathEffect(new DashPathEffect(new float[]{dash, dash, 0, 0},0));
			    canvas.drawRect(screenBounds, rectPaint);
			    rectPaint.setColor(Color.WHITE);
			    rectPaint.setPathEffect(new DashPathEffect(new float[]{0,dash, dash, 0},0));
			    canvas.drawRect(screenBounds, rectPaint);
			}
		    // drawDragPoint clears the path effect, so the handles are solid even after the dashed
		    // outline.
		    drawDragPoint(canvas, screenBounds.left, screenBounds.top); // top left
		    drawDragPoint(canvas, screenBounds.left, screenBounds.bottom); // bottom left
		    drawDragPoint(canvas, screenBounds.right, screenBounds.top); // top right
		    drawDragPoint(canvas, screenBounds.right, screenBounds.bottom); // bottom right
		    // fill the selection when there is no layer preview:
		    if (!drawLayerPreview && fillPaint != null && fillPaint.getColor() != 0) {
		    	canvas.drawRect(screenBounds, fillPaint);
		    }
		}
	}

    /**
     * Scales the whole layer buffer, w·bufferZoom by h·bufferZoom, into r. For example,
     * r.width()=200, getW()=100 and bufferZoom=1 give scaleX=2. It then shifts the image by r's
     * corner plus the buffer offset, multiplied by that scale and the view zoom.
     */
    public static void drawResizeLayerPreview(IELayer layer, Canvas canvas,
    		RectF r, boolean scale)
    		throws IOException {
		Bitmap preview = layer.getBuffer();
		Matrix matrix = new Matrix();
		float scaleX = r.width() / (layer.getW() * layer.getBufferZoom());
		float scaleY = r.height() / (layer.getH() * layer.getBufferZoom());
		// scale to fill selection bounds:
		matrix.postScale(scaleX, scaleY);
		// translate to fill selection bounds:
		float transX = (r.left + layer.getBufferX() * scaleX * layer.iet.getZoom());
		float transY = (r.top + layer.getBufferY() * scaleY * layer.iet.getZoom());
		matrix.postTranslate(transX, transY);
		Paint paint = new Paint();
		canvas.drawBitmap(preview, matrix, paint);
    }

    /**
     * RectF.intersect changes intR only when the two rectangles overlap, and returns false
     * otherwise; in that case nothing is drawn.
     */
    public static void drawCropLayerPreview(IELayer layer, Canvas canvas,
    		RectF r, RectF cropR)
    		throws IOException {
		RectF intR = new RectF(r);
		boolean intersetc = intR.intersect(cropR);
		if (intersetc) {
			Bitmap preview = layer.getBuffer();
			// read inside original preview - transformed crop select relative to layer screen:
			float srcX = intR.left - r.left;
			float srcY = intR.top - r.top;
			float srcW = intR.width();
			float srcH = intR.height();
			Rect srcR = new Rect((int)srcX, (int)srcY,
					(int)(srcX + srcW), (int)(srcY + srcH));
			// The destination size comes from the truncated integer source rectangle, so the
			// preview is copied without stretching.
			canvas.drawBitmap(preview, srcR,
					new RectF(intR.left, intR.top,
						intR.left + srcR.width(),
						intR.top + srcR.height()),
						new Paint());
		}
	}

	protected void drawDragPoint(Canvas canvas, float x, float y) {
		RectF rF = new RectF(x - rad, y - rad, x + rad, y + rad);
		rectPaint.setPathEffect(null);
		canvas.drawRect(rF, rectPaint);
	}

	/**
	 * Deletes current selection.
	 * @return RectF object for the selection.
	 */
	public RectF clearSelection() {
		// Returns the same RectF object, not a copy, and then drops the tool's references to both
		// rectangles.
		RectF selection = canvasBounds;
		screenBounds = null;
		canvasBounds = null;
		return selection;
	}

	@Override
	public void doAction(IEView ie, boolean fastRender, String action, Object[] params) {
		  D.i("(ie, " + action +", params)");
		  // Each action string matches at most one branch. params are read by position and cast,
		  // so a wrong type throws ClassCastException. The last argument of crop and resize is
		  // true when no layer is current. refreshLastAction runs even when no action matched.
		  if (canvasBounds != null) {
			    D.w("ie.ie.currLayer=" + ie.ie.currLayer);
			    if (action.equals("crop")) {
			      ie.addCommand(new CropCommand(ie, ie.getCurrLayers(), ie.isCanvasSelected(), action,
			    		  clearSelection(), ie.ie.currLayer == null));
			    }
			    if (action.equals("resize")) {
			      ie.addCommand(new ResizeCommand(ie, ie.getCurrLayers(), ie.isCanvasSelected(), "resize",
			    		  clearSelection(), ie.ie.currLayer == null));
			    }
			    if (action.equals("separate")) {
			      ie.addCommand(new SelectionSeparateCommand(ie, ie.getCurrLayers(), ie.isCanvasSelected(), "separate",
			    		  clearSelection(), (Boolean) params[0], (Boolean) params[1]));
			    }
			    if (action.equals("shape")) {
			      ie.addCommand(new ShapeCommand(ie, ie.getCurrLayers(), ie.isCanvasSelected(), "shape",
			    		  clearSelection(),  (String)params[0],
			              (Integer)params[1], (Integer)params[2],
			              (Integer)params[3], (Boolean)params[4],
			              (Integer)params[5]));
			    }
			    if (action.equals("rotate")) {
			      ie.addCommand(new RotateCommand(ie, ie.getCurrLayers(), ie.isCanvasSelected(), "rotate",
			    		  clearSelection(), (Float)params[0]));
			    }
			    if (action.equals("text")) {
			    	DrawTextCommand cmd = new DrawTextCommand(ie,
			    			ie.getCurrLayers(), ie.isCanvasSelected(), "text",
			    			clearSelection(), (String)params[0], (String)params[1],
			    			(Integer)params[2], (Float)params[3], (Boolean)params[4],
			    			(Boolean)params[5]);
			    	ie.addCommand(cmd);
			    }
			    ie.refreshLastAction(fastRender);
		   }
	}
}
