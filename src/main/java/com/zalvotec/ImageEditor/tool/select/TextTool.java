package com.zalvotec.ImageEditor.tool.select;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.zalvotec.ImageEditor.IEThread;
import com.zalvotec.ImageEditor.IEView;
import com.zalvotec.ImageEditor.TextProp;
import com.zalvotec.ImageEditor.tool.Tool;
import com.zalvotec.debug.D;

import java.io.IOException;

/**
 * Selection tool that draws the text phrase from the activity at the top-left of the selection
 * rectangle.
 */
public class TextTool extends AbstractSelectionTool {

	private static final float TOUCH_TOLERANCE = 30;
	private static int SELECTION_RECT_PAINT_COLOR = Color.BLACK;
	private static int SELECTION_RECT_FILL_COLOR = 0;
	
	/**
	 * Whether the default selection starts at the canvas bounds (no current layer) rather than
	 * at the current layer's bounds.
	 */
	public boolean relativeToCanvas = true;
	
	IEView iev;
	private float fixedHorizontalEdge, fixedVerticalEdge;
	private boolean rectVertexSelected = false;
	private boolean rectSelected = false;
	private float xStart;
	private float yStart;
	private RectF initialSelection = new RectF();
	/**
	 * Replaced from the phrase field on every draw.
	 */
	private String text = "abc";
	public int color = Color.RED;
	
	public TextTool(IEView iev) {
		super(iev.getContext(), SELECTION_RECT_PAINT_COLOR, SELECTION_RECT_FILL_COLOR);
		
		this.iev = iev;
		IEThread ie = iev.ie;
		// resetRect reads currLayer when this is false, so a current layer is then required.
		relativeToCanvas = ie.currLayer == null;
		resetRect(iev);
		iev.invalidate();
	}

	public void reset(IEView ie) {
		resetRect(ie);
		ie.refresh(false,true);
	}

	/**
	 * Resets to a default rectangle bounds
	 */
	private void resetRect(IEView ie) {
		// "relativeToCanvas" determines whether the selection rect should start at the bounds of the
		// whole canvas or at the bounds of the current layer.
		if(relativeToCanvas) {
			// place rect at the canvas bounds
			canvasBounds = new RectF(0, 0, ie.ie.cCanvasWidth, ie.ie.cCanvasHeight); 
		} else {
			// if layer is a text layer then update the GUI to reflect the existing text layer properties
			if(iev.ie.currLayer.isTextLayer()) {
				// draw reads size, style, font and phrase from these fields. Copying them in makes
				// the preview match the existing text layer.
				TextProp tp = iev.ie.currLayer.textProp;
				iev.activity.text_size_edit.setText(String.valueOf(tp.size));
				iev.activity.text_bold.setChecked(tp.bold);
				iev.activity.text_italic.setChecked(tp.italic);
				iev.activity.text_font.setSelection(iev.activity.getFontIndex(tp.fontName));
				iev.activity.text_phrase.setText(tp.text);
				color = tp.color;
			}
			// place rect at the current layer's bounds
			canvasBounds = iev.ie.currLayer.getCanvasBounds();
		}
		// Check, if the current selection rect isn't very much visible, then make it
		// visible.
		RectF imRectPadded = new RectF(canvasBounds);
		imRectPadded.inset(-canvasBounds.width()*.10f, -canvasBounds.height()*.10f);
		if(!ie.ie.isRectFullyVisible(imRectPadded)) {
			// modify default selection to be more useful (i.e. if zoomed in it's more helpful to be
			// smaller)
			canvasBounds = ie.ie.getVisibleScreenCanvasBounds();
			// Keeps the middle half of the visible area: 800x600 becomes a centred 400x300.
			canvasBounds.inset(canvasBounds.width()/4, canvasBounds.height()/4);
		}
		updateSelection(ie);
	}
	
	private boolean pointsAreClose(float x1, float y1, float x2, float y2) {
		D.i("pointsAreClose(float x1, float y1, float x2, float y2)");
		
		return Math.hypot(x1 - x2, y1 - y2) < TOUCH_TOLERANCE;
	}
	
	@Override
	public void touchStart(IEView context, MotionEvent event) {
		D.i("touchStart(context, event)");
		
		float x = event.getX(), y = event.getY();
		rectVertexSelected = true;
		
		if(pointsAreClose(x, y, screenBounds.left, screenBounds.top)) {
			fixedHorizontalEdge = screenBounds.right;
			fixedVerticalEdge = screenBounds.bottom;
		} else if(pointsAreClose(x, y, screenBounds.right, screenBounds.top)) {
			fixedHorizontalEdge = screenBounds.left;
			fixedVerticalEdge = screenBounds.bottom;
		} else if(pointsAreClose(x, y, screenBounds.right, screenBounds.bottom)) {
			fixedHorizontalEdge = screenBounds.left;
			fixedVerticalEdge = screenBounds.top;
		} else if(pointsAreClose(x, y, screenBounds.left, screenBounds.bottom)) {
			fixedHorizontalEdge = screenBounds.right;
			fixedVerticalEdge = screenBounds.top;
		} else {
			rectVertexSelected = false;
			
			// lowest priority: if an area in rectangle is selected and it can be moved, start moving it
			if(screenBounds.contains(x, y)) {
				xStart = x;
				yStart = y;
				// The drag offsets from this starting rectangle by the total finger movement.
				initialSelection.set(screenBounds);
				rectSelected = true;
			}
		}
	}
	
