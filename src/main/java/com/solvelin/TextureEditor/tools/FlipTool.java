/*
 * Mirrors a layer horizontally by starting the inherited transform in rotate-and-scale mode and
 * negating its horizontal scale once at creation, so the user sees the flipped result and can
 * still adjust it before confirming.
 */
package com.solvelin.TextureEditor.tools;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.tools.abstracts.Tool;

public class FlipTool extends TransformTool
{
	private final static long serialVersionUID = -2485626047517619488L;

	public FlipTool(Layer layer)
	{
		super(getNewInfo(), layer, Mode.ROTATE_AND_SCALE, false);
	}

	public static Info<Layer> getNewInfo()
	{
		return new Info<Layer>(R.string.t_Flip, R.drawable.baseline_flip_24, "Flip", "layer menu")
		{
			private final static long serialVersionUID = -7847297804536573046L;

			@Override
			public Tool createTool(Layer layer)
			{
				return new FlipTool(layer);
			}
		};
	}

	@Override
	public void onCreate(CreateReason reason)
	{
		super.onCreate(reason);

		getChanges().scaleX *= -1;
	}
}
