/*
 * One render pass: a filter program with its output bounds in _cc coordinates, flags that
 * FilterPassQueue.normalize reads to decide whether another pass must follow, and optional
 * listeners fired around drawing. The bounds setter derives an integer texture rectangle from the
 * float bounds and caps its size at the maximum image size TEgl reports. Listener lists are
 * created lazily, so a pass without listeners holds no lists.
 */
package com.solvelin.TextureEditor.filters.helpers;

import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

import com.solvelin.TextureEditor.filters.FilterProgram;
import com.solvelin.TextureEditor.helpers.GeomHelper;
import com.solvelin.appsupport.helper.OH;
import com.solvelin.tengine.context.TContext;
import com.solvelin.tengine.context.TEgl;
import com.solvelin.tengine.textures.TStoreTexture;

import java.util.ArrayList;
import java.util.List;

public class FilterPass {
	
	
	public static interface PostDrawListener {
		void run(FilterPass pass);
	}

	public static interface PreDrawListener {
		void run(FilterPass pass, TStoreTexture storeTexture, RectF clip_cc);
	}

	
	public static enum DistortionLevel {
		NONE,
		SOFT,
		STRONG,
	}
	

	public TContext.BlendMode blendMode;
	public final FilterProgram filterProgram;
	/**
	 * Only setOutBounds_cc keeps outTextureBounds_cc in step with this field; writing the field
	 * directly leaves the texture rectangle as it was.
	 */
	public RectF outBounds_cc;
	public Rect outTextureBounds_cc;
	
	public boolean isSlow = false;
	public boolean canBeOutputPass = true;
	
	public boolean isHighVariance = false;

	public DistortionLevel distortionLevel = DistortionLevel.NONE;
	
	/**
	 * Stay null until the first add; onPostDraw and onPreDraw return early on null, and listeners
	 * run in the order they were added.
	 */
	private List<PostDrawListener> postDrawListeners = null;
	private List<PreDrawListener> preDrawListeners = null;

	public FilterPass(FilterProgram filterProgram, RectF outBounds_cc) {
		this(filterProgram, outBounds_cc, null);
	}

	public FilterPass(FilterProgram filterProgram, RectF outBounds_cc, PreDrawListener preDrawListener) {
		super();
		
		this.filterProgram = filterProgram;
		
		// Goes through the setter so outTextureBounds_cc is computed at construction, not only on
		// later changes.
		setOutBounds_cc(outBounds_cc);
		
		if (preDrawListener != null)
			addPreDrawListener(preDrawListener);
	}
	
	
	public void addPostDrawListener(PostDrawListener pdl) {
		
		if (postDrawListeners == null)
			postDrawListeners = new ArrayList<PostDrawListener>();
		
		postDrawListeners.add(pdl);
	}
	

	public void addPreDrawListener(PreDrawListener pdl) {
		
		if (preDrawListeners == null)
			preDrawListeners = new ArrayList<PreDrawListener>();
		
		preDrawListeners.add(pdl);
	}
	

	public void onPostDraw() {
		if (postDrawListeners == null)
			return;
		
		for (PostDrawListener e : postDrawListeners)
			e.run(this);
	}
	

	public void onPreDraw(TStoreTexture storeTexture, RectF clip_cc) {
		if (preDrawListeners == null)
			return;
		
		for (PreDrawListener e : preDrawListeners)
			e.run(this, storeTexture, clip_cc);
	}
	
	

	public void setOutBounds_cc(RectF outBounds_cc) {
		this.outBounds_cc = outBounds_cc;
		outTextureBounds_cc = GeomHelper.roundOut(this.outBounds_cc);
		
		// clamp to max image size
		Point imgMaxSize = TEgl.getMaxImageSize();
		// The caps move only right and bottom, so the texture keeps its left/top corner; e.g.
		// width 5000 with max x 4096 sets right to left + 4096, while outBounds_cc stays
		// unclamped.
		if (outTextureBounds_cc.width() > imgMaxSize.x)
			outTextureBounds_cc.right = outTextureBounds_cc.left + imgMaxSize.x;
		if (outTextureBounds_cc.height() > imgMaxSize.y)
			outTextureBounds_cc.bottom = outTextureBounds_cc.top + imgMaxSize.y;
	}
	

	@Override
	public String toString() {
		return OH.format(this, "filter=%s, bounds=%s", filterProgram, outBounds_cc);
	}
	
}
