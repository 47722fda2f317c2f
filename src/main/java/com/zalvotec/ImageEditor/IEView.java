/*
 * Sits between the UI thread and the IEThread worker. Most editing requests are packed into
 * positional Object[] messages and queued on the worker's threadHandler by sendMsgToThread. These
 * include refresh, zoom, layer changes, undo and redo, save and actions. Some getters and
 * coordinate conversions call ie directly on the caller's thread instead. The worker reports back
 * through the Handler built in the constructor, which turns MSG_ codes into progress callbacks,
 * layer events on ie.event, surface invalidation and calls into the activity. Refreshes requested
 * while progress or drawing is ongoing are held in flags and replayed by onEndProgress, and static
 * helpers at the end map overlay codes, names and list indices to each other and to PorterDuff
 * modes.
 */
package com.zalvotec.ImageEditor;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;

import com.zalvotec.BitmapEditor.Overlay;
import com.zalvotec.ImageEditor.commands.Command;
import com.zalvotec.ImageEditor.tool.Tool;
import com.zalvotec.classes.java.awt.image.BufferedImage;
import com.zalvotec.debug.D;

import java.util.ArrayList;
import java.util.Arrays;

//VIEW PLATFORM DEPENDANT
public class IEView {
	
	/**
	 * Codes the worker posts to handler; handleMessage casts msg.obj to Object[] for every
	 * message, so obj must be an Object[] or null.
	 */
	public final static int MSG_onStartProgress=1;
	public final static int MSG_onProgress=2;
	public final static int MSG_onEndProgress=3;
	public final static int MSG_onStartLongProgress=4;
	public final static int MSG_onEndLongProgress=5;
	public final static int MSG_onAddLayer=6;
	public final static int MSG_onDeleteLayer=7;
	public final static int MSG_onSwapLayer=8;
	public final static int MSG_onZoom=9;
	public final static int MSG_invalidate=10;
	public final static int MSG_onLayerBitmapChanged=11;
	public final static int MSG_onLayerFocusChanged=12;
	public final static int MSG_deleteIE=13;
	public final static int MSG_onInfoChanged=14;
	public final static int MSG_runFunction=15;
	
	public IEViewEvents event;
	public IEThread ie=null;
	public IESurfaceView iesv=null;
	public ImageEditor_Activity activity;
	/**
	 * Set by onStartProgress and cleared by onEndProgress; while true, refresh and
	 * refreshLastAction only record a flag instead of queueing.
	 */
	boolean ongoingProgress=false;
	/**
	 * While true, refresh requests are deferred, and sendMsgToThread drops MSG_refresh unless the
	 * activity is in static view mode.
	 */
	boolean ongoingDrawing=false;
	boolean saved=false;
	boolean recycled=false;

	Handler handler;
	
	Thread workthread;
	
	public boolean longProcessRunning=false;
	
	int screenW=0;
	int screenH=0;
	
