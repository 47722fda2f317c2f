/*
 * Reuses SelectTool's selection handling and passes the CROP selection type. getNewInfo lists the
 * tool in the layer menu and builds a new CropTool for the layer it is given.
 */
package com.solvelin.TextureEditor.tools;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.commands.SelectCommand;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.tools.abstracts.Tool;

public class CropTool extends SelectTool {
	private static final long serialVersionUID = 3822549808863761386L;

	public CropTool(Layer layer) {
		// CROP is the only thing that sets this tool apart from a plain selection tool.
		super(getNewInfo(), layer, SelectCommand.Type.CROP);
	}

	public static Tool.Info<Layer> getNewInfo() {
		return new Tool.Info<Layer>(R.string.t_Crop, R.drawable.baseline_crop_24, "Crop", "layer menu") {
			private static final long serialVersionUID = 6187839085566084554L;

			@Override
			public Tool createTool(Layer layer) {
				return new CropTool(layer);
			}
		};
	}
}
