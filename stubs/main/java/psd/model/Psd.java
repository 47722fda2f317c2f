// Stand-in (psd.*, the PSD reading library that BitmapEditor's BEWorker and ImageEditor's IEThread import and no
// registry serves): reads a PSD file (version 1, 8 bits per channel, RGB or grayscale): the header, the layer
// records and their channels into a tree of layers and groups, bottom first. A file without layers gives one
// layer of its composite image. Progress goes to the ProgressEvents given.
package psd.model;

import com.zalvotec.BitmapEditor.ProgressEvents;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import psd.parser.PsdInputStream;
import psd.parser.layer.LayerParser;

public class Psd implements LayersContainer<Layer> {
	private static final int MODE_GRAYSCALE = 1, MODE_RGB = 3;
	private static final String PROGRESS = "Reading PSD layers";

	private int width, height;
	private final List<Layer> layers = new ArrayList<>();

	public Psd(File file, ProgressEvents event) throws IOException {
		try (PsdInputStream in = new PsdInputStream(new FileInputStream(file))) {
			read(in, event);
		}
	}

	/** Makes the layer that takes what the parser reads; an override may add parsers to it first. */
	protected Layer createLayer(LayerParser parser) {
		return new Layer(parser);
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	@Override
	public int getLayersCount() {
		return layers.size();
	}

	@Override
	public Layer getLayer(int index) {
		return layers.get(index);
	}

	private void read(PsdInputStream in, ProgressEvents event) throws IOException {
		if (!"8BPS".equals(in.readKey()))
			throw new IOException("Not a PSD file");
		int version = in.readUnsignedShort();
		if (version != 1)
			throw new IOException("PSD version " + version + " is not read");
		in.skipFully(6);
		int channels = in.readUnsignedShort();
		height = in.readInt();
		width = in.readInt();
		int depth = in.readUnsignedShort();
		int mode = in.readUnsignedShort();
		if (depth != 8 || (mode != MODE_RGB && mode != MODE_GRAYSCALE))
			throw new IOException("Only 8-bit RGB and grayscale PSD files are read (depth " + depth + ", mode " + mode + ")");
		boolean grayscale = mode == MODE_GRAYSCALE;
		in.skipFully(in.readInt() & 0xffffffffL); // colour mode data
		in.skipFully(in.readInt() & 0xffffffffL); // image resources

		long layerAndMaskLength = in.readInt() & 0xffffffffL;
		long layerAndMaskEnd = in.getPosition() + layerAndMaskLength;
		List<Layer> records = new ArrayList<>();
		if (layerAndMaskLength >= 4 && in.readInt() != 0) {
			// a negative count only says that the composite's first alpha channel is its transparency
			int count = Math.abs(in.readShort());
			List<LayerParser> parsers = new ArrayList<>();
			for (int i = 0; i < count; i++) {
				LayerParser parser = new LayerParser(event, grayscale);
				records.add(createLayer(parser));
				parser.parseRecord(in);
				parsers.add(parser);
			}
			event.onStartProgress(PROGRESS, count);
			for (int i = 0; i < count; i++) {
				parsers.get(i).parseImage(in);
				event.onProgress(i + 1);
			}
			event.onEndProgress(PROGRESS);
		}
		in.skipFully(layerAndMaskEnd - in.getPosition());

		if (records.isEmpty()) {
			LayerParser parser = new LayerParser(event, grayscale);
			Layer layer = createLayer(parser);
			event.onStartProgress(PROGRESS, 1);
			parser.parseMergedImage(in, channels, width, height);
			event.onProgress(1);
			event.onEndProgress(PROGRESS);
			layers.add(layer);
		} else {
			buildTree(records);
		}
	}

	/**
	 * Records come bottom first. A group's records are its hidden end divider (section type 3), its layers, then
	 * the group's own record (type 1 or 2).
	 */
	private void buildTree(List<Layer> records) {
		Deque<List<Layer>> parents = new ArrayDeque<>();
		List<Layer> current = layers;
		for (Layer layer : records) {
			if (layer.sectionType == 3) {
				parents.push(current);
				current = new ArrayList<>();
			} else if ((layer.sectionType == 1 || layer.sectionType == 2) && !parents.isEmpty()) {
				layer.layers = current;
				current = parents.pop();
				current.add(layer);
			} else {
				current.add(layer);
			}
		}
	}
}