	private void offset(float dx, float dy) {
		D.i("offset(dx, dy)");
		
		screenBounds.offset(dx, dy);
		updateRect(iev);
	}

	@Override
	public void touchMove(IEView ie, MotionEvent event) {
		float x = event.getX(), y = event.getY();
		
		if(rectVertexSelected) {
			// sort() keeps left <= right and top <= bottom after the finger crosses the fixed
			// corner.
			screenBounds.set(fixedHorizontalEdge, fixedVerticalEdge, x, y);
			screenBounds.sort();
			snapToPixels(ie);
			ie.invalidate();
		} else if(rectSelected) {
			screenBounds.set(initialSelection);
			float dx, dy;
			dx = x - xStart;
			dy = y - yStart;
			offset(dx, dy);
			snapToPixels(ie);
			ie.invalidate();
		}
		
		// redraw so the text follows the selection
		ie.refresh(false, false);
	}
	
	private void snapToPixels(IEView ie) {
		D.i("snapToPixels(ie)");
		screenBounds = new RectF(
			ie.snapX(screenBounds.left), ie.snapY(screenBounds.top),
			ie.snapX(screenBounds.right), ie.snapY(screenBounds.bottom));
		D.w("selection=" + screenBounds);
		updateRect(ie);
		D.w("imRect=" + canvasBounds);
	}
	
	/**
	 * Updates the canvasBounds based on the current screenBounds.
	 * (call after the screen bounds are changed via user interaction, but not if the screen bounds
	 * were changed due to a screen scrolling offset change. In the latter case you'd call
	 * updateSelection() instead).
	 */
	private void updateRect(IEView ie) {
		D.i("updateRect(ie)");
		// Rounded so canvas bounds are whole pixels.
		canvasBounds = new RectF(
			Math.round(ie.getX(screenBounds.left)), Math.round(ie.getY(screenBounds.top)),
			Math.round(ie.getX(screenBounds.right)), Math.round(ie.getY(screenBounds.bottom)));
		D.w("imRect=" + canvasBounds);
	}

	/**
	 * Updates the screenBounds based on the current canvasBounds.
	 * (call after the user sets the canvas bounds to a different value, or if the screen shifts
	 * without a user interaction)
	 */
	private void updateSelection(IEView ie) {
		screenBounds = iev.ie.getCanvasToScreenRect(canvasBounds);
	}

	/**
	 * @param bounds Canvas bounds
	 */
	public void setSize(IEView ie, Rect bounds) {
		D.i("setSize(ie, " + bounds + ") this=" + toString());
		if(canvasBounds != null) {
			canvasBounds.set(bounds.left,bounds.top,bounds.right,bounds.bottom);
			D.w("imRect=" + canvasBounds);
			updateSelection(ie);
			D.w("imRect=" + canvasBounds);
			ie.refresh(false);
		}
	}
	
	@Override
	public void touchUp(IEView context, MotionEvent event) {
		D.i("touchUp(ie, event)");
		rectVertexSelected = false;
		rectSelected = false;
	}
	
	@Override
	public void draw(IEView iev, Canvas canvas, Tool.State state) throws IOException {
		D.i("onDraw(context, canvas)");
		D.w("imRect=" + canvasBounds);
		if(screenBounds != null) {
			// Size scales with zoom: 12 at zoom 2 draws at 24. Non-numeric text makes parseFloat
			// throw, and the text is then not drawn.
			float size;
			try {
				size = Float.parseFloat(iev.activity.text_size_edit.getText().toString()) * iev.getZoom();
			} catch(NumberFormatException e) {
				size = Float.NaN;
			}
			boolean bold = iev.activity.text_bold.isChecked();
			boolean italic = iev.activity.text_italic.isChecked();
			String fontName = iev.activity.text_font.getSelectedItem().toString();
			D.w("fontName=" + fontName);
			text = iev.activity.text_phrase.getText().toString();
			float x = screenBounds.left;
			// Only left and top position the text; the width and height of the rectangle do not
			// reach drawText.
			float y = screenBounds.top;
			if(!Float.isNaN(size)) {
				iev.ie.drawText(canvas, x, y, text, fontName, color, size, bold, italic);
			}
		}
		// Reset before every super.draw call.
		drawLayerPreview = false;
		super.draw(iev, canvas, state);
		D.w("imRect=" + canvasBounds);
	}
	
	@Override
	public void onZoom(IEView ie) {
		updateSelection(ie);
	}

	@Override
	public void onColorChange(IEView context, int newColor) {
		color = newColor;
		iev.refresh(false);
	}
	
	/**
	 * Sets the text color and refreshes the view.
	 */
	public void setColor(IEView iev, int newColor) {
		D.i("(iev, " + newColor + ")");
		color = newColor;
		iev.refresh(false);
	}
}
