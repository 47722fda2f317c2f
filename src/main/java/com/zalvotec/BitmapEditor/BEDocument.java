/*
 * Wraps one image document shown as a tab, joining a painter that owns the drawing surface and
 * view, a layer history that holds layers, selection, undo/redo and commands, and a background
 * worker thread that does the heavy work. Most public calls package their work as an action and
 * queue it on the worker with runOnWorkerThreadHandled. The worker and listeners send UI updates
 * back through runOnMainThread, which calls directly on the main looper or else posts a Message to
 * threadHandler. Redraws are queued as DrawArgs in redrawRequests before the surface is
 * invalidated. Loading starts the first time the painter reports that drawing is available, then
 * sets initialized and fires onceDocumentLoaded. recycle tears everything down, after which
 * getLayers and getSelectedLayer throw.
 */
package com.zalvotec.BitmapEditor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import com.solvelin.appsupport.activity.BaseTabItem;
import com.solvelin.appsupport.runnables.Event;
import com.solvelin.appsupport.runnables.Runnable1;
import com.solvelin.appsupport.runnables.Runnable4;
import com.zalvotec.BitmapEditor.commands.AbstractCommand;
import com.zalvotec.BitmapEditor.exceptions.BEWorkerRecycledError;
import com.zalvotec.BitmapEditor.tool.MoveTool;
import com.zalvotec.BitmapEditor.tool.Tool;
import com.zalvotec.BitmapEditor.utils.BEA;
import com.zalvotec.BitmapEditor.utils.BEAction;
import com.zalvotec.BitmapEditor.utils.ErrorDescriptor;
import com.zalvotec.classes.java.awt.image.BufferedImage;
import com.zalvotec.debug.D;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BEDocument extends BaseTabItem<BEFragment>{

	/**
	 * threadHandler handles all three codes the same way; they differ only in cleanup: pending
	 * progress messages are dropped by handleProcessError, and pending single messages are
	 * replaced by sendMsgToMainThread.
	 */
	public static final int MSG_CALL_IEFUNC = 100;
	public static final int MSG_CALL_IEFUNC_PROGRESS = 101; // progress messages
	public static final int MSG_CALL_IEFUNC_SINGLE = 102; // only single msg enqueued, other attempts replaces previous enqueued

	/**
	 * Parallel to AllOverlayNames: entry i of the names labels overlay code AllOverlays[i]. Both
	 * arrays have 16 entries and code 1 is absent, so index and code differ from index 1 on.
	 */
	public static final int[] AllOverlays = {0, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
	public static final String[] AllOverlayNames = {"Overlay", "Darken", "Background", "Background atop",
			"Background in", "Background out", "Background over", "Lighten", "Multiply", "Screen", "Layer",
			"Layer atop", "Layer in", "Layer out", "Layer over", "Xor"};

	public int id = 0;
	public String filepath = "";
	/**
	 * Set to false by the history's onCommandInvoked listener whenever a command runs.
	 */
	boolean saved = false;
	boolean recycled = false;
	public volatile boolean initialized = false; // false until the document is first loaded
	/**
	 * Guards the one-time load in the painter's drawing-available callback, so a repeated callback
	 * does not load the file twice.
	 */
	private boolean loadStarted = false;
	/**
	 * Listeners queued by onceDocumentLoaded(Runnable); callAndClear runs them once when loading
	 * ends.
	 */
	public Event onceDocumentLoaded = new Event();

	public boolean canOverwrite = false;

	public BEFragment frag;
	public BEViewEvents event;
	public BELayersHistory layersHistory;
	public Tool currentTool;
	private BEPainter painter;

	public boolean longProcessRunning = false;
	boolean pickColorOnNextDraw = false;

	/**
	 * One redraw request: the render quality, plus an optional tool state that draws the frame
	 * itself. painter and surface are filled in only by _aggregateRefresh, and func runs at once
	 * when the request is queued by refresh(DrawArgs).
	 */
	public static class DrawArgs {
		public BELayer.RenderType type;
		public Tool.State toolState;
		public BEPainter painter;
		public Canvas surface;
		public BEAction func;
		public DrawArgs(BELayer.RenderType t, Tool.State ts) {type = t; toolState = ts;}
		public DrawArgs(Tool.State ts) {toolState = ts;}
		@SuppressWarnings("unused")
		public void draw(List<BELayer> layers) {painter.drawSurface(layers, type);}
		public void fastPreview(AbstractCommand c) throws IOException {
			// Draft renders skip the live command preview, so fast zoom or scroll redraws stay
			// cheap.
			if (type != BELayer.RenderType.DRAFT)
				c.doc.layersHistory.previewCommand(c);
		}
		/**
		 * Drops references so a queued request held after recycle keeps no tool, painter or action
		 * alive.
		 */
		public void recycle() {func = null; toolState = null; painter = null;}
		public DrawArgs setType(BELayer.RenderType t) {
			type = t;
			return this;
		}
		@Override public String toString() {
			return String.format("{RedrawState: %s}", type);
		}
	}
	/**
	 * refresh appends here and recycle recycles and clears it; the copy-on-write list lets one
	 * thread iterate while another appends.
	 */
	public CopyOnWriteArrayList<DrawArgs> redrawRequests = new CopyOnWriteArrayList<DrawArgs>();

	public BEWorker worker;
	public Handler threadHandler;
	String __recycleTrace;
	public String __setToolTrace;

	/**
	 * frag is assigned before _initLayersHistory because that reads the fragment's history limit.
	 * _initPainter runs before _initLayersHistory, so listeners that use the painter find it set.
	 * The worker thread is already running before the handler and painter exist.
	 */
	public BEDocument(Context ct, String title, BEFragment f) {
		super(f, title);
		setWorker(new BEWorker(this, threadHandler, title));
		frag = f;

		_initHandler();
		_initPainter(ct);
		_initLayersHistory();

		currentTool = new MoveTool(this);
	}

	protected void setWorker(BEWorker v) {
		worker = v;
		worker.start();
	}

	/**
	 * Joins params with ';' and wraps nested arrays in brackets, recursing. Example: {1, {"a",
	 * null}} gives "1;[a;null]".
	 */
	protected static void _appendPrmDebug(StringBuilder sb, Object[] prm) {
		for (int i = 0; i<prm.length; i++) {
			if (i > 0)
				sb.append(";");
			if (prm[i] instanceof Object[]) {
				sb.append('[');
				_appendPrmDebug(sb, (Object[]) prm[i]);
				sb.append(']');
			} else {
				sb.append(prm[i]);
			}
		}
	}

	public static int getOverlay(int index) {
		// Out-of-range indexes fall back to code 0. Example: index 1 gives code 2, index 16 or -1
		// gives 0.
		return index >= 0 && index < AllOverlays.length ? AllOverlays[index] : 0;
	}

	public static Overlay getOverlayComposite(int overlay, float alpha, ProgressEvents events) {
		return new Overlay(alpha, overlay, events);
	}

	public static int getOverlayIndex(int overlay) {
		// Reverse of getOverlay. Example: code 2 gives index 1 and code 1 gives -1. Looping on the
		// names' length works because both arrays have the same length.
		for (int i = 0; i < AllOverlayNames.length; i++) {
			if (AllOverlays[i] == overlay)
				return i;
		}
		return -1;
	}

	public static PorterDuff.Mode getOverlayMode(int overlay) {
		// Codes not listed here fall back to SRC_OVER, the same mode as OVERLAY_SRC_OVER.
		switch (overlay) {
			case Overlay.OVERLAY_DARKEN: return PorterDuff.Mode.DARKEN;
			case Overlay.OVERLAY_DST: return PorterDuff.Mode.DST;
			case Overlay.OVERLAY_DST_ATOP: return PorterDuff.Mode.DST_ATOP;
			case Overlay.OVERLAY_DST_IN: return PorterDuff.Mode.DST_IN;
			case Overlay.OVERLAY_DST_OUT: return PorterDuff.Mode.DST_OUT;
			case Overlay.OVERLAY_DST_OVER: return PorterDuff.Mode.DST_OVER;
			case Overlay.OVERLAY_LIGHTEN: return PorterDuff.Mode.LIGHTEN;
			case Overlay.OVERLAY_MULTIPLY: return PorterDuff.Mode.MULTIPLY;
			case Overlay.OVERLAY_SCREEN: return PorterDuff.Mode.SCREEN;
			case Overlay.OVERLAY_SRC: return PorterDuff.Mode.SRC;
			case Overlay.OVERLAY_SRC_ATOP: return PorterDuff.Mode.SRC_ATOP;
			case Overlay.OVERLAY_SRC_IN: return PorterDuff.Mode.SRC_IN;
			case Overlay.OVERLAY_SRC_OUT: return PorterDuff.Mode.SRC_OUT;
			case Overlay.OVERLAY_SRC_OVER: return PorterDuff.Mode.SRC_OVER;
			case Overlay.OVERLAY_XOR: return PorterDuff.Mode.XOR;
			default: return PorterDuff.Mode.SRC_OVER;
		}
	}

	public static String getStateDebugLabel(BEDocument doc, Object[] prm) {
		// Tolerates a null document, fragment or activity at each step and prints "?" in its
		// place, so it is safe to call while the document is being torn down.
		BEFragment frag = doc != null ? doc.frag : null;
		StringBuilder sb = new StringBuilder("doc=").append(doc)
				.append(", frag=").append(doc != null ? doc.frag : "?")
				.append(", frag.exiting=").append(frag != null ? frag.exiting : "?")
				.append(", frag.activity=").append(frag != null ? frag.activity : "?")
				.append(", frag.activity.isFinishing()=").append(frag == null || frag.activity == null ? "?" : frag.activity.isFinishing())
				;
		if (prm != null) {
			sb.append(", prm=");
			_appendPrmDebug(sb, prm);
		}
		return sb.toString();
	}
	public static boolean hasInvalidState(BEDocument doc) {
		// Short-circuit order matters: each check only dereferences what the earlier checks proved
		// non-null. Queued actions are dropped when this returns true.
		return doc == null || doc.isRecycled() || doc.frag == null || doc.frag.activity == null || doc.frag.activity.isFinishing();
	}
	protected void _aggregateRefresh(final BELayer.RenderType type, final Tool.State state) {

		// Queued with the single-message code. The drawing work below runs on the worker thread.
		runOnWorkerThreadHandled(MSG_CALL_IEFUNC_SINGLE, new BEAction() { public void run() {

			if (hasInvalidState(doc)) {
				BEA.sendDebugEvent("BEDocument._aggregateRefresh() invalid state call", new StringBuilder("doc=").append(doc).append(", doc.frag=").append(doc != null ? doc.frag : "?").append(", doc.frag.activity=").append(doc != null && doc.frag != null ? doc.frag.activity : "?").append(", type=").append(type).append(", toolState=").append(state).toString());
				return;
			}

			if (painter.canDraw()) {
				try {
					// Draws on a clone of the painter with fresh drawables, then pushes the result
					// with updateSurface and invalidates the shared painter.
					BEPainter painterLocal = painter.clone();
					painterLocal.initDrawables();
					DrawArgs args = new DrawArgs(state).setType(type);
					// When a tool state exists, the tool draws the whole frame onto the clone's
					// surface; otherwise every current layer is drawn at the requested quality.
					if (args.toolState != null) {
						args.painter = painterLocal;
						args.surface = painterLocal.shared.surface.graphics;
						args.toolState.draw(args);
					} else {
						painterLocal.drawSurface(getLayers(), args.type);
					}
					painterLocal.updateSurface();
					painter.postInvalidateSurface();
				} catch (Throwable e) {
					if (!F.hasIgnorableRootError(e, doc))
						handleProcessError(e, false);
					frag.interruptCurrentProgress();
				}
			}
		}});
	}

	protected void _initHandler() {
		// Handler() binds to the looper of the thread that builds the document; runOnMainThread
		// posts here when it is called off the main looper. Each message carries {action, params},
		// which is unpacked and called with this document.
		threadHandler = new Handler(){
			@Override public void handleMessage(Message msg) {
				Object obj[] = (Object[]) msg.obj;
				try {
					if (msg.what == MSG_CALL_IEFUNC || msg.what == MSG_CALL_IEFUNC_PROGRESS || msg.what == MSG_CALL_IEFUNC_SINGLE) { // perform queued action call
						if (hasInvalidState(BEDocument.this)) {
							// Actions that arrive after teardown are dropped; they are logged only
							// when the fragment is missing or not exiting.
							if (BEDocument.this.frag == null || !BEDocument.this.frag.exiting)
								BEA.sendDebugEvent("BEDocument.$Handler.handleMessage() invalid state call", getStateDebugLabel(BEDocument.this, obj));
							// else if == exiting, do not log during exit
						} else {
							((BEAction)obj[0]).call(BEDocument.this, ((Object[])obj[1]));
						}
					}
				} catch (Throwable e) {
					if (!F.hasIgnorableRootError(e, BEDocument.this))
						handleProcessError(e);
				} finally {
					super.handleMessage(msg);
				}
			}
		};
	}

	protected void _initLayersHistory() {
		layersHistory = new BELayersHistory(this);
		// frag must already be set, because this reads the history limit from it.
		layersHistory.setMaxUndoStates(frag.getMaxHistoryEntries());
		// A history state change, for example after undo, resizes the painter from the state's
		// stored size and changes the view (true). It then rebuilds the thumbnails and history
		// menu on the main thread.
		layersHistory.onStateChanged.addListener(new Runnable1<BELayersHistory.HistoryState>(){public void run(BELayersHistory.HistoryState state) {
			painter.setCanvasSize(state.canvasWidth, state.canvasHeight, true);
			runOnMainThread(new Runnable(){ public void run() {
				frag.recreateLayerThumbsList();
				frag.updateMenuHistoryItems();
			}});
		}});
		layersHistory.onCommandInvoked.addListener(new Runnable1<AbstractCommand>(){public void run(AbstractCommand c) {
			saved = false;
		}});
		layersHistory.onLayerAdd.addListener(new Runnable1<BELayer>() {public void run(final BELayer layer) {
			D.printCallers();
			runOnMainThread(new Runnable() {public void run() {
				frag.onAddLayer(layer);
			}});
		}});
		// Selection changes trigger a fast redraw and a UI update on the main thread. The
		// change-text menu item is enabled only when the selected layer is a text layer.
		layersHistory.onSelectedLayerChanged.addListener(new Runnable1<BELayer>(){public void run(final BELayer selectedLayer) {

			D.w("selectedLayer=" + selectedLayer);

			refreshFast();
			runOnMainThread(new Runnable(){ public void run() {
				frag.onTabOrDocumentLayerStateOrSelectionChanged(true, selectedLayer);
				frag.updateLayersActionMode();
				if (frag.mnuLayerChangeText != null)
					frag.mnuLayerChangeText.setEnabled(hasSelectedLayer() && getSelectedLayer().isTextLayer());
			}});
		}});
	}

	protected void _initPainter(Context ct) {
		// A local final reference lets the callbacks use the painter before the painter field is
		// assigned at the end of this method.
		final BEPainter canvas = new BEPainter(this);
		canvas.rebuild(ct);
		// On a canvas size change, the tool is told about the zoom and a fast refresh is queued,
		// both on the worker thread.
		canvas.onSizeChanged.addListener(new Runnable4<Integer, Integer, Integer, Integer>(){public void run(Integer w, Integer h, Integer ow, Integer oh) {
			runOnWorkerThreadHandled(new BEAction() {public void run() {
				if (doc.currentTool != null)
					doc.currentTool.onZoom(doc);
				doc.refreshFast();
			}});
		}});
		canvas.onDrawingAvailable.addListener(new Runnable() {public void run() {
			runOnWorkerThreadHandled(new BEAction() {
				public void run() {
					D.w();
					// Runs only on the first drawing availability. initialized becomes true when
					// the load completes. With no filepath, nothing is loaded.
					if (!loadStarted) {
						loadStarted = true;
						if (filepath != null && filepath.length() > 0) {
							// initialized is set whether or not the load succeeds; only a
							// successful load (true) centres and fits the canvas.
							worker.addLayerFromFileAsync(filepath, true, false, null, new Runnable1<Boolean>() {
								@Override public void run(Boolean value) {
									initialized = true;
									onceDocumentLoaded.callAndClear();
									if (value)
										canvas.centerAndFit();
								}
							});
						} else {
							initialized = true;
							onceDocumentLoaded.callAndClear();
						}
					}
				}
			});
		}});
		painter = canvas;
	}

	protected void _runCommand(final AbstractCommand command, final Runnable onDone, final boolean preview) {
		// Waits until the painter can draw, then runs the command on the worker. onDone is posted
		// to the main thread only if the command did not throw.
		painter.runOnceDrawingAvailable(new Runnable() {public void run() {
			runOnWorkerThreadHandled(new Runnable() {
				@Override public void run() {
					try {
						if (preview) {
							layersHistory.previewCommand(command);
							// A preview may name its own refresh quality and otherwise uses FAST;
							// a real execution always refreshes FULL.
							if (command.previewRefreshType != null)
								refresh(command.previewRefreshType);
							else
								refreshFast();
						} else {
							layersHistory.executeNewCommand(command);
							refreshFull();
						}
						if (onDone != null)
							runOnMainThread(onDone);
					} catch (OutOfMemoryError ex) {
						frag.interruptCurrentProgress();
						frag.dialogNotEnoughMemory();
					} catch (Throwable t) {
						frag.interruptCurrentProgress();
						handleProcessError(t);
					}
				}
			});
		}});
	}

	protected void _setSize(final int w, final int h, boolean changeView) {
		painter.setCanvasSize(w, h, changeView);
		// Writes the size into the current history state as well, so a later state-changed event
		// resizes the painter to this size and does not revert it.
		BELayersHistory.HistoryState state = layersHistory.getCurrentState();
		state.canvasWidth = w;
		state.canvasHeight = h;
	}

	public void addLayer(final BufferedImage bitmap, final boolean newImage, final int x, int y) {
		// Full opacity, overlay code 0, no stretching and no layer name.
		addLayer(bitmap, newImage, x, y, 1, 0, false, null);
	}

	public void addLayer(final BufferedImage bitmap, final boolean newImage, final int x, final int y, final float alpha, final int overlay, final boolean stretchToCanvas, final String layerName) {
		painter.runOnceDrawingAvailable(new Runnable() {public void run() {
			runOnWorkerThreadHandled(new Runnable() {
				@Override public void run() {
					worker.addLayer(bitmap, newImage, x, y, alpha, overlay, stretchToCanvas, layerName);
				}
			});
		}});
	}

	public void addLayerFromFile(final String filePath, final boolean newImage, final boolean stretchToCanvas, final String layerName, final BEAction func) {
		runOnWorkerThreadHandled(new BEAction() {public void run() {
			// func receives the load result on the main thread. The canvas is centred and fitted
			// only after a successful load, and only once drawing is available.
			worker.addLayerFromFileAsync(filePath, newImage, stretchToCanvas, layerName, new Runnable1<Boolean>() {public void run(final Boolean loaded) {
				doc.runOnMainThread(func, loaded);
				if (loaded)
					painter.runOnceDrawingAvailable(new Runnable(){public void run() {
						doc.painter.centerAndFit();
					}});
			}});
		}});
	}

	public void applyPreviewCommand() {
		// The check runs on the calling thread, before anything is queued.
		if (layersHistory.lastPreviewCommand == null)
		{
			D.e("applyPreviewCommand() called without prior previewCommand()");
			D.printCallers();
			return;
		}
		runOnWorkerThreadHandled(new BEAction() {public void run() {
			try {
				layersHistory.applyPreviewCommand();
			} finally {
				// In finally, so the view is redrawn even if applying the preview throws.
				refreshFull();
			}
		}});
	}

	public void cancelPreviewCommand() {
		runOnWorkerThreadHandled(new BEAction() {public void run() {
			layersHistory.cancelPreviewCommand();
		}});
	}

	public void centerAndFit() {
		painter.centerAndFit();
	}

	protected void checkRecycledAndThrow() {
		// Guards getLayers and getSelectedLayer so use after recycle fails with a known error, not
		// a null history.
		if (recycled)
			throw new BEWorkerRecycledError();
	}

	public void clearBuffers() {
		runOnWorkerThreadHandled(new Runnable(){ public void run() {
			worker.clearBuffers();
		}});
	}

	protected void closeActiveDoc() {
		runOnMainThread(new Runnable(){public void run() {
			frag.closeActiveDoc();
		}});
	}

	@Override public View createView() {
		return painter.getSurfaceView();
	}

	protected void deleteIE() {
		runOnMainThread(new Runnable(){public void run() {
			frag.deleteDoc(BEDocument.this);
		}});
	}

	public void doAction(final Tool tt, final boolean previewOnly, final Object[] prm) {
		runOnWorkerThreadHandled(new BEAction() { public void run() {
			tt.execute(doc, previewOnly, prm);
		}});
	}

	public void executeCommand(final AbstractCommand command) {
		_runCommand(command, null, false);
	}

	public void executeCommand(final AbstractCommand command, final Runnable onDone) {
		_runCommand(command, onDone, false);
	}

	public void generateFilename(String albumPath, final BEWorker.SaveFormat format) {
		Calendar currTime = Calendar.getInstance();
		String basename;
		// Base name priority: the current name without its last extension, then the last path
		// segment of filepath without its extension, then a timestamp. Example: "photo.final.png"
		// gives "photo.final".
		if (name != null && name.length() > 0)
			basename = name.replaceFirst("\\.(\\w+)$", "");
		else if (filepath != null && filepath.length() > 0)
			basename = filepath.replaceFirst("^.*/", "").replaceFirst("\\.\\w+$", "");
		else
			basename = currTime.get(Calendar.YEAR) + "-" + currTime.get(Calendar.MONTH) + "-" + currTime.get(Calendar.DAY_OF_MONTH) + "-" + currTime.get(Calendar.HOUR_OF_DAY) + currTime.get(Calendar.MINUTE) + currTime.get(Calendar.SECOND);
		BEWorker.SaveFormat sfmt = format != null ? format : BEWorker.SaveFormat.DEFAULT;
		name = basename + '.' + sfmt.getDefaultExtension();
		filepath = albumPath + "/" + name;
		// increment number in name if exists
		for (int i=2; i<10000; i++) {
			if (!new File(filepath).exists())
				break;
			name = basename + "_" + i + '.' + sfmt.getDefaultExtension();
			filepath = albumPath + "/" + name;
		}
	}

	public PointF getCanvasPosition(final PointF p) {
		return painter.getCanvasPosition(p);
	}

	public Rect getCanvasRect() {
		return painter.getCanvasRect();
	}

	public Context getContext() {
		return frag.ct;
	}

	public float getFitCanvasZoom() {
		return painter.getFitCanvasZoom();
	}

	public int getHeight() {
        return painter.getCanvasHeight();
    }

	public BEPainter.FilterableRendering getLayerVisRendering(final BELayer layer, final BELayer.RenderType type) {
		return painter.renderLayer(layer, painter.getCanvasVisRectF(), new BEPainter.RenderOpts(type));
	}

	public float getLayerX(float x) {
		// Converts a screen x to canvas space, then makes it relative to the selected layer's
		// origin; a layer must be selected.
		return painter.getCanvasX(x) - getSelectedLayer().getX();
	}

	public float getLayerY(float y) {
		return painter.getCanvasY(y) - getSelectedLayer().getY();
	}

	public CopyOnWriteArrayList<BELayer> getLayers() {
		checkRecycledAndThrow();
		return layersHistory.getCurrentLayers();
	}

	public List<BELayer> getLayersByPos(List<Integer> positions) {
		CopyOnWriteArrayList<BELayer> layers = getLayers();
		List<BELayer> result = new ArrayList<BELayer>();
		// Out-of-range positions are skipped. The result follows the order of positions, and a
		// repeated position adds the same layer twice.
		for (Integer pos : positions)
		{
			if (pos < 0 || pos >= layers.size())
				continue;
			result.add(layers.get(pos));
		}
		return result;
	}

	public String getMemoryInfo() {
		// Layer entries are joined by ',', followed by ";H" and the history's info.
		StringBuffer b = new StringBuffer();
		List<BELayer> layers = getLayers();
		for (int i=0; i<layers.size(); i++) {
			if (i > 0) b.append(',');
			b.append(layers.get(i).getMemoryInfo());
		}
		b.append(";H").append(layersHistory != null ? layersHistory.getMemoryInfo() : "?");
		if (recycled) b.append("!!RECYCLED!!");
		return b.toString();
	}

	public BEPainter getPainter() {
		return painter;
	}

	public BELayer getSelectedLayer() {
		checkRecycledAndThrow();
		return layersHistory.getSelectedLayer();
	}

	public List<BELayer> getSelectedLayers() {
		return layersHistory.getSelectedLayers();
	}

	public RectF getSelectionRect() {
		// With no layer selected, the whole canvas counts as the selection.
		return hasSelectedLayer() ? getSelectedLayer().getCanvasBounds() : painter.getCanvasRectF();
	}

	public BESurfaceView getSurfaceView() {
		return painter.getSurfaceView();
	}

	public BELayer getTopmostLayerContainingPoint(final PointF p) {
		// The point is truncated to int. The scan runs from the last layer backwards, so later
		// layers win, and hidden or deleted layers are skipped.
		int x = (int)p.x, y = (int)p.y;
		for (int i = getLayers().size()-1; i >= 0; i--) {
			final BELayer l = getLayers().get(i);
			if (!l.isVisible() || l.isDeleted())
				continue;
			final Rect bounds = new Rect(l.getX(), l.getY(), l.getRight(), l.getBottom());
			// Rect.contains includes the left and top edges but not the right and bottom ones.
			// Example: a layer spanning x 10 to 20 contains x=19.9, which truncates to 19, but not
			// x=20.
			if (bounds.contains(x, y))
				return l;
		}
		return null;
	}

	public float getViewZoom() {
		return painter.getViewZoom();
    }

	public ArrayList<BELayer> getUnselectedLayers() {
		// A copy of the layers without the selected one. With nothing selected, remove(null)
		// leaves the list unchanged unless the list holds null.
		ArrayList<BELayer> all = new ArrayList<BELayer>(getLayers());
		all.remove(getSelectedLayer());
		return all;
	}

	public int getWidth() { return painter.getCanvasWidth(); }

	public void handleProcessError(Throwable t) { handleProcessError(t, true); }
	public void handleProcessError(Throwable t, boolean doRefresh) {
		// Pending progress messages are dropped so stale progress UI does not run after the
		// failure. A fast refresh is queued only while the fragment shows progress and doRefresh
		// is true.
		if (threadHandler != null) {
			threadHandler.removeMessages(MSG_CALL_IEFUNC_PROGRESS);
		}
		if (frag != null) {
			if (frag.isInProgress() && doRefresh)
				refreshFast();
			frag.handleProcessError(t);
		}
	}

	public boolean hasSelectedLayer() { return getSelectedLayer() != null; }

	public void invalidateSurfaceView() {
		painter.postInvalidateSurface();
	}

	public boolean isInProgress() { return frag.isInProgress(); }

	public boolean isRecycled() {
		return recycled;
	}

	public void onEndLongProgress() {
		runOnMainThread(MSG_CALL_IEFUNC_PROGRESS, new BEAction() { public void run() {
			frag.onEndLongProgress();
		}});
	}

	public void onStartLongProgress() {
		runOnMainThread(MSG_CALL_IEFUNC_PROGRESS, new BEAction() { public void run() {
			frag.onStartLongProgress();
		}});
	}

	public void onceDocumentLoaded(Runnable task) {
		// Runs the task at once if loading has finished; otherwise it waits for callAndClear.
		if (initialized)
			task.run();
		else
			onceDocumentLoaded.addListener(task);
	}

	void pickColorOnNextDraw(final int screenX, final int screenY) {
		D.e("pickColorOnNextDraw(" + screenX + ", " + screenY + ")");
		pickColorOnNextDraw = true;
		// A one-shot hook run on the painter's next render. The flag makes a later render skip the
		// pick, and the screen pixel at the stored position is sent to the worker as the new
		// colour.
		painter.onceRendering = new Runnable() { public void run() {
			if (pickColorOnNextDraw) {
				pickColorOnNextDraw = false;
				worker.onColorChange(painter.getScreenPixelAt(screenX, screenY));
			}
		}};
	}

	public void previewCommand(final AbstractCommand command) {
		_runCommand(command, null, true);
	}

	public void previewCommand(final AbstractCommand command, final Runnable onDone) {
		_runCommand(command, onDone, true);
	}

	public void recycle() {
		__recycleTrace = ErrorDescriptor.getTrace();
		// recycled is set first, so any later getLayers or getSelectedLayer call throws and does
		// not reach half-released state.
		recycled = true;
		frag = null;
		event = null;
		if (layersHistory != null) { layersHistory.recycle(); layersHistory = null; }
		currentTool = null;
		if (painter != null) { painter.recycle(); painter = null; }
		if (redrawRequests != null) {
			for (DrawArgs s : redrawRequests) {
				s.recycle();
			}
			redrawRequests.clear();
			redrawRequests = null;
		}
		// The worker is recycled and then interrupted, so a blocked worker thread wakes up and can
		// stop.
		if (worker != null) {
			worker.recycle();
			worker.interrupt();
		}
		if (threadHandler != null) {
			try {
				// Removes pending messages for what 0 and all three action codes, so no queued
				// action runs against the released document.
				threadHandler.removeMessages(0);
				threadHandler.removeMessages(MSG_CALL_IEFUNC);
				threadHandler.removeMessages(MSG_CALL_IEFUNC_PROGRESS);
				threadHandler.removeMessages(MSG_CALL_IEFUNC_SINGLE);
			} catch (Throwable t) {
				BEA.sendDebugEvent("BEDocument.recycle() looper cleanup error", "e=" + ErrorDescriptor.getExceptionInfo(t));
			}
			threadHandler = null;
		}
	}

	public void redo() {
		// canRedo is checked on the calling thread. The redo, the full refresh and the UI update
		// run on the worker in that order.
		if (layersHistory.canRedo(1)) {
			runOnWorkerThreadHandled(new BEAction() {public void run() {
				layersHistory.redo(1);
				refreshFull();
				updateAfterUndoRedo();
			}});
		} else
			frag.msg("Nothing to redo");
	}

	public void refresh(BELayer.RenderType type) {
		// No-op once frag is null, as after recycle. The tool's state is captured now, when the
		// request is made, and not when it is drawn.
		if (frag != null) {
			Tool.State st = currentTool != null ? currentTool.getCurrentState(this) : null;
			refresh(new DrawArgs(type, st));
		}
	}

	public void refresh(DrawArgs state) {
		if (frag != null) {
			redrawRequests.add(state);
			painter.postInvalidateSurface();
			// func runs synchronously on the calling thread, after the request is queued, with
			// null params.
			if (state.func != null)
				state.func.call(this, null);
		}
	}

	public void refreshDraft() { refresh(BELayer.RenderType.DRAFT); }

	public void refreshFast() {
		refresh(BELayer.RenderType.FAST);
	}

	public void refreshFull() {
		refresh(BELayer.RenderType.FULL);
	}

	public void resetTool() { setTool(new MoveTool(this)); }

	public void runActions(ArrayList<AbstractCommand> cmds) { runActions(cmds, null); }

	public void runActions(final ArrayList<AbstractCommand> cmds, final BEAction onDone) {
		runOnWorkerThreadHandled(new BEAction() { public void run() {
			worker.runActions(cmds, onDone);
		}});
	}

	public void runOnMainThread(int cmd, BEAction func, Object... prm) {
		// A null action is ignored. On the main looper the action runs at once; otherwise it is
		// posted to threadHandler as {func, prm}.
		if (func == null)
			return;
		if (Looper.myLooper() == Looper.getMainLooper())
			func.call(this, prm);
		else sendMsgToMainThread(cmd, new Object[]{func, prm});
	}

	public <T> void runOnMainThread(final Runnable1<T> func, final T prm0) {
		if (func != null)
			runOnMainThread(new BEAction() { public void run() {
				func.run(prm0);
			}});
	}

	public void runOnMainThread(final BEAction func, Object... prm) {
		runOnMainThread(MSG_CALL_IEFUNC, func, prm);
	}

	public void runOnMainThread(final Runnable func) {
		if (func != null)
			runOnMainThread(new BEAction() { public void run() {
				func.run();
			}});
	}

	public void runOnWorkerThreadHandled(int singleWhat, BEAction func, Object... prm) {
		// Silently does nothing when there is no worker.
		if (worker != null)
			worker.runOnWorkerThreadHandled(singleWhat, func, prm);
	}

	public void runOnWorkerThreadHandled(BEAction func, Object... prm) {
		if (worker != null)
			worker.runOnWorkerThreadHandled(MSG_CALL_IEFUNC, func, prm);
	}

	public void runOnWorkerThreadHandled(Runnable runnable) {
		if (worker != null)
			worker.runOnWorkerThreadHandled(runnable);
	}

	public void save(final String outputPath, final BEWorker.SaveFormat format, final int jpg_quality, final boolean waitForScanCompletedIfAddedToGallery, final Runnable1<Boolean> onDone) {
		runOnWorkerThreadHandled(new Runnable() { public void run() {
			worker.save(outputPath, format, jpg_quality, waitForScanCompletedIfAddedToGallery, onDone);
		}});
	}

	public void scrollSurfaceBy(float dx, float dy) {
		painter.scrollSurfaceBy(dx, dy);
	}

	public void selectCanvas(boolean refreshDoc) {
		layersHistory.setSelectedLayer(null);
		if (refreshDoc) refreshFast();
	}

	public void selectLayer(final BELayer l) {
		layersHistory.setSelectedLayer(l);
	}

	protected void sendMsg(int cmd, Object prm) {
		Message msg = Message.obtain();
		msg.what = cmd;
		msg.obj = prm;
		threadHandler.sendMessage(msg);
	}

	public void sendMsgToMainThread(int what, Object prm) {
		// For the single code, any pending message of that code is removed first, so only the
		// newest one stays queued.
		if (what == MSG_CALL_IEFUNC_SINGLE)
			threadHandler.removeMessages(what);
		sendMsg(what, prm);
    }

    public void setAsWallpaper() {
		runOnWorkerThreadHandled(new BEAction() { public void run() {
			worker.setAsWallpaper();
		}});
	}

	public void setSize(int w, int h) {
		_setSize(w, h, false);
	}

	public void setSize(int w, int h, boolean changeView) {
		_setSize(w, h, changeView);
	}

	public void setSizeAndCenterView(int w, int h) {
		_setSize(w, h, false);
		painter.setView(w / 2.0f, h / 2.0f);
	}

	public void setTool(Tool t) {
		// A stack trace is recorded only when switching to MoveTool and cleared for any other
		// tool. The old tool is cleaned before it is replaced.
		__setToolTrace = t instanceof MoveTool ? ErrorDescriptor.getTrace() : null;
		if (currentTool != null)
			currentTool.clean();
		currentTool = t;
	}

	public void setVisibility(int visibility) {
		if (painter.getSurfaceView() != null)
			painter.getSurfaceView().setVisibility(visibility);
	}

	public void setZoom(float ratio, boolean draft) {
		// Zoom is capped at 500; for example, 800 becomes 500. The worker is told about the zoom,
		// and draft picks a draft redraw over a full one.
		if (ratio > 500)
		{
			ratio = 500;
		}
		painter.setViewZoom(ratio);
		worker.onZoom();
		if (draft)
			refreshDraft();
		else
			refreshFull();
	}

	public void setZoomTo(float ratio, boolean draft, float x, float y) {
        // The view centre is set before the zoom, so setZoom redraws around the new centre.
        painter.setView(x, y);
        setZoom(ratio, draft);
	}

	public void share() {
		runOnWorkerThreadHandled(new Runnable(){ public void run() {
			worker.share();
		}});
	}

	@SuppressLint("DefaultLocale")
	@Override public String toString() {
		return String.format("{IEDocument %d \"%s\" history=%s%s}", id, name, layersHistory != null ? layersHistory.getMemoryInfo() : "?", recycled ? " RECYCLED" : "");
	}

	public enum MemoryTrimLevel {
		Low, Medium, High, Critical
	}

	public void trimMemory(final MemoryTrimLevel level) {
		runOnWorkerThreadHandled(new Runnable(){ public void run() {
			worker.trimMemory(level);
		}});
		// System.gc runs at once on the calling thread and does not wait for the queued trim to
		// finish.
		if (level == MemoryTrimLevel.Critical)
			System.gc();
	}

	public void undo(final int count) {
		// Only checks that one step can be undone before queuing an undo of count steps.
		if (layersHistory.canUndo(1)) {
			runOnWorkerThreadHandled(new Runnable(){ public void run() {
				layersHistory.undo(count);
				refreshFull();
				updateAfterUndoRedo();
			}});
		} else
			frag.msg("Nothing to undo");
	}

	protected void updateAfterUndoRedo() {
		runOnMainThread(new Runnable(){public void run() {
			frag.onTabOrDocumentLayerStateOrSelectionChanged(false);
			// The history list is refreshed only when the options panel is visible and showing the
			// undo history.
			if (frag.actions_options.getVisibility() == View.VISIBLE && frag.curr_action_btn == frag.undo_history)
				frag.refreshHistoryCommands();
		}});
	}

	public void zoomToFitSelection() {
		zoomToFitSelection(true, true, true); // zoomIfOutside, addMargin, applyZoom
	}

	public void zoomToFitSelection(boolean zoomIfOutside, boolean addMargin, boolean applyZoom) {

		RectF rect = getSelectionRect();
		// A 30% margin is added on every side; for example, a 100-wide selection becomes 160 wide.
		if (addMargin)
			rect.inset(-rect.width() * 0.3f, -rect.height() * 0.3f);
		// When the selection already fits on the surface and zoomIfOutside is set, the zoom stays
		// as it is and only a draft redraw is queued.
		if (painter.getCanvasSurfaceRectF().contains(rect) && zoomIfOutside) { // if inside, keep the current zoom
			if (applyZoom)
				refreshDraft();
			return;
		}
		// zoom never above 1
		float zoomW = painter.getSurfaceWidth() / rect.width(), zoomH = painter.getSurfaceHeight() / rect.height();
		// The zoom never exceeds 1. Example: a 1080x1920 surface and a 2000x1000 rect give ratios
		// 0.54 and 1.92, so the zoom is 0.54; a 500x500 rect gives 2.16 and 3.84, capped to 1.
		float newZoom = Math.min(1, Math.min(zoomW, zoomH));
		if (applyZoom)
			setZoomTo(newZoom, false, rect.centerX(), rect.centerY());
		else {
			// Without applyZoom, the view and zoom change but no refresh is queued and the worker
			// is not told about the zoom.
			painter.setView(rect.centerX(), rect.centerY());
			painter.setViewZoom(newZoom);
		}
	}

	public void zoomToFitSelectionForced() {
		// No margin, and it always recentres and zooms, even when the selection already fits.
		zoomToFitSelection(false, false, true);
	}

}
