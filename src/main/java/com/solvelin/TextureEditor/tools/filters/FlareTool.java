/*
 * Builds the flare filter tool. A static factory creates an Info descriptor that lists fourteen
 * presets and can construct the tool. The tool's bottom menu exposes seven options that are tied
 * to the filter's fields. The private constructor is called only from that descriptor's
 * createTool, and it asks getNewInfo for a fresh descriptor each time. The ranges for ring width,
 * centre and radius come from the bounds that _getTargetBounds returns when the menu is built, so
 * they match the target's size at that moment.
 */
package com.solvelin.TextureEditor.tools.filters;

import android.graphics.Rect;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.FlareFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.opts.ColorOpt;
import com.solvelin.TextureEditor.tools.opts.PercentOpt;
import com.solvelin.TextureEditor.tools.opts.PixelsOpt;
import com.solvelin.TextureEditor.tools.opts.PixelsXYOpt;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class FlareTool extends FilterTool<FlareFilter> {
	/**
	 * Fixed value, so the serialized form of the tool keeps a stable class version.
	 */
	public static final long serialVersionUID = 4141666121066238309L;

	/**
	 * The constructor is private, so tools are made only through Info.createTool, and each new
	 * tool gets its own freshly built Info.
	 */
	private FlareTool(Layer layer, Filter.PresetBase<FlareFilter> preset) { super(getNewInfo(), layer, preset); }

	public static Info<FlareFilter> getNewInfo() {
		// This anonymous Info subclass is nested inside FlareTool, which is what lets createTool
		// call the private constructor.
		return new Info<FlareFilter>(R.string.t_Flare, "Flare", "1") {
			public static final long serialVersionUID = -5853943081137164687L;

			@Override
			public FilterTool createTool(Layer layer, Filter.PresetBase<FlareFilter> preset) { return new FlareTool(layer, preset); }

			@Override
			public Filter.PresetBase<FlareFilter>[] getPresets() {
				// Each call builds a new array of new Preset objects, so a caller that changes one
				// result does not affect the next. Every value in the array is a literal.
				return new FlareFilter.Preset[]{
						new FlareFilter.Preset(R.string.Star, "Star", 0xffffffff, 0f, 2f, 0f, 6f, 0.75f, 0.25f, 1f),
						new FlareFilter.Preset(R.string.Firefly, "Firefly", 0xfffffed8, 0.01f, 1f, 0.1f, 8f, 0.25f, 0.25f, 0.1f),
						new FlareFilter.Preset(R.string.Sun_Glare, "Sun Glare", 0xffffff00, 0.04f, 10f, 0.2f, 15f, 0.75f, 0.25f, 0.3f),
						new FlareFilter.Preset(R.string.Sun, "Sun", 0xffffff99, 0.1f, 10f, 0.5f, 15f, 0.875f, 0.125f, 0.3f),
						new FlareFilter.Preset(R.string.Sunrays_TL, "Sunrays TL", 0xffffffff, 0.1f, 1.03f, 0.25f, 2f, 0.95f, 0f, 0.2f),
						new FlareFilter.Preset(R.string.Star_Right, "Star Right", 0xffffffff, 0f, 2f, 0f, 4f, 1f, 0.25f, 1f),
						new FlareFilter.Preset(R.string.Star_BL, "Star BL", 0xffffffff, 0f, 2f, 0f, 5f, 0.25f, 0.75f, 1f),
						new FlareFilter.Preset(R.string.Star_Glare, "Star Glare", 0xffffffff, 0.02f, 2f, 0.2f, 15f, 0.75f, 0.25f, 0.5f),
						new FlareFilter.Preset(R.string.Sunset, "Sunset", 0xffffcc00, 0.03f, 2f, 0.4f, 6f, 0.75f, 0.25f, 0.12f),
						new FlareFilter.Preset(R.string.Star_BR, "Star BR", 0xffffffff, 0f, 2f, 0f, 5f, 0.75f, 0.75f, 1f),
						new FlareFilter.Preset(R.string.Warm_Glow, "Warm Glow", 0xfffffed8, 0.05f, 2f, 0.2f, 8f, 0.75f, 0.25f, 0.5f),
						new FlareFilter.Preset(R.string.Star_TL, "Star TL", 0xffffffff, 0f, 2f, 0f, 7f, 0.25f, 0.25f, 1f),
						new FlareFilter.Preset(R.string.Star_Left, "Star Left", 0xffffffff, 0f, 2f, 0f, 4f, 0.25f, 0.5f, 1f),
						new FlareFilter.Preset(R.string.Orb, "Orb", 0xffc0e0f9, 0.03f, 2f, 0.4f, 6f, 0.75f, 0.25f, 0.12f),

				};
			}
		};
	}

	@Override
	public MenuBuilder onCreateBottomMenu(MenuBuilder builder) {
		Rect targetBounds = _getTargetBounds();
		// The smaller side of the target bounds sets both the radius range and the ring width
		// range. For an 800 by 600 target, radiusMax is 600, so the radius option spans 0 to 600
		// and the ring width option receives 60 as its second bound.
		float radiusMax = Math.min(targetBounds.width(), targetBounds.height());


		// The color option receives the value read from u_color when the menu is built, while the
		// other options are handed the filter fields themselves.
		ColorOpt colorO = new ColorOpt(
				"Color", getString(R.string.t_Color),
				null, filter.u_color.get(),
				this);

		PercentOpt baseAmountO = new PercentOpt(
				"Base amount", getString(R.string.t_Base_amount),
				R.drawable.baseline_size_24, 0, 20,
				filter.u_baseAmount,
				this);

		PercentOpt ringAmountO = new PercentOpt(
				"Ring amount", getString(R.string.t_Ring_amount),
				R.drawable.baseline_brightness_5_24, 0, 1,
				filter.u_ringAmount,
				this);

		PixelsOpt ringWidthO = new PixelsOpt(
				"Ring width", getString(R.string.t_Ring_width),
				R.drawable.baseline_brightness_5_24, 0, radiusMax * 0.1f, 8192,
				filter.u_ringWidth_c,
				this);

		PercentOpt rayAmountO = new PercentOpt(
				"Ray amount", getString(R.string.t_Ray_amount),
				R.drawable.baseline_wb_sunny_24, 0, 20,
				filter.u_rayAmount,
				this);

		// The centre is limited to the target bounds on each axis, from left to right and from top
		// to bottom.
		PixelsXYOpt centerO = new PixelsXYOpt(
				"Center", getString(R.string.t_Center),
				R.drawable.baseline_gps_fixed_24,
				null, targetBounds.left, targetBounds.right,
				null, targetBounds.top,targetBounds.bottom,
				filter.u_center_cc,
				this);

		PixelsOpt radiusO = new PixelsOpt(
				"Radius", getString(R.string.t_Radius),
				R.drawable.baseline_brightness_5_24, 0, radiusMax,
				filter.u_radius_c,
				this);


		// Each add returns a MenuBuilder, and the next add is called on it. The result of the last
		// add is returned.
		return builder
				.add(colorO)
				.add(baseAmountO)
				.add(ringAmountO)
				.add(ringWidthO)
				.add(rayAmountO)
				.add(centerO)
				.add(radiusO)
				;
	}

}
