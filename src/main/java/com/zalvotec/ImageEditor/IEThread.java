package com.zalvotec.ImageEditor;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.Toast;

import com.zalvotec.BitmapEditor.BEFragment;
import com.zalvotec.BitmapEditor.utils.LogBitmap;
import com.zalvotec.ImageEditor.commands.Command;
import com.zalvotec.ImageEditor.commands.ResizeCommand;
import com.zalvotec.ImageEditor.tool.MoveTool;
import com.zalvotec.ImageEditor.tool.Tool;
import com.zalvotec.classes.java.awt.Rectangle;
import com.zalvotec.classes.java.awt.image.BufferedImage;
import com.zalvotec.debug.D;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Locale;

import psd.model.Layer;
import psd.model.LayersContainer;
import psd.model.Psd;
import psd.parser.BlendMode;
import psd.parser.layer.LayerParser;
import psd.parser.layer.additional.LayerTypeToolHandler;
import psd.parser.layer.additional.LayerTypeToolParser;
import psd.parser.object.PsdDescriptor;

public class IEThread extends Thread implements ProgressEvents
{
	public static final int BACKGROUND_COLOR = 0;
	
	public static final int MSG_redraw = 1;//this.redraw()
	public static final int MSG_onTouchEvent = 2;//this.onTouchEvent()
	public static final int MSG_addLayerFromFile = 3;//this.addLayerFromFile()
	public static final int MSG_refresh = 5;//this.refresh()
	public static final int MSG_deleteLayer = 6;//this.deleteLayer()
	public static final int MSG_undo = 7;//this.undo()
	public static final int MSG_redo = 8;//this.redo()
	public static final int MSG_setZoom = 9;//this.setZoom()
	public static final int MSG_addLayer = 10;//this.addLayer()
	public static final int MSG_bringToFront = 11;//this.bringToFront()
	public static final int MSG_bringForward = 12;//this.bringForward()
	public static final int MSG_sendBackward = 13;//this.sendBackward()
	public static final int MSG_sendToBack = 14;//this.sendToBack()
	public static final int MSG_onSizeChanged = 15;//this.onSizeChanged()
	public static final int MSG_doAction = 16;//this.doAction()
	public static final int MSG_refreshScreen = 17;//this.refreshScreen()
	public static final int MSG_refreshScreenFast = 18;//this.refreshScreenFast()
	public static final int MSG_save = 19;//this.save()
	public static final int MSG_setZoomTo = 20;//this.setZoomTo()
	public static final int MSG_zoomToFit = 21;//this.zoomToFit()
	public static final int MSG_runActions = 22; //this.runActions()
	public static final int MSG_fullRefresh = 23; //this.fullRefresh()
	public static final int MSG_setAsWallpaper = 24; 
	public static final int MSG_refreshJustTool = 25;//this.refreshJustTool()

	public int id=0;
	public String name="";
	public String filepath="";

	public IEView iec=null;
	
	private Paint mBitmapPaint = new Paint();
	
	Tool currentTool = new MoveTool();
	
	private Matrix transform = new Matrix();
	private Matrix inverse = new Matrix();

	public int screenImgLeft = 0;
	public int screenImgTop = 0;
	
	float cViewCenterX = 0;
	float cViewCenterY = 0;
	
	public float viewZoom=1; //overall zoom of the canvas
	
	public int cCanvasWidth=0; //full canvas width
	public int cCanvasHeight=0; //full canvas height
	
	private Matrix translate = new Matrix();
	private Matrix screenTranslate = new Matrix();
	
	private RectF visibleRegionBounds = new RectF();

	public IELayer currLayer;
	public ArrayList<IELayer> layers = new ArrayList<IELayer>();
	
	public LinkedList<Command> undoList = new LinkedList<Command>();
	public LinkedList<Command> redoList = new LinkedList<Command>();
	
	public IEViewEvents event;

	private Command lastEntry=null;
	
	public IEThread(IEView iec, Handler handler, String filepath) {
		super("Thread "+SystemClock.elapsedRealtime());
		
		D.i("IEView(iec, pEvent, handler, "+filepath+") this="+this);
		this.iec = iec;
		this.handler=handler;
		this.filepath=filepath;
		
		mSurfaceHolder = iec.iesv.getHolder();
	}
	
	public volatile Handler threadHandler;
	public Handler handler;
	
	public void setEvents(IEViewEvents pEvents) {
		this.event=pEvents;
	}
	
	public void run() {
		try {
			Looper.prepare();

			// Looper.prepare() above must run first so this Handler binds to this thread's queue.
			// msg.obj must be an Object[] in the parameter order of the called method; a code with
			// no branch here does nothing.
			threadHandler = new Handler() {
				@SuppressWarnings("unchecked")
				public void handleMessage(Message msg) {
					Object[] prm = (Object[])msg.obj;
					try {
						if (msg.what==MSG_redraw) {
							redraw((Boolean)prm[0]);
						}
						if (msg.what==MSG_onTouchEvent) {
							onTouchEvent((MotionEvent)prm[0]);
						}
						if (msg.what==MSG_addLayerFromFile) {
							addLayerFromFile((String)prm[0], (Boolean)prm[1], (Boolean)prm[2], (String)prm[3], (AnonymousFunction<Boolean>)prm[4]);
						}
						if (msg.what==MSG_refresh) {
							refresh((RedrawState)prm[0]);
						}
						if (msg.what==MSG_deleteLayer) {
							deleteLayer((IELayer)prm[0]);
						}
						if (msg.what==MSG_undo) {
							undo((Integer)prm[0], (Boolean)prm[1]);
						}
						if (msg.what==MSG_redo) {
							redo();
						}
						if (msg.what==MSG_setZoom) {
							setZoom((Float)prm[0],(Boolean)prm[1]);
						}
						if (msg.what==MSG_addLayer) {
							addLayer((BufferedImage)prm[0], (Boolean)prm[1], (Integer)prm[2], (Integer)prm[3], (Float)prm[4], (Integer)prm[5], (Boolean)prm[6], (String)prm[7]);
						}
						if (msg.what==MSG_bringToFront) {
							bringToFront((IELayer)prm[0]);
						}
						if (msg.what==MSG_bringForward) {
							bringForward((IELayer)prm[0]);
						}
						if (msg.what==MSG_sendBackward) {
							sendBackward((IELayer)prm[0]);
						}
						if (msg.what==MSG_sendToBack) {
							sendToBack((IELayer)prm[0]);
						}
						if (msg.what==MSG_onSizeChanged) {
							onSizeChanged((Integer)prm[0],(Integer)prm[1],(Integer)prm[2],(Integer)prm[3]);
						}
						if (msg.what==MSG_doAction) {
							doAction((Tool)prm[0],(String)prm[1],(Boolean)prm[2],(Object[])prm[3]);
						}
						if (msg.what==MSG_save) {
							save((String)prm[0], (String)prm[1], (AnonymousFunction<Boolean>)prm[2]);
						}
						if (msg.what==MSG_setZoomTo) {
							setZoomTo((Float)prm[0],(Boolean)prm[1],(Float)prm[2],(Float)prm[3]);
						}
						if (msg.what==MSG_zoomToFit) {
							zoomToFit((Boolean)prm[0],(Boolean)prm[1],(Boolean)prm[2],(AnonymousFunction<Boolean>)prm[3]);
						}
						if (msg.what==MSG_runActions) {
							runActions((ArrayList<Command>)prm[0]);
						}
						if (msg.what==MSG_setAsWallpaper) {
							setAsWallpaper();
						}
						
					} catch(Throwable t) {
						// Every error is reported and swallowed, so one bad message does not leave
						// Looper.loop() and end the thread.
						handleProcessError(t);
					} finally {
						super.handleMessage(msg);
						lastAction = msg.what;
					}
				}
			};

			Looper.loop();
		} catch (Throwable e) {
			handleProcessError(e);
		}
	}
	
	protected void setAsWallpaper() {
		iec.longProcessRunning=true;
		WallpaperManager wm = WallpaperManager.getInstance(iec.activity);
	    try {
	    	refreshScreenFast();
			
	    	DisplayMetrics metrics = iec.activity.getResources().getDisplayMetrics();
	    	int phoneW = metrics.widthPixels;  
			D.w("phoneW="+phoneW);
	    	int phoneH = metrics.heightPixels;
			D.w("phoneH="+phoneH);
	    	
	    	// fitOutZoom takes the larger ratio so the image covers the whole screen. For example,
	    	// a 2000x1000 canvas on a 1080x1920 screen gives max(0.54, 1.92)=1.92, a resize to
	    	// 3840x1920.
	    	float resZoom = fitOutZoom(cCanvasWidth, cCanvasHeight, phoneW, phoneH);
			int w = Math.round(cCanvasWidth*resZoom);
			int h = Math.round(cCanvasHeight*resZoom);
			boolean resized=false;
			if (w!=cCanvasWidth || h!=cCanvasHeight) {//needs resize?
				resized=true;
				RectF r = new RectF(0, 0, w, h);
				// The resize is recorded as an undoable command, then run by redoActions(false,
				// ...), which invokes only this latest entry.
				Command c = new ResizeCommand(iec, iec.getCurrLayers(), iec.isCanvasSelected(), "resize", r, true);
				addCommand(c);
				redoActions(false, false);
			}

			Bitmap bmp = getImage();
			wm.setBitmap(bmp);
			msg(t(R.string.alert_wallpaper_set));
			if (resized)
				msg(t(R.string.alert_wallpaper_resized));
			iec.activity.minimizeToDesktop();
	    } catch(Throwable t) {
			handleProcessError(t);
	    } finally {
			iec.longProcessRunning=false;
	    	// Whatever happened, the view is refitted to the current layer or canvas without
	    	// padding.
	    	zoomToFit(true, false, false, null);
	    }
	}

	public String t(int resource, String ... replacements) {
		String str = iec.activity.getResources().getString(resource);
		for (int i=0 ; i<replacements.length ; i++) {
			str = str.replace("$"+i, replacements[i]);
		}
		return str;
	}

	protected void handleProcessError(Throwable t) {
		// A failing long process clears the flag, then redraws so the "please wait" fog is
		// replaced by the current image. Only a command that fails while it runs drops the newest
		// undo entry, its own; a save or file load adds none.
		if (iec.longProcessRunning) {
			if (longCommandRunning && undoList.size()>0)
				undoList.removeLast();
			longCommandRunning=false;
			iec.longProcessRunning=false;
			refreshScreenFast();
		}
		iec.activity.handle_process_error(t);
	}