	/**
	 * Deferred-refresh state replayed by onEndProgress; only the most recent deferred RedrawState
	 * is kept, so earlier ones are overwritten.
	 */
	boolean refreshOnEndProcess=false;
	boolean redoLastActionOnEndProcess=false;
	IEThread.RedrawState refreshOnEndProcessRedrawState=null;
	public IEView(final Context context, AttributeSet attrs, 
			String filePath, 
			final ImageEditor_Activity activity)
	{
		D.i("() this="+this);
		this.activity=activity;
		
		iesv=new IESurfaceView(context, attrs, this);
		screenW=iesv.getWidth();
		screenH=iesv.getHeight();
		D.w("screenW="+screenW);
		D.w("screenH="+screenH);
		
		// Handler() binds to the Looper of the constructing thread, so IEView must be built on a
		// looper thread and every callback below runs on it.
		handler=new Handler() 
		{
			@Override public void handleMessage(Message msg) {
				Object[] prm=(Object[])msg.obj;

				if (msg.what==MSG_onStartProgress)	
					onStartProgress((String)prm[0],(Integer)prm[1]);

				if (msg.what==MSG_onEndProgress)	
					onEndProgress();

				if (msg.what==MSG_onStartLongProgress)	
					onStartLongProgress();

				if (msg.what==MSG_onEndLongProgress)	
					onEndLongProgress();

				// Layer, zoom and info events are skipped, not queued, while the worker or its
				// listener is not set.
				if (ie!=null && ie.event!=null) 
				{
					if (msg.what==MSG_onAddLayer)
						ie.event.onAddLayer((IELayer)prm[0]);
					
					if (msg.what==MSG_onDeleteLayer)
						ie.event.onDeleteLayer((IELayer)prm[0]);
					
					if (msg.what==MSG_onSwapLayer)
						ie.event.onSwapLayer((IELayer)prm[0]);
					
					// The zoom value is read from ie.viewZoom when the message is handled; the
					// message itself carries none.
					if (msg.what==MSG_onZoom)
						ie.event.onZoom(ie.viewZoom);
					
					if (msg.what==MSG_onLayerBitmapChanged)
						ie.event.onLayerBitmapChanged((IELayer)prm[0]);
					
					if (msg.what==MSG_onLayerFocusChanged)
						ie.event.onLayerFocusChanged((IELayer)prm[0]);
					
					if (msg.what==MSG_onInfoChanged)
						ie.event.onInfoChanged();
						
				}
				if (msg.what==MSG_invalidate)
					invalidate();
				
				if (msg.what==MSG_deleteIE)
					deleteIE();
				
				if (msg.what==MSG_runFunction)
					runFunction((AnonymousFunction)prm[0], (Object[])prm[1]);
				
				super.handleMessage(msg);					
			}
		};

		// The worker receives the handler so it can post back, which is why the handler is built
		// first; the thread is started last, after all fields are assigned.
		ie=new IEThread(this, handler, filePath);
		ie.start();
	}
	
	
	/**
	 * Swaps in a new surface view and points the running worker's mSurfaceHolder at its holder, so
	 * drawing moves to the new view without restarting the thread.
	 */
	public void rebuidView(Context context){
		iesv=new IESurfaceView(context, null, this);
		ie.mSurfaceHolder=iesv.getHolder();
	}
	
	
	protected void deleteIE() {
		activity.deleteIE(this);
	}


	protected void runFunction(AnonymousFunction function, Object[] params) {
		function.function(params);
	}

	
	public void sendMsgToThread(int what) {
		sendMsgToThread(what, null);
	}
	/**
	 * Returns silently once recycle has cleared ie. If the worker has not yet created
	 * threadHandler, this spins until it appears or the counter runs out, then throws Error.
	 */
	public void sendMsgToThread(int what, Object[] prm) {
		if (ie==null)
			return;
		if (ie.threadHandler==null)
		{
			//wait until ie.threadHandler is no longer null
			for (int j=0; ie.threadHandler==null && j < Integer.MAX_VALUE; j++);
			if (ie.threadHandler==null)
				throw new Error("ie.threadHandler is null! ie.threadHandler"+ie.threadHandler);
		}
		//for these message kinds, pending messages of the same kind are replaced by this one
		if ((what==IEThread.MSG_redraw ||
			what==IEThread.MSG_onTouchEvent ||
			what==IEThread.MSG_refresh ||
			what==IEThread.MSG_setZoom
			) && ie.threadHandler.hasMessages(what)
			) 
			{
			// Removal happens before the drop checks below, so a refresh that is then dropped
			// still clears older pending refreshes, leaving none queued.
			ie.threadHandler.removeMessages(what); //remove messages from que
			}
		
		// Dropping a refresh during drawing applies only when the activity is not in static view
		// mode.
		if (!activity.staticView 
				&& what==IEThread.MSG_refresh
				&& ongoingDrawing
			) {
			D.w("! ongoingDrawing=true, message will NOT be sent");
		} 
		else 
		{
			if (!activity.staticView && what==IEThread.MSG_refresh
					&& ie.threadHandler.hasMessages(IEThread.MSG_setZoom)) { 
					//a pending zoom makes a fast redraw redundant, while a full redraw replaces the pending zoom
	
					IEThread.RedrawState rds=(IEThread.RedrawState)prm[0];
					// MSG_refresh senders must put a RedrawState in prm[0]. While a zoom is
					// pending, a fast refresh is discarded, but a full one is sent and cancels the
					// pending zoom.
					if (rds.fastRender) {
						D.w("! hasMessages(IEThread.MSG_setZoom)=true, message will NOT be sent");
						return;
					}
					else {
						D.w("! a full rerender refresh was called, discard previous MSG_setZoom pending calls");
						ie.threadHandler.removeMessages(IEThread.MSG_setZoom);
					}
				}

			// The Object[] travels as obj and the worker unpacks it by position, so argument order
			// here must match the worker's reading order.
			Message msg=Message.obtain();
			msg.what=what;
			msg.obj=prm;
			ie.threadHandler.sendMessage(msg);
		}
	}


