/*
 * Ordered chain of filter passes in which each new pass's output bounds default to the previous
 * pass's output, or to the start bounds for the first pass. A flag can pin every added pass to the
 * start bounds instead. normalize appends a pass built from a cached base program when the last
 * pass is unsuitable as final output.
 */
package com.solvelin.TextureEditor.filters.helpers;

import android.graphics.Point;
import android.graphics.RectF;

import com.solvelin.TextureEditor.filters.FilterProgram;
import com.solvelin.appsupport.helper.OH;
import com.solvelin.tengine.context.TContextShareLocal;

import java.io.Serializable;
import java.util.ArrayList;

public class FilterPassQueue implements Serializable {

	private static final long serialVersionUID = 3352063826559592898L;

	
	/**
	 * Holds the program from FilterProgram.createBase, built through initialValue on first get and
	 * reused by later addBase calls.
	 */
	private static TContextShareLocal<FilterProgram> baseFiltersCache = new TContextShareLocal<FilterProgram>() {
		@Override
		protected FilterProgram initialValue() {
			return FilterProgram.createBase();
		}
	};
	

	private ArrayList<FilterPass> passes = new ArrayList<FilterPass>();
	private RectF startBounds;
	private boolean forcePreserveBounds;
	

	public FilterPassQueue(RectF startBounds) {
		this(startBounds, false);
	}
	
	public FilterPassQueue(RectF startBounds, boolean forcePreserveBounds) {
		this.startBounds = startBounds;
		this.forcePreserveBounds = forcePreserveBounds;
	}
	

	public FilterPass add(FilterProgram filterProgram) {

		return add(new FilterPass(filterProgram, getLastOutBounds_cc()));

	}
	
	public FilterPass add(FilterPass filterPass) {
		
		passes.add(filterPass);

		// Assigns the field after the pass was built, so outTextureBounds_cc still reflects the
		// bounds the pass was constructed with.
		if (forcePreserveBounds)
			filterPass.outBounds_cc = startBounds;
		
		return filterPass;
	}
	
	public FilterPass addBase() {
		return add(baseFiltersCache.get());
	}

	public FilterPass get(int i) {
		return passes.get(i);
	}

	
	
	/**
	 * Pass i reads what pass i-1 wrote; pass 0 reads startBounds.
	 */
	public RectF getInBounds_cc(int i) {
		return i == 0 ? startBounds : passes.get(i-1).outBounds_cc;
	}

	
	public FilterPass getLast() {
		return size() >= 1 ? get(size() - 1) : null;
	}

	public RectF getLastOutBounds_cc() {
		return passes.size() == 0 ? startBounds : getLast().outBounds_cc;
	}
	

	public Point getMaxTextureSize() {
		// find max out Bounds of all the passes
		int w = 0;
		int h = 0;
		// Width and height maxima are taken separately, so passes of 100x10 and 10x100 give
		// 100x100; an empty queue gives 0x0.
		for (FilterPass r : passes) {
			w = Math.max(w, r.outTextureBounds_cc.width());
			h = Math.max(h, r.outTextureBounds_cc.height());
		}
		return new Point(w, h);
	}

	
	

	// appends a base pass when the queue is empty or the last pass cannot be output directly
	public void normalize() {
		final FilterPass lastEntry = getLast();

		if (lastEntry == null
				|| lastEntry.filterProgram.getFragmentAliasingLevel() == FilterProgram.AliasingLevel.NONE
				|| lastEntry.distortionLevel == FilterPass.DistortionLevel.STRONG
				|| lastEntry.isHighVariance
				|| lastEntry.isSlow || !lastEntry.canBeOutputPass)
			addBase();
	}
	

	
	public int size() {
		return passes.size();
	}
	
	
	@Override
	public String toString() {
		return OH.format(this, "size=%d", passes.size());
	}
	

}
