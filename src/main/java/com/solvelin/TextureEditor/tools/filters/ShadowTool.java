/*
 * Adds a drop-shadow filter tool that its Info marks as advanced. getNewInfo supplies three
 * presets, all in opaque black, and the createTool factory. onCreateBottomMenu mixes two styles.
 * Opacity, colour and the two check boxes are handed to options with this tool as listener. Radius
 * and the X and Y offsets use their own listeners, which write into the filter and then call
 * refresh().
 */
package com.solvelin.TextureEditor.tools.filters;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.ShadowFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.opts.CheckOpt;
import com.solvelin.TextureEditor.tools.opts.ColorOpt;
import com.solvelin.TextureEditor.tools.opts.PercentOpt;
import com.solvelin.TextureEditor.tools.opts.PixelsOpt;
import com.solvelin.TextureEditor.tools.opts.listeners.OnChangedFloatListener;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class ShadowTool extends FilterTool<ShadowFilter>
{
	public static final long serialVersionUID = -8558440405272418070L;

	private ShadowTool(Layer layer, Filter.PresetBase<ShadowFilter> preset)
	{
		super(getNewInfo(), layer, preset);
	}

	public static Info<ShadowFilter> getNewInfo()
	{
		return new Info<ShadowFilter>(R.string.t_Shadow, "Shadow", "1")
		{
			private static final long serialVersionUID = 8172021391203723453L;

			@Override
			public FilterTool createTool(Layer layer, Filter.PresetBase<ShadowFilter> preset)
			{
				return new ShadowTool(layer, preset);
			}

			@Override
			public Filter.PresetBase<ShadowFilter>[] getPresets()
			{
				return new ShadowFilter.Preset[] {
						new ShadowFilter.Preset(R.string.t_Light, "Light", 5, 5, 5, .8f, 0xFF000000, false, true),
						new ShadowFilter.Preset(R.string.t_Minimum, "Minimum", 10, 0, 0, .5f, 0xFF000000, false, true),
						new ShadowFilter.Preset(R.string.Strong, "Strong", 0, 50, 50, 1, 0xFF000000, false, true),
				};
			}

			// Returns true unconditionally; what that changes is left to whatever code reads the
			// Info.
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
		// The ColorOpt below gets the colour's current value rather than the uniform object. The
		// percent and check options, by contrast, receive the uniforms themselves.
		final ShadowFilter filter = this.filter;

		PixelsOpt opt;
		// The radius slider takes the Gaussian's X sigma as its start value and writes back
		// through setSigma. Its bounds are 0 to 10.
		return menu.add(opt = new PixelsOpt("Radius", getString(R.string.t_Radius), R.drawable.baseline_size_24, filter.gaussian.getSigmaX_c(), 0, 10,
				new OnChangedFloatListener()
				{
					@Override
					public void onChanged(float value)
					{
						ShadowTool.this.filter.gaussian.setSigma(value);
						refresh();
					}
				}))
				.add(new PixelsOpt("X offset", getString(R.string.t_X_offset), R.drawable.baseline_swap_horiz_24, filter.u_offset_c.getX(), -200, 200,
						new OnChangedFloatListener()
						{
							@Override
							public void onChanged(float value)
							{
								// Offsets range from -200 to 200, so the shadow can be moved
								// either way on each axis. Each listener changes one component of
								// u_offset_c.
								ShadowTool.this.filter.u_offset_c.setX(value);
								refresh();
							}
						}))
				.add(new PixelsOpt("Y offset", getString(R.string.t_Y_offset), R.drawable.baseline_swap_vert_24, filter.u_offset_c.getY(), -200, 200,
						new OnChangedFloatListener()
						{
							@Override
							public void onChanged(float value)
							{
								ShadowTool.this.filter.u_offset_c.setY(value);
								refresh();
							}
						}))
				.add(new PercentOpt("Opacity", getString(R.string.t_Opacity), R.drawable.baseline_visibility_24, 0, 1, filter.u_opacity, this))
				.add(new ColorOpt("Shadow color", getString(R.string.t_Shadow_color), R.drawable.baseline_format_color_fill_nobar_24, filter.u_shadowColor.get(), this))
				.add(new CheckOpt("Shadow only", getString(R.string.t_Shadow_only), R.drawable.baseline_ev_shadow_24, filter.u_shadowOnly, this))
				.add(new CheckOpt("Add margins", getString(R.string.t_Add_margins), R.drawable.baseline_fit_screen_24, filter.u_addMargins, this))
				;
	}
}
