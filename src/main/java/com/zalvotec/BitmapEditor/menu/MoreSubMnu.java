/*
 * Preset submenu labelled "More" with the ic_more_vert_black_24dp icon.
 */
package com.zalvotec.BitmapEditor.menu;

import com.zalvotec.BitmapEditor.R;

public class MoreSubMnu extends SubMnu
{
	public MoreSubMnu()
	{
		super("More", R.drawable.ic_more_vert_black_24dp);
	}
}
