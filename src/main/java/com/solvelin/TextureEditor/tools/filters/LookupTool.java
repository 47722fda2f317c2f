/*
 * Provides the lookup filter tool, which combines up to six colors with a lookup type. The
 * descriptor lists twelve presets, each giving a type and between two and six colors. The tool's
 * bottom menu exposes a color count, six color pickers and a type spinner, all seeded from the
 * filter's current uniform values when the menu is built. The color and type options report
 * changes through this tool, while the color count uses its own listener that writes the uniform
 * and then refreshes.
 */
package com.solvelin.TextureEditor.tools.filters;

import android.graphics.Color;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.LookupFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.opts.ColorOpt;
import com.solvelin.TextureEditor.tools.opts.IntOpt;
import com.solvelin.TextureEditor.tools.opts.SpinnerOpt;
import com.solvelin.TextureEditor.tools.opts.listeners.OnChangedIntListener;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class LookupTool extends FilterTool<LookupFilter> {

    private static final long serialVersionUID = 4156277217138300716L;

    private int colorsToUse;

    private LookupTool (final Layer layer, final Filter.PresetBase<LookupFilter> preset) {
        super(getNewInfo(), layer, preset);
    }

    public static Info<LookupFilter> getNewInfo () {

        return new Info<LookupFilter>(R.string.t_Elements, "Lookup", "0") {

            private static final long serialVersionUID = 2156417864562925243L;

            @Override
            public FilterTool createTool (Layer layer, Filter.PresetBase<LookupFilter> preset) {
                return new LookupTool(layer, preset);
            }

            @Override
            public Filter.PresetBase<LookupFilter>[] getPresets () {
                // The colors after the type are a variable-length list. Mud passes six, the most
                // the color count option allows. The other presets pass two or three, for example
                // two for Negative and three for Phoenix.
                return new LookupFilter.Preset[] { new LookupFilter.Preset(R.string.Negative, "Negative", LookupFilter.Type.HUE_CW, Color.WHITE, Color.BLACK),
                                      new LookupFilter.Preset(R.string.Phoenix, "Phoenix", LookupFilter.Type.RGB, 0xffff8800, 0xffffff00, 0xffff0000),
                                      new LookupFilter.Preset(R.string.t_Water, "Water", LookupFilter.Type.RGB, 0xff000000, 0xff00abff, Color.WHITE),
                                      new LookupFilter.Preset(R.string.Rainbow, "Rainbow", LookupFilter.Type.HUE_CW, 0xffff0000, 0xffff0000),
                                      new LookupFilter.Preset(R.string.Gray, "Gray", LookupFilter.Type.HUE_CW, 0xff000000, 0xffffffff),
                                      new LookupFilter.Preset(R.string.Dark_Gray, "Dark Gray", LookupFilter.Type.HUE_CW, Color.WHITE, 0xff222222),
                                      new LookupFilter.Preset(R.string.Matrix, "Matrix", LookupFilter.Type.RGB, 0xff0d651a, 0xff00ff00, 0xffc4ffbe),
                                      new LookupFilter.Preset(R.string.Dark, "Dark", LookupFilter.Type.HUE_CW, Color.WHITE, 0xff010000),
                                      new LookupFilter.Preset(R.string.Rainbow_Cloud, "Rainbow Cloud", LookupFilter.Type.HUE_CW, Color.BLACK, Color.RED, Color.WHITE),
                                      new LookupFilter.Preset(R.string.Mud, "Mud", LookupFilter.Type.RGB, 0xff44546a, 0xffa95858, 0xffeac99e, 0xffdd549e, 0xffd1842a, Color.WHITE),
                                      new LookupFilter.Preset(R.string.Graffiti_Cloud, "Graffiti Cloud", LookupFilter.Type.HUE_CW, 0xff693000, Color.WHITE, Color.WHITE),
                                      new LookupFilter.Preset(R.string.Earth, "Earth", LookupFilter.Type.RGB, Color.WHITE, 0xff966b23, Color.WHITE)
                };
            }
        };
    }

    /**
     * The spinner's starting choice is found with Type.getById on the stored type id, and its
     * entries are all Type values. The six pickers each start from their own color uniform, read
     * once here.
     */
    @Override
    public MenuBuilder onCreateBottomMenu (final MenuBuilder menu) {
        // The count is limited to 2 through 6, matching the six pickers. For example, choosing 3
        // stores 3 in u_noColors, while colors 4 to 6 are left as they were.
        return menu.add(new IntOpt("Colors to use", getString(R.string.t_Colors_to_use), R.drawable.baseline_exposure_24, this.filter.u_noColors.get(),
                                   2, 6, new OnChangedIntListener() {

                            @Override
                            public void onChanged (int value) {
                                // This option is not given the tool as its listener, so the
                                // uniform update happens here instead.
                                filter.u_noColors.set(value);
                                // Refresh runs after the set so the redraw sees the new count.
                                refresh();
                            }
                        }))
                .add(new ColorOpt("Color 1", getString(R.string.t_color_n, 1), R.drawable.baseline_counter_1_24, this.filter.u_color1.get(), this))
                .add(new ColorOpt("Color 2", getString(R.string.t_color_n, 2), R.drawable.baseline_counter_2_24, this.filter.u_color2.get(), this))
                .add(new ColorOpt("Color 3", getString(R.string.t_color_n, 3), R.drawable.baseline_counter_3_24, this.filter.u_color3.get(), this))
                .add(new ColorOpt("Color 4", getString(R.string.t_color_n, 4), R.drawable.baseline_counter_4_24, this.filter.u_color4.get(), this))
                .add(new ColorOpt("Color 5", getString(R.string.t_color_n, 5), R.drawable.baseline_counter_5_24, this.filter.u_color5.get(), this))
                .add(new ColorOpt("Color 6", getString(R.string.t_color_n, 6), R.drawable.baseline_counter_6_24, this.filter.u_color6.get(), this))
                .add(new SpinnerOpt("Type", getString(R.string.t_Type), 0, this.filter.u_type,
                                    this, LookupFilter.Type.getById(this.filter.u_type.get())).addAll(LookupFilter.Type.values()));
    }
}
