/*
 * Holds one image layer of an editor: its pixels, its position on the canvas, its opacity, its
 * selection state and a cache of bitmaps rendered for display. Editing goes through
 * getBitmap(true) or backupOriginal, which keep an untouched copy in origBmp before setBitmap
 * swaps in new pixels, and undoAllCommands brings that copy back. getRenderedBitmap builds the
 * on-screen bitmap for a source region at a zoom. It reuses renderBmp when region and zoom match,
 * pads it with freshly scaled strips when only the region moved, or stretches a snapshot taken
 * when a fast zoom began. The render* fields describe what renderBmp currently shows and must
 * change together with it. The recycle methods free the cached buffers, the working bitmap and the
 * backup in widening tiers.
 */
package com.zalvotec.ImageEditor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.zalvotec.classes.java.awt.image.BufferedImage;
import com.zalvotec.debug.D;

import java.io.IOException;

public class Layer
{
	static private String TAG = "Layer";

	private BufferedImage bmp;
	private Bitmap startzoomBmp = null; // For scale animations

	public	String name = "";
	public	int x = 0; // position on canvas
	public	int y = 0;
	public	int order = 0;
	public	boolean selected = false;
	public	boolean deleted = false;
	
	public	IEThread ie = null;
	
	public	int width = 0;
	public	int height = 0;
	
	Paint replacePaint = new Paint(); // draws with SRC transfer mode, replacing destination pixels
	
	public float alpha = 1; // opacity
	public int overlay = 0;
	public int backgroundColor;
    
	private Bitmap renderBmp = null; // last rendered region of the layer, for display
	private int renderSrcX = 0; // the last displayed left x coord of bitmap region on layer
	private int renderSrcY = 0; // the last displayed top coord of bitmap region on layer
	private int renderSrcW = 0; // the width of the rendered region on layer
	private int renderSrcH = 0;
	private int renderDstW = 0; // the width of the rendered bitmap, at the moment of display
	private int renderDstH = 0;
	private int zoomSrcX = 0; // left x coord of the region on layer when the fast zoom started
	private int zoomSrcY = 0; // top coord of the region on layer when the fast zoom started
	private int zoomSrcW = 0; // the width of the region on layer when the fast zoom started
	private int zoomSrcH = 0;
	float renderZoom = 1; // Zoom factor, for comparisson with target zoom (if equal, rerender can be avoided)
	/**
	 * Zoom at which startzoomBmp was rendered, used as the base for stretching it during a fast
	 * zoom.
	 */
	float zoomZoom = 1;
	/**
	 * Zoom of the last full (non-fast) render, so a full request after a fast zoom still
	 * re-renders even when renderZoom already matches.
	 */
	float fullRenderZoom = 1;
	
	public BufferedImage bmp_noEffect; 	// rendered bitmap, without effect
	public BufferedImage origBmp; 				// original bitmap, without commands

	public BufferedImage bmp_withEffect; 		// a bitmap with an effect applied
	
	public LayerEvents event; 					// callback

	/**
	 * Progress callback passed to new BufferedImage copies and driven by backupOriginal.
	 */
	ProgressEvents pEvent;

	/**
	 * Each of these three getters returns 0 while no render bitmap exists, so a buffer zoom of 0
	 * means nothing is cached.
	 */
	public int getBufferX() { if(renderBmp == null) return 0; return renderSrcX; }
	public int getBufferY() { if(renderBmp == null) return 0; return renderSrcY; }
	public float getBufferZoom() { if(renderBmp == null) return 0; return renderZoom; }
	
