/*
 * Registers the color correction filter as a tool and builds a menu of three sliders. The static
 * getNewInfo factory returns an anonymous Info that creates the tool and lists twenty-one presets,
 * each given three float values. Unlike its sibling tools, this one has a public constructor, so
 * code outside the Info can create it directly. Each slider has its own anonymous listener that
 * writes the value into its filter uniform and then asks for a redraw through Tool.requestRender.
 * Because the listeners read the filter field when they fire, the FilterTool base must have set it
 * up before any slider moves.
 */
package com.solvelin.TextureEditor.tools.filters;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.CorrectFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.TextureEditor.tools.opts.PercentOpt;
import com.solvelin.TextureEditor.tools.opts.listeners.OnChangedFloatListener;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class CorrectTool extends FilterTool<CorrectFilter>
{
	private static final long serialVersionUID = 2748296060889656692L;

	public CorrectTool(Layer layer, Filter.PresetBase<CorrectFilter> preset)
	{
		// Every construction asks getNewInfo for a new Info, so tools never share one.
		super(getNewInfo(), layer, preset);
	}

	public static Info<CorrectFilter> getNewInfo()
	{
		return new Info<CorrectFilter>(R.string.t_Correct, "Correct", "0") {
			private static final long serialVersionUID = 2111719783970393553L;
			@Override
			public FilterTool createTool(Layer layer, Filter.PresetBase<CorrectFilter> preset)
			{
				return new CorrectTool(layer, preset);
			}

			// The return type narrows the base signature to the concrete CorrectFilter.Preset
			// array, which Java allows for overriding methods.
			@Override
			public CorrectFilter.Preset[] getPresets()
			{
				// Most presets pass a string resource id before the name. Alive and Old use the
				// overload without a resource id. Values range from .3 in Old up to 25 in Picasso,
				// beyond the sliders' 0 to 2 span.
				return new CorrectFilter.Preset[]{
						new CorrectFilter.Preset(R.string.Colorful, "Colorful", 1f, 1f, 1.75F),
						new CorrectFilter.Preset(R.string.Stronger_Colors, "Stronger Colors", 1f, 1f, 3f),
						new CorrectFilter.Preset(R.string.Blush, "Blush", 1f, 1f, 1.25F),
						new CorrectFilter.Preset(R.string.Bright, "Bright", 1.125F, 1f, 1f),
						new CorrectFilter.Preset(R.string.More_Blush, "More Blush", 1f, 1f, 1.5F),
						new CorrectFilter.Preset(R.string.Brighter, "Brighter", 1.25F, 1f, 1f),
						new CorrectFilter.Preset(R.string.Contrasted, "Contrasted", 1f, 1.5F, 1f),
						new CorrectFilter.Preset(R.string.Very_Bright, "Very Bright", 1.5F, 1f, 1f),
						new CorrectFilter.Preset(R.string.Pale, "Pale", 1f, 1f, .75F),
						new CorrectFilter.Preset(R.string.More_Contrast, "More Contrast", 1f, 1.25F, 1f),
						new CorrectFilter.Preset(R.string.Very_Colorful, "Very Colorful", 1f, 1f, 2f),
						new CorrectFilter.Preset(R.string.Very_Pale, "Very Pale", 1f, 1f, .5F),
						new CorrectFilter.Preset(R.string.Deep_Contrast, "Deep Contrast", 1f, 1.75F, 1f),
						new CorrectFilter.Preset(R.string.Vivid, "Vivid 2", 1.1F, 1.1F, 1.1F),
						new CorrectFilter.Preset(R.string.Strong_Colors, "Strong Colors", 1f, 1f, 2.5F),
						new CorrectFilter.Preset(R.string.Detailed_Shadows, "Detailed Shadows", 1.05F, .9F, 1.05F),
						new CorrectFilter.Preset(R.string.Extreme_Colors, "Extreme Colors 2", 1f, 1f, 4f),
						new CorrectFilter.Preset("Alive", 1.05F, 1.05F, 1.05F),
						new CorrectFilter.Preset(R.string.Rainbow, "Rainbow", 1f, 1f, 6f),
						new CorrectFilter.Preset("Old", 1.1F, .8F, .3F),
						new CorrectFilter.Preset(R.string.Picasso, "Picasso", 1f, 1f, 25f)
				};
			}
		};
	}

	@Override
	public MenuBuilder onCreateBottomMenu(MenuBuilder menu)
	{
		PercentOpt brightnessOpt;
		PercentOpt saturationOpt;

		int selInt = 0;

		// Here the current value comes from get() and is passed before the 0 to 2 range, the
		// reverse of the sibling tools, which pass the range first and then the uniform itself.
		brightnessOpt = new PercentOpt("Brightness", getString(R.string.t_Brightness), R.drawable.baseline_wb_sunny_24, filter.u_brightness.get(), 0, 2, new OnChangedFloatListener() {
			@Override
			public void onChanged(float value)
			{
				filter.u_brightness.set(value);
				// Calling requestRender right after set means each slider move requests a frame
				// that uses the updated brightness.
				Tool.requestRender();
			}
		});
		return menu
				.add(brightnessOpt)
				.add(new PercentOpt("Contrast", getString(R.string.t_Contrast), R.drawable.baseline_brightness_medium_24, filter.u_contrast.get(), 0, 2, new OnChangedFloatListener() {
					@Override
					public void onChanged(float value)
					{
						filter.u_contrast.set(value);
						Tool.requestRender();
					}
				}))
				.add( saturationOpt = new PercentOpt("Saturation", getString(R.string.t_Saturation), R.drawable.baseline_palette_24, filter.u_saturation.get(), 0, 2, new OnChangedFloatListener() {
							@Override
							public void onChanged(float value)
							{
								filter.u_saturation.set(value);
								Tool.requestRender();
							}
						}));
	}
}