	int lastAction=-1;
	public void doAction(Tool tool, String name, boolean useFastFilter, Object[] params) {
		tool.doAction(iec, useFastFilter, name, params);
	}
	
	long lastMessageTime=0;
	/**
	 * Start-progress and progress messages arriving within 500 ms of the last one that passed are
	 * dropped. lastMessageTime only advances when a message passes, so sends at 1000, 1300 and
	 * 1600 ms deliver the first and the third.
	 */
	public void sendMsg(int action, Object prms) {
		if (action==IEView.MSG_onStartProgress || action==IEView.MSG_onProgress) {
			if (lastMessageTime>0) {
				long now = SystemClock.elapsedRealtime();
				long diff = now-lastMessageTime;
				if (diff<500) {//skip rapid repeats of the same message
					return;
				}
			}
			lastMessageTime = SystemClock.elapsedRealtime();
		}
		
		// Resetting the timer lets the next start-progress or progress message through at once
		// after a progress run ends.
		if (action==IEView.MSG_onEndProgress)
			lastMessageTime=0;
		
		if (handler!=null) {
			// Only the newest of these three codes stays queued on handler; an older pending one
			// is dropped by this send.
			if (action==IEView.MSG_onStartProgress || action==IEView.MSG_onProgress || action==IEView.MSG_onEndProgress) {
				//remove pending messages of these types from the queue
				if (handler.hasMessages(IEView.MSG_onStartProgress))
					handler.removeMessages(IEView.MSG_onStartProgress);
				if (handler.hasMessages(IEView.MSG_onProgress))
					handler.removeMessages(IEView.MSG_onProgress);
				if (handler.hasMessages(IEView.MSG_onEndProgress))
					handler.removeMessages(IEView.MSG_onEndProgress);
			}
			
			Message msg = new Message();
			msg.what = action;
			msg.obj = prms;
			// This goes to handler, the one given to the constructor, not to threadHandler, so
			// that handler's owner decides what each code means; the switch in run() never sees
			// these sends.
			handler.sendMessage( msg );
		}
	}
	private void onZoom() {
		sendMsg(IEView.MSG_onZoom, new Object[] {});
		if (currentTool!=null)
			currentTool.onZoom(iec);
	}

	void onColorChange(int color) {
		event.onColorChange(color);
		if (currentTool!=null)
			currentTool.onColorChange(iec,color);
	}

	void onInfoChanged() {
		sendMsg(IEView.MSG_onInfoChanged, new Object[] {});
	}

	private void onAddLayer(IELayer l) {
		sendMsg(IEView.MSG_onAddLayer, new Object[] {l});
	}

	private void onDeleteLayer(IELayer l) {
		sendMsg(IEView.MSG_onDeleteLayer, new Object[] {l});
	}

	private void onSwapLayer(IELayer l) {
		sendMsg(IEView.MSG_onSwapLayer, new Object[] {l});
	}
	
	public BEFragment.ProgressStep onStartProgress(String message, int max) {
		sendMsg(IEView.MSG_onStartProgress, new Object[] {message, max});
		return BEFragment.ProgressStep.obtain(message, max);
	}

	public boolean onProgress(int n) {
		sendMsg(IEView.MSG_onProgress, new Object[] {n});
		return false;
	}

	public boolean onProgress(BEFragment.ProgressStep ps, int step) {
		onProgress(step);
		return ps != null && ps.isCancelled();
	}

	public void onEndProgress(String prog) {
		onEndProgress();
	}

	public void onEndProgress(BEFragment.ProgressStep ps) {
		onEndProgress();
	}

	private boolean allowMultiThreading = true;

	public boolean allowMultiThreading() {
		return allowMultiThreading;
	}

	public void setAllowMultiThreading(boolean value) {
		allowMultiThreading = value;
	}

	public boolean isInProgress() {
		return inProgress();
	}

	private void deleteIE() {
		sendMsg(IEView.MSG_deleteIE, new Object[] {});
	}

	public void onEndProgress() {
		sendMsg(IEView.MSG_onEndProgress, new Object[] {});
	}

	@Override
	public boolean inProgress() {
		return iec.activity.inProgress;
	}

	/** Set while a command runs between onStartLongProgress and onEndLongProgress */
	private boolean longCommandRunning=false;

	@Override
	public void onStartLongProgress() {
		D.e("()");
		longCommandRunning=true;
		iec.longProcessRunning=true;
		// This runs on the calling thread, so the fog is on screen before the long work starts.
		refreshScreenFast();//runs in current thread
		D.w("end refreshScreenFast() for onStartLongProgress()");
	    sendMsg(IEView.MSG_onStartLongProgress, new Object[] {});
	}

	@Override
	public void onEndLongProgress() {
		D.e("()");
		longCommandRunning=false;
		iec.longProcessRunning=false;
	    sendMsg(IEView.MSG_onEndLongProgress, new Object[] {});
	}

	public float getZoom() {
		return viewZoom;
	}
	
	public void scrollBy(float scrollX, float scrollY) {
		// Screen pixels are divided by the zoom: at zoom 2, a 100 px drag moves the center 50
		// canvas pixels.
		cViewCenterX+=scrollX/viewZoom;
		cViewCenterY+=scrollY/viewZoom;
		restrictPan();
	}
	
	public void scrollCanvasBy(float scrollX, float scrollY) {
		cViewCenterX+=scrollX;
		cViewCenterY+=scrollY;
		restrictPan();
	}

	public IELayer getCurrLayer() {
		return currLayer;
	}
	
	protected void redraw(boolean fastRender) {
		redraw( new RedrawState()
				.setFastRender(fastRender)
				.setToolState( currentTool )
		);
	}
	
	protected void redraw(RedrawState redrawState) {
		// Skips while the surface has no size, is still being created, or is locked by another
		// draw.
		if (iec.iesv.getWidth()==0 || iec.iesv.getHeight()==0 || mSurfaceHolder.isCreating() || this.canvasIsLocked) {//skip if the necessary vars are not ready
			return;
		}
		drawOnScreen(redrawState);
		invalidate();
	}
	
	protected void invalidate() {
		sendMsg(IEView.MSG_invalidate, new Object[] {});
	}
	
	int bkgrColor;
	boolean bkgrColor_initialised=false;
	int getBkgrColor() {
		if (!bkgrColor_initialised) {
			bkgrColor_initialised=true;
			bkgrColor = Functions.getColorFromThemeAttr(iec.activity, R.attr.backgroundColor);
		}
		return bkgrColor;
	}
	
	private void clearCanvas(Canvas canvas) {
		if (canvas!=null) {
			int bg = getBkgrColor();
			canvas.drawColor(bg);
		}
	}
	
