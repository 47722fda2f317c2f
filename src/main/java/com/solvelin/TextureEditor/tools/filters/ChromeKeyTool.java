/*
 * Registers the chrome key filter as a tool and builds its option menu. The static getNewInfo
 * factory returns an anonymous Info that creates the tool, lists four fixed presets and reports
 * the tool as advanced. The constructor is private, so new tools come only through that Info's
 * createTool. Once the FilterTool base has set up the filter from the layer and preset,
 * onCreateBottomMenu binds three tolerance sliders and a color picker to the filter's uniforms,
 * passing the tool itself as each option's listener.
 */
package com.solvelin.TextureEditor.tools.filters;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.ChromeKeyFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.opts.ColorOpt;
import com.solvelin.TextureEditor.tools.opts.PercentOpt;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class ChromeKeyTool extends FilterTool<ChromeKeyFilter>
{
	/**
	 * Java matches saved instances against this value, so changing it stops tools saved earlier
	 * from loading.
	 */
	public static final long serialVersionUID = -6527782232456846105L;

	private ChromeKeyTool(Layer layer, Filter.PresetBase<ChromeKeyFilter> preset)
	{
		// Each construction calls getNewInfo again, so every tool holds its own Info object rather
		// than a shared one.
		super(getNewInfo(), layer, preset);
	}

	public static Info<ChromeKeyFilter> getNewInfo()
	{
		return new Info<ChromeKeyFilter>(R.string.t_Erase_color, "ChromaKey", "6") {
			private static final long serialVersionUID = -6528807608446107055L;
			@Override
			public FilterTool createTool(Layer layer, Filter.PresetBase<ChromeKeyFilter> preset)
			{
				return new ChromeKeyTool(layer, preset);
			}

			@Override
			public Filter.PresetBase<ChromeKeyFilter>[] getPresets()
			{
				return new ChromeKeyFilter.Preset[]{
						new ChromeKeyFilter.Preset(R.string.Chrome_Key_White, "Chrome Key White", .5F, .5F, .5F, 0xFFFFFFFF),
						new ChromeKeyFilter.Preset(R.string.Crop_Faces, "Crop Faces", 1F, 1F, .5F, 0xFF490D0D),

						new ChromeKeyFilter.Preset(R.string.Chrome_Key_Blue, "Chrome Key Blue", .5F, .5F, .5F, 0xFF0000FF),
						new ChromeKeyFilter.Preset(R.string.Chrome_Key_Green, "Chrome Key Green", .5F, .5F, .5F, 0xFF00FF00)
				};
			}

			@Override
			public boolean isAdvanced()
			{
				return true;
			}
		};
	}

	@Override
	public MenuBuilder onCreateBottomMenu(MenuBuilder menu)
	{
		// All three tolerance sliders span 0 to 1, and the color option starts from the back color
		// read once through get() when the menu is built.
		return menu
				.add(new PercentOpt("Hue", getString(R.string.t_Hue),                                        R.drawable.baseline_brush_24, 0, 1, filter.u_hTolerance, this   ))
				.add(new PercentOpt("Saturation", getString(R.string.t_Saturation),                          R.drawable.baseline_palette_24, 0, 1, filter.u_sTolerance, this ))
				.add(new PercentOpt("Brightness", getString(R.string.t_Brightness),                         R.drawable.baseline_brightness_5_24, 0, 1, filter.u_vTolerance, this))
				.add(new ColorOpt("Color", getString(R.string.t_Color),                                        R.drawable.baseline_format_color_fill_nobar_24, filter.u_backColor.get(), this));
	}

}
