/*
 * Configures the sparkle filter tool. getNewInfo yields a descriptor with five presets and the
 * factory for the private constructor. onCreateBottomMenu turns the filter's uniforms into six
 * options. Geometric limits come from _getTargetBounds, read once when the menu is built: the
 * center is confined to the bounds' edges and the radius range scales with the smaller side. Most
 * options receive the uniform itself with this as listener, leaving the write-back to the base
 * tool.
 */
package com.solvelin.TextureEditor.tools.filters;

import android.graphics.Rect;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.SparkleFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.opts.ColorOpt;
import com.solvelin.TextureEditor.tools.opts.IntOpt;
import com.solvelin.TextureEditor.tools.opts.PercentOpt;
import com.solvelin.TextureEditor.tools.opts.PixelsOpt;
import com.solvelin.TextureEditor.tools.opts.PixelsXYOpt;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class SparkleTool extends FilterTool<SparkleFilter> {

	public static final long serialVersionUID = 7059654907708573790L;

	public static Info<SparkleFilter> getNewInfo() {
		return new Info<SparkleFilter>(R.string.t_Sparkle, "Sparkle", "1") {

			private static final long serialVersionUID = -1224560363776747671L;

			@Override
			public FilterTool<SparkleFilter> createTool(Layer contentLayer, Filter.PresetBase<SparkleFilter> preset) {
				return new SparkleTool(contentLayer, preset);
			}

			@Override
			public Filter.PresetBase<SparkleFilter>[] getPresets() {
				// Each preset passes a color, two floats, an integer and three more floats, in
				// that order.
				SparkleFilter.Preset[] presets = new SparkleFilter.Preset[]{
						new SparkleFilter.Preset(R.string.Spark, "Spark",
								0xFFFFFFFF,
								0.25f,
								0.5f,
								50,
								0.75f, 0.25f, 0.02f),
						new SparkleFilter.Preset(R.string.Shine, "Shine",
								0xFFFFFFFF,
								0.15f,
								0.6f,
								75,
								0.5f, 0.15f, 0.04f),
						new SparkleFilter.Preset(R.string.Petals, "Petals",
								0xFFFFFBC3,
								0.4f,
								0.3f,
								35,
								0.75f, 0.25f, 0.03f),
						new SparkleFilter.Preset(R.string.Burst, "Burst",
								0xFFFFFFFF,
								0.25f,
								0.35f,
								200,
								0.75f, 0.25f, 0.025f),
						new SparkleFilter.Preset(R.string.Aura, "Aura",
								0xFFFFFFFF,
								1.0f,
								0.4f,
								2,
								0.75f, 0.25f, 0.04f),
				};
				return presets;
			}
		};
	}

	private SparkleTool(Layer contentLayer, Filter.PresetBase<SparkleFilter> preset) {
		super(getNewInfo(), contentLayer, preset);

	}



	@Override
	public MenuBuilder onCreateBottomMenu(MenuBuilder menuBuilder) {
		Rect tb = _getTargetBounds();
		// The smaller side drives the radius range. For example, a 300x500 target gives minSide
		// 300, so the radius option spans 3 to 600.
		int minSide = Math.min(tb.width(), tb.height());
		return menuBuilder
				// color
				.add(new ColorOpt("Color", getString(R.string.t_Color),
						R.drawable.baseline_format_color_fill_nobar_24,
						filter.u_color.get(), this))
				// randomness
				.add(new PercentOpt("Randomness", getString(R.string.t_Randomness),
						R.drawable.baseline_exposure_24,
						0, 1, filter.u_randomnessRatio, this))
				// amount
				.add(new PercentOpt("Amount", getString(R.string.t_Amount),
						R.drawable.baseline_brightness_5_24,
						0, 1, filter.u_amount, this))
				// rays
				.add(new IntOpt("Rays", getString(R.string.t_Rays),
						R.drawable.baseline_wb_sunny_24,
						1, 200, filter.u_rays, this))
				// center
				.add(new PixelsXYOpt("Center", getString(R.string.t_Center),
						R.drawable.baseline_gps_fixed_24,
						null, tb.left, tb.right, null, tb.top, tb.bottom, filter.u_center_cc,
						this))
				// radius
				.add(new PixelsOpt("Radius", getString(R.string.t_Radius),
						R.drawable.baseline_size_24,
						minSide * 0.01f, minSide * 2f, 2 << 12,
						filter.u_radius_c, this))
				;
	}


}
