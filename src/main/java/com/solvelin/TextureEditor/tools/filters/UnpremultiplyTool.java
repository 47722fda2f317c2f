/*
 * Defines the unpremultiply filter tool, which has a single preset and no adjustable options. Its
 * Info creates UnpremultiplyTool instances through the private constructor and reports the tool as
 * advanced by returning true from isAdvanced.
 */
package com.solvelin.TextureEditor.tools.filters;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.UnpremultiplyFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class UnpremultiplyTool extends FilterTool<UnpremultiplyFilter>
{

    /**
     * Fixed Java serialization version for saved UnpremultiplyTool instances.
     */
    private static final long serialVersionUID = -9078693811886045320L;

    private UnpremultiplyTool(Layer layer, Filter.PresetBase<UnpremultiplyFilter> preset)
    {
        super(getNewInfo(), layer, preset);
    }

    public static FilterTool.Info<UnpremultiplyFilter> getNewInfo()
    {
        return new Info<UnpremultiplyFilter>(R.string.t_Unpremultiply, "Unpremultiply", "6")
        {

            private static final long serialVersionUID = 2200494825277015530L;

            @Override
            public FilterTool createTool(Layer layer, Filter.PresetBase<UnpremultiplyFilter> preset)
            {
                return new UnpremultiplyTool(layer, preset);
            }

            @Override
            public Filter.PresetBase<UnpremultiplyFilter>[] getPresets()
            {
                // The sole preset carries only a string id and a name, with no further arguments,
                // and a new array is built per call.
                return new UnpremultiplyFilter.Preset[]{
                        new UnpremultiplyFilter.Preset(R.string.t_Unpremultiply, "Unpremultiply")
                };
            }

            // Overrides the Info's flag, so this tool is reported as advanced, unlike the other
            // tools here, which do not override it.
            @Override
            public boolean isAdvanced()
            {
                return true;
            }
        };
    }

    // View

    @Override
    public MenuBuilder onCreateBottomMenu(MenuBuilder menu)
    {
        // Returns the menu untouched and adds no options, so the tool has nothing for the user to
        // adjust once created.
        return menu;
    }

}