	private void drawCanvasTransparecyBkgr(Canvas canvas, Rect bounds) {
		if (canvas!=null) {
			final Bitmap bmpTransp = BitmapFactory.decodeResource(iec.iesv.getResources(), R.drawable.transparent);
			final Rect dstRect = bounds;
			BitmapShader bs = new BitmapShader(bmpTransp, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			Paint p = new Paint();
			p.setShader(bs);
			Matrix m=new Matrix();
			// Moves the tile origin to the rect's corner, so the checker pattern starts at the
			// canvas edge and moves with it when panning.
			m.postTranslate(dstRect.left, dstRect.top);
			p.getShader().setLocalMatrix(m);
			canvas.drawRect(dstRect, p);
		}
	}

	void updateCalculations() {
		int viewWidth = getWidth();
		int viewHeight = getHeight();
		
		// Puts the view center in the middle of the view: width 1080, center x 500 and zoom 2 give
		// 540-1000=-460. viewWidth/2 is integer division.
		screenImgLeft = Math.round(viewWidth/2 - cViewCenterX*viewZoom);
		screenImgTop = Math.round(viewHeight/2 - cViewCenterY*viewZoom);
	}
	
	public int getWidth() {
		int w = iec.iesv.getWidth();
		// Before the surface is measured, the screen size is used; throws when neither is known.
		if (w==0)
			w=iec.screenW;
		if (w==0)
			throw new IllegalArgumentException("Error: w="+w);
		return w;
	}
	
	public int getHeight() {
		int h = iec.iesv.getHeight();
		if (h==0)
			h=iec.screenH;
		if (h==0)
			throw new IllegalArgumentException("Error: h="+h);
		return h;
	}
	
	int zoomedBmpX=0;
	int zoomedBmpY=0;
	int getScreenPixel(int x, int y) {
		D.w("x="+x);
		D.w("y="+y);
		D.w("zoomedBmpX="+zoomedBmpX);
		D.w("zoomedBmpY="+zoomedBmpY);
		D.w("zoomedBmp.getWidth()="+zoomedBmp.getWidth());
		D.w("zoomedBmp.getHeight()="+zoomedBmp.getHeight());
		
		int color = 0;
		if (zoomedBmp==null) {
			return color;
		}
		// Points outside the rendered canvas area give 0.
		if (x>=zoomedBmpX && x<zoomedBmpX+zoomedBmp.getWidth() && y>=zoomedBmpY && y<zoomedBmpY+zoomedBmp.getHeight()) {
			int ix = x-zoomedBmpX;
			D.w("ix="+ix);
			int iy = y-zoomedBmpY;
			D.w("iy="+iy);
			color = zoomedBmp.getPixel(ix, iy);
			D.w("color="+color);
		}
		return color;
	}
	
	Bitmap screenBmp = null;
	public Rect screenCanvasBounds;
	boolean firstDraw=true;
	
	boolean pickColorOnDraw=false;
	int pickColorOnDrawX=0;
	int pickColorOnDrawY=0;
	/**
	 * The pixel is read from zoomedBmp during the next drawOnScreen, since that bitmap only exists
	 * for the length of one draw; x and y are screen coordinates.
	 */
	void pickColor(int x, int y) {
		pickColorOnDrawX=x;
		pickColorOnDrawY=y;
		pickColorOnDraw=true;
		//the screen pixel color is picked from zoomedBmp on the next draw
	}
	
	private void drawOnScreen(RedrawState redrawState) {
		if (this.cCanvasWidth==0 || this.cCanvasHeight==0) {
			return; //Canvas not ready yet
		}
		if (surfaceCanvas != null) {
			msg("Canvas already locked. skipping draw");
			return;
		}
		if (firstDraw) {
			firstDraw=false;
			// Only on the very first draw is a canvas larger than the view zoomed to fit; a
			// smaller one stays at zoom 1.
			if ( getWidth()<cCanvasWidth || getHeight()<cCanvasHeight ) { //the canvas doesn't fit on the screen
				//zoom and center the canvas so its big enough when we see it the first time
				viewZoom = getFitCanvasZoom();
				if (viewZoom==0) {
					throw new IllegalArgumentException("viewZoom="+viewZoom);
				}
				onZoom();
			}
		}
		updateCalculations();

		if (viewZoom==0) {
			throw new IllegalArgumentException("viewZoom="+viewZoom);
		}

		/*
			WE MUST NOT MIX virtual and canvas screen coordinates!
			CANVAS - is the canvas we paint by some tool, for ex. coordinates of points on that are used for painting a circle 
			VIRTUAL SCREEN - is the canvas that is drawn and modified in here and then drawn to the Surface (which is a virtual device screen)
		*/
		int vViewWidth=getWidth(); //canvas width of the surface on the current zoom level
		int vViewHeight=getHeight(); //canvas height of the surface on the current zoom level
		
		float cViewWidth=0;
		float cViewHeight=0;

		if (cCanvasWidth==0) {
			throw new IllegalArgumentException("iw="+cCanvasWidth);
		} else if (cCanvasHeight==0) {
			throw new IllegalArgumentException("ih="+cCanvasHeight);
		}
		
		// Worked example for the visible region below: view 1080 wide, zoom 0.5 and center x 1000
		// give cViewWidth 2160 and cVisCanvasX -80. The region then starts at canvas x 0, drawn 40
		// screen px from the left. With a canvas 2000 wide, the width is clamped from 2081 to
		// 2000, and vVisCanvasW becomes min(1000, 1080)=1000.
		cViewWidth = vViewWidth/viewZoom;
		cViewHeight = vViewHeight/viewZoom;
		if (cViewWidth<1)
			cViewWidth=1; //happens when zoom is very small
		if (cViewHeight<1)
			cViewHeight=1;
		
		//canvas part visible
		float vVisCanvasX = 0;
		float vVisCanvasY = 0;
		
		/*
		 => NB: ALWAYS make Cis and Vis a little bigger so (with their sub-pixel coordinates) produce SMOOTH IMAGE on the screen
		 */
		
		float cVisCanvasX = cViewCenterX-cViewWidth/2;
		float cVisCanvasY = cViewCenterY-cViewHeight/2;
		// The extra canvas pixel covers the fractional part of the left edge.
		float cVisCanvasW = cViewWidth+1;//all visible region
		float cVisCanvasH = cViewHeight+1;
		
		if (cVisCanvasX<0) { //check left outside (on negative X)
			cVisCanvasW = cVisCanvasW + cVisCanvasX;
			vVisCanvasX = Math.round(-1*cVisCanvasX*viewZoom);
			cVisCanvasX = 0;
		}
		if (cVisCanvasY<0) { //check top outside (on negative Y)
			cVisCanvasH = cVisCanvasH + cVisCanvasY;
			vVisCanvasY = Math.round(-1*cVisCanvasY*viewZoom);
			cVisCanvasY = 0;
		}
		if (cVisCanvasW>(cCanvasWidth - cVisCanvasX)) { //check right out of canvas bounds
			cVisCanvasW = cCanvasWidth - cVisCanvasX;
		}
		if (cVisCanvasH>(cCanvasHeight - cVisCanvasY)) { //check bottom out of canvas bounds
			cVisCanvasH = cCanvasHeight - cVisCanvasY;
		}
		
		/*
		 => NB: ALWAYS check for negative sizes and coordinates, as it may happen on sub pixel rendering
		 */
		if (cVisCanvasW<1) cVisCanvasW=1;
		if (cVisCanvasH<1) cVisCanvasH=1;

		int cVisCanvasXInt = (int)cVisCanvasX;
		int cVisCanvasYInt = (int)cVisCanvasY;
		int cVisCanvasWInt = (int)Math.ceil(cVisCanvasW);
		int cVisCanvasHInt = (int)Math.ceil(cVisCanvasH);
		// The fractional offset goes to renderCanvas, so sub-pixel panning shifts the layers
		// smoothly instead of in whole canvas pixels.
		float cVisCanvasSubpixelX = cVisCanvasX-cVisCanvasXInt;
		float cVisCanvasSubpixelY = cVisCanvasY-cVisCanvasYInt;

		vVisCanvasX = Math.round(vVisCanvasX);
		vVisCanvasY = Math.round(vVisCanvasY);
		int vVisCanvasW = Math.min(Math.round(cVisCanvasWInt*viewZoom), vViewWidth);
		int vVisCanvasH = Math.min(Math.round(cVisCanvasHInt*viewZoom), vViewHeight);
		
		try {
			// zoomedBmp lives only within one draw: the previous one is freed here and this one is
			// freed after being copied into screenBmp.
			if (zoomedBmp!=null) {
				zoomedBmp.recycle();
				zoomedBmp = null;
			}
			zoomedBmp = renderCanvas(cVisCanvasXInt, cVisCanvasYInt, cVisCanvasWInt, cVisCanvasHInt, vVisCanvasW, vVisCanvasH, cVisCanvasSubpixelX, cVisCanvasSubpixelY, redrawState.fastRender );
		} catch(Throwable t) {
			handleProcessError(t);
			return ;
		}
		
		// screenBmp is reused across draws and reallocated only when the surface size changes;
		// bitmapCanvas is recreated with it because it draws into that bitmap.
		if (screenBmp!=null && (screenBmp.getWidth()!=vViewWidth || screenBmp.getHeight()!=vViewHeight)) {
			//we need a resized screen bitmap the same as the surface dimensions
			screenBmp.recycle();
			screenBmp = null;
		}
		if (screenBmp==null) {
			//new bmp with dimensions the same as the surface
			try {
				screenBmp = Bitmap.createBitmap(vViewWidth, vViewHeight, Bitmap.Config.ARGB_8888);
			} catch(Throwable t) {
				handleProcessError(t);
				return ;
			}
			bitmapCanvas = new Canvas(screenBmp);
		}

		//clear canvas
		clearCanvas(bitmapCanvas);
		
		Paint pnt = new Paint();
		pnt.setStrokeWidth(1);
		pnt.setColor(Color.argb(100, 50, 50, 50));
		
		int vVisCanvasXInt = (int)vVisCanvasX;
		int vVisCanvasYInt = (int)vVisCanvasY;
		int vVisCanvasRInt = (int)vVisCanvasX + vVisCanvasW;
		int vVisCanvasBInt = (int)vVisCanvasY + vVisCanvasH;
		//draw background
		if (screenCanvasBounds==null)
			screenCanvasBounds=new Rect((int)vVisCanvasX, (int)vVisCanvasY, vVisCanvasRInt, vVisCanvasBInt);
		else
			screenCanvasBounds.set((int)vVisCanvasX, (int)vVisCanvasY, vVisCanvasRInt, vVisCanvasBInt);
		drawCanvasTransparecyBkgr(bitmapCanvas, screenCanvasBounds);
		
		zoomedBmpX=(int)vVisCanvasX;
		zoomedBmpY=(int)vVisCanvasY;
		if (zoomedBmp!=null && !zoomedBmp.isRecycled()) {
			bitmapCanvas.drawBitmap(zoomedBmp, zoomedBmpX, zoomedBmpY, mBitmapPaint);

			if (pickColorOnDraw) {
				pickColorOnDraw=false;
				onColorChange( getScreenPixel(pickColorOnDrawX, pickColorOnDrawY) );
			}
			
			//delete bitmap memory
			if ( zoomedBmp!=null ) {
				zoomedBmp.recycle();
			}
			zoomedBmp=null;
			
			//draw rectangle around bitmap area
			bitmapCanvas.drawLine(vVisCanvasXInt, vVisCanvasYInt, vVisCanvasRInt, vVisCanvasYInt, pnt);
			bitmapCanvas.drawLine(vVisCanvasRInt, vVisCanvasYInt, vVisCanvasRInt, vVisCanvasBInt, pnt);
			bitmapCanvas.drawLine(vVisCanvasXInt, vVisCanvasBInt, vVisCanvasRInt, vVisCanvasBInt, pnt);
			bitmapCanvas.drawLine(vVisCanvasXInt, vVisCanvasYInt, vVisCanvasXInt, vVisCanvasBInt, pnt);
	
			if (currLayer!=null) {
				//draw rectangle around selected layer area (currLayer)
				pnt.setStrokeWidth(2);
				pnt.setColor(Color.argb(255, 100, 150, 200));
				vVisCanvasXInt = Math.round(getScreenX(currLayer.x));
				vVisCanvasYInt = Math.round(getScreenY(currLayer.y));
				vVisCanvasRInt = Math.round(getScreenX(currLayer.x + currLayer.getW()));
				vVisCanvasBInt = Math.round(getScreenY(currLayer.y + currLayer.getH()));
				bitmapCanvas.drawLine(vVisCanvasXInt, vVisCanvasYInt, vVisCanvasRInt, vVisCanvasYInt, pnt);
				bitmapCanvas.drawLine(vVisCanvasRInt, vVisCanvasYInt, vVisCanvasRInt, vVisCanvasBInt, pnt);
				bitmapCanvas.drawLine(vVisCanvasXInt, vVisCanvasBInt, vVisCanvasRInt, vVisCanvasBInt, pnt);
				bitmapCanvas.drawLine(vVisCanvasXInt, vVisCanvasYInt, vVisCanvasXInt, vVisCanvasBInt, pnt);
			}
			
			//draw objects over canvas
			try {
				redrawState.drawTool( iec, bitmapCanvas );
			} catch (Throwable t) {
				handleProcessError(t);
			}
			
			// The overview map is shown only when the canvas exceeds the view in both directions.
			if (cCanvasWidth>cViewWidth && cCanvasHeight>cViewHeight) {
				//draw canvas map if whole canvas doesn't fit on screen
				pnt.setXfermode(null);
				// These sizes are converted from dp once and cached, with 0 meaning "not yet set".
				if (mapMaxW==0) mapMaxW	= (int) iec.activity.dpToPx(70f); //max map size
				if (mapMarginX==0) mapMarginX = (int) iec.activity.dpToPx(10f);
				if (mapMarginY==0) mapMarginY = (int) iec.activity.dpToPx(20f);
				int vMapW,vMapH;
				// The canvas is fitted into a mapMaxW square and centered there: a 4000x2000
				// canvas in a 210 px box gives zoom 0.0525, a 210x105 map placed (210-105)/2=52 px
				// down.
				float mapZoom=fitZoom(cCanvasWidth, cCanvasHeight, mapMaxW, mapMaxW);
				vMapW = (int)(cCanvasWidth*mapZoom);
				vMapH = (int)(cCanvasHeight*mapZoom);
				int vMapX = vViewWidth-mapMarginX-mapMaxW + (mapMaxW-vMapW)/2;
				int vMapY = vViewHeight-mapMarginY-mapMaxW + (mapMaxW-vMapH)/2;
				Rect mapRect = new Rect(vMapX, vMapY, vMapX+vMapW, vMapY+vMapH);
				
				// The view rectangle on the map is the screen size scaled by mapZoom/viewZoom,
				// centered on the view center.
				float mapViewZoom=mapZoom/viewZoom; 
				int vMapViewW = (int)Math.max(vViewWidth * mapViewZoom, 1);
				int vMapViewH = (int)Math.max(vViewHeight * mapViewZoom, 1);
				int vMapViewX = (int)(vMapX - vMapViewW/2 + cViewCenterX*mapZoom);
				int vMapViewY = (int)(vMapY - vMapViewH/2 + cViewCenterY*mapZoom);
				Rect vMapViewRect = new Rect(vMapViewX, vMapViewY, vMapViewX+vMapViewW, vMapViewY+vMapViewH);
				drawRect(bitmapCanvas, mapRect, Color.argb(90, 127, 127, 127), Color.argb(90, 50, 50, 50), pnt);
				drawRect(bitmapCanvas, vMapViewRect, Color.argb(50, 255, 255, 255), Color.argb(90, 255, 255, 255), pnt);
			}
			
			updateSurface();

			visibleRegionBounds.set(0, 0, cCanvasWidth, cCanvasHeight);
			translate.reset();
			translate.setScale(viewZoom, viewZoom);
			transform.invert( inverse );
			translate.setTranslate( cViewCenterX, cViewCenterY );
			screenTranslate.reset();
			screenTranslate.setTranslate(-screenImgLeft, -screenImgTop);
		} else {
			zoomedBmp=null;
		}
	}

	/**
	 * The fill is drawn after the outline with the same paint, so pnt is left in FILL style with
	 * backgroundColor; set style and color again before reusing it.
	 */
	void drawRect(Canvas c, Rect rect, int backgroundColor, int strokeColor, Paint pnt) {
		pnt.setColor(strokeColor);
		pnt.setStyle(Paint.Style.STROKE );
		pnt.setStrokeWidth( 1 );
		c.drawRect(rect, pnt);

		pnt.setColor(backgroundColor);
		pnt.setStyle(Paint.Style.FILL );
		c.drawRect(rect, pnt);
	}
	
	int mapMaxW=0;
	int mapMarginX=0;
	int mapMarginY=0;
	
	Context getContext() {
		return iec.activity;
	}
	
	int px(int dp) {
	    return Functions.px(getContext(), dp);
	}

	private Canvas bitmapCanvas;
	private Canvas surfaceCanvas;
	
	void updateSurface() {
		try {

			// lock the canvas for drawing
			try {
				surfaceCanvas = mSurfaceHolder.lockCanvas();
				if (surfaceCanvas != null) {
					// While this flag is set, redraw and refreshJustTool skip their work.
					canvasIsLocked=true;
	
					// The fog and banner are painted into screenBmp itself, so they stay in that
					// bitmap until the next drawOnScreen clears it; refreshJustTool copies it as
					// it is.
					if (iec.longProcessRunning) {
						D.w("#draw fog#");
						Paint p = new Paint();
						p.setStyle(Paint.Style.FILL);
						p.setColor(Color.argb(150, 0,0,0));
						bitmapCanvas.drawRect(getScreenBounds(),p);
						p.setColor(Color.argb(255, 0,0,0));
						float mH = getHeight()/2;
						bitmapCanvas.drawRect(new RectF(
								0, 
								mH-px(25), 
								getWidth(), 
								mH+px(15)), 
							p);
						p = new Paint();
						p.setColor(Color.WHITE);
						p.setTextSize(px(16));
						p.setAntiAlias(true);
						bitmapCanvas.drawText(t(R.string.Please_wait), getWidth()/2-px(46), mH, p);
					}
				
					if (screenBmp!=null) {
						surfaceCanvas.drawBitmap(screenBmp, 0, 0, screenPaint);
					}
				}
			} catch (Throwable t) {
				//catch drawing and lock errors here, so the canvas still gets unlocked below
				D.w("catch: lock error??");
				handleProcessError(t);
			}
	
		} finally {
			// do this in a finally so that if an exception is thrown
			// during the above, we don't leave the Surface in an
			// inconsistent state
			if (surfaceCanvas != null) {
				try { //see why in the catch above
					// Clearing surfaceCanvas here lets the next draw pass its "already locked"
					// check.
					mSurfaceHolder.unlockCanvasAndPost(surfaceCanvas);
					surfaceCanvas=null;
					canvasIsLocked = false;
				} catch (Throwable ignore) {}
			}
		}
	}
	
	/**
	 * One repaint request: whether to replay the latest command first, whether to render fast,
	 * which tool state to draw on top, whether to repaint only the tool, and a callback to post
	 * afterwards.
	 */
	public static class RedrawState {
		public Tool.State toolState;
		public boolean redoLastCommand;
		public boolean fastRender;
		public AnonymousFunction<Boolean> func;
		public boolean refreshJustTool;
		
		public RedrawState() {
		}
		
		public RedrawState(boolean redoLastCommand, boolean fastRender, AnonymousFunction<Boolean> func) { 
			this.redoLastCommand = redoLastCommand;
			this.fastRender = fastRender;
			this.func = func;
		}
		
		public RedrawState(Tool.State toolState, boolean refreshJustTool) {
			this.toolState = toolState;
			this.refreshJustTool = refreshJustTool;
		}
		
		public RedrawState setFastRender(boolean fastRender) {
			this.fastRender = fastRender;
			return this;
		}
		
		public RedrawState setToolState(Tool.State toolState) {
			this.toolState = toolState;
			return this;
		}

		/**
		 * A null tool leaves the tool state as it was.
		 */
		public RedrawState setToolState(Tool tool) {
			if (tool != null) {
				this.toolState = tool.getCurrentState();
			}
			return this;
		}
		
		public void drawTool(IEView context, Canvas canvas) throws IOException {
			Tool.State currToolState = toolState; 
			if (currToolState != null) {
				currToolState.tool.draw(context, canvas, currToolState);
			}
		}
		
		@Override
		public String toString() {
			return String.format("{RedrawState: fastRender=%s}", 
					String.valueOf(this.fastRender)
				);
		}
		
	}

	SurfaceHolder mSurfaceHolder=null;
	private Paint screenPaint = new Paint();

	//call refresh(false) every time you change a layer, 
	//	(case in the vector world) if you change the whole look of a vector point, which affects its margins, and you change the view, call refresh()
	public void refresh() {
		refresh(false, true);
	}

	public void refresh(boolean redoLastCommand) {
		refresh(redoLastCommand, true);
	}
	
	public void refresh(boolean redoLastCommand, boolean fastRender) {
		refresh(redoLastCommand, fastRender, null);
	}
	
	public void refresh(boolean redoLastCommand, boolean fastRender, AnonymousFunction<Boolean> func) {
		refresh( new RedrawState(redoLastCommand, fastRender, func).setToolState(currentTool) );
	}
	
	boolean canvasIsLocked=false;

	public boolean refreshBeforeLastAction=false;
	public boolean firstRun = true;
	
	public void refresh(RedrawState redrawState) {
		if (redrawState.refreshJustTool) {
			refreshJustTool(redrawState);
		} else {
			if (cCanvasWidth==0 || cCanvasHeight==0) {
				//Canvas not ready yet
				return;
			}

			if (redrawState.redoLastCommand) {//update drawings that happened with the tool button down (drawing started but not commited to screen)
				// This full refresh passes redoLastCommand false, so it does not recurse again.
				if (refreshBeforeLastAction) {
					refreshBeforeLastAction=false;
					refresh(false, false);
				}
				redoActions(false, redrawState.fastRender);
			}

			// The cached full-size render no longer matches the layers, so getImage() will rebuild
			// it.
			if (prerenderedCanvas!=null) {
				prerenderedCanvas.recycle();
				prerenderedCanvas = null;
			}
			
			redraw( redrawState );//render canvas to surface
			runFunctionUI(redrawState.func, null);
		}
	}

	/**
	 * Copies the cached screenBmp and draws the tool state on top, without re-rendering any layer.
	 */
	public void refreshJustTool(RedrawState redrawState) {
		D.i("");

		if (cCanvasWidth==0 || cCanvasHeight==0) {
			return; //Canvas not ready yet
		} else if (iec.iesv.getWidth()==0 || iec.iesv.getHeight()==0) {
			return; //surface is not ready yet
		} else if (viewZoom==0) {
			throw new IllegalArgumentException("viewZoom="+viewZoom);
		}
		if (surfaceCanvas != null) {
			msg("Canvas already locked. skipping draw");
			return;
		}
		
		if (prerenderedCanvas!=null) {
			prerenderedCanvas.recycle();
			prerenderedCanvas = null;
		}
		
		if (!mSurfaceHolder.isCreating() && !canvasIsLocked) { //skip if the surface is not ready yet
	        // lock the canvas for drawing
	        try {
		        try {
					surfaceCanvas = mSurfaceHolder.lockCanvas();
					if (surfaceCanvas == null) {
						return; //nothing to draw on
					}
					canvasIsLocked=true;
					surfaceCanvas.drawBitmap(screenBmp, 0, 0, screenPaint);

					redrawState.drawTool(iec, surfaceCanvas);
				} catch (Throwable t) {
					//catch drawing and lock errors here, so the canvas still gets unlocked below
					D.w("catch: lock error??");
					handleProcessError(t);
				}
	        } finally {
				// do this in a finally so that if an exception is thrown
	            // during the above, we don't leave the Surface in an
	            // inconsistent state
		        if (surfaceCanvas != null) {
		        	try { //see why in the catch above
						mSurfaceHolder.unlockCanvasAndPost(surfaceCanvas);
			        	surfaceCanvas=null;
						canvasIsLocked = false;
					} catch (Throwable ignore) {}
		        }
	        }
	        invalidate();
		}
	}

	public void refreshScreen() {
		refresh(false, false);
	}
	
	public void refreshScreenFast() {
		refresh(false, true);
	}

	/**
	 * Handle touch screen motion events.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		// Touch input is not handled here; the event is always reported as consumed.
		return true;
	}

	/**
	 * Keeps the view center inside the canvas, so some of the canvas stays on screen.
	 */
	void restrictPan() {
		if (cViewCenterX<0) cViewCenterX=0;
		if (cViewCenterY<0) cViewCenterY=0;
		if (cViewCenterX>cCanvasWidth) cViewCenterX=cCanvasWidth;
		if (cViewCenterY>cCanvasHeight) cViewCenterY=cCanvasHeight;
	}
	
	public Tool getCurrentTool() {
		return currentTool;
	}

	public float getOriginalRadius(float extremeX) {
		return extremeX/viewZoom;
	}
	
	public Matrix getInverseTransform() {
		Matrix m=new Matrix();
		m.set(translate);
		m.postConcat(inverse);
		return m;
	}

	/**
	 * Walks the PSD layer tree depth first. A layer's image is added before its children, so the
	 * children end up above it. Opacity multiplies down the tree: a group at 0.5 holding a layer
	 * of alpha 128 gives 0.5*128/255≈0.25. A hidden layer hides its whole subtree.
	 */
	private void paintLayersContainer(LayersContainer<Layer> container, float alpha) {
		for (int i=0; i<container.getLayersCount(); i++) {
			Layer layer = (Layer) container.getLayer(i);
			if (layer.isVisible()) {
				float layerAlpha=alpha*layer.getAlpha()/255f;
				if (layer.getImage()!=null) {
					// Blend modes not listed keep overlay 0, which renderCanvas draws with the
					// default paint mode.
					int overlay=0;
					if (layer.getBlendMode()==BlendMode.DARKEN) overlay = 2;
					if (layer.getBlendMode()==BlendMode.MULTIPLY) overlay = 9;
					if (layer.getBlendMode()==BlendMode.SCREEN) overlay = 10;
					if (layer.getBlendMode()==BlendMode.LIGHTEN) overlay = 8;
					if (layer.getBlendMode()==BlendMode.DIFFERENCE) overlay = 1;
					onProgress(3);
					BufferedImage tmp = layer.getImage();
					onEndProgress();
					addLayer(tmp, false, layer.getX(), layer.getY(), layerAlpha, overlay, false, null);
				}
				paintLayersContainer(layer, layerAlpha);
			}
		}
	}
	
	public void addLayerFromFile(String path, boolean newImage, boolean stretchToCanvas, String layerName, AnonymousFunction<Boolean> func) {
		D.i("("+path+", newImage="+newImage+")");
		onStartProgress("Opening file, please wait...", 10);
		iec.longProcessRunning=true;
		refreshScreenFast();
		boolean noErrMsg=false;
		boolean noDelIE=newImage ? false : true;
		// A URL is first downloaded to the temporary camera path and then opened as a local file,
		// with error toasts suppressed.
		if (path.indexOf("://")>-1) { //is url
			D.w("#is url#");
			String tmp_cam_path = ImageEditor_Activity.VMpath+ImageEditor_Activity.VMpath_cam;
			download_file(path, tmp_cam_path);
			path = tmp_cam_path;
			noErrMsg=true;
		}
		if (path.substring(path.length()-3).toLowerCase(Locale.US).equals("psd")) {//check if file has .PSD extension
			try {
				File f = new File(path);
				Psd psdDocument = new Psd(f, this){
					@Override
					protected Layer createLayer(LayerParser parser) {
						parser.putAdditionalInformationParser("TySh", new LayerTypeToolParser(new LayerTypeToolHandler() {
							@Override
							public void typeToolDescriptorParsed(int version, PsdDescriptor descriptor) {
								D.w("version: "+version+", "+descriptor);
							}

							@Override
							public void typeToolTransformParsed(psd.parser.layer.additional.Matrix transform) {
								D.w("transform: "+transform);
							}
						}));
						return super.createLayer(parser);
					}
				};
				
				D.w("psd.getLayersCount()="+psdDocument.getLayersCount());
				// Only a new image resets the canvas to the PSD size; otherwise the layers are
				// added to the current canvas.
				if (newImage) init(psdDocument.getWidth(), psdDocument.getHeight());
				paintLayersContainer(psdDocument, 1);
				runFunctionUI(func, true);
			} catch (IOException e) {
				handleProcessError(e);
				iec.longProcessRunning=false;	
				runFunctionUI(func, false);
			} finally {
				iec.longProcessRunning=false;
			}
			
		} else if (ImageEditor_Activity.isNativeImageFormat(path)) {
			D.w("#isNativeImageFormat#");
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			
			try {
				Bitmap bmp;  
				if (iec.activity.sett_optimize) {
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(path, options);

				    DisplayMetrics metrics = iec.activity.getResources().getDisplayMetrics();
				    int phoneW = metrics.widthPixels;  
					int phoneH = metrics.heightPixels;
					D.w("phoneW="+phoneW);
					D.w("phoneH="+phoneH);

					// The sample size is how many whole times the image exceeds the screen in its
					// smaller ratio. For example, 8000x6000 on 1080x1920 gives floor(min(7.4,
					// 3.1))=3, which the decoder rounds down to a power of two, so 2. A result of
					// 0, for an image smaller than the screen, decodes at full size.
					options.inSampleSize = (int)Math.floor( Math.min( (float)options.outWidth/(float)phoneW, (float)options.outHeight/(float)phoneH ) );

					D.w("options.inSampleSize="+options.inSampleSize);

					options.inJustDecodeBounds=false;
					bmp = BitmapFactory.decodeFile(path, options);
				} else {
					options.inJustDecodeBounds = false;
					bmp = BitmapFactory.decodeFile(path, options);
				}
				if (bmp==null) {
					if (!noErrMsg)
						msg("ERROR opening file "+path);
					// deleteIE() is only sent when the file was meant to become a new image.
					if (!noDelIE) 
						deleteIE();
					runFunctionUI(func, false);
					return; //can't load image
				} else {
					onProgress(3);
					
					BufferedImage tmp = new BufferedImage(LogBitmap.wrap(bmp), this);
					
					onEndProgress();
					addLayer(tmp, newImage, 0, 0, stretchToCanvas, layerName);

					String tmp_cam_path = ImageEditor_Activity.VMpath+ImageEditor_Activity.VMpath_cam;
					// A downloaded or camera file is only a temporary copy and is removed once
					// loaded.
					if (path.equals(tmp_cam_path)) {
						//delete temp camera file
						File tmp_cam_file = new File(tmp_cam_path);
						if (tmp_cam_file.exists())
							tmp_cam_file.delete();
					}
					
					runFunctionUI(func, true);
				}
			} catch(OutOfMemoryError e) {
				// Bounds are decoded only to report the memory needed at 4 bytes per pixel:
				// 6000x4000 needs 96,000,000 bytes, shown as 91 MB. The canvas keeps its size.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(path, options);
				int imgW = options.outWidth;
				int imgH = options.outHeight;
				long memLength = (long)imgW*imgH*4;
				msg(t(R.string.alert_insufficient_memory_left, imgW+" x "+imgH) + " ("+memLength/1024/1024+" MB)");
				handleProcessError(e);
				if (!noDelIE)
					deleteIE();
				runFunctionUI(func, false);
			} catch (Throwable e) {
				handleProcessError(e);
				runFunctionUI(func, false);
			} finally {
				iec.longProcessRunning=false;
				refreshScreenFast();
			}
		} else {
			//try to load the image as a different format, that needs conversion
			try {
				Bitmap bmp = com.zalvotec.Common.Functions.getBitmapFromFile(path, null);
				if (bmp!=null) {
					onProgress(3);
					
					BufferedImage tmp = new BufferedImage(LogBitmap.wrap(bmp), this);
					
					onEndProgress();
					addLayer(tmp, newImage, 0, 0, stretchToCanvas, layerName);
					runFunctionUI(func, true);
				} else {
					msg("Image could not be loaded");
					onEndProgress();
					runFunctionUI(func, false);
				}
			} catch(Throwable t) {
				handleProcessError(t);
				runFunctionUI(func, false);
			} finally {
				iec.longProcessRunning=false;
			}
		}
	}
	
	/**
	 * The URL content is copied in 8 KB chunks. Errors are only printed, and the caller goes on to
	 * open whatever is at path_dst.
	 */
	protected void download_file(String path_src, String path_dst) {
		try {

			URL url_src = new URL(path_src);
			InputStream is = (InputStream) url_src.getContent();
			byte[] buffer = new byte[8192];
			FileOutputStream output = new FileOutputStream(path_dst);
			
			while (true) {
				int bytesRead = is.read(buffer);
				if (bytesRead == -1) {
					break;
				}
				output.write(buffer, 0, bytesRead);
			}
			output.close();
		} catch(Throwable t) {
			t.printStackTrace();
		}
	}

	public void msg(String message) {
		D.e("("+message+")");
		try { //just so we don't make crash error reports
			Toast.makeText(iec.iesv.getContext(), message, Toast.LENGTH_LONG).show();
		} catch (Throwable ignore) {}
	}

	public IELayer addLayer(BufferedImage bitmap, boolean newImage) {
		return addLayer(bitmap, newImage, 0, 0, 1, 0, false, null);
	}

	public IELayer addLayer(BufferedImage bitmap, boolean newImage, int x, int y) {
		return addLayer(bitmap, newImage, x, y, 1, 0, false, null);
	}

	public IELayer addLayer(BufferedImage bitmap, boolean newImage, int x, int y, String layerName) {
		return addLayer(bitmap, newImage, x, y, 1, 0, false, layerName);
	}

	public IELayer addLayer(BufferedImage bitmap, boolean newImage, int x, int y, boolean stretchToCanvas, String layerName) {
		return addLayer(bitmap, newImage, x, y, 1, 0, stretchToCanvas, layerName);
	}

	/**
	 * Frees every layer bitmap and centers the view on the new canvas; a recycle error is reported
	 * and the remaining bitmaps are still freed.
	 */
	public void init(int w, int h) {
		//clear all layers
		for (IELayer l : layers) {
			try {
				l.getBitmap().recycle();
			} catch (Throwable t) {
				handleProcessError(t);
			}
		}
		layers.clear();

		cCanvasWidth=w;
		cCanvasHeight=h;
		cViewCenterX=cCanvasWidth/2;
		cViewCenterY=cCanvasHeight/2;
	}

	public IELayer addLayer(BufferedImage bitmap, boolean newImage, int x, int y, float alpha, int overlay, boolean stretchToCanvas, String layerName) {
		D.i("addLayer("+bitmap+","+newImage+")");
		if (newImage)
			init(bitmap.getWidth(), bitmap.getHeight());

		// The new layer takes the next order index, so it is drawn above all existing ones. A
		// default name ends in id+1, so the third layer gets 3.
		final int currLayerId = layers.size();
		
		LayerEvents layerEvents = new LayerEvents() {
			@Override
			void onBitmapChanged() {
				sendMsg(IEView.MSG_onLayerBitmapChanged, new Object[] {this.caller});
			}
			@Override
			void onFocusChanged() {
				sendMsg(IEView.MSG_onLayerFocusChanged, new Object[] {this.caller});
			}
		};
		
		if (stretchToCanvas) {
			try {
				// The original bitmap is recycled once the scaled copy exists; if scaling fails,
				// no layer is added and null is returned.
				BufferedImage bmpStretched = bitmap.scaleForced(cCanvasWidth, cCanvasHeight);
				bitmap.recycle();
				bitmap = bmpStretched;
			} catch (IOException e) {
				handleProcessError(e);
				return null;
			}
		}
		
		if ( layerName==null || layerName.length()==0 )
			layerName=t(R.string.Layer)+" "+(currLayerId+1);
		
		currLayer = new IELayer(x, y, alpha, overlay, currLayerId, layerName, 0, bitmap, this, null, this);
		layers.add(currLayer);
		refresh(false);//will do some needed scaling of canvas etc., and redraw canvas on screen
		
		currLayer.setEvents(layerEvents);
		// Events are attached after the first refresh, then fired once to post the new layer to
		// handler.
		layerEvents.onBitmapChanged();

		onAddLayer(currLayer);

		selectLayer(currLayerId, !newImage, false);//put here, after onAddLayer
		
		if (iec.iesv!=null && iec.iesv.getWidth()>0 && iec.iesv.getHeight()>0)
			redraw( true );//layer is not yet visible
		else
			iec.iesv.needsRefresh=true;//no surface yet

		return currLayer;
	}
	
	public void deleteLayer(IELayer layer) {
		// With focus false, currLayer becomes null.
		if (currLayer==layer) {
			//unselect currLayer
			selectLayer(currLayer.order, false, false);
		}
		
		//free bitmap memory of the deleted layer
		try {
			layer.delete();
		} catch (Throwable t) {
			handleProcessError(t);
		}

		//delete current layer from list
		layers.remove(layer);
		// Order values are renumbered so that order always equals the index in layers.
		resetIds();
		
		refresh(false);//will do some needed scaling of canvas etc., and redraw canvas on screen with less layers
		
		onDeleteLayer(layer);
	}
	
	public void selectLayer(int id, boolean focus, boolean redraw) {//select a layer by its order index
		// id is an order index. An index past the end only shows an error; a negative one, or
		// focus false, selects nothing.
		if (id<layers.size()) {
			//select currLayer by id
			if (id>-1 && focus)
				currLayer=layers.get(id);
			else
				currLayer=null;

			for (IELayer layer: layers) {
				layer.setSelected(layer==currLayer);
			}

			if (redraw) {
				redraw(true);
			}
		} else {
			msg("Error: Can not select layer. Order index out of bounds");
		}
	}
	
	public void undo(int count, boolean refresh){
		D.e("undo(), undoList::");
		for (Command c : undoList) {
			D.e("    c="+c);
		}

		// Asking for more steps than exist just empties undoList; undone commands are appended to
		// redoList.
		for (int i=0 ; i<count ; i++) {
			if (hasMoreUndo()) {
				Command command = undoList.removeLast();//undo last command
				redoList.addLast(command);
			}
		}

		if (refresh) {
			// Layers are reset and every remaining command is replayed from the start.
			redoActions(true, false);
			refresh(false);
		}
	}
	
	public void fullRefresh() {
		redoActions(true, false);
		refresh(false);
		event.onUndo();
	}
	
	/**
	 * Takes the tail of redoList, the most recently undone command: after undo(2) on [A,B,C],
	 * redoList is [C,B], and redo() restores B first.
	 */
	public void redo(){
        if (hasMoreRedo()) {
        	Command command = redoList.removeLast();//restore last undo
        	undoList.addLast(command);
			//perform the last undo again
			redoActions(true, false);
			refresh(false);
        }
	}
	
	public void changeTool(Tool tool) {
		currentTool = tool;
	}
	
	public Bitmap getImage() throws IOException {
		D.i("()");
		// The render is cached until a refresh discards it.
		if (prerenderedCanvas==null) {
			D.w("#calling renderFullCanvasBuffered#");
			prerenderedCanvas = renderFullCanvasBuffered().getBitmap().data;
		}
		return prerenderedCanvas;
	}

	public RectF getCanvasBounds() {
		return new RectF(0, 0, cCanvasWidth, cCanvasHeight);
	}

	public RectF getScreenBounds() {
		return new RectF(0, 0, getWidth(), getHeight());
	}

	public void setZoomTo(float zoom, boolean fastRender, float cx, float cy) {
		D.i("()");
		cViewCenterX = cx;
		cViewCenterY = cy;
		setZoom(zoom, fastRender);
	}

	public void setZoom(float zoom, boolean fastRender) {
		//renders close to zoom (fastRender), to quickly see the result of a zoom action
		this.viewZoom=zoom;
		// This is only an upper cap; zoom 0 is caught later by drawOnScreen.
		if (viewZoom>500) viewZoom=500;
		onZoom();
		redraw( fastRender );
	}
	
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The first size change loads filepath as a new image instead of redrawing.
		if (firstRun) {
			//won't erase screen for first draw
			firstRun=false;
			if (filepath!=null && filepath.length()>0) {//first load layer, replacing all others
				addLayerFromFile(filepath, true, false, null, null);
			}
		} else {
			updateCalculations();
			
			if (currentTool!=null)
				currentTool.onZoom(iec);
			
			redraw( false );
		}
	}

