/*
 * A layer in an image editor that holds the current image, an optional backed-up original for
 * undo, and cached screen renderings. Edits call getBitmap(true) or backupOriginal first, then
 * setBitmap; setBitmap keeps the first image as origBmp and drops every cached rendering.
 * getRenderedBitmap turns a source rectangle and zoom into a screen bitmap. It reuses the last
 * rendering when panning, stretches a snapshot while fast-zooming, or rescales fully, and records
 * what it drew in the renderSrc and zoom fields. The buffer methods let effect code read and
 * replace that rendering, and state changes are reported through LayerEvents.
 */
package com.zalvotec.ImageEditor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.zalvotec.BitmapEditor.utils.LogBitmap;
import com.zalvotec.classes.java.awt.image.BufferedImage;
import com.zalvotec.debug.D;

import java.io.IOException;

public class IELayer {
	
	public BufferedImage origBmp; // backup of the original bitmap
	/**
	 * Copy of the rendering before an effect, built lazily by getBufferWithNoEffect and dropped by
	 * a panning re-render or by recycleAllBuffers.
	 */
	public BufferedImage renderBmp_noEffect;
	/**
	 * Rendering with an effect applied, installed by setBuffer; getBitmapWithEffect returns it in
	 * place of bmp when present.
	 */
	public BufferedImage renderBmp_withEffect;
	
	/**
	 * Current screen rendering, matching the source rectangle in renderSrcX/Y/W/H at renderZoom;
	 * every path that replaces it recycles the old one first.
	 */
	private Bitmap renderBmp = null;
	/**
	 * Snapshot of renderBmp taken on the first fast-zoom frame and stretched on later frames until
	 * a full render or a buffer clear drops it.
	 */
	private Bitmap startzoomBmp = null;
	
	public String name = "";
	public int x = 0;
	public int y = 0;
	public int order = 0;
	public boolean selected = false;
	public boolean deleted = false;
	private boolean visible = true;
	public IEThread iet = null;
	public int width = 0;
	public int height = 0;
	/**
	 * SRC mode makes drawBitmap overwrite destination pixels, alpha included, instead of blending
	 * with the black fill.
	 */
	Paint replacePaint = new Paint();
	public float alpha = 1;
	public int overlay = 0;
	public TextProp textProp = null; //not null if text layer
	/**
	 * Source rectangle of the last rendering, compared on each call to decide whether the cached
	 * bitmap still fits.
	 */
	float renderSrcX = 0;
	float renderSrcY = 0;
	int renderSrcW = 0;
	int renderSrcH = 0;
	float startZoomSrcX = 0;
	float startZoomSrcY = 0;
	float renderZoom = 1;
	float startZoomZoom = 1;
	/**
	 * Zoom of the last full render; after a fast zoom it differs from renderZoom, so the next
	 * non-fast call counts the zoom as changed and re-renders sharply.
	 */
	float fullRenderZoom = 1;
	public int backgroundColor;
	public LayerEvents event;
	
	ProgressEvents pEvent;
	
	private BufferedImage bmp; // can be null to save memory!
	
	/**
	 * Rejects a null bitmap, takes width and height from it, uses layerId as the stacking order,
	 * and fires onBitmapChanged when a listener is given.
	 */
	public IELayer(int x, int y, float alpha, int overlay, int layerId, String name, int backgroundColor, BufferedImage bm, ProgressEvents pe, LayerEvents le, IEThread ie) {
		replacePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
		if (bm==null)
			throw new IllegalArgumentException("Layer can not be created from null bitmap!");
		pEvent = pe;
		this.x = x;
		this.y = y;
		this.alpha = alpha;
		this.overlay = overlay;
		this.name = name;
		this.order = layerId;
		this.backgroundColor = backgroundColor;
		
		this.bmp = bm;
		width = this.bmp.getWidth();
		height = this.bmp.getHeight();
		this.event = le;
		this.iet = ie;
		if (le!=null)
			le.onBitmapChanged();
	}
	public boolean isVisible() {
		return visible;
	}
	public boolean isTextLayer() {
		return textProp != null;
	}
	public void setVisibility(boolean vis) {
		visible = vis;
		if (event!=null)
			event.onBitmapChanged();
	}
	public void setEvents(LayerEvents le) {
		event = le;
		// The listener is linked back to this layer, so a null argument throws.
		le.caller = this;
	}
	/**
	 * Makes the backed-up original current again, frees everything else and moves the layer to
	 * 0,0. With no backup, recycleAllButOrig first promotes the current image to original, so the
	 * current image is what remains.
	 */
	public void undoAllCommands() throws IOException {
		recycleAllButOrig();
		bmp = origBmp;
		width = bmp.getWidth();
		height = bmp.getHeight();
		origBmp = null; 
		x = 0;
		y = 0;
	}
	
