/*
 * Pastes the layer last copied from the layer menu by adding it as a new layer, doing all its work
 * in onPrepare. The editor's copy reference is weak, so the copied layer may already be gone. A
 * cleared or unusable layer produces a message and a non-fatal report instead of a paste, and an
 * absent reference gives a separate "nothing to paste" message.
 */
package com.solvelin.TextureEditor.tools;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.activities.app.TEApplication;
import com.solvelin.TextureEditor.activities.editor.TEEditorActivity;
import com.solvelin.TextureEditor.commands.AddLayerCommand;
import com.solvelin.TextureEditor.documents.layers.ImageLayer;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.zalvotec.analytics.A;

public class PasteTool extends Tool<Layer, Tool.Info<Layer>>
{
    public static final long serialVersionUID = 5452312213985666525L;
//	************************************************ CONSTRUCTOR ********************************************************
    private PasteTool()
    {
        super(getNewInfo());
    }

    public static Tool.Info<Layer> getNewInfo()
    {
        // createTool ignores its input; the layer to paste is read from the editor's copy
        // reference in onPrepare.
        return new Info<Layer>(R.string.t_Paste, R.drawable.baseline_content_paste_24, "$labelOpt_Paste", "main menu") {

            public static final long serialVersionUID = -6042849623241809186L;

            @Override
            public PasteTool createTool(Layer input) {
                return new PasteTool();
            }
        };
    }

//	*********************************************** PRIVATE METHODS *****************************************************
    /**
     Image layer = has valid image, Layer: not null
    */
    private boolean isValidLayer(Layer layer) {
        if (layer instanceof ImageLayer) {
            return ((ImageLayer) layer).getTexture().isValid();
        }
        return layer != null;
    }

    @Override
    public boolean onPrepare()
    {
        TEEditorActivity editor = TEApplication.getEditor();
        // A null reference means nothing was copied; a reference whose get() returns null means
        // the copied layer was released.
        if(editor.copyLayerRef != null)
        {
            Layer layer = editor.copyLayerRef.get();
            if (isValidLayer(layer))
                executeUsync(new AddLayerCommand(layer, true));
            else
            {
                editor.showMessage(R.string.t_paste_missing_toast);
                A.sendNonFatalException("paste missing, layer="+layer);
            }
        }
        else
            editor.showMessage(R.string.t_paste_nothing_toast);
        // Returns false in every branch, after either adding the layer or showing a message.
        return false;
    }

}