	/**
	 * Send a single layer down in the display list.
	 * 
	 */
	public void sendBackward(IELayer layer) {
		if (layer.order>0)
			swapLayer(layer, layer.order-1);
	}

	/**
	 * Send a single layer up in the display list.
	 * 
	 */
	public void bringForward(IELayer layer) {
		if (layer.order<layers.size()-1)
			swapLayer(layer, layer.order+1);
	}
	
	/**
	 * Send layer to the bottom of the display list.
	 * 
	 */
	public void sendToBack(IELayer layer) {
		if (layer.order>0)
			swapLayer(layer, 0);
	}

	/**
	 * Bring layer to the top of the display list.
	 * 
	 */
	public void bringToFront(IELayer layer) {
		D.i("bringToFront("+layer.order+")");
		if (layer.order<layers.size()-1)
			swapLayer(layer, layers.size()-1);
	}
	
	/**
	 * Moves rather than swaps: with [A,B,C,D], swapLayer(A, 2) gives [B,C,A,D], and every order is
	 * renumbered.
	 */
	public void swapLayer(IELayer layer, int id) {
		D.i("bringToFront("+layer.order+", "+id+")");
		layers.remove(layer);
		layers.add(id, layer);
		layer.order = id;
		layers.set(id, layer);
		resetIds();
		for(int i=layers.size()-1; i>=0; i--) {
			D.w("layers.get("+i+").id="+layers.get(i).order);
		}
		refresh(false);
		onSwapLayer(layer);
	}

