/*
 * Performs an automatic crop as soon as it is created and closes at once, so the user never
 * interacts with it. getNewInfo lists it in the layer menu and builds instances for the given
 * layer.
 */
package com.solvelin.TextureEditor.tools;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.commands.AutoCropCommand;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.tools.abstracts.RasterizedLayerTool;
import com.solvelin.TextureEditor.tools.abstracts.Tool;

public class AutoCropTool extends RasterizedLayerTool {
	private static final long serialVersionUID = 341312536133898406L;

	public AutoCropTool(Layer layer) {
		super(getNewInfo(), layer);
	}

	public static Tool.Info<Layer> getNewInfo() {
		return new Tool.Info<Layer>(R.string.t_Autocrop, R.drawable.baseline_fit_screen_24, "Autocrop", "layer menu") {
			private static final long serialVersionUID = 4396160574735457262L;

			@Override
			public Tool createTool(Layer layer) {
				return new AutoCropTool(layer);
			}
		};
	}

	@Override
	public void onCreate(Tool.CreateReason reason) {
		// The command is built without the layer passed to this tool, and it is queued before the
		// tool closes.
		executeUsync(new AutoCropCommand());
		// Closing straight after queuing ends the tool with no further input.
		close();
	}
}
