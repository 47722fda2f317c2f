/*
 * Freehand drawing tool that records each touch stroke as a PathProp in its own list, with a
 * separate redo stack, and previews the strokes over the selected layers. touchStart opens a new
 * action, touchMove appends curved segments, touchUp turns a tap into a dot, and execute hands the
 * whole list to a DrawPathCommand. While the painter state is unchanged, draw paints only the
 * newly added points onto a cached bitmap; otherwise it re-renders the layers and every stroke and
 * caches the result. Undo, redo and clean reset that cache. The menu callbacks from buildMenu set
 * the colour, erase mode and sizes that startNewAction copies into each new stroke.
 */
package com.zalvotec.BitmapEditor.tool;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MenuItem;
import android.view.MotionEvent;

import com.solvelin.appsupport.components.menu.ButtonMenu;
import com.solvelin.appsupport.components.menu.CheckMenu;
import com.solvelin.appsupport.components.menu.ColorMenu;
import com.solvelin.appsupport.components.menu.MenuBuilder;
import com.solvelin.appsupport.components.menu.MoreSubMenu;
import com.solvelin.appsupport.components.menu.SeekbarMenu;
import com.solvelin.appsupport.components.menu.ToolbarMenu;
import com.solvelin.appsupport.helper.AH;
import com.zalvotec.BitmapEditor.BEDocument;
import com.zalvotec.BitmapEditor.BEFragment;
import com.zalvotec.BitmapEditor.BELayer;
import com.zalvotec.BitmapEditor.BEPainter;
import com.zalvotec.BitmapEditor.PathProp;
import com.zalvotec.BitmapEditor.R;
import com.zalvotec.BitmapEditor.SerializablePath;
import com.zalvotec.BitmapEditor.commands.DrawPathCommand;
import com.zalvotec.BitmapEditor.menu.BeColorMenu;
import com.zalvotec.BitmapEditor.menu.BeSeekbarMenu;
import com.zalvotec.BitmapEditor.tool.select.AbstractSelectionTool;
import com.zalvotec.BitmapEditor.utils.LogBitmap;
import com.zalvotec.debug.D;
import com.zalvotec.debug.DIM;
import com.zalvotec.helpers.Num;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PencilTool extends AbstractSelectionTool implements IColoredTool {
	
	/**
	 * Colours passed to the selection base class for the selection outline and its
	 * semi-transparent fill.
	 */
	private static int SELECTION_RECT_PAINT_COLOR = Color.BLACK;
	private static int SELECTION_RECT_FILL_COLOR = 0x70FFFFFF;

	BeColorMenu colorMenu;
	CheckMenu eraseMenu;
	BeSeekbarMenu pencilSizeMenu;
	MenuBuilder menuBuilder;
	
	public boolean relativeToCanvas = true;
	public boolean pencilErase;
	public boolean pencilEraseDefault = false;
	public boolean pencilSmooth;
	public float pencilSize;
	public float eraserSize;
	public float defaultPencilSize = 40.0f, defaultEraserSize = 60.0f;
	
	public State state;

	/**
	 * Cached rendering of the selected layers plus strokes; painterState records the view it was
	 * made for, so a changed view forces a full redraw.
	 */
	protected BEPainter.Rendering lastRendering;  // used to reuse if no operations were done in meantime except pencil
	/**
	 * Index of the last action drawn into lastRendering; -1 means nothing has been drawn yet.
	 */
	protected int lastRenderedActionIndex = -1;
	/**
	 * Index of the last control point of that action already drawn, so later frames only add the
	 * remaining points.
	 */
	protected int lastRenderingActionCPIndex = -1;
	
	/**
	 * Strokes drawn in this tool session, oldest first; undo moves the last one to actionsRedo,
	 * and redo moves it back.
	 */
	ArrayList<PathProp> actions = new ArrayList<>();
	ArrayList<PathProp> actionsRedo = new ArrayList<>();
	float ix = 0;
	float iy = 0;
    
    BELayer layer = null;
    
	private int color = Color.RED;
	private PointF lastPoint;
	private PathProp curAction = null;
	private SerializablePath curActionPath = null;
	private boolean hasDragged = false;
	private boolean hasDrawn = false;
	/**
	 * Rendering painter - used for drawing on canvas
	 */
	private Paint canvasPaint;
	private int defaultColor = Color.parseColor("#EC407A");

	public PencilTool(BEDocument doc) {
		super(doc, SELECTION_RECT_PAINT_COLOR, SELECTION_RECT_FILL_COLOR);

		// Replaces the field initialisers with DIM.px conversions of 15 and 30 for the current
		// activity.
		defaultPencilSize = DIM.px(doc.activity, 15f);
		defaultEraserSize = DIM.px(doc.activity, 30f);
		
		state = new State(this, doc);

		layer = doc.getSelectedLayer();
        
		canvasPaint = new Paint();
        canvasPaint.setAntiAlias(true);
        canvasPaint.setDither(true);
        canvasPaint.setColor(color);
		canvasPaint.setStyle(Paint.Style.STROKE);
		canvasPaint.setStrokeJoin(Paint.Join.ROUND);
        canvasPaint.setStrokeCap(Paint.Cap.ROUND);

		lastRendering = new BEPainter.Rendering();

		// Set to true only when the document has a selected layer at construction time.
		relativeToCanvas = doc.hasSelectedLayer();
	}

	/**
	 * Maps the touch position from view coordinates to canvas coordinates through the document's
	 * painter.
	 */
	private PointF getPoint(BEDocument doc, MotionEvent event) {
		BEPainter p = doc.getPainter();
		PointF pt = new PointF(p.getCanvasX(event.getX()), p.getCanvasY(event.getY()));
		return pt;
	}

	/**
	 * Opens a new stroke, copying the current colour, active width, smoothing and erase mode into
	 * it. A transparent colour also makes the stroke an eraser. If the previous path has no
	 * control points, the new action overwrites the last list entry and the redo stack is kept.
	 * Otherwise it is appended and any redo history is discarded.
	 */
	private void startNewAction() {
		D.w("color=" + Integer.toHexString(color));
		hasDrawn = true;
		boolean newEdges = pencilSmooth;
		boolean newEraser = pencilErase || color == Color.TRANSPARENT;
		boolean add;
		// an empty previous path is replaced instead of keeping it in the history
		if(curActionPath == null || curActionPath.getControlPoints().size() == 0)
			add = false;
		else
			add = true;
		curActionPath = new SerializablePath();
		curAction = new PathProp(curActionPath, getActiveStrokeWidth(), color, newEdges, newEraser);
		if(!add && actions.size() != 0)
			actions.set(actions.size() - 1, curAction);
		else{
			actions.add(curAction);
			actionsRedo.clear();
		}
	}

	/**
	 * Appends a quadratic segment to the open stroke and remembers the point so touchUp can close
	 * a tap.
	 */
	protected void addPoint(PointF point) {
		curActionPath.quadTo(point.x, point.y);
		lastPoint = point;
	}

	/**
	 * Builds the tool's options menu; with reload set, all options first go back to their
	 * defaults. The seekbar always edits the width for the current mode, either pencil or eraser.
	 */
	public void buildMenu(final BEFragment frag, ToolbarMenu menu, MenuBuilder menuBuilder, boolean reload) {
		D.w("reset=" + reload);
		final BEDocument doc = frag.getCurTab();
		this.menuBuilder = menuBuilder;

		if(reload)
			reset(doc);

		menuBuilder
			.add(
				colorMenu = new BeColorMenu(
					frag.t(R.string.Color),
					R.drawable.ic_format_color_fill_black_24dp,
					color,
					frag.activity,
					new ColorMenu.OnColorChangedListener() {
						@Override
						public void onChanged(int c, boolean isLive) { color = c; }
					},
					BEFragment.getOnShowColorPopupWindowListener(doc)))
			.add(
				eraseMenu = new CheckMenu(null, frag.t(R.string.Erase), R.drawable.ic_erase_black_24dp, pencilErase, new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem mi) {
						// Pencil and eraser keep separate widths, so switching mode moves the
						// seekbar to the other width and hides the colour picker while erasing.
						pencilErase = mi.isChecked();
						pencilSizeMenu.setValue(getActiveStrokeWidth());
						updateVisibilities();
						return false;
					}
				}, null))
			.add(
				pencilSizeMenu = new BeSeekbarMenu(frag.t(R.string.Pencil_Size),
					R.drawable.ic_format_size_black_24dp, frag.activity, getActiveStrokeWidth(), 1.0, 500.0, false, 0, null, new SeekbarMenu.OnChangedListener(){
					@Override
					public void onChanged(double value) {
						setActiveStrokeWidth((float) value);
					}
				}))
			.add(new ButtonMenu(frag.t(R.string.Undo), R.drawable.ic_undo_black_24dp, new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem menuItem) { undoAction(); return false; }
			},null))
			.add(new MoreSubMenu()
				.add(new ButtonMenu(frag.t(R.string.Redo), R.drawable.ic_redo_black_24dp, new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem menuItem) { redoAction(); return false; }
				},null))
				.add(new CheckMenu(null, frag.t(R.string.Smooth_edges), R.drawable.ic_blur_black_24dp,
						pencilSmooth, new MenuItem.OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(MenuItem mi) {
								pencilSmooth = mi.isChecked();
								return false;
							}
						}, null))
				.add(new ButtonMenu(frag.t(R.string.Reset), R.drawable.ic_backspace_black_24dp, new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem menuItem) { frag.doAction(BEFragment.ToolAction.ResetOptions, frag.curAType, BEFragment.MenuType.OptionsMenu); return true; }
				},null))
			);
		// Must come after colorMenu is assigned, because updateVisibilities dereferences it.
		updateVisibilities();
	}

	/**
	 * Frees the cached bitmap; a failure while clearing is ignored.
	 */
	@Override
	public void clean() {
		try {
			lastRendering.clear();
		} catch (IOException ex) {
			// ignore
		}
	}

	@Override
	public void draw(BEDocument doc, BEDocument.DrawArgs sdc) throws IOException {
		
		// Only draws when the active state belongs to this tool.
		if(!(sdc.toolState instanceof State))
			return;

		BEPainter pntr = sdc.painter;
		sdc.draw(doc.getUnselectedLayers());

		// A stroke affects the bounds of the target layers when a layer is selected, otherwise the
		// whole canvas. The rect is then clipped to the visible area and rounded to surface
		// pixels.
		Rect oRect = doc.hasSelectedLayer() ? BEPainter.getLayerBounds(getTargetLayers(doc)) : pntr.getCanvasRect();
		RectF sRect = pntr.getCanvasVisRectF(new RectF(oRect));
		Rect sRectI = pntr.getSurfaceRenderRect(sRect);

        Matrix m = pntr.getCanvasToSurfaceMatrix();
		// Shifts the canvas-to-surface mapping so the top-left of sRectI becomes the origin of the
		// off-screen bitmap.
		m.postTranslate(-sRectI.left, -sRectI.top);

		// The incremental path redraws one already-drawn segment of the open stroke. Redrawing it
		// over itself only leaves the pixels unchanged when the colour is fully opaque, so
		// translucent strokes always take the full redraw.
		boolean reuseLastRendering = lastRendering.painterState != null && lastRendering.isAvailable() && lastRendering.painterState.equals(pntr.state) && curAction != null && Color.alpha(curAction.color) == 255;

		if(reuseLastRendering) {
			LogBitmap dst = lastRendering.getBitmap();

			if(actions.size() > 0) {

				Canvas dstC = LogBitmap.createCanvas(dst);
				// Resumes at the last partly drawn action. When all of its control points are
				// already drawn (for example, last index 7 with 8 points), it skips to the next
				// action.
				int s = Num.clamp(lastRenderedActionIndex, 0, actions.size() - 1);
				if(lastRenderingActionCPIndex == actions.get(s).path.getControlPoints().size() - 1)
					++s;
				for(int i = s; i < actions.size(); ++i) {
					PathProp a = actions.get(i);
					SerializablePath path = a.path;
					List<SerializablePath.ControlPoint> cps = new ArrayList<>(a.path.getControlPoints());
					// For the partly drawn stroke, rebuild a path from one point before the last
					// drawn one. With last index 5 and 9 points, points 4 to 8 are kept and the
					// path starts at the midpoint of points 4 and 5. The moveTo point replaces
					// point 4. At least two points always remain, since the last drawn index is
					// below size minus 1.
					if(i == lastRenderedActionIndex && lastRenderingActionCPIndex < cps.size() - 1) {
						// draw only the points added since the last rendering
						path = new SerializablePath();

						int ps = Math.max(lastRenderingActionCPIndex - 1, 0);
						CopyOnWriteArrayList<SerializablePath.ControlPoint> newCps = new CopyOnWriteArrayList<>(cps.subList(ps, cps.size()));
						float mx = (newCps.get(0).x + newCps.get(1).x) / 2;
						float my = (newCps.get(0).y + newCps.get(1).y) / 2;
						path.moveTo(mx, my);
						newCps.set(0, path.getControlPoints().get(0));
						path.setActions(newCps);
					}
					drawAction(dstC, a, path, m, pntr.getViewZoom());
					// Records progress after each action, so the next frame starts where this one
					// stopped.
					lastRenderedActionIndex = i;
					lastRenderingActionCPIndex = cps.size() - 1;
				}
			}

			sdc.surface.drawBitmap(LogBitmap.getBitmap(dst), sRectI.left, sRectI.top, EMPTY_PAINT);
		} else {
			// Full redraw: renders the visible selected layers into a new bitmap and paints every
			// action on top. When rendering returns null, nothing is drawn and the cache is left
			// unchanged.
			LogBitmap dst = pntr.renderVisLayers(doc.getSelectedLayers(), sRect, sdc.type);
			if(dst != null) {

				Canvas dstC = LogBitmap.createCanvas(dst);

				for(int i = 0; i < actions.size(); ++i) {
					PathProp a = actions.get(i);
					drawAction(dstC, a, a.path, m, pntr.getViewZoom());
				}

				sdc.surface.drawBitmap(LogBitmap.getBitmap(dst), sRectI.left, sRectI.top, EMPTY_PAINT);

				// Caches the result together with a copy of the painter state, and marks every
				// existing point as drawn.
				lastRendering.setBitmap(LogBitmap.named(dst, doc.id + ".TPr"));
				lastRendering.painterState = pntr.state.clone();
				lastRenderedActionIndex = actions.size() - 1;
				lastRenderingActionCPIndex = actions.isEmpty() ? -1 : actions.get(actions.size() - 1).path.getControlPoints().size() - 1;
			}
		}
	}

	/**
	 * Draws one stroke onto a bitmap. The path is copied before being transformed so the stored
	 * canvas coordinates stay unchanged. The width is multiplied by the zoom because the path is
	 * in canvas units. Eraser strokes use CLEAR, which makes the covered pixels transparent.
	 * canvasPaint is shared and reconfigured on each call.
	 */
	public void drawAction(Canvas surface, PathProp a, SerializablePath path, Matrix m, float viewZoom) {
		SerializablePath tPath = new SerializablePath(path);
		tPath.transform(m);
		canvasPaint.setStrokeWidth(a.strokeWidth * viewZoom);
		canvasPaint.setColor(a.color);
		canvasPaint.setAntiAlias(a.smooth);
		if(a.erase)
			canvasPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		else
			canvasPaint.setXfermode(null);

		surface.drawPath(tPath, canvasPaint);
	}

	@Override
	public void execute(BEDocument doc, boolean fromHistory, Object[] values) {
		// Passes the action list to the document as one DrawPathCommand.
		doc.executeCommand(new DrawPathCommand(doc, actions));
	}

	public float getActiveStrokeWidth(){ return pencilErase ? eraserSize : pencilSize; }

	@Override
	public int getColor() {
		return color;
	}

	@Override
	public Tool.State getCurrentState(BEDocument doc) {
		// Returns a copy, so later changes to drawing do not change a snapshot a caller holds.
		return state.clone();
	}

	public boolean hasDrawn() {
		return hasDrawn;
	}

	@Override
	public void onViewStateRestored() {
		updateActionHistoryButtons();
	}

	@Override
	public void onZoom(BEDocument doc) {
		// Ends the current stroke when the view zooms, so touchMove ignores further movement until
		// the next touchStart.
		state.drawing = false;
	}

	/**
	 * Restores the most recently undone stroke. The cache is cleared because it holds pixels from
	 * an earlier list and has to be rebuilt in full.
	 */
	public void redoAction() {
		if(actionsRedo.size() > 0) {
			try {
				actions.add(actionsRedo.remove(actionsRedo.size() - 1));
				// Like undo, the incremental path can only add strokes, so the cache is cleared
				// here.
				lastRendering.clear();
			} catch (IOException ex) {
				doc.handleProcessError(ex);
			}
			doc.refreshFast();
		}
		updateActionHistoryButtons();
	}

	/**
	 * Restores the default colour, sizes and erase mode, and turns smoothing on; it does not touch
	 * the stroke history.
	 */
	public void reset(BEDocument doc) {
		color = defaultColor;
		pencilSmooth = true;
		pencilErase = pencilEraseDefault;
		pencilSize = defaultPencilSize;
		eraserSize = defaultEraserSize;
		D.w("color=" + Integer.toHexString(color));
		doc.refreshFast();
	}
	/**
	 * Stores the width for whichever mode is active: eraserSize when erasing, otherwise
	 * pencilSize.
	 */
	public void setActiveStrokeWidth(float w){
		if(pencilErase)
			eraserSize = w;
		else
			pencilSize = w;
		if (pencilSizeMenu != null)
			pencilSizeMenu.setValue(getActiveStrokeWidth());
	}

	@Override
	public void setColor(int color) {
		this.color = color;
		if(colorMenu != null)
			colorMenu.setColor(frag.activity, this.color, false);
		D.w("color=" + Integer.toHexString(color));
		D.printCallers();
	}

	public void setDefaultColor(int color) {
		this.defaultColor = color;
	}

	public void setDefaultPencilSize(float defaultPencilSize) {
		this.defaultPencilSize = defaultPencilSize;
	}

	@Override
	public void touchMove(BEDocument doc, MotionEvent event) {
		if(!state.drawing || !allowDraw)
			return;

		hasDragged = true;
		PointF pt = (getPoint(doc, event));
		addPoint(pt);
		doc.refreshFast();
	}

	@Override
	public void touchStart(BEDocument doc, MotionEvent event) {
		startNewAction();
		state.drawing = true;
		hasDragged = false;
		lastPoint = getPoint(doc, event);
		// Starts the new path at the touch point.
		curActionPath.moveTo(lastPoint.x, lastPoint.y);
	}

	@Override
	public void touchUp(BEDocument doc, MotionEvent event) {
		// A tap with no movement gets a one-pixel diagonal line, so the round cap paints a visible
		// dot.
		if(!hasDragged && curActionPath != null && allowDraw) {
			curActionPath.lineTo(lastPoint.x+1, lastPoint.y+1);
			doc.refreshFast();
		}
		state.drawing = false;
		updateActionHistoryButtons();
	}

	/**
	 * Removes the newest stroke onto the redo stack. The cache is cleared because it already
	 * contains that stroke's pixels.
	 */
	public void undoAction() {
		if (actions.size() > 0) {
			try {
				this.actionsRedo.add(actions.remove(actions.size() - 1));
				lastRendering.clear();
			} catch (IOException ex) {
				doc.handleProcessError(ex);
			}
			doc.refreshFast();
		}
		updateActionHistoryButtons();
	}

	/**
	 * Enables Undo and Redo in the fragment's menu only when the matching list is non-empty. It
	 * does nothing without a document or fragment.
	 */
	public void updateActionHistoryButtons() {
		BEDocument doc = this.doc;
		if(doc == null || doc.frag == null)
			return;
		if(doc.frag.mnuOptionsUndo != null)
			doc.frag.mnuOptionsUndo.setEnabled(actions.size() > 0);
		if(doc.frag.mnuOptionsRedo != null)
			doc.frag.mnuOptionsRedo.setEnabled(actionsRedo.size() > 0);
	}


	protected void updateVisibilities() {
		colorMenu.setVisible(!pencilErase);
	}

	/**
	 * Tool state that adds whether a stroke is in progress; touchStart sets drawing, and touchUp
	 * and onZoom clear it.
	 */
	class State extends Tool.State {
		public boolean drawing = false;
		public State(Tool tool, BEDocument doc){
			super(tool, doc);
		}

		@Override
		public State clone() {
			State res = new State(tool, doc);
			res.drawing = drawing;
			return res;
		}

		@Override
		public String toString() {
			return String.format("{PencilTool.State drawing=%s}", drawing);
		}
	}
}