	private void resetIds() {
		for(int i=0; i<layers.size(); i++)
			layers.get(i).order = i;
	}

	public IELayer getLayer(PointF pos) {
		int x=(int)pos.x;
		int y=(int)pos.y;
		for(int i=layers.size()-1; i>=0; i--) {
			//topmost layer (highest index) is checked first
			IELayer layer = layers.get(i);
			if (layer.isVisible() && !layer.deleted) {
				// pos is in canvas coordinates. Rect.contains excludes the right and bottom edges,
				// so a 100 px wide layer at x 0 is hit for x 0..99.
				Rect r = new Rect(layer.x, layer.y, layer.x+layer.getW(), layer.y+layer.getH());
				
				if (r.contains(x, y))
					return layer;
			}
		}
		return null;
	}
	
	public void printUndoList() {
		for (int i=0 ; i<undoList.size() ; i++) {
			Command command = (Command) undoList.get(i);
			Object[] params = command.params;
			String log = obName(command.toString())+"(";
			if (params!=null) { 
				for (Object param : params) {
					log += obName(param.toString())+",";
				}
			}
			log += ")";
			D.d(i+": "+log);
		}
	}
	
	/**
	 * Shortens default toString() forms such as "pkg.Class@1a2b" to "Class@1a2b"; other strings
	 * are kept whole.
	 */
	private String obName(String nm) {
		int last = nm.lastIndexOf(".");
		int at = nm.lastIndexOf("@");
		if (last>-1 && at>-1)
			return nm.substring(last+1);
		else
			return nm;
	}

