/*
 * Registers the Life filter as an advanced tool with a single preset and no adjustable options:
 * the descriptor creates the tool, and the tool's bottom menu is returned untouched.
 */
package com.solvelin.TextureEditor.tools.filters;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.LifeFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class LifeTool extends FilterTool<LifeFilter> {
    public static final long serialVersionUID = 6264807529599955465L;

    private LifeTool (final Layer layer, final Filter.PresetBase<LifeFilter> preset) {
        super(getNewInfo(), layer, preset);
    }

    public static Info<LifeFilter> getNewInfo () {

        return new Info<LifeFilter>(R.string.t_Life, "Life", "7") {
            private static final long serialVersionUID = 1211580373231618103L;

            @Override
            public FilterTool createTool (Layer layer, Filter.PresetBase<LifeFilter> preset) {
                return new LifeTool(layer, preset);
            }

            @Override
            public boolean isAdvanced () {
                return true;
            }

            @Override
            public Filter.PresetBase<LifeFilter>[] getPresets () {
                return new LifeFilter.Preset[] { new LifeFilter.Preset(R.string.t_Life, "Life") };
            }
        };
    }

    @Override
    public MenuBuilder onCreateBottomMenu (MenuBuilder menu) {
        return menu;
    }

}
