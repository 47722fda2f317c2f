/*
 * Edits a layer's location, opacity and blend mode live from a bottom menu, then either keeps or
 * discards the edits. onCreate snapshots the layer's state before any edit. Each menu option
 * writes straight to the layer and requests a render, so the canvas previews every change at once.
 * onConclusion either hands the current state to an ApplyStateCommand or puts the snapshot back,
 * and a reset restores the snapshot before returning a fresh tool. BlendOperation maps the spinner
 * entries to TContext blend modes, ids and string labels.
 */
package com.solvelin.TextureEditor.tools;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.commands.ApplyStateCommand;
import com.solvelin.TextureEditor.documents.Document;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.FilterProgram;
import com.solvelin.TextureEditor.tools.abstracts.LayerDragTool;
import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.TextureEditor.tools.opts.PercentOpt;
import com.solvelin.TextureEditor.tools.opts.PixelsXYOpt;
import com.solvelin.TextureEditor.tools.opts.SpinnerOpt;
import com.solvelin.TextureEditor.tools.opts.listeners.OnChangedFloatListener;
import com.solvelin.appsupport.components.menu.AbstractSpinnerMenu;
import com.solvelin.appsupport.components.menu.MenuBuilder;
import com.solvelin.tengine.context.TContext;

public class LayerPropertiesTool extends LayerDragTool
{
    public static final long serialVersionUID = -8500521824391926369L;
    /**
     * The layer being edited; every option listener mutates it directly rather than building a
     * pending copy.
     */
    private Layer<Layer.State> layer;
    /**
     * Snapshot assigned only in onCreate and null until then, so restoreOriginalState depends on
     * onCreate having run first.
     */
    private Layer.State  layerOriginalState;


//	************************************************ CONSTRUCTOR ********************************************************


    public LayerPropertiesTool(Layer layer)
    {
        super(getNewInfo());

        this.layer = layer;
    }


//	************************************************ INHERITED **********************************************************


    public static Tool.Info<Layer> getNewInfo()
    {
        // createTool rejects a null layer with IllegalStateException, because onCreate and every
        // option read and write the layer.
        return new Info<Layer>(R.string.t_Layer_properties, R.drawable.baseline_info_24, "LayerProperties", "layer menu") {
            public static final long serialVersionUID = 8896949648969444618L;

            @Override
            public LayerPropertiesTool createTool(Layer input)
            {
                if(input == null)
                    throw new IllegalStateException("Layer properties requires a layer");
                return new LayerPropertiesTool(input);
            }
        };
    }

    /**
     * Puts the snapshot back onto the layer, which drops every live edit made from the menu, and
     * requests a render so the canvas stops showing the preview.
     */
    private void restoreOriginalState()
    {
        layer.setState(layerOriginalState);
        requestRender();
    }

    @Override
    protected Tool _getResetTool() {
        // The layer is restored before the replacement is built, so the new tool for the same
        // layer starts from the unedited state.
        restoreOriginalState();
        return new LayerPropertiesTool(layer);
    }

    @Override
    public void onConclusion(boolean apply)
    {
        // On apply, the live-edited state is wrapped in an ApplyStateCommand and run through
        // executeUsync; on cancel, the snapshot is restored instead.
        if(apply)
            executeUsync(new ApplyStateCommand<>(layer, layer.getState()));
        else
            restoreOriginalState();
    }

    @Override
    public void onCreate(CreateReason reason)
    {
        super.onCreate(reason);
        // kept so that cancelling can restore the layer
        layerOriginalState = layer.getState().duplicate(false, null);
    }


