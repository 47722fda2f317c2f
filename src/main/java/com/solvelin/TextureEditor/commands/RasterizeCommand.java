/*
 * Replaces each target layer with a rasterized image layer and can bake a filter into its pixels.
 * The filter is added before rasterize and removed after it, so the source layer object ends
 * without it. The raster takes the source layer's id.
 */
package com.solvelin.TextureEditor.commands;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.commands.abstracts.Command;
import com.solvelin.TextureEditor.documents.Document;
import com.solvelin.TextureEditor.documents.layers.ImageLayer;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.abstracts.Filter;

/** Enforce filter */
public class RasterizeCommand extends Command {

	private static final long serialVersionUID = 4942754784654326230L;

	protected Filter filter;

	public RasterizeCommand(Filter filter) {
		this.filter = filter;
	}

	@Override
	public void applyLog(Document document, Log log) {
		for (Layer layer : log.getTargets(document, true)) {
			if (filter != null)
				layer.addFilter(filter);
			ImageLayer raster = layer.rasterize();
			if (filter != null)
				layer.removeFilter(filter);

			raster.setId(layer.getId()); // set rasterized ID the same as source
			document.replaceLayer(layer, raster);
		}
	}

	@Override
	public String getDescription() {
		if (filter != null)
			return getString(R.string.t_command_filter, filter.getClass().getSimpleName().replace("Filter", ""));
		return getString(R.string.t_command_rasterize);
	}

	@Override
	public int getIcon() {
		return R.drawable.baseline_auto_awesome_24;
	}

	@Override
	public boolean requiresGLContext() {
		return true;
	}
}
