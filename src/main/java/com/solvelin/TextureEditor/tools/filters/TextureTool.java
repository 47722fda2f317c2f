/*
 * Registers the texture filter tool. getNewInfo builds an anonymous Info that names the tool,
 * creates TextureTool instances through createTool and supplies seven fixed TextureFilter presets.
 * The private constructor is reached only through that Info, and each construction builds its own
 * new Info by calling getNewInfo again. Once a tool exists, onCreateBottomMenu binds eight menu
 * options to the filter's uniform fields and passes the tool itself to each option.
 */
package com.solvelin.TextureEditor.tools.filters;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.TextureFilter;
import com.solvelin.TextureEditor.filters.abstracts.BlendFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.opts.BlendOperationOpt;
import com.solvelin.TextureEditor.tools.opts.ColorOpt;
import com.solvelin.TextureEditor.tools.opts.DegreesOpt;
import com.solvelin.TextureEditor.tools.opts.PercentOpt;
import com.solvelin.TextureEditor.tools.opts.PixelsOpt;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class TextureTool extends FilterTool<TextureFilter>
{

    /**
     * Fixed Java serialization version; changing it makes previously serialized TextureTool
     * instances fail to deserialize.
     */
    public static final long serialVersionUID = 54459357280719175L;

    /**
     * Private, so tools come only from the Info's createTool. The layer and preset are handed to
     * FilterTool together with a freshly built Info.
     */
    private TextureTool(Layer layer, Filter.PresetBase<TextureFilter> preset)
    {
        super(getNewInfo(), layer, preset);
    }

    public static FilterTool.Info<TextureFilter> getNewInfo()
    {
        // The anonymous Info subclass carries its own serialVersionUID, so it is serialized as a
        // class of its own, separate from the tool.
        return new Info<TextureFilter>(R.string.t_Texture, "Texture", "4")
        {

            private static final long serialVersionUID = 449502304380764002L;

            @Override
            public FilterTool createTool(Layer layer, Filter.PresetBase<TextureFilter> preset)
            {
                return new TextureTool(layer, preset);
            }

            @Override
            public Filter.PresetBase<TextureFilter>[] getPresets()
            {
                // A new array is built on every call. Arguments follow TextureFilter.Preset's
                // constructor order. Only Aura Vision, Fog, Heat Vision and Ghost Myst use a blend
                // operation other than MAX. Only Myst (0.2) and Ghost Myst (3) use something other
                // than 1 in the sixth position.
                return new TextureFilter.Preset[]{
                        new TextureFilter.Preset(R.string.Light_Snow, "Light Snow",
                                4, BlendFilter.BlendOperation.MAX, 12,
                                1, 30, 1,
                                0xffffffff, 0xff000000),
                        new TextureFilter.Preset(R.string.Heavy_Snow, "Heavy Snow",
                                3, BlendFilter.BlendOperation.MAX, 18,
                                1, 30, 1,
                                0xffffffff, 0xff000000),
                        new TextureFilter.Preset(R.string.Myst, "Myst",
                                1, BlendFilter.BlendOperation.MAX, 128,
                                0.2f, 30, 1,
                                0xff000000, 0xffffffff),
                        new TextureFilter.Preset(R.string.Aura_Vision, "Aura Vision",
                                2, BlendFilter.BlendOperation.COLOR, 32,
                                1, 30, 1,
                                0xffe31515, 0xffffffff),
                        new TextureFilter.Preset(R.string.Fog, "Fog",
                                1, BlendFilter.BlendOperation.AVERAGE, 32,
                                1, 30, 1,
                                0xffffffff, 0xff000000),
                        new TextureFilter.Preset(R.string.Heat_Vision, "Heat Vision",
                                1, BlendFilter.BlendOperation.HUE, 12,
                                1, 30, 1,
                                0xffff0000, 0xff000000),
                        new TextureFilter.Preset(R.string.Ghost_Myst, "Ghost Myst",
                                2, BlendFilter.BlendOperation.SCREEN, 128,
                                3, 30, 1,
                                0xff000000, 0xffc0feff)
                };
            }
        };
    }

    /**
     * Each option is seeded from the filter's current uniforms, so the filter must exist before
     * the menu is built. Amount, Blend, Scale, Stretch, Angle and Turbulence receive the filter
     * fields directly, while the two colors receive the value returned by get() at build time.
     * Stretch is the only option with the geometric seek bar turned on. Angle is tied to
     * u_angleRad with RADIANS as its unit.
     */
    @Override
    public MenuBuilder onCreateBottomMenu(MenuBuilder menu)
    {
        return menu
                .add(new PixelsOpt("Amount",
                        getString(R.string.t_Amount),
                        R.drawable.baseline_grain_24, 0, 10,
                        filter.u_amount, this))
                .add(new BlendOperationOpt("Blend",
                        R.drawable.baseline_invert_colors_24,
                        filter.u_operation, this))
                .add(new PercentOpt("Scale",
                        getString(R.string.t_Scale),
                        R.drawable.baseline_size_24, 0.01f, 128, filter.u_scale, this))
                .add(new PercentOpt("Stretch",
                        getString(R.string.t_Stretch),
                        R.drawable.baseline_swap_horiz_24, 0.1f, 10, filter.u_stretch, this)
                        .setGeometricSeekbar(true))
                .add(new DegreesOpt("Angle",
                        getString(R.string.t_Angle),
                        R.drawable.baseline_rotate_left_24, filter.u_angleRad,
                        DegreesOpt.Unit.RADIANS, this))
                .add(new PercentOpt("Turbulence",
                        getString(R.string.t_Turbulence),
                        R.drawable.baseline_blur_on_24, 0, 10, filter.u_turbulence, this))
                .add(new ColorOpt("Start color", getString(R.string.t_Start_color),
                        R.drawable.baseline_counter_1_24, filter.u_startColor.get(), this))
                .add(new ColorOpt("End color", getString(R.string.t_End_color),
                        R.drawable.baseline_counter_2_24, filter.u_endColor.get(), this));
    }

}
