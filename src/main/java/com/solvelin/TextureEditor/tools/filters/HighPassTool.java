/*
 * Builds the high-pass filter tool: getNewInfo supplies the factory and five presets, and the
 * bottom menu exposes a single integer radius slider that drives the sigma of the filter's
 * Gaussian.
 */
package com.solvelin.TextureEditor.tools.filters;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.HighPassFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.opts.IntOpt;
import com.solvelin.TextureEditor.tools.opts.listeners.OnChangedIntListener;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class HighPassTool extends FilterTool<HighPassFilter> {
    public static final long serialVersionUID = 2052186753252872772L;

    /**
     * Private, so instances come only from the Info's createTool.
     */
    private HighPassTool(Layer layer, Filter.PresetBase<HighPassFilter> base) {
		super(getNewInfo(), layer, base);
	}

	public static Info<HighPassFilter> getNewInfo() {
		return new Info<HighPassFilter>(R.string.t_High_pass, "HighPass", "3") {
			private static final long serialVersionUID = 7281832765812396976L;

			@Override
			public FilterTool<HighPassFilter> createTool(Layer layer, Filter.PresetBase<HighPassFilter> base) {
				return new HighPassTool(layer, base);
			}

			@Override
			public Filter.PresetBase<HighPassFilter>[] getPresets() {
				return new HighPassFilter.Preset[]{
						new HighPassFilter.Preset(R.string.t_Normal, "Normal", 2),
						new HighPassFilter.Preset(R.string.Very_Strong, "Very Strong", 10),
						new HighPassFilter.Preset(R.string.Strong, "Strong", 4),
						new HighPassFilter.Preset(R.string.Soft, "Soft", 1),
						new HighPassFilter.Preset(R.string.Very_Soft, "Very Soft", 0.4f),
				};
			}
		};
	}

	@Override
	public MenuBuilder onCreateBottomMenu(MenuBuilder m) {
		// The slider shows sigma times 5, cast to int, over a range of 0 to 50; a sigma of 1.3
		// gives 6.5 and so displays as 6.
		return m.add(new IntOpt("Radius", getString(R.string.t_Radius), R.drawable.baseline_ev_shadow_24, (int)(filter.gaussian.getSigmaX_c() * 5), 0, 50, new OnChangedIntListener() {
			@Override
			public void onChanged(int radius) {
				// This reverses the display scale: radius 6 gives sigma 1.2, so a fractional sigma
				// is not restored exactly after a round trip. Both axes get the same sigma, and
				// then refresh() is called.
				float sigma = radius / 5f;
				filter.gaussian.setSigma(sigma, sigma);
				refresh();
			}
		}));
	}
}
