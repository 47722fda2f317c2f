// Stand-in (psd.*, the PSD reading library that BitmapEditor's BEWorker and ImageEditor's IEThread import and no
// registry serves): reads one layer record (bounds, channels, blend mode key, opacity, visibility, additional
// information) and later that layer's channels (raw or RLE) into the project's BufferedImage.
package psd.parser.layer;

import com.zalvotec.BitmapEditor.ProgressEvents;
import com.zalvotec.classes.java.awt.image.BufferedImage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import psd.parser.BlendMode;
import psd.parser.PsdInputStream;

public class LayerParser {
	private final Map<String, LayerAdditionalInformationParser> additionalParsers = new HashMap<>();
	private final ProgressEvents event;
	private final boolean grayscale;
	private LayerHandler handler;
	private int left, top, right, bottom;
	private int[] channelIds;
	private long[] channelLengths;

	public LayerParser(ProgressEvents event, boolean grayscale) {
		this.event = event;
		this.grayscale = grayscale;
	}

	public void putAdditionalInformationParser(String tag, LayerAdditionalInformationParser parser) {
		additionalParsers.put(tag, parser);
	}

	public void setHandler(LayerHandler handler) {
		this.handler = handler;
	}

	public void parseRecord(PsdInputStream in) throws IOException {
		top = in.readInt();
		left = in.readInt();
		bottom = in.readInt();
		right = in.readInt();
		int channels = in.readUnsignedShort();
		channelIds = new int[channels];
		channelLengths = new long[channels];
		for (int i = 0; i < channels; i++) {
			channelIds[i] = in.readShort();
			channelLengths[i] = in.readInt() & 0xffffffffL;
		}
		if (!"8BIM".equals(in.readKey()))
			throw new IOException("Bad blend mode signature in a layer record");
		String blendKey = in.readKey();
		int opacity = in.readUnsignedByte();
		in.readUnsignedByte(); // clipping
		int flags = in.readUnsignedByte();
		in.readUnsignedByte(); // filler
		byte[] extra = new byte[in.readInt()];
		in.readFully(extra);

		handler.boundsLoaded(left, top, right, bottom);
		handler.blendModeLoaded(BlendMode.fromKey(blendKey));
		handler.opacityLoaded(opacity);
		// flag bit 1 is set on hidden layers
		handler.visibleLoaded((flags & 2) == 0);
		parseExtraData(new PsdInputStream(new ByteArrayInputStream(extra)), extra.length);
	}

	private void parseExtraData(PsdInputStream in, int length) throws IOException {
		in.skipFully(in.readInt()); // layer mask data
		in.skipFully(in.readInt()); // blending ranges
		int nameLength = in.readUnsignedByte();
		in.skipFully(((nameLength + 4) & ~3) - 1); // Pascal name, padded to 4 bytes with its length byte
		while (length - in.getPosition() >= 12) {
			String signature = in.readKey();
			if (!signature.equals("8BIM") && !signature.equals("8B64"))
				break;
			String tag = in.readKey();
			int size = in.readInt();
			long end = in.getPosition() + size;
			if (tag.equals("lsct") || tag.equals("lsdk")) {
				handler.sectionDividerLoaded(in.readInt());
			} else if (additionalParsers.containsKey(tag)) {
				byte[] block = new byte[size];
				in.readFully(block);
				additionalParsers.get(tag).parse(new PsdInputStream(new ByteArrayInputStream(block)), tag, size);
			}
			in.skipFully(end - in.getPosition());
		}
	}

	/** Reads this layer's channels, which follow all layer records, in record order. */
	public void parseImage(PsdInputStream in) throws IOException {
		int w = right - left, h = bottom - top;
		byte[][] planes = new byte[4][]; // alpha, red, green, blue
		for (int i = 0; i < channelIds.length; i++) {
			if (channelLengths[i] < 2) {
				in.skipFully(channelLengths[i]);
				continue;
			}
			int compression = in.readUnsignedShort();
			byte[] data = new byte[(int) (channelLengths[i] - 2)];
			in.readFully(data);
			int id = channelIds[i];
			// -1 is transparency, 0..2 the colours; masks (-2, -3) are not applied
			if (w > 0 && h > 0 && id >= -1 && id <= (grayscale ? 0 : 2))
				decodePlane(data, compression, 0, compression == 1 ? 2 * h : 0, planes[id + 1] = new byte[w * h], w, h);
		}
		if (w > 0 && h > 0)
			handler.imageLoaded(toImage(planes, w, h));
	}

	/** Reads the composite image, which the file holds in place of layers when it has none. */
	public void parseMergedImage(PsdInputStream in, int channels, int width, int height) throws IOException {
		left = top = 0;
		right = width;
		bottom = height;
		handler.boundsLoaded(left, top, right, bottom);
		int compression = in.readUnsignedShort();
		byte[] data = in.readAllBytes();
		byte[][] planes = new byte[4][];
		int dataPos = compression == 1 ? 2 * height * channels : 0;
		for (int c = 0; c < Math.min(channels, grayscale ? 1 : 3); c++)
			dataPos = decodePlane(data, compression, 2 * height * c, dataPos, planes[c + 1] = new byte[width * height], width, height);
		handler.imageLoaded(toImage(planes, width, height));
	}

	/**
	 * Decodes one channel of w x h bytes into plane: raw (compression 0) at dataPos, or PackBits rows
	 * (compression 1) whose byte counts start at countsPos and whose data starts at dataPos. Returns the
	 * position after the channel's data.
	 */
	private static int decodePlane(byte[] src, int compression, int countsPos, int dataPos, byte[] plane, int w, int h) throws IOException {
		try {
			if (compression == 0) {
				System.arraycopy(src, dataPos, plane, 0, plane.length);
				return dataPos + plane.length;
			} else if (compression == 1) {
				for (int y = 0; y < h; y++) {
					int rowLength = ((src[countsPos + 2 * y] & 0xff) << 8) | (src[countsPos + 2 * y + 1] & 0xff);
					unpackBits(src, dataPos, dataPos + rowLength, plane, y * w, w);
					dataPos += rowLength;
				}
				return dataPos;
			} else {
				throw new IOException("Channel compression " + compression + " (ZIP) is not read");
			}
		} catch (IndexOutOfBoundsException e) {
			throw new IOException("Channel data ends early", e);
		}
	}

	private static void unpackBits(byte[] src, int pos, int end, byte[] dst, int off, int len) {
		int limit = off + len;
		while (pos < end && off < limit) {
			int n = src[pos++];
			if (n >= 0) {
				int count = Math.min(n + 1, limit - off);
				System.arraycopy(src, pos, dst, off, count);
				pos += n + 1;
				off += count;
			} else if (n != -128) {
				byte value = src[pos++];
				for (int i = 1 - n; i > 0 && off < limit; i--)
					dst[off++] = value;
			}
		}
	}

	private BufferedImage toImage(byte[][] planes, int w, int h) throws IOException {
		byte[] a = planes[0], r = planes[1], g = grayscale ? r : planes[2], b = grayscale ? r : planes[3];
		int[] argb = new int[w * h];
		for (int i = 0; i < argb.length; i++)
			argb[i] = (a == null ? 0xff000000 : (a[i] & 0xff) << 24)
					| (r == null ? 0 : (r[i] & 0xff) << 16)
					| (g == null ? 0 : (g[i] & 0xff) << 8)
					| (b == null ? 0 : b[i] & 0xff);
		return new BufferedImage(w, h, argb, event);
	}
}
