package com.solvelin.TextureEditor.documents;

import android.graphics.Rect;
import android.graphics.RectF;

import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.FilterProgram;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.filters.helpers.FilterPass;
import com.solvelin.TextureEditor.filters.helpers.FilterPassQueue;
import com.solvelin.appsupport.helper.OH;
import com.solvelin.tengine.context.TContext;
import com.solvelin.tengine.context.TEgl;
import com.solvelin.tengine.programs.vars.uniforms.TUniformFloat;
import com.solvelin.tengine.renderer.TRenderer;
import com.solvelin.tengine.textures.TStoreTexture;
import com.solvelin.tengine.textures.TStoreTexturePool;
import com.solvelin.tengine.textures.TTexture;
import com.zalvotec.helpers.Arr;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Paints a layer: its source (a texture, or a program that generates the pixels) goes through the
 * layer's filter chain and the result is drawn into the renderer at the painted bounds, with the
 * layer's blend mode and opacity.
 * <p>
 * The filters put their passes in a {@link FilterPassQueue}. Every pass but the last draws into a
 * pooled store texture at canvas resolution; the last pass draws into the current framebuffer.
 * Coordinates follow the filters' naming: _cc canvas position, _c canvas size, _uu unit
 * coordinates of the input store, _a the aliased (view) resolution.
 * <p>
 * When a chain holds a slow pass, the input of the last pass is kept until the source, the
 * filters or the bounds change, or {@link #invalidate()} is called.
 */
public class Painter implements Serializable {

	private static final long serialVersionUID = -2915840766281533712L;

	/** Most pixels kept by the idle intermediate textures */
	private static final int POOL_MAX_PIXELS = 2 * 2048 * 2048;

	private static final TStoreTexturePool passesPool = new TStoreTexturePool(POOL_MAX_PIXELS);

	/** The pools of intermediate textures, emptied when the editor goes */
	public static final List<TStoreTexturePool> pools = Collections.singletonList(passesPool);

	/** Multiplies the (premultiplied) colour by the layer opacity */
	private static final OpacityProgram opacityProgram = new OpacityProgram();

	private final List<Filter> filters = new CopyOnWriteArrayList<>();
	private boolean forcePreserveBounds = false;

	/** Input of the output pass of a slow chain, and what it was made from */
	private transient Input cache;
	private transient int cacheKey;
	private transient volatile boolean cacheInvalid;

	public Painter() {
	}

	/** A painter with the same filters (the filter objects are shared) */
	public Painter(Painter painter) {
		filters.addAll(painter.filters);
		forcePreserveBounds = painter.forcePreserveBounds;
	}

	// // Filters //////////////////////////////////////////////////////////////

	public void add(Filter filter) {
		filters.add(filter);
	}

	public void remove(Filter filter) {
		filters.remove(filter);
	}

	public void clear() {
		filters.clear();
	}

	public List<Filter> getFilters() {
		return filters;
	}

	/** Drops the kept result, so the next paint runs every pass */
	public void invalidate() {
		cacheInvalid = true;
	}

	/** When set, filters that grow the image (blurs, shadows...) are cut to the source bounds */
	public void setForcePreserveBounds(boolean forcePreserveBounds) {
		this.forcePreserveBounds = forcePreserveBounds;
	}

	/** @return the area the filters paint when the source covers the given bounds */
	public RectF getPaintedBounds(Rect bounds) {
		FilterPassQueue q = _queue(new RectF(bounds), null);
		return new RectF(q.getLastOutBounds_cc());
	}

	// // Painting /////////////////////////////////////////////////////////////

	/** Paints a texture stretched over bounds */
	public void paint(TTexture source, Rect bounds, TRenderer renderer, Layer layer) {
		Input in = new Input(new TStoreTexture(source), new RectF(bounds), false);
		_paint(in, null, source.getVisualHash(), bounds, renderer, layer);
	}

	/** Paints the pixels the program generates over bounds (colours, patterns, shapes) */
	public void paint(FilterProgram source, Rect bounds, TRenderer renderer, Layer layer) {
		Input in = new Input(null, new RectF(bounds), false);
		_paint(in, source, source.hashCode(), bounds, renderer, layer);
	}

	private FilterPassQueue _queue(RectF bounds, FilterProgram sourceProgram) {
		FilterPassQueue q = new FilterPassQueue(bounds, forcePreserveBounds);
		if (sourceProgram != null)
			q.add(sourceProgram);
		for (Filter filter : filters)
			filter.queuePasses(q);
		return q;
	}

	private void _paint(Input source, FilterProgram sourceProgram, int sourceHash, Rect bounds, TRenderer renderer, Layer layer) {
		final float opacity = layer != null ? layer.getOpacity() : 1f;

		FilterPassQueue q = _queue(new RectF(bounds), sourceProgram);
		FilterPass opacityPass = opacity < 1f ? q.add(opacityProgram) : null;
		q.normalize();

		final int last = q.size() - 1;
		final boolean slow = _hasSlowPass(q, last);
		final int key = OH.hash(sourceHash, hashCode(), OH.hash(bounds), OH.hash(opacity));

		TContext ctx = TEgl.context();
		List<TStoreTexture> obtained = new ArrayList<>();
		Input in = source;
		int start = 0;
		try {
			if (cacheInvalid || !slow || cacheKey != key)
				_dropCache();
			if (slow && cache != null) {
				// the chain's result is kept: only the output pass runs
				in = cache;
				start = last;
			}

			for (int i = start; i <= last; i++) {
				FilterPass pass = q.get(i);
				RectF inBounds_cc = q.getInBounds_cc(i);
				if (in.texture != null)
					pass.onPreDraw(in.texture, inBounds_cc);

				if (i < last) {
					Input out = _drawToStore(pass, pass == opacityPass ? opacity : 1f, in, ctx);
					if (out == null)
						return; // nothing left to paint
					obtained.add(out.texture);
					in = out;
				} else {
					if (slow && start < last) {
						// keep the output pass's input for the next paints
						obtained.remove(in.texture);
						cache = in;
						cacheKey = key;
						cacheInvalid = false;
					}
					_drawToRenderer(pass, pass == opacityPass ? opacity : 1f, in, renderer, layer, ctx);
				}
				pass.onPostDraw();
			}
		} finally {
			for (TStoreTexture t : obtained)
				passesPool.release(t);
		}
	}

	private static boolean _hasSlowPass(FilterPassQueue q, int last) {
		for (int i = 0; i < last; i++)
			if (q.get(i).isSlow)
				return true;
		return false;
	}

	private void _dropCache() {
		if (cache != null && cache.pooled)
			passesPool.release(cache.texture);
		cache = null;
		cacheKey = 0;
		cacheInvalid = false;
	}

	/** Runs a pass into a new store texture; null when its output is empty */
	private Input _drawToStore(final FilterPass pass, final float opacity, final Input in, TContext ctx) {
		final Rect outRect = pass.outTextureBounds_cc;
		final int w = outRect.width(), h = outRect.height();
		if (w <= 0 || h <= 0)
			return null;

		final TStoreTexture store = passesPool.obtain(w, h);
		store.setSize(w, h);
		TTexture.Interpolation interpolation = pass.distortionLevel != FilterPass.DistortionLevel.NONE
				? TTexture.Interpolation.LINEAR : TTexture.Interpolation.NEAREST;
		store.getStore().setProperties(interpolation, interpolation, null);

		final RectF out_cc = new RectF(outRect);
		// the store's section maps to the whole viewport: the identity transform keeps row 0 on top
		final float[] transform = new float[16];
		Arr.copy(TRenderer.IDENTITY_MATRIX, transform);

		boolean blendOld = ctx.setBlendEnabled(pass.blendMode != null);
		TContext.BlendMode modeOld = pass.blendMode != null ? ctx.setBlendMode(pass.blendMode) : null;
		try {
			store.drawCalls(new Runnable() {
				@Override
				public void run() {
					_drawPass(pass.filterProgram, opacity, in, out_cc, transform, 1f, 1f);
				}
			});
		} finally {
			if (pass.blendMode != null)
				ctx.setBlendMode(modeOld);
			ctx.setBlendEnabled(blendOld);
		}
		return new Input(store, out_cc, true);
	}

	/** Runs the output pass into the renderer's framebuffer */
	private void _drawToRenderer(FilterPass pass, float opacity, Input in, TRenderer renderer, Layer layer, TContext ctx) {
		RectF out_cc = pass.outBounds_cc;
		if (out_cc.width() <= 0 || out_cc.height() <= 0)
			return;

		float[] transform = new float[16];
		Arr.copy(TRenderer.IDENTITY_MATRIX, transform);
		renderer.applyViewToRectTransform(out_cc, transform);

		// patterns and shapes may compute at the view's resolution
		float aliasX = 1f, aliasY = 1f;
		if (renderer.getAliasingEnabled()) {
			aliasX = _validScale(renderer.getViewZoomX());
			aliasY = _validScale(renderer.getViewZoomY());
		}

		TContext.BlendMode blendMode = pass.blendMode != null ? pass.blendMode
				: layer != null && layer.getBlendMode() != null ? layer.getBlendMode()
				: TContext.BlendMode.SRC_OVER;
		TContext.BlendMode modeOld = ctx.setBlendMode(blendMode);
		try {
			_drawPass(pass.filterProgram, opacity, in, out_cc, transform, aliasX, aliasY);
		} finally {
			ctx.setBlendMode(modeOld);
		}
	}

	private static float _validScale(float s) {
		return s > 0 && !Float.isInfinite(s) && !Float.isNaN(s) ? s : 1f;
	}

	/**
	 * Draws the program over out_cc, reading the input store. The input's unit coordinates are
	 * (canvas - location) / store size in canvas units.
	 */
	private static void _drawPass(FilterProgram program, float opacity, Input in, RectF out_cc, float[] transform, float aliasX, float aliasY) {
		RectF loc = in.location_cc;
		float storeW_c = in.storeWidth_c(), storeH_c = in.storeHeight_c();
		synchronized (program) {
			if (program instanceof OpacityProgram)
				((OpacityProgram) program).u_opacity.set(opacity);
			program.setResAlias(loc.left, loc.top, loc.width(), loc.height(), storeW_c, storeH_c, aliasX, aliasY);
			if (in.texture != null)
				program.setTexture(in.texture.getStore());
			program.setCoordBounds(
					(out_cc.left - loc.left) / storeW_c, (out_cc.top - loc.top) / storeH_c,
					(out_cc.right - loc.left) / storeW_c, (out_cc.bottom - loc.top) / storeH_c);
			program.setVertexTransform(transform);
			try {
				program.draw();
			} finally {
				// the store goes back to the pool: the filter (saved with layers and commands) keeps no hold on it
				if (in.texture != null)
					program.setTexture(null);
			}
		}
	}

	// // Object ///////////////////////////////////////////////////////////////

	/** Visual hash: the filters (with their values) and the bounds mode */
	@Override
	public int hashCode() {
		int h = OH.hash(forcePreserveBounds);
		for (Filter filter : filters)
			h = h * 31 + filter.hashCode();
		return h;
	}

	@Override
	public String toString() {
		return OH.format(this, "filters=%d", filters.size());
	}

	/**
	 * A pass input: the section of a store texture (null for generating programs) placed over
	 * location_cc in the canvas.
	 */
	private static class Input {
		final TStoreTexture texture;
		final RectF location_cc;
		final boolean pooled;

		Input(TStoreTexture texture, RectF location_cc, boolean pooled) {
			this.texture = texture;
			this.location_cc = location_cc;
			this.pooled = pooled;
		}

		/** Width of the whole store, in canvas units */
		float storeWidth_c() {
			if (texture == null || texture.getWidth() <= 0)
				return location_cc.width();
			return location_cc.width() * texture.getStoreWidth() / texture.getWidth();
		}

		float storeHeight_c() {
			if (texture == null || texture.getHeight() <= 0)
				return location_cc.height();
			return location_cc.height() * texture.getStoreHeight() / texture.getHeight();
		}
	}

	/** Multiplies the input by u_opacity (textures are premultiplied) */
	private static class OpacityProgram extends FilterProgram {
		private static final long serialVersionUID = 6620254807961440371L;

		public TUniformFloat u_opacity = new TUniformFloat(1f);

		private OpacityProgram() {
			super("" +
					"varying vec2 v_coord_uu;\n" +
					"\n" +
					"void main() {\n" +
					"    gl_Position = (u_vertexTransform * a_vertexPosition);\n" +
					"    v_coord_uu = a_coord_uu;\n" +
					"}", "" +
					"varying vec2 v_coord_uu;\n" +
					"\n" +
					"void main() {\n" +
					"    vec2 coordXC_uu = " + CODE_coordXC_uu("v_coord_uu") + ";\n" +
					"    gl_FragColor = texture2D(u_texture, coordXC_uu) * u_opacity;\n" +
					"}");
		}
	}
}