	/**
	 * Add execute only or add + redo command.
	 * Also records command to list (undoList) for undo
	 */
	public void addCommand(Command command) {
		// Records the command without running it. Its id is its position in undoList, and
		// lastEntry is what updateLastCommand and redoActions(false, ...) act on.
		D.i("()");
		if (command==null) {
			msg("Error: can not execute null command. Skipped.");
		} else {
			lastEntry=command;
			command.id=undoList.size();
			redoList.clear(); //a new command makes the redo list invalid
			undoList.addLast(lastEntry);//include it in undo
		}
	}
	
	/**
	 * Update lastEntry (latest command) params
	 */
	public void updateLastCommand(Object ... params) {
		if (lastEntry!=null)
			lastEntry.params = params;
	}
	
	public void runActions(ArrayList<Command> actions) {
		D.i("()");
		try {
			// Each command is recorded, then run. The first failure stops the rest, but the screen
			// is still refreshed.
			for (Command command : actions) {
				addCommand(command);
				command.invoke(false);
			}
		} catch (Throwable t) {
			handleProcessError(t);
		}
		refresh(false, false);
	}
	
	public void redoActions(boolean redoAllCommands, boolean fastRender) {
		D.i("(redoAllCommands="+redoAllCommands+", fastRender="+fastRender+")");
		// Any replay marks the image as unsaved.
		iec.saved=false;

		onInfoChanged();

		if (redoAllCommands) {//redo all commands
			// Every layer is reset first, then the whole undoList is invoked in order; the first
			// error stops the replay.
			for (int i=0; i<layers.size() ; i++) {
				try {
					layers.get(i).undoAllCommands();
				} catch (Throwable t) {
					this.handleProcessError(t);
					return;
				}
			}
			for (Command command : undoList) {
				try {
					command.invoke(false);
				} catch (Throwable t) {
					this.handleProcessError(t);
					return;
				}
			}
		} else if (lastEntry!=null) {
			D.i("running: lastEntry.name="+lastEntry.name);
			//redo
			try {
				lastEntry.invoke(fastRender);
			} catch (Throwable t) {
				this.handleProcessError(t);
			}
		}
	}
	