	/**
	 * Only queues the request; function travels in the parameter array and is not called here.
	 */
	public void zoomToFit(boolean refresh, boolean noZoomIfVisible, boolean withPadding, AnonymousFunction function) {
		D.i("(refresh="+refresh+", noZoomIfVisible="+noZoomIfVisible+", withPadding="+withPadding+")");
		

		sendMsgToThread(IEThread.MSG_zoomToFit, 
				new Object[]
						{refresh, noZoomIfVisible, withPadding, function}
				);

	}
	
	public void changeTool(Tool tool) {
		D.i("()");
		ie.changeTool(tool);
	}
	/**
	 * Defaults to a fast render.
	 */
	public void refreshLastAction() {
		D.i("()");
		refreshLastAction(true);
	}
	/**
	 * When busy, only a flag is stored; onEndProgress replays it with fastRender chosen by the
	 * static-view mode, not by this argument.
	 */
	public void refreshLastAction(boolean fastRender) {
		D.i("()");
		if (!ongoingDrawing && !ongoingProgress)
			refresh(true, fastRender);
		else {
			D.w("set redoLastActionOnEndProcess=true");
			redoLastActionOnEndProcess=true;
		}
	}
	public void refresh(boolean redoLastCommand) {
		refresh(redoLastCommand, true);
	}
	public void refresh(boolean redoLastCommand, boolean fastRender) {
		refresh(redoLastCommand, fastRender, null);
	}
	/**
	 * Builds a RedrawState that also records ie.currentTool via setToolState.
	 */
	public void refresh(boolean redoLastCommand, boolean fastRender, AnonymousFunction function) {
		refresh(new IEThread.RedrawState(redoLastCommand, fastRender, function).setToolState(ie.currentTool));
	}
	public void refresh() {
		refresh(new IEThread.RedrawState());
	}
	/**
	 * Every refresh overload ends here, so this is the single place where a refresh is either
	 * queued or deferred until onEndProgress.
	 */
	public void refresh(IEThread.RedrawState redrawState) {
		if (!ongoingDrawing && !ongoingProgress)
			sendMsgToThread(IEThread.MSG_refresh, 
				new Object[]
				{redrawState}
				);
		else {
			D.w("set refreshOnEndProcess=true");
			refreshOnEndProcess=true;
			refreshOnEndProcessRedrawState=redrawState;
		}
	}
	public void deleteLayer(IELayer layer) {
		D.i("("+layer+")");
		sendMsgToThread(IEThread.MSG_deleteLayer,
			new Object[] 
			{layer}
		);
	}
	
	public void fullRefresh() {
		D.i("()");
		sendMsgToThread(IEThread.MSG_fullRefresh,
			new Object[] 
			{}
		);
	}
	
	/**
	 * hasMoreUndo is checked on the calling thread when queueing; the worker performs the undo
	 * later.
	 */
	public void undo(int fromIndex, boolean showMessage) {
		D.i("()");
		
		if (ie.hasMoreUndo())
		sendMsgToThread(IEThread.MSG_undo, 
				new Object[] {fromIndex, showMessage}
				);
		else
			ie.msg("No more undo available");
	}
	
	public void redo() {
		D.i("()");
		
		if (ie.hasMoreRedo())
		sendMsgToThread(IEThread.MSG_redo, 
				new Object[] {}
				);
		else
			ie.msg("No more redo available");
	}

	/**
	 * MSG_setZoom is coalesced: a newer zoom replaces any pending one, and fast redraws are skipped
	 * while a zoom is pending.
	 */
	public void setZoom(float zoom, boolean fastRender) {

		sendMsgToThread(IEThread.MSG_setZoom, 
				new Object[]
				{zoom, fastRender}
				);
	}
	
	/**
	 * MSG_setZoomTo is not coalesced, so every zoom-to-point request is processed.
	 */
	public void setZoomTo(float zoom, boolean fastRender, float x, float y) {
		D.i("("+zoom+")");
		D.w("fastRender="+fastRender);

		sendMsgToThread(IEThread.MSG_setZoomTo, 
				new Object[]
				{zoom, fastRender, x, y}
				);
	}
	
	
	/**
	 * Defaults: full opacity, overlay code 0, no resize to canvas, no name.
	 */
	public void addLayer(BufferedImage bmp2, boolean belowCurrent, int posX, int posY) {
		addLayer(bmp2, belowCurrent, posX, posY, 1f, 0, false, null);
	}
	public void addLayer(BufferedImage bmp2, boolean belowCurrent, int posX, int posY, float opacity, int overlay, boolean resizeToCanvas, String name) {
		D.i("(BufferedImage bitmap, boolean newImage, int x, int y)");

		sendMsgToThread(IEThread.MSG_addLayer, 
				new Object[]
				{bmp2, belowCurrent, posX, posY, opacity, overlay, resizeToCanvas, name}
				);
	}