	// If no renderBmp, return bmp copy without commands
	public BufferedImage getBufferWithNoEffect() throws IOException
	{
		// Built lazily: from the cached display region if one exists, otherwise from the whole
		// layer. In the second case the render fields are reset so they describe the full image at
		// zoom 1.
		if(bmp_noEffect == null)
			if(renderBmp != null)
			{
				D.w("creating bmp_noEffect from renderBmp: " + renderBmp.getWidth() + " x " + renderBmp.getHeight());
				bmp_noEffect = new BufferedImage(renderBmp, pEvent);
			}
			else
			{
				D.e("!!!!! creating bmp_noEffect from bmp");
				bmp_noEffect = new BufferedImage(bmp, pEvent);
				renderZoom = 1;
				renderSrcX = 0;
				renderSrcY = 0;
				renderSrcW = bmp.getWidth();
				renderSrcH = bmp.getHeight();
			}
		else
			D.w("bmp_noEffect exists: " + bmp_noEffect.getWidth() + " x " + bmp_noEffect.getHeight());

		D.w("bmp_noEffect.width=" + bmp_noEffect.getWidth());
		D.w("bmp_noEffect.height=" + bmp_noEffect.getHeight());
		D.w("renderZoom=" + renderZoom);
		return bmp_noEffect;
	}
	
	public Bitmap getBuffer() throws IOException
	{
		// With nothing rendered yet, the full layer bitmap serves as the buffer, and the render
		// fields are set to the full image at zoom 1 so later getRenderedBitmap calls compare
		// against that.
		if(renderBmp == null)
		{
			D.e(">> creating renderBmp from bmp");
			renderBmp = bmp.getBitmap();
			renderZoom = 1;
			renderSrcX = 0;
			renderSrcY = 0;
			renderSrcW = bmp.getWidth();
			renderSrcH = bmp.getHeight();
		}
		return renderBmp;
	}

	// Replaces the buffer with effect; the render bitmap follows it if one exists
	public void setBuffer(BufferedImage bi) throws IOException 
	{
		// The previous effect buffer is recycled only when a different object replaces it, so
		// passing the current one again is harmless.
		if(bmp_withEffect != bi)
		{
			if(bmp_withEffect != null) { bmp_withEffect.recycle(); bmp_withEffect = null; }
			bmp_withEffect = bi;
		}
		
		// Only an existing render bitmap is swapped for the effect bitmap. The render fields are
		// left unchanged, so they stay correct only if bi covers the same region and zoom.
		if(renderBmp != null)
		{
			renderBmp.recycle();
			renderBmp = bmp_withEffect.getBitmap();
		}
	}
	
	public void clearBuffer() throws IOException
	{
		if(renderBmp != null) { renderBmp.recycle(); renderBmp = null; }

		// In static-view mode the display falls back to the unaffected pixels kept in
		// bmp_noEffect, which is then freed. Otherwise renderBmp stays null until getBuffer or
		// getRenderedBitmap rebuilds it.
		if(ie.iec.activity.staticView && bmp_noEffect != null)
		{
			renderBmp = bmp_noEffect.getBitmap();
			bmp_noEffect.recycle();
			bmp_noEffect = null;
		}
	}
	
	public Layer(int aX, int aY, float aAlpha, int aOverlay, int aOrder, String aName, int aColor, BufferedImage aBitmap, ProgressEvents aPEvent, LayerEvents aEvent, IEThread aIE)
	{
		D.i("(" + aColor + ", " + aBitmap + "," + aPEvent + ")");
		
		// SRC mode makes drawn pixels, alpha included, overwrite the destination instead of
		// blending with it.
		replacePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
		
		if(aBitmap == null)
			throw new IllegalArgumentException("Layer can not be created from null bitmap!");
		pEvent = aPEvent;
		
		x = aX;
		y = aY;
		alpha = aAlpha;
		overlay = aOverlay;
		name = aName;
		order = aOrder;
		backgroundColor = aColor;
		bmp = aBitmap;
		width = bmp.getWidth();
		height = bmp.getHeight();
		event = aEvent;
		ie = aIE;
		
		// Listeners are told once at construction, the same way setBitmap tells them later.
		if(event != null) event.onBitmapChanged();
	}
	
	public void setEvents(LayerEvents pEvents)
	{
		event = pEvents;
		// Gives the callback a back-reference to this layer; pEvents must not be null.
		event.caller = this;
	}
	
