// Stand-in (psd.*, the PSD reading library that BitmapEditor's BEWorker and ImageEditor's IEThread import and no
// registry serves): one layer of a PSD file, or a group with its layers (bottom first).
package psd.model;

import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.util.ArrayList;
import java.util.List;

import psd.parser.BlendMode;
import psd.parser.layer.LayerHandler;
import psd.parser.layer.LayerParser;

public class Layer implements LayersContainer<Layer>, LayerHandler {
	private int left, top;
	private int alpha = 255;
	private boolean visible = true;
	private BlendMode blendMode = BlendMode.NORMAL;
	private BufferedImage image;
	int sectionType;
	List<Layer> layers = new ArrayList<>();

	public Layer(LayerParser parser) {
		parser.setHandler(this);
	}

	public int getX() {
		return left;
	}

	public int getY() {
		return top;
	}

	/** Opacity, 0..255. */
	public int getAlpha() {
		return alpha;
	}

	public boolean isVisible() {
		return visible;
	}

	/** The blend mode, or null for one that BlendMode does not list. */
	public BlendMode getBlendMode() {
		return blendMode;
	}

	/** The layer's pixels at (getX(), getY()), or null for a layer without pixels (a group). */
	public BufferedImage getImage() {
		return image;
	}

	@Override
	public int getLayersCount() {
		return layers.size();
	}

	@Override
	public Layer getLayer(int index) {
		return layers.get(index);
	}

	@Override
	public void boundsLoaded(int left, int top, int right, int bottom) {
		this.left = left;
		this.top = top;
	}

	@Override
	public void blendModeLoaded(BlendMode blendMode) {
		this.blendMode = blendMode;
	}

	@Override
	public void opacityLoaded(int opacity) {
		this.alpha = opacity;
	}

	@Override
	public void visibleLoaded(boolean visible) {
		this.visible = visible;
	}

	@Override
	public void sectionDividerLoaded(int type) {
		this.sectionType = type;
	}

	@Override
	public void imageLoaded(BufferedImage image) {
		this.image = image;
	}
}