	public void addLayerFromFile(String filePath, boolean belowCurrent, boolean resizeToCanvas, String name, AnonymousFunction event) {
		D.i("(filePath, event)");

		sendMsgToThread(IEThread.MSG_addLayerFromFile, 
				new Object[]
				{filePath, belowCurrent, resizeToCanvas, name, event}
				);
	}
	
	public void bringToFront(IELayer layer) {
		D.i("("+layer+")");
		sendMsgToThread(IEThread.MSG_bringToFront, 
				new Object[]
				{layer}
				);
	}
	public void bringForward(IELayer layer) {
		D.i("("+layer+")");
		sendMsgToThread(IEThread.MSG_bringForward, 
				new Object[]
				{layer}
				);
	}

	public void sendBackward(IELayer layer) {
		D.i("("+layer+")");
		sendMsgToThread(IEThread.MSG_sendBackward, 
				new Object[]
				{layer}
				);
	}

	public void sendToBack(IELayer layer) {
		D.i("("+layer+")");
		sendMsgToThread(IEThread.MSG_sendToBack, 
				new Object[]
				{layer}
				);
	}

	
	public void doAction(Tool tool, String code, boolean fastRender, Object[] prm) {
		sendMsgToThread(IEThread.MSG_doAction, 
				new Object[]
				{tool, code, fastRender, prm}
				);
	}
	
	public void save(String filePath, String fileType, AnonymousFunction event) {
		sendMsgToThread(IEThread.MSG_save, 
				new Object[]
				{filePath, fileType, event}
				);
	}

	public void runActions(ArrayList<Command> actions) {
		sendMsgToThread(IEThread.MSG_runActions, 
				new Object[]
				{actions}
				);
	}
	
	public void setAsWallpaper() {
		sendMsgToThread(IEThread.MSG_setAsWallpaper, 
				new Object[]
				{}
				);
		
	}


	/**
	 * Uses MSG_refreshJustTool rather than MSG_refresh, so the drop and coalescing rules for redraws do not apply.
	 */
	public void refreshJustTool() {
		IEThread.RedrawState rds=new IEThread.RedrawState().setToolState(ie.currentTool) ;
		sendMsgToThread(IEThread.MSG_refreshJustTool, 
				new Object[]
				{rds}
				);
	}

	/**
	 * Reads the worker's field directly on the calling thread, without a message.
	 */
	public IELayer getCurrLayer() {
		return ie.currLayer;
	}
	//get array with 1 element if a layer is selected
	//or the visible, non-deleted layers if the canvas is selected (if no layer is selected)
	public IELayer[] getCurrLayers()
	{
		IELayer currentLayers[];
		if (ie.currLayer!=null) //if a single layer is selected
		{
			currentLayers=new IELayer[]{ie.currLayer};
		}
		else //if the whole canvas is selected, then use only visible layers
		{	
			// Only the filled slots are returned. Example: with 3 layers and the middle one
			// hidden, the result is {L0, L2}.
			currentLayers=new IELayer[ie.layers.size()];
			
			// a counts the filled slots.
			int a=0;
			for (IELayer layer : ie.layers) //for each layer
				if (!layer.deleted && layer.isVisible()) //for visible non-deleted layers
				{
					currentLayers[a]=layer;
					a++;
				}
			// Trims to the filled count; with no layers, or none visible, the result is an empty
			// array.
			currentLayers=Arrays.copyOf(currentLayers, a);
		}
		
		return currentLayers;
	}
	
	public boolean isCanvasSelected() {
		return ie.currLayer==null;
	}


	public void addCommand(Command command) {
		ie.addCommand(command);
	}


	public void printCommandHistory() {
		ie.printUndoList();
	}


	/**
	 * Has no effect once recycle has cleared ie.
	 */
	public void updateLastCommand(Object... objects) {
		if (ie!=null)
			ie.updateLastCommand(objects);
	}
	