	public void undoAllCommands() throws IOException
	{
        // recycleAllButOrig moves bmp into origBmp when no backup exists, so origBmp then holds
        // either the backup or the current pixels. Clearing it afterwards lets the next edit take
        // a fresh backup. The position is reset to the origin.
        recycleAllButOrig();

		bmp = origBmp;
		width = bmp.getWidth();
		height = bmp.getHeight();
		origBmp = null;
		x = 0;
		y = 0;
	}
	
	public BufferedImage getBitmap(boolean forEdit) throws IOException
	{
		// Backing up before handing the bitmap out lets the caller edit it in place and pass the
		// same object to setBitmap.
		if(forEdit) backupOriginal();
		
		return getBitmap();
	}
	
	public BufferedImage getBitmap()
	{
		return bmp;
	}

	public BufferedImage getBitmapWithEffect()
	{
		D.i("() bmp_withEffect=" + bmp_withEffect);
		if(bmp_withEffect != null) return bmp_withEffect;
		else return bmp;
	}
	
	public void setBitmap(BufferedImage aBmp) throws IOException
	{
		if(aBmp == null)
			throw new IllegalArgumentException("can not set Null bitmap!");
		
		// True when the caller edited the current bitmap in place rather than supplying a new one.
		boolean isOriginal = (aBmp == bmp);

		// Without a backup, an in-place edit is refused because the original pixels are already
		// gone. A new bitmap instead turns the current one into the backup. Example: the first
		// setBitmap(A) moves bmp to origBmp, and a later setBitmap(B) recycles A.
		if(origBmp == null)
		{
			if(isOriginal)
				throw new IllegalArgumentException("No original backed up! Use getBitmap(true)!");
			
			if(bmp != null)
			{
				origBmp = bmp;
				bmp = null;
				origBmp.getBuffer().useVM();
			}
		}
		
		// A different bitmap replaces one that is not the backup, so the old one is freed.
		if(!isOriginal) { if(bmp != null) { bmp.recycle(); bmp = null; } }
		
		// Every cache was rendered from the old pixels and is dropped.
		recycleAllBuffers();
		bmp = aBmp;
		width = bmp.getWidth();
		height = bmp.getHeight();
		
		if(event != null) event.onBitmapChanged();
	}

	/** Selects or deselects the layer, notifying on change. */
	public void setSelected(boolean value)
	{
		if(selected != value)
		{
			selected = value;
			if(event != null) event.onFocusChanged();
		}
	}
	
	public int getW() { return width; }
	
	public int getH() { return height; }
	
	public void delete() throws IOException
	{
		D.i("()");
		// Frees the caches but keeps bmp, calling useVM on its buffer rather than recycling it.
		deleted = true;
		
		recycleAllBuffers();
		if(bmp != null)
			bmp.getBuffer().useVM();
	}
	
