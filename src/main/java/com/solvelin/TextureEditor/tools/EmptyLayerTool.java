/*
 * Adds a fully transparent color layer the size of the canvas as soon as the tool is prepared,
 * through an AddLayerCommand, with no interactive editing step.
 */
package com.solvelin.TextureEditor.tools;

import android.graphics.Color;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.commands.AddLayerCommand;
import com.solvelin.TextureEditor.documents.Document;
import com.solvelin.TextureEditor.documents.layers.ColorLayer;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.tools.abstracts.Tool;

public class EmptyLayerTool extends Tool<Layer, Tool.Info<Layer>>
{
	public static final long serialVersionUID = -2845022426574894354L;


	public static Tool.Info<Layer> getNewInfo()
	{
		return new Tool.Info<Layer>
			(R.string.t_Empty_layer,
				R.drawable.baseline_edit_24,
				"$labelOpt_New_empty_layer",
				"main menu")
		{
			private static final long serialVersionUID = 7221734662026136287L;

			@Override
			public EmptyLayerTool createTool(Layer targetLayer)
			{
				return new EmptyLayerTool();
			}
		};
	}

	private EmptyLayerTool()
	{
		super(getNewInfo());
	}

	@Override
	public boolean onPrepare()
	{
		Document doc = getDocument();

		// A transparent fill makes the new layer empty while matching the canvas size.
		Layer l = new ColorLayer(doc.getCanvasWidth(), doc.getCanvasHeight(), Color.TRANSPARENT);

		// The layer goes in through a command rather than by editing the layer list directly.
		executeUsync(new AddLayerCommand(l));


		return false;
	}
}
