/*
 * Provides the glint filter tool. getNewInfo builds the descriptor that creates GlintTool
 * instances and supplies its named presets. onCreateBottomMenu builds the option menu that edits
 * the tool's GlintFilter. Every option except blur passes this tool as its change listener. The
 * blur option instead sets sigma on the filter's gaussian and then calls refresh itself.
 */
package com.solvelin.TextureEditor.tools.filters;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.GlintFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.opts.CheckOpt;
import com.solvelin.TextureEditor.tools.opts.PercentOpt;
import com.solvelin.TextureEditor.tools.opts.PixelsOpt;
import com.solvelin.TextureEditor.tools.opts.listeners.OnChangedFloatListener;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class GlintTool extends FilterTool<GlintFilter> {

	public static final long serialVersionUID = -6053794898158788666L;

	/**
	 * Private, so tools are created only from inside this class, which includes the anonymous
	 * Info's createTool. Each construction calls getNewInfo, so every tool gets its own new Info
	 * object.
	 */
	private GlintTool(Layer layer , Filter.PresetBase<GlintFilter> preset) {
		super(getNewInfo(), layer, preset);
	}

	public static Info<GlintFilter> getNewInfo() {
		return new Info<GlintFilter>(R.string.t_Glint, "Glint", "1") {
			private static final long serialVersionUID = -8663415587237749719L;

			@Override
			public FilterTool createTool(Layer layer,
					Filter.PresetBase<GlintFilter> preset) {
				return new com.solvelin.TextureEditor.tools.filters.GlintTool(layer, preset);
			}

			@Override
			public Filter.PresetBase<GlintFilter>[] getPresets() {
				// Returns a new array of eight presets on every call, so changing the returned
				// array does not affect later calls. The numeric arguments go to
				// GlintFilter.Preset as they stand.
				return new GlintFilter.Preset[]{
					new GlintFilter.Preset(R.string.Skit, "Skit", 0.50f, 0.08f, 1f, 0f, false),
					new GlintFilter.Preset(R.string.Light_Skit, "Light Skit", 0.50f, 0.04f, 1f, 0f, false),
					new GlintFilter.Preset(R.string.Cartoony, "Cartoony", 0.30f, 0.10f, 1f, 0f, false),
					new GlintFilter.Preset(R.string.Brighten, "Brighten", 0.25f, 0.05f, 5f, 1f, false),
					new GlintFilter.Preset(R.string.Vintage, "Vintage", 0.01f, 0.10f, 2f, 0f, false),
					new GlintFilter.Preset(R.string.Sketch, "Sketch", 0.15f, 0.15f, 1f, 2f, false),
					new GlintFilter.Preset(R.string.t_Light, "Light", 0.6f, 0.1f, 10f, 0f, false),
					new GlintFilter.Preset(R.string.Bloom, "Bloom", 0.4f, 0.1f, 5f, 10f, false),
							};
			}
		};
	}

	@Override
	public MenuBuilder onCreateBottomMenu(MenuBuilder menu) {
		// Each option is seeded from the filter's current value, so the menu opens showing the
		// filter's present state. Threshold and Amount both run from 0.01 to 1.
		return menu.add(new PercentOpt("Threshold", getString(R.string.t_Threshold), R.drawable.baseline_brightness_4_24, 0.01f, 1, filter.u_threshold, this))
			.add(new PercentOpt("Amount", getString(R.string.t_Amount), R.drawable.baseline_size_24, 0.01f, 1, filter.u_amount, this))
			.add(new PixelsOpt("Length", getString(R.string.t_Length), R.drawable.baseline_wb_sunny_24,
					0.01f, 10, 8192, filter.u_length_c, this))
			.add(new PixelsOpt("Blur", getString(R.string.t_Blur), R.drawable.baseline_blur_on_24,
					filter.gaussian.getSigmaX_c(), 0.1f, 10, 8192,
					new OnChangedFloatListener() {
                        @Override
                        public void onChanged(float value) {
                            // Blur is read from the gaussian's sigma X but written through
                            // setSigma. It therefore needs its own listener rather than this tool.
                            // The sigma is set before refresh is called, so refresh sees the new
                            // value.
                            filter.gaussian.setSigma(value);
                            refresh();
                        }
                    }))
			.add(new CheckOpt("Glint_only", getString(R.string.t_Glint_only), R.drawable.baseline_invert_colors_24, filter.u_glintOnly, this))
			;
	}
}
