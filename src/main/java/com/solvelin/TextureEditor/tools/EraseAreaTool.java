/*
 * Erases a connected area of the selected layer by reusing FillTool with erasing on, which fills
 * with transparency, hides the color option and starts tolerance at 128 instead of 255.
 */
package com.solvelin.TextureEditor.tools;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.activities.app.TEApplication;
import com.solvelin.TextureEditor.documents.Document;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.tools.abstracts.Tool;

public class EraseAreaTool extends FillTool
{
	private static final long serialVersionUID = 5954876025297341500L;

	public static Tool.Info<Layer> getNewInfo()
	{
		return new Tool.Info<Layer>(R.string.t_Erase_area,
			R.drawable.baseline_content_cut_24,
			"EraseArea",
			"layer menu")
		{
			private static final long serialVersionUID = 1236385162432028439L;

			@Override
			public Tool createTool(final Layer targetLayer)
			{
				if (targetLayer == null)
					throw new IllegalArgumentException("EraseAreaTool only supports single layer application for now");

				return new EraseAreaTool(targetLayer);
			}

			@Override
			public boolean validate(Document doc)
			{
				// With one layer it is selected automatically; with several, a selection is
				// required, and without one a message is shown and false is returned.
				if (doc.getLayers().size() == 1)
				{
					doc.setSelectedLayer(doc.getLayers().get(0));
				}
				else if (doc.getSelectedLayer() == null)
				{
					TEApplication.getEditor().showMessage(R.string.t_tool_EraseArea_empty_selection_toast);

					return false;
				}

				return true;
			}
		};
	}

	public EraseAreaTool(Layer targetLayer)
	{
		super(getNewInfo(), targetLayer, true);
	}

}