	/** Gets/draws the requested pixels at a given zoom on a given layer. */
	public Bitmap getRenderedBitmap(int srcX, int srcY, int srcW, int srcH, float zoom, int dstW, int dstH, float scaledPanX, float scaledPanY, boolean fastRender) throws IOException
	{
		// All sizes and the zoom must be positive, since they feed bitmap sizes and divisions
		// below.
		if(dstW <= 0)
			throw new IllegalArgumentException("Invalid dstW");
		if(dstH <= 0)
			throw new IllegalArgumentException("Invalid dstH");
		if(srcW <= 0)
			throw new IllegalArgumentException("Invalid srcW");
		if(srcH <= 0)
			throw new IllegalArgumentException("Invalid srcH");
		if(zoom <= 0)
			throw new IllegalArgumentException("Invalid zoom");
		
		D.i("(srcX=" + srcX + ", srcY=" + srcY + ", srcW=" + srcW + ", srcH=" + srcH
				+ ", zoom=" + zoom + ", dstW=" + dstW + ", dstH=" + dstH + ", offsetX=" + scaledPanX + ", offsetY=" + scaledPanY + ", fastRender=" + fastRender + ")");
		
		D.w("(renderSrcX=" + renderSrcX + ", renderSrcY=" + renderSrcY + ", renderSrcW=" + renderSrcW + ", renderSrcH=" + renderSrcH + ", renderZoom=" + renderZoom + ", renderDstW=" + renderDstW + ", renderDstH=" + renderDstH + ")");

		D.w("(zoomSrcX=" + zoomSrcX + ", zoomSrcY=" + zoomSrcY + ", zoomZoom=" + zoomZoom + ")");
				
		D.w("renderBmp=" + renderBmp);
		if(renderBmp != null) D.w("size= " + renderBmp.getWidth() + " x " + renderBmp.getHeight());

		// ------------------------------------ update bitmap for rendering -------------------------------/
		boolean cropChanged = !(renderSrcX == srcX && renderSrcY == srcY && renderSrcW == srcW && renderSrcH == srcH);
		// Together with cropChanged above, this decides reuse. A full request also counts as a
		// zoom change when fullRenderZoom differs, so a fast zoom that ends at zoom 2 (renderZoom
		// 2, fullRenderZoom 1) is rendered properly.
		boolean zoomChanged = !(renderZoom == zoom && (fastRender || fullRenderZoom == zoom));

		Bitmap finalBitmap; // bitmap to be returned

		int w = 0;
		int h = 0;
     	int sx = 0;
     	int sy = 0;

		// -----------------------PARTIAL RE-RENDER (FOR FAST OR FULL PAN AND PADDING) ---------------/
		
     	// Re-render unless a fast render was requested and the pre-rendered bitmap still matches
        if(renderBmp == null || !fastRender || cropChanged || zoomChanged)
        {
          	// Layer was pre-rendered at the same zoom: reuse it and render only the uncovered edges
        	if(renderBmp != null && !zoomChanged)
        	{
        		// Same zoom but a different region: the old pixels are shifted into a new
        		// destination-sized bitmap and only the uncovered strips are scaled from the
        		// layer.
        		D.w("#partial re-render layer (for fast/full padding)#");

            	// first, recreate a new bitmap with padding
            	finalBitmap = Bitmap.createBitmap(dstW, dstH, Bitmap.Config.ARGB_8888);
            	Canvas canvas = new Canvas(finalBitmap);
            	
                // Screen offset of the old region in the new bitmap. Example: renderSrcX 100, srcX
                // 90, zoom 2 gives sx 20, which leaves a 20 px strip on the left to fill.
                sx = Math.round((renderSrcX - srcX) * zoom);
                sy = Math.round((renderSrcY - srcY) * zoom);
         	    // Black first, so any strip that is not filled later shows as black.
         	    canvas.drawColor(Color.BLACK);
            	canvas.drawBitmap(renderBmp, sx, sy, replacePaint);
            	
            	// then draw around edges
            	if(fastRender) return finalBitmap;

            	// With fastRender, the padded bitmap was already returned above and renderBmp and
            	// the render fields were left untouched, so only full renders reach the edge
            	// filling.
            	int oldRight = renderSrcX + renderSrcW;
            	int newRight = srcX + srcW;
            	int oldBottom = renderSrcY + renderSrcH;
            	int newBottom = srcY + srcH;
            	BufferedImage bmp2;

              	// Uses floor where sx uses round; it positions the top and bottom strips under the
              	// old region horizontally.
              	int midX = (int)Math.floor((renderSrcX - srcX) * zoom);
              	D.w("drawMidX=" + midX);
              	// The left and right strips span the full new height srcH, so they also cover the
              	// corners the top and bottom strips leave out.
              	if(renderSrcX > srcX)
            	{
            		D.w("#partial left#");
        			w = renderSrcX - srcX;
        			h = srcH;
        			int pw = (int)Math.ceil(w * zoom);
        			int ph = (int)Math.ceil(h * zoom);
        			bmp2 = getBitmap().scale(srcX, srcY, w, h, zoom, zoom, pw, ph, scaledPanX, scaledPanY);
            		canvas.drawBitmap(bmp2.getBitmap(), 0, 0, replacePaint);
                	bmp2.recycle();
            	}
              	// The right strip starts at the old right edge and is drawn flush with the
              	// destination's right side at dstW - pw.
              	if(oldRight < newRight)
            	{
            		D.w("#partial right#");
        			sx = oldRight;
        			sy = srcY;
        			w = newRight - oldRight;
        			h = srcH;
        			int pw = (int)Math.ceil(w * zoom);
        			int ph = (int)Math.ceil(h * zoom);
        			bmp2 = getBitmap().scale(sx, sy, w, h, zoom, zoom, pw, ph, scaledPanX, scaledPanY);
            		canvas.drawBitmap(bmp2.getBitmap(), dstW - pw, 0, replacePaint);
                	bmp2.recycle();
            	}
              	// The top strip spans only the old region's width, starting at the old left edge
              	// and drawn at midX.
              	if(renderSrcY > srcY)
            	{
            		D.w("#partial top#");
        			sx = renderSrcX;
        			sy = srcY;
        			w = renderSrcW;
        			h = renderSrcY - srcY;
        			int pw = (int)Math.ceil(w * zoom);
        			int ph = (int)Math.ceil(h * zoom);
        			bmp2 = getBitmap().scale(sx, sy, w, h, zoom, zoom, pw, ph, scaledPanX, scaledPanY);
            		canvas.drawBitmap(bmp2.getBitmap(), midX, 0, replacePaint);
                	bmp2.recycle();
            	}
            	// The bottom strip is drawn flush with the destination's bottom at dstH - ph.
            	if(oldBottom < newBottom)
            	{
            		D.w("#partial bottom#");
        			sx = renderSrcX;
        			sy = oldBottom;
        			w = renderSrcW;
        			h = newBottom - oldBottom;
        			int pw = (int)Math.ceil(w * zoom);
        			int ph = (int)Math.ceil(h * zoom);
        			bmp2 = getBitmap().scale(sx, sy, w, h, zoom, zoom, pw, ph, scaledPanX, scaledPanY);
            		canvas.drawBitmap(bmp2.getBitmap(), midX, dstH - ph, replacePaint);
                	bmp2.recycle();
            	}
                if(renderBmp != null)
                {
                    renderBmp.recycle();
                    renderBmp = null;
                }

            	// The unaffected copy matched the old region and is no longer valid.
            	if(bmp_noEffect != null)
            	{
            		bmp_noEffect.recycle();
            		bmp_noEffect = null;
            	}
            	// renderBmp becomes a mutable ARGB copy of the padded result, and the working
            	// bitmap is freed.
            	Bitmap tmp = finalBitmap.copy(Bitmap.Config.ARGB_8888, true);
            	if(finalBitmap != null)
            		finalBitmap.recycle();
            	renderBmp = tmp;
        	}
        	else if(renderBmp == null || !fastRender)
        	{
        		// Full render of the requested region at the requested zoom
        		D.w("#re-render layer (for full zoom+padding)#");
            	
                // Full render of the whole requested region straight to dstW x dstH. The
                // controller's ongoingDrawing flag is raised, and it is not cleared here.
                ie.iec.ongoingDrawing = true;
            	fullRenderZoom = zoom;
            	BufferedImage bmp2 = getBitmap().scale(srcX, srcY, srcW, srcH, zoom, zoom, dstW, dstH, scaledPanX, scaledPanY);
                if(renderBmp != null)
                {
                    renderBmp.recycle();
                    renderBmp = null;
                }
                // Any fast-zoom snapshot is discarded, so the next fast zoom starts from this new
                // render.
                if(startzoomBmp != null)
                {
                    startzoomBmp.recycle();
                    startzoomBmp = null;
                }
            	renderBmp = bmp2.getBitmap();
            	bmp2.recycle();
        	}
        	else
        	{
        		// Reached only with a cached bitmap, fastRender set and a changed zoom.
        		D.w("#zoom  layer (for fast zoom+padding)#");
            	// scale the bitmap kept at zoom start onto a new bitmap with padding
            	finalBitmap = Bitmap.createBitmap(dstW, dstH, Bitmap.Config.ARGB_8888);
            	Canvas canvas = new Canvas(finalBitmap);
            	
            	// On the first fast-zoom frame the current render becomes the snapshot, and its
            	// region and zoom are saved. Later frames keep stretching that snapshot rather
            	// than an already stretched image.
            	if(startzoomBmp == null)
            	{
                	startzoomBmp = renderBmp;
                	renderBmp = null;
                	
                	zoomZoom = renderZoom;
                	zoomSrcX = renderSrcX;
                	zoomSrcY = renderSrcY;
                	zoomSrcW = renderSrcW;
                	zoomSrcW = renderSrcW;
            	}
            	// Example: snapshot at zoom 1, now 1.5, gives dZoom 1.5, so a 400x300 snapshot is
            	// drawn as 600x450.
            	float dZoom = zoom / zoomZoom;
            	D.w("dZoom=" + dZoom);
            	// Offset of the snapshot including the pan. Example: zoomSrcX 50, srcX 40,
            	// scaledPanX 0, zoom 1.5 gives sx 15.
            	sx = Math.round((zoomSrcX - srcX - scaledPanX) * zoom);
            	sy = Math.round((zoomSrcY - srcY - scaledPanY) * zoom);
            	Rect src = new Rect(0, 0, startzoomBmp.getWidth(), startzoomBmp.getHeight());
            	Rect dst = new Rect(sx, sy, Math.round(startzoomBmp.getWidth() * dZoom) + sx, Math.round(startzoomBmp.getHeight() * dZoom) + sy);
         	    canvas.drawColor(Color.BLACK);
            	canvas.drawBitmap(startzoomBmp, src, dst, replacePaint);
                // After the first frame this frees the previous frame's stretched result.
                if(renderBmp != null)
                {
                    renderBmp.recycle();
                    renderBmp = null;
                }
            	Bitmap tmp2 = finalBitmap.copy(Bitmap.Config.ARGB_8888, true);
            	finalBitmap.recycle();
            	renderBmp = tmp2;
        	}
        }
        // Reached by every path except the fast partial return, including when nothing was
        // re-rendered, so the fields always describe the request just served.
        renderSrcX = srcX;
        renderSrcY = srcY;
        renderSrcW = srcW;
        renderSrcH = srcH;
        renderDstW = dstW;
        renderDstH = dstH;
     	renderZoom = zoom;

		return renderBmp;
	}
	