	/*CALL BACK HANDLERS*/
	public void onStartProgress(String statusText, int maxProgress) {
		// Set before notifying the activity, so any refresh triggered from that callback is
		// already deferred.
		ongoingProgress=true;
		activity.onStartProgress(statusText, maxProgress);


	}
    
	public void onEndProgress() {
		// Cleared before replaying, so the replayed refreshes below are queued instead of being
		// deferred again.
		ongoingProgress=false;
		activity.onEndProgress();
		
		if (refreshOnEndProcess) {
			D.w("#Doing refreshOnEndProcess#");
			refreshOnEndProcess=false;
			refresh(refreshOnEndProcessRedrawState);
		}
		// If both flags were set, two redraws are sent. MSG_refresh is coalesced, so the second
		// replaces the first if it is still pending.
		if (redoLastActionOnEndProcess) {
			D.w("#Doing redoLastActionOnEndProcess#");
			redoLastActionOnEndProcess=false;
			boolean fastRender=true;
			// The replay uses a full render unless the activity is in static view mode, whatever
			// the deferred call asked for.
			if (!activity.staticView) {
				D.w("Making fastRender: false");
				fastRender=false;
			}
			refresh(true, fastRender);
		}
	}
	public void onStartLongProgress() {
		D.i("");
		// Long processes are only reflected by redrawing the surface at their start and end.
		iesv.invalidate();
	}
	public void onEndLongProgress() {
		D.i("");
		iesv.invalidate();
	}

	/**
	 * Coordinate helpers run the worker's methods synchronously on the caller's thread.
	 */
	public float snapX(float x) {
		return ie.snapX(x);
	}
	public float snapY(float y) {
		return ie.snapY(y);
	}
	public float getScreenX(float x) {
		return ie.getScreenX(x);
	}
	public float getScreenY(float y) {
		return ie.getScreenY(y);
	}
	public float getX(float x) {
		return ie.getX(x);
	}
	public float getY(float y) {
		return ie.getY(y);
	}
	
	public float getLayerX(float x) {
		return ie.getLayerX(x);
	}
	

	public float getLayerY(float y) {
		return ie.getLayerY(y);
	}


	public float getOriginalRadius(int radius) {
		return ie.getOriginalRadius(radius);
	}
	
	public int getCanvasWidth() {
		return ie.cCanvasWidth;
	}
	
	public int getCanvasHeight() {
		return ie.cCanvasHeight;
	}

	public float getZoom() {
		return ie.getZoom();
	}
	
	public IELayer getLayer(PointF pos) {
		return ie.getLayer(pos);
	}

	public PointF getImagePosition(PointF pos) {
		return ie.getImagePosition(pos);
	}



	/**
	 * The selection changes immediately on the calling thread; only the redraw is queued, without
	 * redoing the last command and with a fast render.
	 */
	public void selectLayer(int new_selected_layer_id, boolean add_to_selection) {
		ie.selectLayer(new_selected_layer_id, add_to_selection, false);
		refresh(false);
	}
	
	public void selectCanvas(boolean refresh) { //n.b: add_to_selection will always be false
		D.i("");
		// -1 is passed as the layer id to select the canvas rather than a layer.
		ie.selectLayer(-1, false, false);
		if (refresh)
			refresh(false);
	}

	public void scrollBy(float scrollByX, float scrollByY) {
		ie.scrollBy(scrollByX, scrollByY);
	}
	
	
	/**
	 * Recycles the worker's resources, interrupts it and drops the references. After this,
	 * sendMsgToThread and updateLastCommand return without effect.
	 */
	public void recycle() {
		if (ie!=null) {
			ie.recycle();
			
			//stop the thread
			ie.interrupt(); 
			ie=null;
		}
		
		if (handler!=null)
			handler=null;
	}


	public void clearBuffers(boolean remove_buffers_with_no_effect_on_image) {
		D.i("");
		// Works on the set from getCurrLayers: the selected layer, or every visible non-deleted
		// layer when the canvas is selected.
		IELayer currentLayers[]=getCurrLayers(); 

		for (IELayer layer : currentLayers) //for each layer
		{
			try {
				layer.clearBuffer(remove_buffers_with_no_effect_on_image);
			} catch (Throwable e){
				// A failing layer is passed to ie.handleProcessError and the loop goes on with the
				// next one.
				ie.handleProcessError(e);
			}
		}
	}
	