	boolean isLayerStretchedToCanvas(IELayer layer) {
		return layer.x==0 && layer.y==0 && layer.getW()==cCanvasWidth && layer.getH()==cCanvasHeight;
	}

	/**
	 * When the bottom layer exactly covers the canvas, it is the starting image instead of a blank
	 * one. If it is the only layer, its own bitmap is returned, not a copy.
	 */
	public BufferedImage renderFullCanvasBuffered() throws IOException {
		IELayer baseLayer=null;
		//Check first layer is filling the whole canvas. and if it does, use it as base so that it loads faster, 
		if (layers.size()>0) {
			IELayer layer = layers.get(0);
			if (isLayerStretchedToCanvas(layer)) {
				baseLayer=layer;
			}
		}

		BufferedImage bmp;
		if (baseLayer!=null && layers.size()==1) {
			bmp = baseLayer.getBitmap();
		} else {
			
			int nextLayerIndex=0;
			if (baseLayer!=null) {
				bmp = new BufferedImage(baseLayer.getBitmap(),this); //we make a new bmp instance so the result can always be recycled
				nextLayerIndex=1;
			} else {
				bmp = new BufferedImage(cCanvasWidth, cCanvasHeight, this);
				bmp.fillRect(0, 0, 0, cCanvasWidth, cCanvasHeight);
			}
			
			for (int i=nextLayerIndex; i<layers.size(); i++) {
				IELayer layer = (IELayer) layers.get(i);
				if (layer.isVisible() && !layer.deleted) {
					D.w("layer.x="+layer.x);
					D.w("layer.y="+layer.y);
					
					//paint only layers that intersect the canvas
					Rectangle rTo = new Rectangle(0, 0, cCanvasWidth, cCanvasHeight);
					Rectangle rFrom = new Rectangle(layer.x, layer.y, layer.getW(), layer.getH());
					Rectangle intersection = rFrom.intersection(rTo);
					if (intersection!=null) {
						D.w("intersection.width="+intersection.width);
						D.w("intersection.height="+intersection.height);
						
						bmp.drawImage(
								layer.getBitmap(), 
								layer.x, 
								layer.y, 
								IEView.getOverlayCompozite(layer.overlay, layer.alpha, this)
								);
					}
				}
			}
		}
		return bmp;
	}

	/**
	 * Renders the visible canvas part, given in canvas pixels, into a vDstWidth x vDstHeight
	 * bitmap; returns null when either size is 0.
	 */
	public Bitmap renderCanvas(int cVisCanvasX, int cVisCanvasY, int cVisCanvasW, int cVisCanvasH, int vDstWidth, int vDstHeight, float cVisCanvasSubpixelX, float cVisCanvasSubpixelY, boolean fastRender) {
		if (vDstWidth>0 && vDstHeight>0) {
			Bitmap bmp;
			try {
				bmp = Bitmap.createBitmap(vDstWidth, vDstHeight, Bitmap.Config.ARGB_8888);
			} catch (OutOfMemoryError e) {
				D.w("### dstWidth="+vDstWidth);
				D.w("### dstHeight="+vDstHeight);
				throw e;
			}
			Canvas c = new Canvas(bmp);
			Paint p=new Paint();
			for (int i=0; i<layers.size(); i++) {
				IELayer layer = (IELayer) layers.get(i);
				if ( layer.isVisible() && !layer.deleted ) {
					
					//paint only the rect that intersects the visible canvas part
					Rectangle cFrom = new Rectangle(layer.x, layer.y, layer.getW(), layer.getH());
					Rectangle cTo = new Rectangle(cVisCanvasX, cVisCanvasY, cVisCanvasW, cVisCanvasH);
					
					Rectangle cIntersection = cFrom.intersection(cTo);
					
					if (cIntersection!=null) {
						// A non-null but empty intersection is treated as an error and propagates
						// to the caller.
						if (cIntersection.width<=0 || cIntersection.height<=0) { //layer rect is not intersecting the visible canvas part
							throw new IllegalArgumentException("intersection.width="+cIntersection.width+", intersection.height="+cIntersection.height);
						}
						//possible region to draw to, from the canvas bounds 	
							int cDstX=cIntersection.x;
							int cDstY=cIntersection.y;
							int cDstW=cIntersection.width;
							int cDstH=cIntersection.height;
						
						//final destination don't change unless viewport is changed (view is moved or zoomed).
							int vDstX, vDstY, vDstW, vDstH;
	
						//the source area that is visible inside the canvas dst area
							int cSrcX = cDstX-layer.x;
							int cSrcY = cDstY-layer.y;
							int cSrcW = cDstW;
							int cSrcH = cDstH;
							
							// A layer starting left of the region is drawn from the bitmap's left
							// edge; otherwise its offset scales with the zoom. For example, region
							// x 100, layer x 150 and zoom 2 give vDstX 100.
							if ( cSrcX>0 ) {//left overflow
								vDstX=0;
							} else {
								vDstX = Math.round((layer.x-cVisCanvasX) * viewZoom);
							}
							if ( cSrcY>0 ) {//top overflow
								vDstY=0;
							} else {
								vDstY = Math.round((layer.y-cVisCanvasY) * viewZoom);
							}
							vDstW = Math.min(Math.round(cSrcW * viewZoom), getWidth());
							vDstH = Math.min(Math.round(cSrcH * viewZoom), getHeight());

						float srcSubpixelX = cSrcX+cVisCanvasSubpixelX;
						float srcSubpixelY = cSrcY+cVisCanvasSubpixelY;

						try {
							Bitmap renderedLayer = layer.getRenderedBitmap( srcSubpixelX, srcSubpixelY, cSrcW, cSrcH, viewZoom, vDstW, vDstH, fastRender );
						
							PorterDuffXfermode pdxm;
							if (layer.overlay==0) { 
								pdxm=null;
							} else {
								pdxm = new PorterDuffXfermode(IEView.getOverlayMode(layer.overlay));
							}
							p.setXfermode(pdxm);
							p.setAlpha((int) (layer.alpha*255));
							if (!(iec.activity.previewMode && currLayer==layer) && renderedLayer!=null) { //in preview mode the current layer is hidden
								c.drawBitmap(renderedLayer, vDstX, vDstY, p);
							}
						} catch(Throwable t) {
							handleProcessError(t);
						}
						
						
					}
				}
			}
			
			// A full render already reflects queued refresh and zoom requests made during an
			// ongoing drawing, so those are dropped.
			if (iec.ongoingDrawing && this.threadHandler.hasMessages(MSG_refresh)) {
				D.w("! removing MSG_refresh calls as we have just done a full rerender");
				this.threadHandler.removeMessages(MSG_refresh);
			}
			if (iec.ongoingDrawing && this.threadHandler.hasMessages(MSG_setZoom)) {
				D.w("! removing MSG_setZoom calls as we have just done a full rerender");
				this.threadHandler.removeMessages(MSG_setZoom);
			}
			iec.ongoingDrawing=false;
			return bmp;
		} else {
			return null;
		}
	}

	Bitmap zoomedBmp = null;
	Bitmap prerenderedCanvas;

	public boolean hasMoreUndo() {
		return undoList.size()>0;
	}
	
	public boolean hasMoreRedo() {
		return redoList.size()>0;
	}
	
	/**
	 * Afterwards layers is null, so nothing that walks the layers may run.
	 */
	public void recycle() {
		//recycle all
		for (int i=0; i<layers.size() ; i++) {
			IELayer layer = layers.get(i);
			if (layer!=null) {
				try {
					layer.recycle();
					event.onDeleteLayer(layer);
				} catch (Throwable t) {
					handleProcessError(t);
				}
			}
		}
		if (handler!=null)
			handler=null;
		currLayer=null;
		layers=null;
	}

	//coordinates: c* are canvas coordinates, v* are view (screen) coordinates

	public float snapX(float screenX) {
		// Rounds to the nearest canvas pixel and maps back, so screen points land on pixel
		// boundaries.
		return this.getScreenX( Math.round(this.getX(screenX)) );
	}
	public float snapY(float screenY) {
		return this.getScreenY( Math.round(this.getY(screenY)) );
	}

	/**
	 * Inverse of getScreenX: with screenImgLeft -460 and zoom 2, screen x 540 maps to canvas x
	 * 500.
	 */
	public float getX(float screenX) {
		return (screenX - screenImgLeft) / viewZoom; //relative to canvas
	}

	public float getY(float screenY) {
		return (screenY - screenImgTop) / viewZoom; //relative to canvas
	}

	public float getLayerX(float screenX) {
		return this.getX(screenX) - currLayer.x;
	}

	public float getLayerY(float screenY) {
		return this.getY(screenY) - currLayer.y;
	}

	public float getScreenX(float x) {
		return x * viewZoom + screenImgLeft;
	}

	public float getScreenY(float y) {
		return y * viewZoom + screenImgTop;
	}


	public RectF getCanvasToScreenRect(RectF r) {
		return new RectF(getScreenX(r.left), getScreenY(r.top), getScreenX(r.right), getScreenY(r.bottom));
	}


	public RectF getScreenToCanvasRect(RectF r) {
		return new RectF(getX(r.left), getY(r.top), getX(r.right), getY(r.bottom));
	}
	
