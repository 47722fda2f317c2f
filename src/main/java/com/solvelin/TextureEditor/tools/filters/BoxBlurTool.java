/*
 * Adds the box blur filter as a tool. The Info, keyed "Blur" with "2", creates instances, since
 * the constructor is private, and supplies five presets. The bottom menu has three controls: a
 * linked X/Y radius pair, an iteration count and a pre-multiply alpha check. Each control calls a
 * filter setter and then Tool.requestRender(), so changes show at once.
 */
package com.solvelin.TextureEditor.tools.filters;

import android.view.MenuItem;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.BoxBlurFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.TextureEditor.tools.opts.CheckOpt;
import com.solvelin.TextureEditor.tools.opts.IntOpt;
import com.solvelin.TextureEditor.tools.opts.PixelsXYOpt;
import com.solvelin.TextureEditor.tools.opts.listeners.OnChangedIntListener;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class BoxBlurTool extends FilterTool<BoxBlurFilter> {
	public final static long serialVersionUID = -4603466778292315673L;


	private BoxBlurTool(Layer layer, Filter.PresetBase<BoxBlurFilter> fp) {
		super(getNewInfo(), layer, fp);
	}

	public static FilterTool.Info<BoxBlurFilter> getNewInfo() {
		return new FilterTool.Info<BoxBlurFilter>(R.string.t_Blur, "Blur", "2") {
			public final static long serialVersionUID = -8309409932165893253L;

			@Override
			public FilterTool<BoxBlurFilter> createTool(Layer layer, Filter.PresetBase<BoxBlurFilter> fp) {
				return new BoxBlurTool(layer, fp);
			}

			@Override
			public Filter.PresetBase<BoxBlurFilter>[] getPresets() {
				// Arguments are X radius, Y radius and iterations; every preset uses 5 iterations.
				// Fast Run has a zero Y radius and Fast Fall a zero X radius (00f is just 0), so
				// each blurs along one axis only.
				return new BoxBlurFilter.Preset[] {
					new BoxBlurFilter.Preset(R.string.Smooth, "Smooth", 2f, 2f, 5),
					new BoxBlurFilter.Preset(R.string.Fog, "Fog", 10f, 10f, 5),
					new BoxBlurFilter.Preset(R.string.Fast_Run, "Fast Run", 10f, 00f, 5),
					new BoxBlurFilter.Preset(R.string.Dull, "Dull", 1f, 1f, 5),
					new BoxBlurFilter.Preset(R.string.Fast_Fall, "Fast Fall", 00f, 10f, 5),
				};
			}

		};
	}

	@Override
	public MenuBuilder onCreateBottomMenu(MenuBuilder menu) {
		// Both radii range from 0 to 10. The callback sets both in one setRadius call whichever
		// axis moved, and the change source is ignored.
		return menu
			.add(new PixelsXYOpt("Radius", this.getString(R.string.t_Radius), R.drawable.baseline_size_24
				, null, this.filter.getRadiusX_c(), 0, 10, null, this.filter
					.getRadiusY_c(), 0, 10, new PixelsXYOpt.OnChange() {
					@Override
					public void onChange(float radX, float radY, PixelsXYOpt.ChangeSource changeSource) {
						BoxBlurTool.this.filter.setRadius(radX, radY);
						Tool.requestRender();
					}
				}))
			.add(new IntOpt("Iterations", this.getString(R.string.t_Iterations), R.drawable.baseline_camera_24
				, this.filter.getIterations(), 1, 5, new OnChangedIntListener() {
				@Override
				public void onChanged(int i) {
					BoxBlurTool.this.filter.setIterations(i);
					Tool.requestRender();
				}
			})).add(new CheckOpt("Pre-multiply alpha", this.getString(R.string.t_Premultiply_alpha)
				, R.drawable.baseline_check_box_24
				, this.filter.getPremultiplyAlpha(), new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					// The item's checked state becomes the filter flag, and returning true marks
					// the click as handled.
					BoxBlurTool.this.filter.setPremultiplyAlpha(item.isChecked());
					Tool.requestRender();
					return true;
				}
			}));
	}

}
