/*
 * Resizes a layer by reusing TransformTool fixed to SCALE mode. Only the Info differs from
 * TransformTool: its own label, icon and names, while all transform behaviour is inherited.
 */
package com.solvelin.TextureEditor.tools;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.tools.abstracts.Tool;

public class ResizeTool extends TransformTool
{
    private static final long serialVersionUID = 1166979671663770881L;

//	************************************************ CONSTRUCTOR ********************************************************


    public ResizeTool(Layer layer)
    {
        super(getNewInfo(), layer, Mode.SCALE, false);
    }


//	************************************************ INHERITED **********************************************************

    public static Info<Layer> getNewInfo()
    {
        return new Info<Layer>(R.string.t_Resize, R.drawable.baseline_zoom_out_map_24, "Resize", "layer menu")
        {
            private static final long serialVersionUID = -9164345111510121517L;

            @Override
            public Tool createTool(Layer input) {
                // Passes the input straight to the constructor, with no null check.
                return new ResizeTool(input);
            }
        };
    }
}
