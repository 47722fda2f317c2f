/*
 * Crops, deletes, separates or duplicates the pixels of a rectangular selection across the log's
 * target layers. createLog fixes the ids of any copies up front. applyLog then walks the targets
 * in order, and on each one the copy is rasterized and added before the erase, so a separated copy
 * still holds the pixels that are then cleared. The selection rect is written and read by hand
 * after the default fields, and both hooks must keep that order. Every mode ends by setting the
 * document's canvas bounds.
 */
package com.solvelin.TextureEditor.commands;

import android.graphics.Color;
import android.graphics.Rect;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.commands.abstracts.Command;
import com.solvelin.TextureEditor.documents.Document;
import com.solvelin.TextureEditor.documents.layers.ImageLayer;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.appsupport.helper.SerializableHelper;
import com.solvelin.tengine.TFramebuffer;
import com.solvelin.tengine.context.TContext;
import com.solvelin.tengine.context.TEgl;
import com.solvelin.tengine.gl.XGLH;
import com.zalvotec.helpers.Geom;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Locale;

public class SelectCommand extends Command<SelectCommand.Log> {



	private static final long serialVersionUID = 6492489455291009551L;

	public static enum Type { CROP, DELETE, SEPARATE, DUPLICATE }



	/**
	 * Left out of default serialization; readObject and writeObject carry it through
	 * SerializableHelper instead.
	 */
	private transient Rect selection;
	protected final Type type;



	public SelectCommand(Rect selection, Type type) {

		this.selection = selection;
		this.type = type;
	}



	// ==================== UTILS ====================



	private boolean _needsCopy() { return type == Type.DUPLICATE || type == Type.SEPARATE; }
	/**
	 * SEPARATE satisfies both helpers, so it copies the selected area into a new layer and then
	 * clears it from the source.
	 */
	private boolean _needsErase() { return type == Type.DELETE || type == Type.SEPARATE; }



	// ==================== SERIALIZABLE ====================



	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {

		// Must come first, mirroring writeObject: default fields, then the rect.
		in.defaultReadObject();
		selection = SerializableHelper.readRect(in);
	}

	private void writeObject(ObjectOutputStream out) throws IOException {

		out.defaultWriteObject();
		SerializableHelper.writeRect(out, selection);
	}



	// ==================== IMPLEMENTATION ====================



	@Override
	public void applyLog(final Document doc, final Log log) {

		Rect selection = this.selection;
		// sort() swaps edges in place so left <= right and top <= bottom, which also changes the
		// stored field; a drag from (50,50) to (10,10) becomes (10,10,50,50) before any
		// intersection.
		selection.sort();

		Rect canvasBounds = doc.getCanvasRect();
		// A crop with no named targets makes the selection itself the new canvas; with targets the
		// canvas rect stays and layers are placed relative to its origin.
		if(type == Type.CROP && log.targetIds.length == 0)
			canvasBounds = selection;
		if(canvasBounds == null)
			throw new IllegalStateException("In crop mode, selection must intersect with canvas");

		Layer[] ls = log.getTargets(doc, true);
        for(int i=0; i<ls.length; ++i) {
			Layer l = ls[i];

			Rect lb = l.getBounds();

			if(type == Type.CROP) {

				// With one target the whole selection is kept even where it reaches past the
				// layer; otherwise only the overlap is kept, and no overlap removes the layer.
				Rect dl = log.targetIds.length == 1 ? selection : Geom.intersect(selection, lb);
				if(dl == null)
					// No intersection
					doc.removeLayers(l);
				else {
					// Intersection found
					if(dl.equals(lb))
						// Selection encompasses whole layer. Only move it.
						l.setLocation(dl.left - canvasBounds.left, dl.top - canvasBounds.top);
					else {
						// Partial layer selected. Rasterize and crop.
						Rect q = new Rect(dl);
						// rasterize takes layer-local coordinates: a layer at (10,20) with overlap
						// (15,25,40,50) gives (5,5,30,30).
						q.offset(-l.getX(), -l.getY());
						ImageLayer rasterized = l.rasterize(q);
						rasterized.setId(l.getId());
						rasterized.setLocation(dl.left - canvasBounds.left, dl.top - canvasBounds.top);
						doc.replaceLayer(l, rasterized);
					}
				}
			}
			else {
				Rect dl = Geom.intersect(selection, lb);
				if(dl != null) {
					final Rect localRect = new Rect(dl);
					localRect.offset(-l.getX(), -l.getY());
					ImageLayer rasterized;
					if(_needsCopy()) {
						rasterized = l.rasterize(localRect);
						// Ids come from createLog, so reapplying the same log yields copies with
						// the same ids; the copy is placed at the overlap's document coordinates,
						// not canvas-relative ones.
						rasterized.setId(log.copyLayerIds[i]);
						rasterized.setLocation(dl.left, dl.top);
						doc.addLayers(rasterized);
						// With several targets, the last copied layer becomes newSelection.
						log.newSelection = rasterized;
					}
					if(_needsErase()) {
						ImageLayer dest = _makeWritableRasterizedLayer(doc, l);
						TFramebuffer.quickDrawTo(dest.getTexture(), 0, null, null,
								null, true, new Runnable() {
									@Override
									public void run() {

										TContext c = TEgl.context();
										// The previous scissor flag and rect are saved and
										// restored around the clear, so only localRect is wiped
										// and the context is left as it was.
										boolean initScT = c.setScissorTestEnabled(true);
										Rect initScR = c.setScissor(localRect);
										XGLH.clear(Color.TRANSPARENT);
										c.setScissor(initScR);
										c.setScissorTestEnabled(initScT);
									}
								}
						);
					}
				}
			}
		}

		doc.setCanvasBounds(canvasBounds);
	}

	@Override
	public Log createLog(Document doc, Layer[] targets) {

		Log r = new Log(targets);
		if(_needsCopy())
			r.copyLayerIds = _generateLayerIds(targets.length > 0 ? targets.length : doc.getLayers().size());
		return r;
	}

	@Override
	public String getDescription() {

		// Locale.US keeps the lowercased type name independent of the device locale.
		return getString(R.string.t_command_select, type.name().toLowerCase(Locale.US), getDescription(selection));
	}

	String getDescription(Rect r) {

		return "" + r.left + ", " + r.top + " - " + r.right + ", " + r.bottom;
	}

	@Override
	public int getIcon() {

		return R.drawable.baseline_photo_size_select_large_24;
	}
	@Override
	public boolean requiresGLContext() { return true; }



	// ==================== HELPERS ====================



	public static final class Log extends Command.Log {

		public static final long serialVersionUID = -8857184212183439591L;

		/**
		 * Null unless the type copies; filled once in createLog.
		 */
		int[] copyLayerIds;

		public Log(Layer[] targets) { super(targets); }
	}
}
