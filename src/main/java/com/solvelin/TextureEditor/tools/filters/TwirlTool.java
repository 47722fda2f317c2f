/*
 * Defines the twirl filter tool, whose option limits depend on the size of the current target. Its
 * Info creates TwirlTool instances, supplies six presets and overrides getHue to return 0. When
 * the bottom menu is built, _getTargetBounds sets the radius limit and the center limits. The
 * radius and center options write straight into the filter's uniforms and call refresh() through
 * their own listeners, while the angle option receives the tool itself.
 */
package com.solvelin.TextureEditor.tools.filters;

import android.graphics.Rect;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.TwirlFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.TextureEditor.tools.opts.DegreesOpt;
import com.solvelin.TextureEditor.tools.opts.PixelsOpt;
import com.solvelin.TextureEditor.tools.opts.PixelsXYOpt;
import com.solvelin.TextureEditor.tools.opts.listeners.OnChangedFloatListener;
import com.solvelin.appsupport.components.menu.MenuBuilder;
import com.solvelin.appsupport.helper.MH;

public class TwirlTool extends FilterTool<TwirlFilter>
{

    /**
     * Fixed Java serialization version; the transient optCenter field below is excluded from the
     * serialized form.
     */
    private static final long serialVersionUID = -4929403500049722L;

    // Transient

    private transient PixelsXYOpt optCenter;

    private TwirlTool(Layer layer, Filter.PresetBase<TwirlFilter> preset)
    {
        super(getNewInfo(), layer, preset);
    }

    public static FilterTool.Info<TwirlFilter> getNewInfo()
    {
        return new Info<TwirlFilter>(R.string.t_Twirl, "Twirl", "5")
        {

            private static final long serialVersionUID = 4093624776539522410L;

            @Override
            public FilterTool createTool(Layer layer, Filter.PresetBase<TwirlFilter> preset)
            {
                return new TwirlTool(layer, preset);
            }

            @Override
            public TwirlFilter.Preset[] getPresets()
            {
                // Declared with the concrete TwirlFilter.Preset[] return type and rebuilt on each
                // call. The first two numbers are 0.5 in every preset except Splash, whose second
                // is 0. The last number runs from 75 for Flag up to 1440 for Lollipop.
                return new TwirlFilter.Preset[]{
                        new TwirlFilter.Preset(R.string.Flag, "Flag", 0.5f, 0.5f, 1, 75),
                        new TwirlFilter.Preset(R.string.Revolve, "Revolve", 0.5f, 0.5f, 0.5f, 360),
                        new TwirlFilter.Preset(R.string.Black_Hole, "Black Hole", 0.5f, 0.5f, 1, 280),
                        new TwirlFilter.Preset(R.string.Splash, "Splash", 0.5f, 0, 1, 120),
                        new TwirlFilter.Preset(R.string.Lollipop, "Lollipop", 0.5f, 0.5f, 0.4f, 1440),
                        new TwirlFilter.Preset(R.string.Whirl, "Whirl", 0.5f, 0.5f, 0.9f, 800)
                };
            }

            // Overrides the Info's hue for this tool with a fixed 0.
            @Override
            public int getHue()
            {
                return 0;
            }
        };
    }

    // Listeners

    @Override
    public void onCreate(Tool.CreateReason reason)
    {
        // Only delegates to FilterTool; the override adds no behaviour of its own.
        super.onCreate(reason);
    }

    // View

    @Override
    public MenuBuilder onCreateBottomMenu(MenuBuilder menu)
    {
        // Bounds are read each time the menu is built, so the radius and center limits follow the
        // target as it is at that moment.
        Rect targetBounds = _getTargetBounds();
        float targetWidth = targetBounds.width();
        float targetHeight = targetBounds.height();
        // Angle gets no icon, a starting 0 and the pair -1800 and 1800, with RADIANS as its unit.
        // Radius gets 1 and twice the larger target side, so an 800 by 600 target gives 1600. The
        // center's x limits come from MH.mix with -0.5 and 1.5 over left and right, and its y
        // limits from top and bottom in the same way. The new option is kept in optCenter, which
        // is transient and therefore null after deserialization until this method runs again.
        return menu
                .add(new DegreesOpt("Angle", getString(R.string.t_Angle), null, 0, -1800, 1800, filter.u_angle,
                        DegreesOpt.Unit.RADIANS, this))
                .add(new PixelsOpt("Radius", getString(R.string.t_Radius), null, filter.u_radius_c.get(),
                        1, Math.max(targetWidth, targetHeight) * 2,
                        new OnChangedFloatListener()
                        {
                            @Override
                            public void onChanged(float newVal)
                            {
                                // The option reports only the raw float. This listener stores it
                                // in u_radius_c before calling refresh(), so the refresh sees the
                                // new radius.
                                filter.u_radius_c.set(newVal);
                                refresh();
                            }
                        }))
                .add(optCenter = new PixelsXYOpt("Center", getString(R.string.t_Center),
                        R.drawable.baseline_gps_fixed_24,
                        filter.u_center_cc.getX(), MH.mix(-0.5f, targetBounds.left, targetBounds.right),
                        MH.mix(1.5f, targetBounds.left, targetBounds.right),
                        filter.u_center_cc.getY(), MH.mix(-0.5f, targetBounds.top, targetBounds.bottom),
                        MH.mix(1.5f, targetBounds.top, targetBounds.bottom),
                        new PixelsXYOpt.OnChange()
                        {
                            @Override
                            public void onChange(float x, float y, PixelsXYOpt.ChangeSource changeSource)
                            {
                                // Both coordinates are written together before refresh(). The
                                // change source is not examined, so every ChangeSource value is
                                // handled the same way.
                                filter.u_center_cc.set(x, y);
                                refresh();
                            }
                        }));
    }

}