	/**
	 * Passing true guarantees an original exists before the caller edits the returned object in
	 * place, which setBitmap needs when handed that same object.
	 */
	public BufferedImage getBitmap(boolean backupOriginal) throws IOException {
		if (backupOriginal)
			backupOriginal();
		return getBitmap();
	}
	
	/** returns the current bitmap */
	public BufferedImage getBitmap() {
		return bmp;
	}
	
	public BufferedImage getBitmapWithEffect () {
		D.i("() bmp_withEffect="+renderBmp_withEffect);
		if (renderBmp_withEffect != null) 
			return renderBmp_withEffect;
		else
			return bmp; 
	}
	
	/**
	 * Resubmits the current object so setBitmap treats it as changed in place; this throws unless
	 * an original was backed up first.
	 */
	public void updateBitmapChange () throws IOException {
		setBitmap(bmp);
	}
	/** sets updated bitmap
	 * if called with the same bitmap object then assumes the bitmap has been changed */
	public void setBitmap(BufferedImage bmp2 ) throws IOException {
		if (bmp2==null)
			throw new IllegalArgumentException("can not set Null bitmap!");
		boolean same_bmp = (bmp2 == bmp);
		// On the first change without a backup, the old current image becomes the original for
		// undo, so it is not recycled below.
		if (origBmp==null) {
			if (same_bmp)
				throw new IllegalArgumentException("No original backed up! Use getBitmap(true)!");
			if (bmp!=null) {
				origBmp = bmp;
				bmp = null; 
				origBmp.getBuffer().useVM();
			}
		}
		
		// A different replacement frees the old image; the same object is kept because it now
		// carries the new content.
		if (!same_bmp && bmp!=null) {
			this.bmp.recycle();
			bmp = null;
		}
		// All cached renderings show the old content, so they are dropped before listeners are
		// told.
		recycleAllBuffers();
		this.bmp = bmp2;
		
		width = this.bmp.getWidth();
		height = this.bmp.getHeight();
		
		if (event!=null)
			event.onBitmapChanged();
	}
	
	public void setSelected(boolean sel) {
		if (selected!=sel) {
			selected = sel;
			if (event != null)
				event.onFocusChanged();
		}
	}
	
	public int getW() {
		return width;
	}
	public int getH() {
		return height;
	}
	public void delete() throws IOException {
		D.i("()");
		// Marks the layer and frees its renderings, but keeps the current and original images, so
		// a deleted layer's content is not recycled here.
		deleted = true;
		recycleAllBuffers();
		if (bmp!=null)
			bmp.getBuffer().useVM();
	}
	
