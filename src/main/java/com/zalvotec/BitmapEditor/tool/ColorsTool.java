/*
 * Previews a brightness, contrast and saturation change: setColors stores the three values and
 * asks for a fast refresh, and draw applies them through a ColorsCommand fast preview before
 * drawing the layers.
 */
package com.zalvotec.BitmapEditor.tool;

import com.zalvotec.BitmapEditor.BEDocument;
import com.zalvotec.BitmapEditor.commands.ColorsCommand;

import java.io.IOException;

@SuppressWarnings("unused")
public class ColorsTool extends Tool {
	private float bri = 0, con = 0, sat = 0;

	public ColorsTool(BEDocument doc) {
		super(doc);
	}
	@Override
	public void draw(BEDocument doc, BEDocument.DrawArgs args) throws IOException {
		args.fastPreview(new ColorsCommand(doc, bri, con, sat));
		args.draw(doc.getLayers());
	}

	public void setColors(BEDocument doc, float brightness, float contrast, float saturation) {
		bri = brightness;
		con = contrast;
		sat = saturation;
		doc.refreshFast();
	}
}
