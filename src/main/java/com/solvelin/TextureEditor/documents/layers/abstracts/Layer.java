/*
 * Base model for editor layers, where a replaceable State holds name, position, size, opacity and
 * blend mode, and a Painter holds the filter list applied at draw time. Drawing skips hidden or
 * zero-sized layers and otherwise delegates to subclasses. Rasterizing and merging reuse the same
 * rendering path: a duplicate is placed in a temporary offscreen Document whose view is fitted to
 * the wanted area, and that Document is rendered into a texture that backs a new ImageLayer. Name
 * and visibility setters also notify the editor's layer list when an editor exists.
 */
package com.solvelin.TextureEditor.documents.layers.abstracts;

import android.graphics.Rect;
import android.graphics.RectF;

import com.solvelin.TextureEditor.activities.app.TEApplication;
import com.solvelin.TextureEditor.activities.editor.TEEditorActivity;
import com.solvelin.TextureEditor.documents.Document;
import com.solvelin.TextureEditor.documents.Painter;
import com.solvelin.TextureEditor.documents.layers.ImageLayer;
import com.solvelin.TextureEditor.filters.FilterProgram;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.helpers.GeomHelper;
import com.solvelin.TextureEditor.widgets.LayerListView;
import com.solvelin.appsupport.helper.OH;
import com.solvelin.tengine.context.TContext;
import com.solvelin.tengine.context.TEgl;
import com.solvelin.tengine.drawables.TDrawable;
import com.solvelin.tengine.gl.XGLH;
import com.solvelin.tengine.programs.vars.uniforms.TUniformSampler2D;
import com.solvelin.tengine.programs.vars.uniforms.TUniformVec2;
import com.solvelin.tengine.renderer.TRenderer;
import com.solvelin.tengine.textures.TTexture;
import com.zalvotec.debug.D;
import com.zalvotec.helpers.Str;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class Layer<S extends Layer.State> extends TDrawable<FilterProgram> {

	public static final long serialVersionUID = -7505542075747799643L;
	/**
	 * Layer ids come from this counter, separate from the State id counter, so a layer and its
	 * state get unrelated numbers.
	 */
	public static final AtomicInteger nextId = new AtomicInteger(1);

	private static void _setMergeVars(Layer layer, TUniformSampler2D sample, TUniformVec2 location, TUniformVec2 size,
		float mergedLeft, float mergedTop, float mergedWidth, float mergedHeight)
	{
		if(layer instanceof TextureLayer)
			sample.set(((TextureLayer)layer).getTexture());
		else
		{
			ImageLayer tmpLayer = layer.rasterize();
			sample.set(tmpLayer.getTexture());
			TRenderer.GC();
		}
		// Position and size are given as fractions of the merged rect, e.g. a layer at x=30 in a
		// merged rect with left 10 and width 200 gives relLeft 0.1.
		float relLeft = (layer.getX() - mergedLeft) / mergedWidth, relTop = (layer.getY() - mergedTop) / mergedHeight;
		location.set(relLeft, relTop);
		float relWidth = (float) layer.getWidth() / mergedWidth,
			relHeight = (float) layer.getHeight() / mergedHeight;
		size.set(relWidth, relHeight);
	}

	/**
	 * Flattens two layers into one ImageLayer covering the union of their bounds, e.g. bottom
	 * (0,0,100,100) and top (50,50,150,150) give a 150x150 result placed at (0,0).
	 */
	public static ImageLayer merge(final Layer bottomLayer, final Layer topLayer) {
		// Compute merged layer dimensions
		Rect mergedBounds = new Rect(bottomLayer.getBounds());
		mergedBounds.union(topLayer.getBounds());
		int mergedLeft = mergedBounds.left, mergedTop = mergedBounds.top,
			mergedWidth = mergedBounds.width(), mergedHeight = mergedBounds.height();

		Document merging = new Document("merged", mergedWidth, mergedHeight);
		merging.setAliasingEnabled(false);
		merging.setCanvasBackground(null);
		merging.setDrawYFlipped(false);
		merging.setClippingEnabled(false);
		// With the view centered on the document's middle, the render maps document pixels one to
		// one onto a texture of the same size.
		merging.setViewCenter(mergedWidth / 2.0f, mergedHeight / 2.0f);

		// Duplicates are moved so the union's top-left becomes the origin, while the caller's
		// layers keep their own positions.
		Layer bottomRasterized = bottomLayer.duplicate(false), topRasterized = topLayer.duplicate(false);
		bottomRasterized.setLocation(bottomLayer.getX() - mergedLeft, bottomLayer.getY() - mergedTop);
		topRasterized.setLocation(topLayer.getX() - mergedLeft, topLayer.getY() - mergedTop);

		merging.addLayers(topRasterized, bottomRasterized);

		TTexture result = merging.renderViewAsTexture(mergedWidth, mergedHeight);
		ImageLayer ret = new ImageLayer(result);
		// The result is moved back to absolute coordinates and named from both inputs, e.g. "Sky +
		// Clouds".
		ret.setLocation(mergedLeft, mergedTop);
		ret.setName(bottomLayer.getName() + " + " + topLayer.getName());
		return ret;
	}

	public static class State implements Serializable {
		private static final long serialVersionUID = 370738163951059987L;

		public static final String COPY_SUFFIX = "copy";
		/**
		 * Being null, this makes copyTo keep the source name unchanged for rasterized copies.
		 */
		static final String RASTERIZED_SUFFIX = null;
		/**
		 * Matches names ending in " copy" or " copy N", capturing the base name and the optional
		 * number.
		 */
		static final Pattern NAME_DUPLICATE_SUFFIX_REGEX = Pattern.compile("^(.*) copy(?: (\\d+))?$");

		static final AtomicInteger nextId = new AtomicInteger(1);

		/**
		 * Each new State, including every duplicate, draws a fresh id from the State counter, and
		 * hashCode returns it.
		 */
		public int id = nextId.getAndIncrement();
		public String name;
		public float opacity = 1.0f;
		public int x, y, width, height;
		public TContext.BlendMode blendMode = null;

		public State(int width, int height) {
			this.width = width;
			this.height = height;
		}

		/**
		 * No-op by default; subclasses may override.
		 */
		public void markAsReadOnly() {
		}

		protected String _baseInfo() {
			return Str.format("xy=%d,%d, wh=%dx%d, opacity=%.1f", x, y, width, height, opacity);
		}

		/**
		 * Copies name, location, opacity and a new BlendMode built from this one into ret, leaving
		 * ret's id, width and height as they are. With a suffix, "Sky" becomes "Sky copy" and "Sky
		 * copy 2" becomes "Sky copy 3"; a missing number is taken as 1. The pattern always looks
		 * for the word "copy", whatever suffix is given.
		 */
		protected <S extends State> S copyTo(S ret, String suffix) {
			if(name != null) {
				if(suffix != null) {
					Matcher dm = NAME_DUPLICATE_SUFFIX_REGEX.matcher(name);
					if(dm.matches()) {
						int nbr = !Str.isEmpty(dm.group(2)) ? Integer.parseInt(dm.group(2)) : 1;
						ret.name = dm.group(1) + " " + suffix + " " + (nbr + 1);
					} else
						ret.name = name + " " + suffix;
				} else
					ret.name = name;
			}

			ret.x = x;
			ret.y = y;
			ret.opacity = opacity;
			ret.blendMode = blendMode != null ? new TContext.BlendMode(blendMode) : null;
			return ret;
		}

		public State duplicate(boolean reuseId, String nameSuffix) {
			// reuseId is not consulted, so the copy keeps the fresh id its constructor drew.
			return copyTo(new State(width, height), nameSuffix);
		}

		public int getVisualHash() {
			// Only opacity counts toward the visual hash here, so moving or renaming does not
			// change it.
			return OH.hash(opacity);
		}

		@Override
		public int hashCode() {
			return id;
		}

		@Override
		public String toString() {
			return OH.format(this, "%s", _baseInfo());
		}
	}

	protected S state;
	protected Painter painter = new Painter();

	private int id = nextId.getAndIncrement();
	private boolean visible = true;

	protected Layer(S state) {
		this.state = state;
	}

	/**
	 * Abbreviates each filter class name for debug output, e.g. GaussianBlurFilter becomes
	 * GaussianBlur, which is longer than 5 characters and so shortens to GaBl.
	 */
	public String __getFiltersDebug() {
		String ret = "";
		for(Filter flt : painter.getFilters()) {
			if(ret.length() > 0)
				ret += ", ";
			String nm = flt.getClass().getSimpleName().replace("Filter", "");
			if(nm.length() > 5)
				nm = nm.replaceAll("([A-Z][a-z])[a-z]+", "$1");
			ret += nm;
		}
		return ret;
	}

	@Override
	public void draw(TRenderer renderer) {
		if(!visible) return;
		if(state.width <= 0 || state.height <= 0) {
			D.e("Invalid drawable size: " + state.width + "x" + state.height + ", this=" + this);
			return;
		}
		_drawFiltered(renderer);
	}

	protected abstract void _drawFiltered(TRenderer renderer);

	protected <L extends Layer> L _duplicateFieldsTo(L layer) {
		// The duplicate gets its own Painter object built from this one, so adding or removing
		// filters on it does not touch this layer's Painter.
		layer.painter = new Painter(painter);
		return layer;
	}

	public void addFilter(Filter flt) {
		painter.add(flt);
	}

	public void clearFilters() {
		painter.clear();
	}

	/**
	 * Half-open test: a layer at x=10 with width 5 contains x from 10 up to but not including 15.
	 */
	public boolean contains(float x, float y) {
		return x >= state.x && x < state.x + state.width &&
			y >= state.y && y < state.y + state.height;
	}

	/**
	 * Renders the src area of this layer into the dest area of the given texture, replacing its content
	 * (null src = whole layer, null dest = whole texture).
	 */
	public void drawReplaceTo(TTexture texture, RectF src, Rect dest) {
		// embark and finish are paired through finally so the finish call runs even if rendering
		// throws.
		XGLH.embark("drawReplaceTo");
		try {
			// Inverted rects are normalized in place, which mutates the caller's src and dest.
			if(src != null)
				src.sort();
			else
				src = new RectF(0, 0, getWidth(), getHeight());
			if(dest != null)
				dest.sort();
			else
				dest = new Rect(0, 0, texture.getWidth(), texture.getHeight());

			Document drawing = new Document("drawReplaceTo_" + getName(), getWidth(), getHeight(), TEgl.contextShare());
			drawing.setCanvasBackground(null);
			drawing.setDrawYFlipped(false);
			drawing.setBlendEnabled(false);
			drawing.setClippingEnabled(false);
			drawing.setViewCenter(src.centerX(), src.centerY());
			// Zoom scales the src area to fill dest, e.g. a 100-wide src into a 200-wide dest
			// gives zoom 2. Blending is off, so dest pixels are overwritten, not composited.
			drawing.setViewZoom(dest.width() / src.width(), dest.height() / src.height());

			Layer<S> copy = duplicate(false);
			// The copy sits at the origin, so src is read in layer-local coordinates.
			copy.setLocation(0, 0);
			drawing.addLayers(copy);
			drawing.renderViewToTexture(texture, dest);
		} finally {
			XGLH.finish("drawReplaceTo");
		}
	}

	/**
	 * @return duplicate of this layer
	 */
	public abstract Layer<S> duplicate(boolean reuseId);

	public TContext.BlendMode getBlendMode() {
		return state.blendMode;
	}

	public Rect getBounds() {
		// Right and bottom are exclusive, matching contains.
		return new Rect(state.x, state.y, state.x + state.width, state.y + state.height);
	}

	public int getHeight() {
		return state.height;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return state.name;
	}

	public float getOpacity() {
		return state.opacity;
	}

	public Painter getPainter() {
		return painter;
	}

	public RectF getPaintingBounds() {
		return painter.getPaintedBounds(getBounds());
	}

	public S getState() {
		return state;
	}

	public boolean getVisible() {
		return visible;
	}

	/**
	 * Computes hashcode of layer visible content - painter and state
	 *
	 * @return Hashcode
	 */
	public int getVisualHash() {
		// Combines the painter's hash with the state's visual hash, so a filter change or an
		// opacity change yields a different value.
		return OH.hash(painter.hashCode(), state.getVisualHash());
	}

	public int getWidth() {
		return state.width;
	}

	public int getX() {
		return state.x;
	}

	public int getY() {
		return state.y;
	}

	public void invalidate() {
		painter.invalidate();
	}

	/**
	 * Rasterize (render) the layer into a new compact image, using location relative at current BB
	 *
	 * @return
	 */
	public ImageLayer rasterize() {
		// Get bounds and offset them to relative layer coordinates
		Rect resultBounds = GeomHelper.roundOut(getPaintingBounds());
		// Example: a layer at (100,50) whose painting bounds round out to (90,40,220,170) gives
		// local bounds (-10,-10,120,120), and the result is placed at (90,40).
		resultBounds.offset(-getX(), -getY());
		ImageLayer ret = rasterize(resultBounds);
		ret.setLocation(getX() + resultBounds.left, getY() + resultBounds.top);
		return ret;
	}

	public ImageLayer rasterize(int resWidth, int resHeight, RectF src, Rect dest) {
		ImageLayer ret = new ImageLayer(resWidth, resHeight);
		// The null suffix keeps the name as is; the x and y copied here are later replaced by the
		// rasterize(Rect) caller's setLocation.
		state.copyTo(ret.state, State.RASTERIZED_SUFFIX);
		// Offset the filters vars tLocation - from absolute to relative
		for(Filter flt : painter.getFilters())
			flt.offsetLocationVars(-getX(), -getY());
		drawReplaceTo(ret.getTexture(), src, dest);
		// Unoffset back the filters vars tLocation - from relative to absolute
		for(Filter flt : painter.getFilters())
			flt.offsetLocationVars(+getX(), +getY());
		return ret;
	}

	/**
	 * Rasterize (render) the layer into a new compact image, using location relative to the given bounds
	 *
	 * @param bounds
	 * @return
	 */
	public ImageLayer rasterize(Rect bounds) {
		int width = bounds.width(), height = bounds.height();
		// With dest null, the whole result texture of size bounds is filled from src = bounds,
		// giving a one-to-one copy.
		RectF srcBounds = new RectF(bounds);
		return rasterize(width, height, srcBounds, null);
	}

	public void removeFilter(Filter flt) {
		painter.remove(flt);
	}

	public void setBlendMode(TContext.BlendMode blendMode) {
		state.blendMode = blendMode;
	}

	/**
	 * Overrides the id taken from the counter at construction.
	 */
	public void setId(int id) {
		this.id = id;
	}

	public void setLocation(int x, int y) {
		state.x = x;
		state.y = y;
	}

	public void setName(String name) {
		state.name = name;
		// Update layer name on layer view
		TEEditorActivity editor = TEApplication.getEditorIfAny();
		// Editor and layer list may be absent, in which case only the state changes.
		if(editor != null) {
			LayerListView lv = editor.getLayersView();
			if(lv != null)
				lv.onLayerNameChanged(this);
		}
	}

	public void setOpacity(float opacity) {
		state.opacity = opacity;
	}

	public void setRect(Rect r) {
		setLocation(r.left, r.top);
		// Location is set before size, both written directly into the current state.
		setSize(r.width(), r.height());
	}

	public void setSize(int width, int height) {
		state.width = width;
		state.height = height;
	}

	public void setState(S state) {
		// Replaces the whole state object; later getters and setters act on the new one.
		this.state = state;
	}

	public void setVisible(boolean vis) {
		this.visible = vis;
		TEEditorActivity editor = TEApplication.getEditorIfAny();
		if(editor != null) {
			LayerListView lv = editor.getLayersView();
			if(lv != null)
				lv.onLayerVisibleChanged(this);
		}
	}

	@Override
	public String toString() {
		return OH.format(this, true, "");
	}
}