	public void recycle() throws IOException
	{
		// Frees the caches and the working bitmap, then the backup too.
		recycleAllButOrig();
        if(origBmp != null)
        {
            origBmp.recycle();
            origBmp = null;
        }
	}
	
    public void recycleAllButOrig() throws IOException
	{
		D.i("()");
        // Without a backup, the current pixels become the backup instead of being freed. Either
        // way, bmp is null afterwards.
        if(origBmp == null && bmp != null)
        {
            origBmp = bmp;
            bmp = null;
            origBmp.getBuffer().useVM();
        }
		if(bmp != null)
		{
			bmp.recycle();
			bmp = null;
		}
        recycleAllBuffers();
	}
	
    public void recycleAllBuffers() throws IOException
	{
		D.i("()");
		if(renderBmp != null)
		{
			renderBmp.recycle();
			renderBmp = null;
			D.e("#renderBmp has been recycled#");
		}
		if(startzoomBmp != null)
		{
			startzoomBmp.recycle();
			startzoomBmp = null;
		}
		if(bmp_noEffect != null)
		{
			bmp_noEffect.recycle();
			bmp_noEffect = null;
		}
		if(bmp_withEffect != null)
		{
			bmp_withEffect.recycle();
			bmp_withEffect = null;
		}
	}
	
    public RectF getCanvasBounds()
    {
    	// Right and bottom are inclusive. Example: x 10 and width 100 give right 109.
    	return new RectF(x, y, x + width - 1, y + height - 1);
    }
    
    public RectF getBounds()
    {
    	// Layer-local and exclusive, from 0 to width and height.
    	return new RectF(0, 0, width, height);
    }

	public void backupOriginal() throws IOException
	{
		// Copies the pixels only once, so repeated edits keep the first original until undo or
		// recycle clears origBmp.
		if(origBmp == null)
		{
			pEvent.onStartProgress("Duplicating original layer", 3);
			origBmp = new BufferedImage(bmp, true, pEvent);
			pEvent.onEndProgress();
		}
	}
}