	public PointF getImagePosition( PointF vPt ) {
		return new PointF (
				getX(vPt.x),
				getY(vPt.y)
		);
	}
	
	/**
	 * Largest zoom showing the whole canvas, capped at 1: a 4000x3000 canvas in a 1080x1920 view
	 * gives min(0.27, 0.64)=0.27.
	 */
	public float getFitCanvasZoom() {
		float exactZoom = Math.min( (float)getWidth()/(float)cCanvasWidth, (float)getHeight()/(float)cCanvasHeight);
		float roundZoom = exactZoom;
		return Math.min(1, roundZoom);//not bigger than 1:1 by default => no resize of small image in large canvas
	}

	public float getFitLayerZoom(IELayer layer) {//returns layer suggested zoom to fit screen (also skip bigger than zoom 1)
		float exactZoom = Math.min((float)getWidth()/(float)layer.getW(), (float)getHeight()/(float)layer.getH());
		float roundZoom = exactZoom;
		return Math.min(1, roundZoom);
	}

	public float getFitRectZoom(RectF r) {
		float exactZoom = Math.min(
				getWidth()/r.width(),
				getHeight()/r.height()
		);
		float roundZoom = exactZoom;
		return Math.min(1, roundZoom);//not bigger than 1:1 by default => no resize of small image in large canvas
	}
	
	/**
	 * fitZoom takes the smaller ratio so src fits inside dst; fitOutZoom takes the larger so src
	 * covers dst.
	 */
	public float fitZoom(int srcW, int srcH, int dstW, int dstH) {
		return Math.min( (float)dstW/(float)srcW, (float)dstH/(float)srcH );
	}

	public float fitOutZoom(int srcW, int srcH, int dstW, int dstH) {
		return Math.max( (float)dstW/(float)srcW, (float)dstH/(float)srcH );
	}

	public RectF getVisibleScreenCanvasBounds() {//return visible part of screen scaled back to canvas dimensions
		return new RectF(getX(0), getY(0), getX(this.getWidth()), getY(this.getHeight()));
	}
	
	public RectF getVisibleScreenBounds() {//return whole visible screen
		return new RectF(0, 0, this.getWidth(), this.getHeight());
	}
	
	/**
	 * When view and canvas don't overlap, setIntersect leaves r as the empty rect it was created
	 * as.
	 */
	public RectF getVisibleImageCanvasBounds() {//return portion of canvas visible on screen, in canvas dimensions
		RectF cBounds = getCanvasBounds();
		RectF r;
		try {
			RectF zoomedCanvas = getVisibleScreenCanvasBounds();
			r = new RectF();
			r.setIntersect(zoomedCanvas, cBounds);
		} catch(Throwable t) {
			r = cBounds;
		}
		return r;
	}

	public RectF getCanvasIntersectioLayerBounds(IELayer layer) {//return portion of layer that is in the canvas, in canvas dimensions
		RectF zoomedCanvas = layer.getCanvasBounds();
		RectF r = new RectF();
		r.setIntersect(zoomedCanvas, getCanvasBounds());
		return r;
	}
	
	public RectF getVisibleRectBounds(RectF cRect) {//return visible part of a rect, in the dimensions of rect 
		//if rect partially inside screen, then it returns its visible part
		
		RectF r;
		try {
			RectF zoomedCanvas = getVisibleScreenCanvasBounds();
			r = new RectF();
			r.setIntersect(zoomedCanvas, cRect);
		} catch(Throwable t) {
			r = cRect;
		}
		return r;
	}
	
	public RectF getVisibleScreenRectBounds(RectF vRect) {//return visible part of a rect, in the dimensions of vRect (scaled) 
		//if rect partially inside screen, then it returns its visible part
		
		RectF r;
		try {
			RectF zoomedCanvas = getVisibleScreenBounds();
			r = new RectF();
			r.setIntersect(zoomedCanvas, vRect);
		} catch(Throwable t) {
			r = vRect;
		}
		return r;
	}
	
	public boolean isLayerFullyVisible(IELayer layer) {
		return getVisibleScreenCanvasBounds().contains( layer.getCanvasBounds() );
	}

	public boolean isCanvasFullyVisible() {
		return getVisibleScreenCanvasBounds().contains( getCanvasBounds() );
	}
	
	/**
	 * Reports true if the visible bounds cannot be computed.
	 */
	public boolean isRectFullyVisible(RectF cRect) {
		boolean vIsFullyVisible = true;
		
		RectF r;
		try {
			r = getVisibleScreenCanvasBounds();
			vIsFullyVisible = r.contains(cRect);
		} catch(Throwable t) {
			handleProcessError(t);
		}
		return vIsFullyVisible;
	}
	
	public Matrix getScreenToCanvasMatrix() {
		//use to transform mouse screen position to canvas coordinates
		Matrix m = new Matrix();
		
		float zoom = 1/getZoom();
		m.postTranslate(-screenImgLeft, -screenImgTop);
		m.postScale(zoom, zoom);
		
		return m;
	}
	
	public Matrix getCanvasToScreenMatrix() {
		//use to transform canvas coordinates to screen position
		Matrix m = new Matrix();
		
		float zoom = getZoom();
		m.postScale(zoom, zoom);
        m.postTranslate(screenImgLeft, screenImgTop);
		
		return m;
	}

	public void save(String path, String extension, AnonymousFunction<Boolean> func) {
		iec.longProcessRunning=true;
		refreshScreenFast();

		boolean success=false;
		FileOutputStream out = null;
		final String TMP_SUFFIX = ".temp";
		// The target is deleted and replaced only after compress returns; if an exception comes
		// first, the temp file is removed and the target kept.
		String tmpPath = path + TMP_SUFFIX;
		try {
			out = new FileOutputStream(tmpPath);
			Bitmap bmp = getImage();
			// Any extension other than exactly "jpg" is saved as PNG, where the quality value has
			// no effect.
			if (extension.equals("jpg"))
				bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
			else
				bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			bmp.recycle();
			//rename tmp file to actual file
			File file_tmp = new File(tmpPath);
			File file_dst = new File(path);
			if (file_dst.exists()) 
				file_dst.delete();
			file_tmp.renameTo(file_dst);

			iec.saved=true;
			iec.activity.saveLastOpened(path);
			onInfoChanged();
			
			msg(t(R.string.image_saved));
			success=true;
		} catch (Throwable t) {
			msg("Error saving image");
			File f = new File(tmpPath);
			if (f.exists()) f.delete();
			handleProcessError(t);
		} finally {
			iec.longProcessRunning=false;
			if (out != null) {
				try {
					out.close();
				} catch (Throwable t) {
					handleProcessError(t);
				}
			}
			refreshScreenFast();
			runFunctionUI(func, success);
		}
	}

	public void zoomToFit(boolean refresh, boolean noZoomIfVisible, boolean withPadding, AnonymousFunction<Boolean> func) {
		D.i("(refresh="+refresh+", noZoomIfVisible="+noZoomIfVisible+", withPadding="+withPadding+")");
		RectF r;
		if (currLayer!=null)
			r = currLayer.getCanvasBounds();
		else
			r = getCanvasBounds();
		if (withPadding) {
			// Negative insets grow the rect by 30% on each side, so 1000 wide becomes 1600.
			r.inset(-r.width()*0.3f, -r.height()*0.3f);
		}
		if ( !isRectFullyVisible(r) || !noZoomIfVisible ) {
			//first change viewZoom and view center, then refresh
			D.w("#refreshing#");
			float viewZoomFit = getFitRectZoom(r);

			D.w("#1# newZoom="+viewZoomFit);
					
			float cx = (r.left + r.right)/2;
			float cy = (r.top + r.bottom)/2;
			// Without refresh only zoom and center change; the next draw uses them.
			if (refresh)
				setZoomTo(viewZoomFit, false, cx, cy);
			else {
				cViewCenterX=cx;
				cViewCenterY=cy;
				viewZoom=viewZoomFit;
			}
		}
		runFunctionUI(func);
	}
	
	/**
	 * Posted to handler as IEView.MSG_runFunction with {func, prms}; a null func posts nothing.
	 */
	protected void runFunctionUI(AnonymousFunction<Boolean> func, Object... prms) {
		if (func!=null)
			this.sendMsg(IEView.MSG_runFunction, new Object[] {func, prms});
	}

	/*
	 * @x anchor x (left of the text)
	 * @y anchor y (top of the first line)
	 */
	public void drawText(Canvas canvas, float x, float y, final String text, String fontName, int color, float fontSize, boolean bold, boolean italic) {
		D.i("()");
		
		D.w("text="+text);
		D.w("italic="+italic);
		D.w("fontName="+fontName);
		FontInfo fi = this.getFontInfo(fontName);
		D.w("fi="+fi);
		Paint shapePaint = new Paint();
		shapePaint.setTextSize(fontSize);
		shapePaint.setColor(color);
		shapePaint.setAntiAlias(true);
		int style = Typeface.NORMAL;
		if (bold) {
			style=Typeface.BOLD;
		}
		if (italic) {
			style=Typeface.ITALIC;
		}
		if (bold && italic) {
			style=Typeface.BOLD_ITALIC;
		}
		Typeface tf = fi!=null ? fi.getTypeface(style) : null;
		if (tf!=null) {
			shapePaint.setTypeface(tf);
		} else {
			iec.ie.msg(this.t(R.string.Invalid_font_file));
		}
		
		Paint.FontMetrics fm = shapePaint.getFontMetrics();
		
		float lineHeight = fm.bottom-fm.top;
		D.w("lineHeight="+lineHeight);
		String[] lines = text.split("\n");

		int i=0;
		for (String s : lines) {
			D.w("line="+s);
			this.drawLine(fm, shapePaint, canvas, x, y+i*lineHeight, s);
			i++;
		}
	}

	public FontInfo getFontInfo(String key) {
		ArrayList<FontInfo> l = iec.activity.fontInfos;
		for (FontInfo fi : l) {
			if (fi.name.equals(key))
				return fi;
		}
		return null;
	}

	public void drawLine(Paint.FontMetrics fm, Paint shapePaint, Canvas canvas, float x, float y, String text) {
		D.i("()");
	    // fm.top is negative, so subtracting it moves the baseline down and y becomes the line's
	    // top: with top -30, the baseline is at y+30.
	    canvas.drawText(text, x, y - fm.top, shapePaint);
	}

}
