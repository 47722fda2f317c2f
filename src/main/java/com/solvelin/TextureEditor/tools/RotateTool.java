/*
 * Provides the layer-menu rotate action as a transform tool locked to rotation mode, with the
 * transform base holding the pending changes it edits.
 */
package com.solvelin.TextureEditor.tools;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.tools.abstracts.Tool;

public class RotateTool extends TransformTool {
	private static final long serialVersionUID = -5296096363784008352L;

	public RotateTool(Layer layer) {
		super(getNewInfo(), layer, Mode.ROTATE, false);
	}

	public static Tool.Info<Layer> getNewInfo() {
		return new Tool.Info<Layer>(R.string.t_Rotate, R.drawable.baseline_rotate_right_24, "Rotate", "layer menu") {
			private static final long serialVersionUID = 8268818753036283521L;

			@Override
			public Tool createTool(Layer layer) {
				return new RotateTool(layer);
			}
		};
	}

	@Override
	public void onCreate(CreateReason reason) {
		super.onCreate(reason);
		// Runs after the base setup so the change record exists; every call adds a quarter turn
		// whatever the reason, so 0 becomes 90 on the first call.
		getChanges().rotationDeg += 90;
	}

}
