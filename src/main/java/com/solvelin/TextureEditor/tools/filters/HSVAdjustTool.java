/*
 * Builds the hue/saturation/brightness adjustment tool. The static getNewInfo() returns an
 * anonymous Info: its createTool makes the tool, and its getPresets lists named settings. The
 * constructor passes a fresh Info from getNewInfo() to FilterTool, together with the layer and the
 * chosen preset. onCreateBottomMenu then adds three sliders that bind directly to the filter's
 * factor fields, with the tool itself passed as the change listener.
 */
package com.solvelin.TextureEditor.tools.filters;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.HSVAdjustFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.opts.PercentOpt;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class HSVAdjustTool extends FilterTool<HSVAdjustFilter> {

	public static final long serialVersionUID = 1205211809933110980L;

	/**
	 * This constructor is public, unlike the private constructors of the other filter tools here,
	 * so code outside this class can build the tool directly as well as through Info.createTool.
	 */
	public HSVAdjustTool(Layer layer, Filter.PresetBase<HSVAdjustFilter> base) {
		super(getNewInfo(), layer, base);
	}

	public static Info<HSVAdjustFilter> getNewInfo() {
		// Each call returns a new anonymous Info, so every tool instance carries its own Info
		// object rather than a shared one.
		return new Info<HSVAdjustFilter>(R.string.t_Hue, "HSVAdjust", "0") {

			private static final long serialVersionUID = 5148829064712456430L;

			@Override
			public FilterTool<HSVAdjustFilter> createTool(Layer layer, Filter.PresetBase<HSVAdjustFilter> base) {
				return new HSVAdjustTool(layer, base);
			}

			@Override
			public Filter.PresetBase<HSVAdjustFilter>[] getPresets() {
				return new HSVAdjustFilter.Preset[] {

						new HSVAdjustFilter.Preset(R.string.Yellow_Face, "Yellow Face", 0.05f,0,0),
						new HSVAdjustFilter.Preset(R.string.Violet_Face, "Violet Face", 0.65f,0,0),
						new HSVAdjustFilter.Preset(R.string.Blue_Face, "Blue Face", 0.5f,0,0),
						new HSVAdjustFilter.Preset(R.string.Lime_Face, "Lime Face", 0.1f,0,0),
						new HSVAdjustFilter.Preset(R.string.Red_Face, "Red Face", 0.87f,0,0),

						new HSVAdjustFilter.Preset(R.string.Brighten, "Brighten", 0, 0, 0.1f),

						new HSVAdjustFilter.Preset(R.string.Turquoise_Face, "Turquoise Face", 0.37f,0,0),
						new HSVAdjustFilter.Preset(R.string.Orange_Face, "Orange Face", 0.95f,0,0),

						new HSVAdjustFilter.Preset(R.string.Hulk, "Hulk", 0.25f,0.2f,0),

						new HSVAdjustFilter.Preset("Greench", 0.25f,0.8f,0),
						new HSVAdjustFilter.Preset(R.string.Saturate, "Saturate", 0,0.1f,0),
						new HSVAdjustFilter.Preset(R.string.Pink_Face, "Pink Face", 0.75f,0,0),
						new HSVAdjustFilter.Preset(R.string.Bronze, "Bronze", 0.05f,0.2f,0),
						new HSVAdjustFilter.Preset(R.string.Chartreuse_Face, "Chartreuse Face", 0.15f,0,0),
						new HSVAdjustFilter.Preset(R.string.Green_Face, "Green Face", 0.25f,0,0),
						new HSVAdjustFilter.Preset(R.string.Green_Spray, "Green Spray 2", 0.25f,0.25f,0),
						new HSVAdjustFilter.Preset(R.string.Yellow_Spray, "Yellow Spray 2", 0.05f,0.25f,0),
						new HSVAdjustFilter.Preset(R.string.Orange_Spray, "Orange Spray 2", 0.95f,0.25f,0),
						new HSVAdjustFilter.Preset(R.string.Blue_Spray, "Blue Spray 2", 0.5f,0.25f,0),
						new HSVAdjustFilter.Preset(R.string.Turquoise_Spray, "Turquoise Spray 2", 0.37f,0.25f,0),
						new HSVAdjustFilter.Preset(R.string.Chartreuse_Spray, "Chartreuse Spray 2", 0.15f,0.25f,0),
						new HSVAdjustFilter.Preset(R.string.Violet_Spray, "Violet Spray 2", 0.65f,0.25f,0),
						new HSVAdjustFilter.Preset(R.string.Red_Spray, "Red Spray 2", 0.87f,0.25f,0),
						new HSVAdjustFilter.Preset(R.string.Pink_Spray, "Pink Spray 2", 0.75f,0.25f,0),
						new HSVAdjustFilter.Preset("Lime Spray", "Lime Spray 2", 0.1f,0.25f,0),
						new HSVAdjustFilter.Preset(R.string.Avatar, "Avatar 2", 0.5f,0.1f,0),
						new HSVAdjustFilter.Preset("Pale face", 0.025f,0,0),
						new HSVAdjustFilter.Preset("Blush face", 0.975f,0,0),

						new HSVAdjustFilter.Preset("Old Green", 0.25f,-0.2f,0),
						new HSVAdjustFilter.Preset("Old Yellow", 0.05f,-0.2f,0),
						new HSVAdjustFilter.Preset("Old Orange", 0.95f,-0.2f,0),
						new HSVAdjustFilter.Preset("Old Blue", 0.5f,-0.2f,0),
						new HSVAdjustFilter.Preset("Old Turquoise", 0.37f,-0.2f,0),
						new HSVAdjustFilter.Preset("Old Chartreuse", 0.15f,-0.2f,0),
						new HSVAdjustFilter.Preset("Old Violet", 0.65f,-0.2f,0),
						new HSVAdjustFilter.Preset("Old Red", 0.87f,-0.2f,0),
						new HSVAdjustFilter.Preset("Old Pink", 0.75f,-0.2f,0),
						new HSVAdjustFilter.Preset("Old Lime", 0.1f,-0.2f,0),
				};
			}
		};
	}

	@Override
	public MenuBuilder onCreateBottomMenu(MenuBuilder m) {
		// Each slider spans -1 to 1 and starts from the filter's current factor; every preset
		// float, from -0.2 up to 0.975, falls inside that span.
		return m.add(new PercentOpt("Hue", getString(R.string.t_Hue), R.drawable.baseline_brush_24, -1, 1, filter.u_hFactor, this))
				.add(new PercentOpt("Saturation", getString(R.string.t_Saturation), R.drawable.baseline_palette_24, -1, 1, filter.u_sFactor, this))
				.add(new PercentOpt("Brightness", getString(R.string.t_Brightness), R.drawable.baseline_wb_sunny_24, -1, 1, filter.u_vFactor, this));
	}
}
