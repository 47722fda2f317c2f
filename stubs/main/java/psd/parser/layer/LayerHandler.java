// Stand-in (psd.*, the PSD reading library that BitmapEditor's BEWorker and ImageEditor's IEThread import and no
// registry serves): takes what a LayerParser reads from one layer record and its channels.
package psd.parser.layer;

import com.zalvotec.classes.java.awt.image.BufferedImage;

import psd.parser.BlendMode;

public interface LayerHandler {
	void boundsLoaded(int left, int top, int right, int bottom);

	void blendModeLoaded(BlendMode blendMode);

	void opacityLoaded(int opacity);

	void visibleLoaded(boolean visible);

	/** The "lsct" section type: 1 or 2 a group (open or closed), 3 the hidden divider that ends a group. */
	void sectionDividerLoaded(int type);

	void imageLoaded(BufferedImage image);
}
