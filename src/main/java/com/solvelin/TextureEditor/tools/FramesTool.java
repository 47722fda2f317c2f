/*
 * Previews a frame image sized to the canvas over the document's layers and adds it as a real
 * layer only when the user accepts. onCreate gives the document a copy of its layer list as draw
 * override layers and previews the first predefined frame. Each later pick goes through
 * onButtonClicked, which builds or retextures a single preview layer on the document's worker.
 * Accepting adds that layer through AddLayerCommand and opens HSV adjustment for it.
 */
package com.solvelin.TextureEditor.tools;

import android.graphics.Bitmap;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.activities.app.TEApplication;
import com.solvelin.TextureEditor.commands.AddLayerCommand;
import com.solvelin.TextureEditor.documents.Document;
import com.solvelin.TextureEditor.documents.layers.ImageLayer;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.TextureEditor.tools.filters.HSVAdjustTool;
import com.solvelin.TextureEditor.tools.shortcuts.FilterShortcut;
import com.solvelin.system.ScaleMode;
import com.solvelin.tengine.textures.TTexture;

import java.util.ArrayList;

public class FramesTool extends InsertablesTool
{
	public static final long serialVersionUID = -8233521089589918381L;
	/**
	 * Copy of the document's layers that also holds the preview frame; it is handed to the
	 * document as draw override layers, so the frame shows without being in the document's own
	 * layer list.
	 */
	private ArrayList<Layer> overrideLayers;
	private ImageLayer frameLayer;

	public FramesTool()
	{
		super(getNewInfo(), "frame_", R.drawable.frames_collections_128);
	}

	public static Info<Layer> getNewInfo()
	{
		return new Info<Layer>(R.string.t_Frames, R.drawable.baseline_filter_frames_24, "Frames", "main menu")
		{
			private static final long serialVersionUID = -1235912812396964510L;

			@Override
			public Tool createTool(Layer layer)
			{
				return new FramesTool();
			}
		};
	}

	@Override
	protected String[] getInsertableValues()
	{
		return TEApplication.getEditor().getResources().getStringArray(R.array.frames_values);
	}

	@Override
	protected String[] getInsertableNames()
	{
		return TEApplication.getEditor().getResources().getStringArray(R.array.t_frames_names);
	}

	@Override
	protected boolean shouldResizeToCanvas()
	{
		return true;
	}

	@Override
	protected void onButtonClicked(final Bitmap bitmap)
	{
		getDocument().runInWorkerAsync(new Runnable()
		{
			@Override
			public void run()
			{
				TTexture texture = _getCanvasSizedTexture(bitmap);
				// Only the first pick creates the layer and adds it to the override list; later
				// picks swap its texture, so at most one frame is previewed.
				if (frameLayer == null)
				{
					frameLayer = new ImageLayer(texture);
					overrideLayers.add(frameLayer);
				}
				else
					frameLayer.setTexture(texture);

				requestRender();
			}
		});
	}

	@Override
	protected String getSearchQuery()
	{
		return "frame";
	}

	@Override
	protected void onCollectionsClick()
	{
		importFromCollection("imageeditor.intent.action.GET_FRAME", true);
	}

	@Override
	public void onCreate(CreateReason reason)
	{
		super.onCreate(reason);

		// Interface recreation skips rebuilding the override list and refitting the view, but the
		// first-frame preview below still runs for every reason.
		if (reason != CreateReason.INTERFACE_RECREATION)
		{
			Document document = getDocument();
			overrideLayers = new ArrayList<>(document.getLayers());
			document.setDrawOverrideLayers(overrideLayers);
			document.setViewUsync(ScaleMode.FIT);
		}

		onButtonClicked(_getInsertableBitmap(_getInsertableIconResId(getInsertableValues()[0]), false));
	}

	@Override
	public void onConclusion(boolean accept)
	{
		if (accept && frameLayer != null)
		{
			executeUsync(new AddLayerCommand<>(frameLayer));
			getDocument().setViewUsync(ScaleMode.FIT);

			// Advanced editors get the filters tool with the HSV filter opened in it; others get
			// the HSV tool bound directly to the new frame layer.
			if (TEApplication.getEditor().isAdvanced())
			{
				getToolchain().startExtra(new FiltersTool());
				FilterShortcut.openFilter(HSVAdjustTool.getNewInfo());
			}
			else
			{
				getToolchain().startExtra(new HSVAdjustTool(frameLayer, null));
			}
		}
		else
			requestRender();
	}
}