	public void clearAllBuffers() {
		D.i("");
		
		// Uses the same layer set and per-layer error handling as clearBuffers.
		IELayer currentLayers[]=getCurrLayers(); 

		for (IELayer layer : currentLayers) //for each layer
			try {
				layer.recycleAllBuffers();
			} catch (Throwable e){
				ie.handleProcessError(e);
			}
	}
	
	//Mode,int related functions
	
	static public PorterDuff.Mode getOverlayMode(int overlay){
		// Code 0 ("Overlay") and any code outside 2..16 fall through to SRC_OVER, so 0 draws the
		// same as 15.
		PorterDuff.Mode mode;
		if (overlay==2)
			mode=PorterDuff.Mode.DARKEN;
		else if (overlay==3)
			mode=PorterDuff.Mode.DST;
		else if (overlay==4)
			mode=PorterDuff.Mode.DST_ATOP;
		else if (overlay==5)
			mode=PorterDuff.Mode.DST_IN;
		else if (overlay==6)
			mode=PorterDuff.Mode.DST_OUT;
		else if (overlay==7)
			mode=PorterDuff.Mode.DST_OVER;
		else if (overlay==8)
			mode=PorterDuff.Mode.LIGHTEN;
		else if (overlay==9)
			mode=PorterDuff.Mode.MULTIPLY;
		else if (overlay==10)
			mode=PorterDuff.Mode.SCREEN;
		else if (overlay==11)
			mode=PorterDuff.Mode.SRC;
		else if (overlay==12)
			mode=PorterDuff.Mode.SRC_ATOP;
		else if (overlay==13)
			mode=PorterDuff.Mode.SRC_IN;
		else if (overlay==14)
			mode=PorterDuff.Mode.SRC_OUT;
		else if (overlay==15)
			mode=PorterDuff.Mode.SRC_OVER;
		else if (overlay==16)
			mode=PorterDuff.Mode.XOR;
		else
			mode=PorterDuff.Mode.SRC_OVER;
		
		return mode;
	}
	static public int[] getOverlays(){
		// Parallel to getOverlaysNames: entry i here is the code for name i, both arrays hold 16
		// entries and must keep the same order; code 1 is not listed.
		int overlays[]=new int[]{
				0, //Overlay
				2, //Darken
				3, //Background
				4, //Background atop
				5, //Background in
				6, //Background out
				7, //Background over
				8, //Lighten
				9, //Multiply
				10, //Screen
				11, //Layer
				12, //Layer atop
				13, //Layer in
				14, //Layer out
				15, //Layer over
				16, //Xor
		};
		return overlays;
	}
	static public String[] getOverlaysNames(){
		String names[]=new String[]{
				"Overlay",
				"Darken",
				"Background",
				"Background atop",
				"Background in",
				"Background out",
				"Background over",
				"Lighten",
				"Multiply",
				"Screen",
				"Layer",
				"Layer atop",
				"Layer in",
				"Layer out",
				"Layer over",
				"Xor",
		};
		return names;
	}
	//General and convenience functions
	static public int getOverlay(String overlayName){
		// Example: "Multiply" matches index 8, so this returns code 9, which getOverlayMode maps
		// to MULTIPLY; an unknown name returns 0.
		int[] overlays=getOverlays();
		String[] overlaysNames=getOverlaysNames();
		
		for (int a=0; a<overlaysNames.length; a++)
			if (overlaysNames[a].equals(overlayName))
				return overlays[a];
		
		return 0;
	}
	static public int getOverlay(int overlayIndex){
		int overlays[]=getOverlays();
		// An index past the end yields 0, the "Overlay" code.
		if (overlayIndex<overlays.length)
			return overlays[overlayIndex];
		else
			return 0;
		
	}
	static public int getOverlayIndex(int overlay){
		int[] overlays=getOverlays();
		for (int a=0; a<overlays.length; a++)
			if (overlays[a]==overlay)
				return a;
		
		// -1 marks a code not in the table, unlike getOverlay, which falls back to 0.
		return -1;
	}
	static public Overlay getOverlayCompozite(int overlayIndex, float opacity, ProgressEvents events) {
		// Each call builds a new Overlay, passing opacity, the index and events straight to its
		// constructor.
		return new Overlay(opacity, overlayIndex, events);
	}

	public void invalidate() {
		if (iesv!=null)
			iesv.invalidate();
	}

	public void setVisibility(int visibility) {
		if (iesv!=null)
			iesv.setVisibility(visibility);
	}

	public Context getContext() {
		// The owning activity serves as the Context.
		return activity;
	}
}
