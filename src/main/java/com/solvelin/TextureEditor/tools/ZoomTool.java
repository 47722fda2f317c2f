/*
 * Lets the user zoom the document view, then either keep the result or roll it back. onCreate
 * records the view's X zoom and center before anything changes. The 100% button, the zoom slider
 * and pinch gestures all write the zoom on the document directly and request a redraw. A cancelled
 * conclusion or a reset puts the recorded values back, while success simply leaves the view as it
 * is.
 */
package com.solvelin.TextureEditor.tools;

import android.view.MenuItem;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.Document;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.TextureEditor.tools.opts.ButtonOpt;
import com.solvelin.TextureEditor.tools.opts.PercentOpt;
import com.solvelin.TextureEditor.tools.opts.listeners.OnChangedFloatListener;
import com.solvelin.TextureEditor.utils.TEA;
import com.solvelin.appsupport.components.menu.MenuBuilder;

// package
class ZoomTool extends Tool<Layer, Tool.Info<Layer>>
{

    private static final long serialVersionUID = -8769978050758765792L;

    /**
     * Snapshot taken in onCreate; _resetZoom restores from these three values, so they must be
     * recorded before any cancel or reset.
     */
    private float startViewZoom, startViewCenterX, startViewCenterY;
    /**
     * Kept so onPinch can move the slider to match a zoom changed by gesture; it is assigned only
     * when the bottom menu is built.
     */
    private transient PercentOpt sliderOpt;

    ZoomTool()
    {
        super(getNewInfo());
    }

    /**
     * Only the X zoom was recorded, and that single value is handed back to setViewZoom together
     * with the saved center.
     */
    private void _resetZoom()
    {
        Document doc = getDocument();
        doc.setViewZoom(startViewZoom);
        doc.setViewCenter(startViewCenterX, startViewCenterY);
        doc.requestRender();
    }

    public static final Info<Layer> getNewInfo()
    {
        return new Info<Layer>(R.string.t_Zoom, R.drawable.baseline_zoom_in_24, "Zoom", "main menu")
        {
            private static final long serialVersionUID = -2135912851996964510L;

            @Override
            public Tool createTool(Layer targetLayer)
            {
                return new ZoomTool();
            }
        };
    }

    @Override
    public void onConclusion(boolean success)
    {
        // Success keeps the current view; only a cancel rolls back.
        if (! success)
            _resetZoom();
    }

    @Override
    public void onCreate(CreateReason reason)
    {
        super.onCreate(reason);

        Document doc = getDocument();
        startViewZoom = doc.getViewZoomX();
        startViewCenterX = doc.getViewCenterX();
        startViewCenterY = doc.getViewCenterY();
    }

    @Override
    public MenuBuilder onCreateBottomMenu(MenuBuilder mb)
    {
        return mb
                .add(new ButtonOpt(R.string.t_Zoom_100, R.drawable.ic_zoom_100_black_24dp, new MenuItem.OnMenuItemClickListener()
                {
                    @Override
                    public boolean onMenuItemClick(MenuItem item)
                    {
                        getDocument().setViewZoom(1f);
                        requestRender();
                        TEA.sendOptionsMenuEvent("100%");
                        return true;
                    }
                }))
                .add(sliderOpt = new PercentOpt("Zoom", getString(R.string.t_Zoom), R.drawable.baseline_zoom_in_24, 1f, 0.01f, 16f, new OnChangedFloatListener()
                {
                    @Override
                    public void onChanged(float value)
                    {
                        getDocument().setViewZoom(value);
                        Tool.requestRender();
                    }
                }));
    }

    @Override
    public void onPinch(float centerX_01, float centerY_01, float scaleFactor)
    {
        super.onPinch(centerX_01, centerY_01, scaleFactor);
        // super handles the pinch itself, and the slider is then synced to the resulting X zoom.
        sliderOpt.setValue(getDocument().getViewZoomX());
    }

    @Override
    public void reset()
    {
        // Restores the snapshot first, then lets the base class do its own reset.
        _resetZoom();
        super.reset();
    }
}
