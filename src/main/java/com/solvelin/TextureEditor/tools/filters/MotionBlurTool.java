/*
 * Adds the motion blur filter to the editor as a tool with three presets and four live controls.
 * Info.createTool builds the tool through the private constructor, which hands a fresh Info, the
 * layer and the preset to FilterTool. The bottom menu then binds distance, angle, zoom and
 * rotation options to the filter's uniforms, and passes the tool itself as each option's listener.
 */
package com.solvelin.TextureEditor.tools.filters;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.MotionBlurFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.opts.DegreesOpt;
import com.solvelin.TextureEditor.tools.opts.PercentOpt;
import com.solvelin.TextureEditor.tools.opts.PixelsOpt;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class MotionBlurTool extends FilterTool<MotionBlurFilter>
{

	private static final long serialVersionUID = 3505156843979593297L;

	private MotionBlurTool(Layer layer, Filter.PresetBase<MotionBlurFilter> preset)
	{
		super(getNewInfo(), layer, preset);
	}

	public static Info<MotionBlurFilter> getNewInfo()
	{
		return new Info<MotionBlurFilter>(R.string.t_Motion_blur, "MotionBlur", "2") {

			private static final long serialVersionUID = -3380232487508379594L;

			@Override
			public FilterTool createTool(Layer layer, Filter.PresetBase<MotionBlurFilter> preset)
			{
				return new MotionBlurTool(layer, preset);
			}

			@Override
			public Filter.PresetBase<MotionBlurFilter>[] getPresets()
			{
				// Swirl and Vortex pass zero for the first three numbers and differ only in the
				// last one, 20 against 60. The first preset sets all four numbers to nonzero
				// values.
				return new MotionBlurFilter.Preset[] {
					new MotionBlurFilter.Preset(R.string.t_Motion_blur, "Motion blur", 5, 200, .05f, 2),
					new MotionBlurFilter.Preset(R.string.Swirl, "Swirl", 0, 0, 0, 20),
					new MotionBlurFilter.Preset(R.string.Vortex, "Vortex", 0, 0, 0, 60),
				};
			}
		};
	}

	@Override
	public MenuBuilder onCreateBottomMenu(MenuBuilder menuBuilder)
	{
		// Each option is bound directly to one filter uniform. Distance is limited to 0–20 pixels
		// and zoom to 0–5 as a percent option. Angle and rotation are plain degree options with no
		// range given here.
		return menuBuilder
			.add(new PixelsOpt("Distance",
					getString(R.string.t_Distance), R.drawable.baseline_swap_horiz_24,
					0, 20,
					filter.u_moveDistance_c, this))
			.add(new DegreesOpt("Angle",
					getString(R.string.t_Angle), R.drawable.baseline_rotate_left_24,
					filter.u_moveAngleDeg,
					DegreesOpt.Unit.DEGREES,
					this))
			.add(new PercentOpt("Zoom",
					getString(R.string.t_Zoom), R.drawable.baseline_swap_horiz_24,
					0, 5,
					filter.u_zoom, this))
			.add(new DegreesOpt("Rotation",
					getString(R.string.t_Rotation), R.drawable.baseline_rotate_left_24,
					filter.u_rotationDeg,
					DegreesOpt.Unit.DEGREES,
					this))
			;
	}

}