    @Override
    public MenuBuilder onCreateBottomMenu(MenuBuilder menu)
    {
        Document document = getDocument();

        // Falls back to DEFAULT when the layer has no blend mode. Otherwise getByBlendMode returns
        // the first entry with that mode, so a layer using SRC_OVER shows as DEFAULT, not as the
        // later SRC_OVER entry.
        BlendOperation op = BlendOperation.DEFAULT;
        TContext.BlendMode bm = layer.getBlendMode();
        if(bm != null)
            op = BlendOperation.getByBlendMode(bm);

        // Left ranges from minus the layer width up to the canvas width, so the layer can slide
        // fully off either side. For example, a width of 100 on a 512 canvas gives -100..512. Top
        // uses the height in the same way.
        return menu.add(new PixelsXYOpt("Location",
                getString(R.string.t_Location),
                null,
                getString(R.string.t_Left), layer.getX(), -layer.getWidth(), document.getCanvasWidth(),
                getString(R.string.t_Top), layer.getY(), -layer.getHeight(), document.getCanvasHeight(),
                new PixelsXYOpt.OnChange(){
                    @Override
                    public void onChange(float x, float y, PixelsXYOpt.ChangeSource changeSource)
                    {
                        // The int cast truncates toward zero, so 12.7 becomes 12 and -3.9 becomes
                        // -3.
                        layer.setLocation((int)x, (int)y);
                        Tool.requestRender();
                    }
                }
        )).add(new PercentOpt("Opacity",
                getString(R.string.t_Opacity),
                R.drawable.baseline_opacity_24,
                layer.getOpacity(),
                0, 1,
                new OnChangedFloatListener(){
                    @Override
                    public void onChanged(float newValue)
                    {
                        // The value stays in 0..1, the bounds given to the PercentOpt above.
                        layer.setOpacity(newValue);
                        Tool.requestRender();
                    }
                }
        )).add(new SpinnerOpt<BlendOperation>("Overlay",
                getString(R.string.t_Overlay),
                R.drawable.baseline_layers_24,
                op,
                new AbstractSpinnerMenu.OnItemSelectedListener<BlendOperation>() {
                    @Override
                    public void onItemSelected(int index, BlendOperation item) {
                        // Only the chosen entry's TContext mode is stored on the layer; the enum
                        // entry itself is not kept.
                        layer.setBlendMode(item.getBlendMode());
                        Tool.requestRender();
                    }
                }
        ).addAll(BlendOperation.values()));
    }


//	*********************************************** INNER CLASSES *******************************************************


    public enum BlendOperation implements FilterProgram.LabeledIdEnum

    {
        /**
         * DEFAULT and SRC_OVER both carry SRC_OVER and differ only in id and label. The ids run
         * 1..16 in declaration order, which getById relies on.
         */
        DEFAULT(1, R.string.t_Overlay, TContext.BlendMode.SRC_OVER),
        DST(2, R.string.t_Background, TContext.BlendMode.DST),
        DST_ATOP(3, R.string.t_Background_atop, TContext.BlendMode.DST_ATOP),
        DST_IN(4, R.string.t_Background_in, TContext.BlendMode.DST_IN),
        DST_OUT(5, R.string.t_Background_out, TContext.BlendMode.DST_OUT),
        DST_OVER(6, R.string.t_Background_over, TContext.BlendMode.DST_OVER),
        MULTIPLY(7, R.string.t_Multiply, TContext.BlendMode.MULTIPLY),
        SCREEN(8, R.string.t_Screen, TContext.BlendMode.SCREEN),
        SRC(9, R.string.t_Layer, TContext.BlendMode.SRC),
        DST_SRC_ATOP(10, R.string.t_Layer_atop, TContext.BlendMode.DST_SRC_ATOP),
        SRC_IN(11, R.string.t_Layer_in, TContext.BlendMode.SRC_IN),
        SRC_OUT(12, R.string.t_Layer_out, TContext.BlendMode.SRC_OUT),
        SRC_OVER(13, R.string.t_Layer_over, TContext.BlendMode.SRC_OVER),
        XOR(14, R.string.t_Xor, TContext.BlendMode.XOR),
        ADD(15, R.string.t_Add, TContext.BlendMode.ADD),
        SUBTRACT(16, R.string.t_Subtract, TContext.BlendMode.SUBTRACT);

        private int id, labelRes;
        private TContext.BlendMode blendMode;
        BlendOperation(int id, int labelRes, TContext.BlendMode bm)
        {
            this.id = id;
            this.labelRes = labelRes;
            this.blendMode = bm;
        }

        /**
         * Searches linearly and returns the first match. It throws IllegalArgumentException when
         * no entry carries the mode, including for null, since equals(null) is false for every
         * entry.
         */
        public static BlendOperation getByBlendMode(TContext.BlendMode mode)
        {
            for(BlendOperation o: BlendOperation.values())
                if(o.blendMode.equals(mode))
                    return o;
            throw new IllegalArgumentException();
        }

        /**
         * Indexes values() directly: id 1 gives DEFAULT, id 16 gives SUBTRACT, and any id outside
         * 1..16 throws ArrayIndexOutOfBoundsException.
         */
        public static BlendOperation getById(int id)
        {
            return BlendOperation.values()[id-1];// ids start at 1
        }

        public TContext.BlendMode getBlendMode()
        {
            return blendMode;
        }

        @Override
        public int getId()
        {
            return id;
        }

        @Override
        public int getLabelRes()
        {
            return labelRes;
        }
    }

}
