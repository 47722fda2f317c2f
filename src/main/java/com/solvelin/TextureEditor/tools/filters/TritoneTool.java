/*
 * Defines the tritone filter tool. Its Info creates TritoneTool instances through the private
 * constructor and supplies eight fixed presets of three colors each. onCreateBottomMenu exposes
 * the filter's shadow, mid and high color uniforms as the Dark, Medium and Light options. Each
 * option is seeded once from the uniform's get() when the menu is built, and each receives the
 * tool itself.
 */
package com.solvelin.TextureEditor.tools.filters;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.TritoneFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.opts.ColorOpt;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class TritoneTool extends FilterTool<TritoneFilter>
{

    /**
     * Fixed Java serialization version; changing it invalidates serialized TritoneTool instances.
     */
    public static final long serialVersionUID = -322346719515821861L;

    private TritoneTool(Layer layer, Filter.PresetBase<TritoneFilter> preset)
    {
        super(getNewInfo(), layer, preset);
    }

    public static FilterTool.Info<TritoneFilter> getNewInfo()
    {
        return new Info<TritoneFilter>(R.string.t_Tritone, "Tritone", "0")
        {

            private static final long serialVersionUID = 5776840920226058995L;

            @Override
            public FilterTool createTool(Layer layer, Filter.PresetBase<TritoneFilter> preset)
            {
                return new TritoneTool(layer, preset);
            }

            @Override
            public Filter.PresetBase<TritoneFilter>[] getPresets()
            {
                // Each preset passes three colors after its string id and name, and a new array is
                // returned per call. Several entries share the outer pair: Warm, Old, Old Halo and
                // Halo all use 0xff000000 first and 0xffffffff last, differing only in the middle
                // color.
                return new TritoneFilter.Preset[]{
                        new TritoneFilter.Preset(R.string.Warm, "Warm", 0xff000000, 0xffe8991f, 0xffffffff),
                        new TritoneFilter.Preset(R.string.Techno_Red, "Techno Red", 0xff000000, 0xffff0000, 0xff000000),
                        new TritoneFilter.Preset(R.string.X_Ray, "X-Ray", 0xff000000, 0xffffffff, 0xff000000),
                        new TritoneFilter.Preset(R.string.Y_Ray, "Y-Ray", 0xffcbe7f2, 0xffa8cde0, 0xff040507),
                        new TritoneFilter.Preset(R.string.Old, "Old", 0xff000000, 0xffffba87, 0xffffffff),
                        new TritoneFilter.Preset(R.string.Old_Halo, "Old Halo", 0xff000000, 0xffc2b700, 0xffffffff),
                        new TritoneFilter.Preset(R.string.Halo, "Halo", 0xff000000, 0xffffffaa, 0xffffffff),
                        new TritoneFilter.Preset(R.string.Z_Ray, "Z-Ray", 0xffffffff, 0xffc4e4f4, 0xffffffff),
                };
            }
        };
    }

    @Override
    public MenuBuilder onCreateBottomMenu(MenuBuilder menu)
    {
        // Maps u_shadowColor to Dark, u_midColor to Medium and u_highColor to Light. The Medium
        // label comes from R.string.Medium rather than from a t_-prefixed string like the other
        // two.
        return menu
                .add(new ColorOpt("Dark", getString(R.string.t_Dark), R.drawable.baseline_brightness_7_24,
                        filter.u_shadowColor.get(), this))
                .add(new ColorOpt("Medium", getString(R.string.Medium), R.drawable.baseline_brightness_4_24,
                        filter.u_midColor.get(), this))
                .add(new ColorOpt("Light", getString(R.string.t_Light), R.drawable.baseline_brightness_5_24,
                        filter.u_highColor.get(), this));
    }

}