	/**
	 * Returns a dstW x dstH bitmap of the source area at srcX,srcY sized srcW x srcH, scaled by
	 * zoom. If fastRender is set and nothing changed, it returns the cached renderBmp. At the same
	 * zoom it shifts the old rendering and scales only the exposed strips. When fast-zooming it
	 * stretches a snapshot. Otherwise it scales the whole area.
	 */
	public Bitmap getRenderedBitmap (float srcX, float srcY, int srcW, int srcH, float zoom, int dstW, int dstH, boolean fastRender)
			throws IOException {
		
		if (dstW<=0)
			throw new IllegalArgumentException("Invalid dstW");
		else if (dstH<=0)
			throw new IllegalArgumentException("Invalid dstH");
		else if (srcW<=0)
			throw new IllegalArgumentException("Invalid srcW");
		else if (srcH<=0)
			throw new IllegalArgumentException("Invalid srcH");
		else if (zoom<=0)
			throw new IllegalArgumentException("Invalid zoom");
		
		boolean croppingChanged = !(renderSrcX == srcX && renderSrcY == srcY && renderSrcW == srcW && renderSrcH == srcH);
		// In fast mode only the zoom itself must match; otherwise it must also equal the last
		// full-render zoom.
		boolean zoomChanged = !(renderZoom==zoom && (fastRender || fullRenderZoom==zoom));
		
		Bitmap tmpRenderBmp;
		if (renderBmp==null || !fastRender || croppingChanged || zoomChanged) { 
			if (renderBmp!=null && !zoomChanged) {
				// same zoom: shift the previous rendering and render only the newly exposed strips
				tmpRenderBmp = Bitmap.createBitmap(dstW,dstH,Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(tmpRenderBmp);
				// Offset of the old rendering in the new one, e.g. renderSrcX 100, srcX 90, zoom 2
				// gives 20, shifting it right and exposing a 20-pixel left strip.
				int dstCopyX = Math.round((renderSrcX-srcX)*zoom);
				int dstCopyY = Math.round((renderSrcY-srcY)*zoom);
				canvas.drawColor(android.graphics.Color.BLACK);
				canvas.drawBitmap(renderBmp, dstCopyX, dstCopyY, replacePaint);
				
				// Fast panning returns the shifted copy without storing it or the new cropping, so
				// following fast frames shift from the same base and the caller owns this bitmap.
				if (fastRender) {
					D.w("#fast panning#");
					return tmpRenderBmp;
				}
				// Right and bottom edges in whole source pixels, used to find exposed strips on
				// those sides.
				int renderSrcR = (int) renderSrcX + renderSrcW;
				int srcR = (int) srcX + srcW;
				int renderSrcB = (int) renderSrcY + renderSrcH;
				int srcB = (int) srcY + srcH;
				
				// Screen x where the old rendering's columns start; the top and bottom strips are
				// drawn from here.
				int dstMidCopyX = (int) Math.floor((renderSrcX-srcX)*zoom); 
				// left strip not covered by the previous rendering
				if ((int) renderSrcX > (int) srcX ) {
					D.w("#partial left#");
					int partialX = (int) srcX;
					int partialY = (int) srcY;
					int partialW = (int) renderSrcX-(int) srcX; 
					int partialH = srcH;
					int partialScrW = (int) Math.ceil(partialW*zoom);
					int partialScrH = (int) Math.ceil(partialH*zoom);
					BufferedImage part = getBitmap().scaleForced(partialX, partialY, partialW, partialH, zoom, zoom, partialScrW, partialScrH);
					canvas.drawBitmap(part.getBitmap().data, 0, 0, replacePaint);
					part.recycle();
				}
				// right strip not covered by the previous rendering
				if (renderSrcR < srcR) {
					D.w("#partial right#");
					int partialX = renderSrcR;
					int partialY = (int) srcY;
					int partialW = srcR-renderSrcR; 
					int partialH = srcH;
					int partialScrW = (int) Math.ceil(partialW*zoom);
					int partialScrH = (int) Math.ceil(partialH*zoom);
					BufferedImage part = getBitmap().scaleForced(partialX, partialY, partialW, partialH, zoom, zoom, partialScrW, partialScrH);
					canvas.drawBitmap(part.getBitmap().data, dstW-partialScrW, 0, replacePaint);
					part.recycle();
				}
				// top strip not covered by the previous rendering
				if ((int) renderSrcY > (int) srcY) {
					D.w("#partial top#");
					int partialX = (int) renderSrcX;
					int partialY = (int) srcY;
					int partialW = renderSrcW;
					int partialH = (int) renderSrcY-(int) srcY; 
					int partialScrW = (int) Math.ceil(partialW*zoom);
					int partialScrH = (int) Math.ceil(partialH*zoom);
					BufferedImage part = getBitmap().scaleForced(partialX, partialY, partialW, partialH, zoom, zoom, partialScrW, partialScrH);
					canvas.drawBitmap(part.getBitmap().data, dstMidCopyX, 0, replacePaint);
					part.recycle();
				}
				// bottom strip not covered by the previous rendering
				if (renderSrcB < srcB) {
					D.w("#partial bottom#");
					int partialX = (int) renderSrcX;
					int partialY = renderSrcB;
					int partialW = renderSrcW;
					int partialH = srcB-renderSrcB; 
					int partialScrW = (int) Math.ceil(partialW*zoom);
					int partialScrH = (int) Math.ceil(partialH*zoom);
					BufferedImage part = getBitmap().scaleForced(partialX, partialY, partialW, partialH, zoom, zoom, partialScrW, partialScrH);
					canvas.drawBitmap(part.getBitmap().data, dstMidCopyX, dstH-partialScrH, replacePaint);
					part.recycle();
				}
				if (renderBmp != null) {
					renderBmp.recycle();
					renderBmp = null;
				}
				if (renderBmp_noEffect != null) {
					D.e("!!! deleting bmp_noEffect !!!");
					renderBmp_noEffect.recycle();
					renderBmp_noEffect = null;
				}
				// The result is kept as a mutable copy, and the temporary is recycled.
				renderBmp = tmpRenderBmp.copy(Bitmap.Config.ARGB_8888, true);
				if (tmpRenderBmp!=null) { 
					tmpRenderBmp.recycle();
				}
			} else if (renderBmp != null && fastRender) {
				// fast zoom: stretch the rendering taken when zooming started
				Bitmap nBmp = Bitmap.createBitmap(dstW,dstH,Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(nBmp);
				// On the first fast-zoom frame, the current rendering and its origin and zoom
				// become the snapshot; later frames stretch this one snapshot rather than the last
				// frame.
				if (startzoomBmp == null) {
					startzoomBmp = renderBmp;
					renderBmp = null;
					startZoomZoom = renderZoom;
					startZoomSrcX = renderSrcX;
					startZoomSrcY = renderSrcY;
				}
				// Scale relative to the snapshot, e.g. started at zoom 1, now 1.5, so an
				// 800-pixel-wide snapshot is drawn 1200 wide.
				float dZoom = zoom/startZoomZoom;
				D.w("dZoom="+dZoom);
				int dstCopyX = Math.round((startZoomSrcX-srcX)*zoom);
				int dstCopyY = Math.round((startZoomSrcY-srcY)*zoom);
				Rect srcR = new Rect(0, 0, startzoomBmp.getWidth() , startzoomBmp.getHeight() );
				Rect dstR = new Rect(dstCopyX, dstCopyY, dstCopyX+Math.round(startzoomBmp.getWidth()*dZoom), dstCopyY+Math.round(startzoomBmp.getHeight()*dZoom));
				canvas.drawColor(android.graphics.Color.BLACK);
				canvas.drawBitmap(startzoomBmp, srcR, dstR, replacePaint);
				if (renderBmp != null) {
					renderBmp.recycle();
					renderBmp = null;
				}
				// The stretched frame becomes renderBmp, and renderZoom is updated below but
				// fullRenderZoom is not.
				renderBmp = nBmp.copy(Bitmap.Config.ARGB_8888, true);
				nBmp.recycle();
				
			} else {
				// Reached when no rendering exists, or the zoom changed outside fast mode.
				iet.iec.ongoingDrawing = true;
				// render the full visible slice at the requested zoom
				fullRenderZoom = zoom;
				BufferedImage s = getBitmap().scaleForced(srcX,srcY,srcW,srcH,zoom,zoom,dstW,dstH); 				
				if (renderBmp != null) {
					renderBmp.recycle();
					renderBmp = null;
				}
				// A full render replaces any fast-zoom snapshot.
				if (startzoomBmp != null) {
					startzoomBmp.recycle();
					startzoomBmp = null;
				}
				renderBmp = s.getBitmap().data;
				s.recycle();	
			}
		} //if the same, just using previous rendering
		
		// These values are only recorded on paths that keep their result in renderBmp; the
		// fast-panning return skips them.
		renderSrcX = srcX;
		renderSrcY = srcY;
		renderSrcW = srcW;
		renderSrcH = srcH;
		renderZoom = zoom;
		tmpRenderBmp = renderBmp;
		return tmpRenderBmp;
	}
	
	/**
	 * Because recycleAllButOrig may first promote the current image to original, both end up
	 * released.
	 */
	public void recycle() throws IOException {
		recycleAllButOrig();
		if (origBmp != null) {
			origBmp.recycle();
			origBmp = null;
		}
		
	}
	
	/** frees everything but the original bitmap;
	 * if no original was backed up, the current bitmap becomes the original
	 */
	public void recycleAllButOrig() throws IOException {
		D.i("()");
		if (origBmp==null && bmp!=null) {
			origBmp = bmp;
			bmp = null;
			origBmp.getBuffer().useVM();
		}
		if (bmp!=null) {
			bmp.recycle();
			bmp = null;
		}
		recycleAllBuffers();
	}
	public void recycleAllBuffers() throws IOException {
		D.i("()");
		if (renderBmp!=null) {
			renderBmp.recycle();
			renderBmp = null;
			D.e("#renderBmp has been recycled#");
		}
		if (startzoomBmp!=null) {
			startzoomBmp.recycle();
			startzoomBmp = null;
		}
		if (renderBmp_noEffect!=null) {
			renderBmp_noEffect.recycle();
			renderBmp_noEffect = null;
		}
		if (renderBmp_withEffect!=null) {
			renderBmp_withEffect.recycle();
			renderBmp_withEffect = null;
		}
	}
	
	
	/**
	 * Buffer coordinates are the source origin of the cached rendering, or 0 when none exists.
	 */
	public int getBufferX() {
		if (renderBmp!=null)
			return (int) renderSrcX;
		else
			return 0;
	}
	public int getBufferY() {
		if (renderBmp!=null)
			return (int) renderSrcY;
		else
			return 0;
	}
	/**
	 * A zoom of 0 marks that no rendering is cached.
	 */
	public float getBufferZoom() {
		if (renderBmp!=null)
			return renderZoom;
		else
			return 0;
	}
	
	/**
	 * Wraps the current rendering, or with none the full current image, resetting the render state
	 * to zoom 1 over the whole image so buffer coordinates match what was wrapped.
	 */
	public BufferedImage getBufferWithNoEffect() throws IOException {
		if (renderBmp_noEffect==null) {
			if (renderBmp!=null) {
				D.w("creating bmp_noEffect from renderBmp: "+renderBmp.getWidth()+" x "+renderBmp.getHeight());
				renderBmp_noEffect = new BufferedImage(LogBitmap.wrap(renderBmp), pEvent);
			} else {
				D.e("!!!!! creating bmp_noEffect from bmp");
				renderBmp_noEffect = new BufferedImage(bmp, pEvent);
				renderZoom = 1;
				renderSrcX = 0;
				renderSrcY = 0;
				renderSrcW = bmp.getWidth();
				renderSrcH = bmp.getHeight();
			}
		} else {
			D.w("bmp_noEffect exists: "+renderBmp_noEffect.getWidth()+" x "+renderBmp_noEffect.getHeight());
		}
		D.w("bmp_noEffect.width="+renderBmp_noEffect.getWidth());
		D.w("bmp_noEffect.height="+renderBmp_noEffect.getHeight());
		D.w("renderZoom="+renderZoom);
		return renderBmp_noEffect;
	}
	
	/**
	 * With no rendering, the current image's data becomes the buffer at zoom 1 over the full
	 * image.
	 */
	public Bitmap getBuffer() throws IOException {
		if (renderBmp==null) {
			D.e(">> creating renderBmp from bmp");
			renderBmp = bmp.getBitmap().data;
			renderZoom = 1;
			renderSrcX = 0;
			renderSrcY = 0;
			renderSrcW = bmp.getWidth();
			renderSrcH = bmp.getHeight();
		}
		return renderBmp;
	}
	
	/**
	 * Installs an effect result as the rendering; a different previous effect buffer is recycled,
	 * while the same object is kept.
	 */
	public void setBuffer(BufferedImage bi) throws IOException {
		if (renderBmp_withEffect!=bi) {
			if (renderBmp_withEffect!=null) {
				renderBmp_withEffect.recycle();
				renderBmp_withEffect = null;
			}
			renderBmp_withEffect = bi;
		}
		if (renderBmp!=null) {
			renderBmp.recycle();
			renderBmp = null;
		}
		renderBmp = renderBmp_withEffect.getBitmap().data;
	}
	
	/**
	 * Drops the rendering and zoom snapshot; with reuse requested, a static view and a stored
	 * no-effect copy, that copy's data becomes the rendering again and its wrapper is freed.
	 */
	public void clearBuffer(boolean reuse_no_effect_buffer) throws IOException {
		D.i("reuse_no_effect_buffer="+reuse_no_effect_buffer);
		if (renderBmp!=null) {
			renderBmp.recycle();
			renderBmp = null;
		}
		if (startzoomBmp!=null) {
			startzoomBmp.recycle();
			startzoomBmp = null;
		}
		if (reuse_no_effect_buffer && iet.iec.activity.staticView && renderBmp_noEffect!=null) {
			renderBmp = renderBmp_noEffect.getBitmap().data;
			renderBmp_noEffect.recycle();
			renderBmp_noEffect = null;
		}
	}
	
	/**
	 * Right and bottom are inclusive, e.g. x 10 with width 100 gives right 109, unlike getBounds,
	 * which uses the full width.
	 */
	public RectF getCanvasBounds() {
		return new RectF( (float) x, (float) y,
						  (float) x + width-1, (float) y + height-1  );
	}
	public RectF getScreenBounds() {
		return iet.getCanvasToScreenRect(getCanvasBounds());
	}
	public RectF getBounds() {
		return new RectF( 0, 0, width, height );
	}
	/**
	 * Copies only when no original exists, so later calls keep the first version.
	 */
	public void backupOriginal() throws IOException {
		if (origBmp==null) {
			pEvent.onStartProgress("Duplicating original layer", 3);
			origBmp = new BufferedImage( bmp, true, pEvent );
			pEvent.onEndProgress();
		}
	}
}
