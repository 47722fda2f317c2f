/*
 * Defines the tile filter tool. Its Info creates TileTool instances through the private
 * constructor and offers two presets. onCreateBottomMenu binds a count value and a mirror toggle
 * to the filter's uniforms.
 */
package com.solvelin.TextureEditor.tools.filters;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.TileFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.opts.CheckOpt;
import com.solvelin.TextureEditor.tools.opts.PercentOpt;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class TileTool extends FilterTool<TileFilter>
{

    /**
     * Fixed Java serialization version for saved TileTool instances.
     */
    public static final long serialVersionUID = -5905551190394415381L;

    private TileTool(Layer layer, Filter.PresetBase<TileFilter> preset)
    {
        super(getNewInfo(), layer, preset);
    }

    public static FilterTool.Info<TileFilter> getNewInfo()
    {
        return new Info<TileFilter>(R.string.t_Tile_image, "TileImage", "5")
        {

            private static final long serialVersionUID = 8674347250164942026L;

            @Override
            public FilterTool createTool(Layer layer, Filter.PresetBase<TileFilter> preset)
            {
                return new TileTool(layer, preset);
            }

            @Override
            public Filter.PresetBase<TileFilter>[] getPresets()
            {
                // Builds a new array per call. The two presets differ in the numeric argument (3
                // versus 2) and in the trailing flag, which is true only for Mirrored.
                return new TileFilter.Preset[]{
                        new TileFilter.Preset(R.string.t_Tile_image, "Tile image", 3, false),
                        new TileFilter.Preset(R.string.Mirrored, "Mirrored", 2, true)
                };
            }
        };
    }

    @Override
    public MenuBuilder onCreateBottomMenu(MenuBuilder menu)
    {
        // Count is given 0.01 and 10 alongside u_count. Mirror is a CheckOpt tied to the boolean
        // u_mirror, and both options receive the tool itself.
        return menu
                .add(new PercentOpt("Count", getString(R.string.t_Count), R.drawable.baseline_exposure_24, 0.01f, 10,
                        filter.u_count, this))
                .add(new CheckOpt("Mirror", getString(R.string.t_Mirror), R.drawable.baseline_flip_24, filter.u_mirror, this));
    }

}
