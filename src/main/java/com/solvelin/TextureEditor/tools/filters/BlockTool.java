/*
 * Adds the block filter as a tool. getNewInfo builds an Info with its label, the key "Block" and
 * "4", which creates the tool and supplies its presets. The constructor is private, so instances
 * come only through that Info's createTool. The bottom menu offers one block-size slider bound
 * straight to the filter.
 */
package com.solvelin.TextureEditor.tools.filters;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.filters.BlockFilter;
import com.solvelin.TextureEditor.filters.abstracts.Filter;
import com.solvelin.TextureEditor.tools.opts.PixelsOpt;
import com.solvelin.appsupport.components.menu.MenuBuilder;

public class BlockTool extends FilterTool<BlockFilter> {

	public final static long serialVersionUID = -3710616411984932234L;


	private BlockTool(Layer layer, Filter.PresetBase<BlockFilter> fp) {
		super(getNewInfo(), layer, fp);
	}

	public static FilterTool.Info<BlockFilter> getNewInfo() {
		return new FilterTool.Info<BlockFilter>(R.string.t_Block, "Block", "4") {
			private final static long serialVersionUID = 7873009017616361540L;

			@Override
			public FilterTool<BlockFilter> createTool(Layer layer, Filter.PresetBase<BlockFilter> fp) {
				return new BlockTool(layer, fp);
			}

			@Override
			public Filter.PresetBase<BlockFilter>[] getPresets() {
				// The list is not in size order: Tiny (1/150) is the smallest and Huge (1/7.5) the
				// largest, with Large and Medium placed after Huge.
				return new BlockFilter.Preset[] {
					new BlockFilter.Preset(R.string.Tiny, "Tiny", 1f / 150f),
					new BlockFilter.Preset(R.string.Small, "Small", 1f / 75f),
					new BlockFilter.Preset(R.string.Huge, "Huge", 1f / 7.5f),
					new BlockFilter.Preset(R.string.Large, "Large", 1f / 15f),
					new BlockFilter.Preset(R.string.Medium, "Medium", 1f / 37.5f), };
			}

		};
	}

	@Override
	public MenuBuilder onCreateBottomMenu(MenuBuilder menu) {
		// The slider runs from 2 to 200 and writes u_blockSize_c itself, with this tool passed as
		// the listener.
		return menu.add(new PixelsOpt("Block size", this.getString(R.string.t_Block_size), R.drawable.baseline_size_24,
				2, 200, this.filter.u_blockSize_c, this));
	}

}
