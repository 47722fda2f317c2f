/*
 * Erases freehand strokes from the selected layer by reusing DrawTool with its stroke set to
 * erase, which also hides the color option.
 */
package com.solvelin.TextureEditor.tools;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.activities.app.TEApplication;
import com.solvelin.TextureEditor.documents.Document;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.tools.abstracts.Tool;

public class EraserTool extends DrawTool
{
	private static final long serialVersionUID = -906466293616140310L;

	public static Tool.Info<Layer> getNewInfo()
	{
		return new Tool.Info<Layer>(R.string.t_Eraser,
			R.drawable.baseline_erase_24,
			"Eraser",
			"layer menu")
		{
			private static final long serialVersionUID = 7006688506814724710L;

			@Override
			public Tool createTool(Layer targetLayer)
			{
				// A null target is rejected with IllegalArgumentException.
				if (targetLayer == null)
					throw new IllegalArgumentException();

				return new EraserTool(targetLayer);
			}

			@Override
			public boolean validate(Document doc)
			{
				// Same selection rule as the other layer tools: a lone layer is selected
				// automatically, otherwise a missing selection shows a message and returns false.
				if (doc.getLayers().size() == 1)
				{
					doc.setSelectedLayer(doc.getLayers().get(0));
				}
				else if (doc.getSelectedLayer() == null)
				{
					TEApplication.getEditor().showMessage(R.string.t_tool_Erase_empty_selection_toast);

					return false;
				}

				return true;
			}
		};
	}

	public EraserTool(Layer targetLayer)
	{
		super(getNewInfo(), targetLayer, true);
	}
}
