/*
 * Reads a whole stream into memory, checks the magic and the 124-byte header, then reads size and
 * pixel-format fields at fixed offsets and picks the block decoder or the mask-based RGB decoder.
 * Both decoders read bytes in order from a little-endian buffer positioned after the header and
 * fill one ARGB int per pixel, which becomes an ARGB_8888 Bitmap.
 */
package com.zalvotec.Common;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Decodes the first (largest) image of a DirectDraw Surface file: DXT1, DXT3 and DXT5 blocks, and
 * uncompressed 24/32-bit RGB(A) given by bit masks. Other formats throw IOException.
 */
public class DDSLoader {
	private static final int DDSD_HEADER_SIZE = 124;
	private static final int DDPF_ALPHAPIXELS = 0x1, DDPF_FOURCC = 0x4, DDPF_RGB = 0x40;
	private static final int FOURCC_DXT1 = 0x31545844, FOURCC_DXT3 = 0x33545844, FOURCC_DXT5 = 0x35545844;

	public Bitmap loadFromStream(InputStream is) throws IOException {
		byte[] bytes = IS.getByteArrayFromFile(is, -1, false);
		ByteBuffer b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
		// Length and magic are checked first, so files shorter than 128 bytes never reach the
		// reads at offsets up to 104.
		if (bytes.length < 4 + DDSD_HEADER_SIZE || b.getInt(0) != 0x20534444 /* "DDS " */ || b.getInt(4) != DDSD_HEADER_SIZE)
			throw new IOException("Not a DDS file");

		int height = b.getInt(12), width = b.getInt(16);
		int pfFlags = b.getInt(80), fourCC = b.getInt(84), bitCount = b.getInt(88);
		int rMask = b.getInt(92), gMask = b.getInt(96), bMask = b.getInt(100), aMask = b.getInt(104);
		// Capping width*height at a quarter of Integer.MAX_VALUE keeps the pixel count and its
		// byte size in int range. The long cast stops the check itself overflowing.
		if (width <= 0 || height <= 0 || (long) width * height > Integer.MAX_VALUE / 4)
			throw new IOException("Invalid DDS size " + width + "x" + height);
		b.position(4 + DDSD_HEADER_SIZE);

		int[] pixels = new int[width * height];
		try {
			if ((pfFlags & DDPF_FOURCC) != 0 && (fourCC == FOURCC_DXT1 || fourCC == FOURCC_DXT3 || fourCC == FOURCC_DXT5))
				decodeDxt(b, fourCC, width, height, pixels);
			else if ((pfFlags & DDPF_RGB) != 0 && (bitCount == 24 || bitCount == 32))
				decodeRgb(b, bitCount / 8, rMask, gMask, bMask, (pfFlags & DDPF_ALPHAPIXELS) != 0 ? aMask : 0, width, height, pixels);
			else
				throw new IOException("Unsupported DDS format: flags=0x" + Integer.toHexString(pfFlags)
						+ " fourCC=0x" + Integer.toHexString(fourCC) + " bits=" + bitCount);
		} catch (java.nio.BufferUnderflowException e) {
			// Relative gets throw BufferUnderflowException on short data, and it is reported as
			// IOException like the other failures.
			throw new IOException("Truncated DDS data", e);
		}

		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}

	private static void decodeRgb(ByteBuffer b, int bytesPerPixel, int rMask, int gMask, int bMask, int aMask, int width, int height, int[] pixels) {
		for (int i = 0; i < width * height; i++) {
			int v = 0;
			for (int k = 0; k < bytesPerPixel; k++)
				v |= (b.get() & 0xFF) << (8 * k);
			// Without the alpha flag aMask arrives as 0, so every pixel is opaque.
			int a = aMask != 0 ? channel(v, aMask) : 255;
			pixels[i] = (a << 24) | (channel(v, rMask) << 16) | (channel(v, gMask) << 8) | channel(v, bMask);
		}
	}

	/**
	 * The masked bits scaled to 0..255.
	 */
	private static int channel(int v, int mask) {
		if (mask == 0)
			return 0;
		// Example: mask 0x00FF0000 gives shift 16 and max 255, so 0xAB in those bits stays 0xAB. A
		// 5-bit mask 0x1F gives max 31, so 31 maps to 255.
		int shift = Integer.numberOfTrailingZeros(mask);
		long max = (mask & 0xFFFFFFFFL) >>> shift;
		return (int) ((((v & mask) & 0xFFFFFFFFL) >>> shift) * 255 / max);
	}

	private static void decodeDxt(ByteBuffer b, int fourCC, int width, int height, int[] pixels) {
		int[] colors = new int[4];
		int[] alphas = new int[16];
		// Blocks cover 4x4 pixels with counts rounded up. For example, a 5x3 image has 2x1 blocks,
		// and pixels past the edge are skipped below.
		for (int by = 0; by < (height + 3) / 4; by++) {
			for (int bx = 0; bx < (width + 3) / 4; bx++) {
				// alpha part of the block (DXT3: 4 bits each, DXT5: two endpoints and 3-bit indices)
				if (fourCC == FOURCC_DXT3) {
					long bits = b.getLong();
					for (int i = 0; i < 16; i++)
						alphas[i] = (int) ((bits >>> (4 * i)) & 0xF) * 17;
				} else if (fourCC == FOURCC_DXT5) {
					// DXT5 alpha is two 8-bit endpoints, then 48 bits of 3-bit indices assembled
					// little-endian into a long.
					int a0 = b.get() & 0xFF, a1 = b.get() & 0xFF;
					long bits = 0;
					for (int k = 0; k < 6; k++)
						bits |= (long) (b.get() & 0xFF) << (8 * k);
					for (int i = 0; i < 16; i++) {
						int idx = (int) ((bits >>> (3 * i)) & 0x7);
						// With a0 > a1, indices 2..7 interpolate in sevenths, e.g. idx 2 gives
						// (6*a0 + a1)/7. Otherwise indices 2..5 interpolate in fifths, and 6 and 7
						// give 0 and 255.
						if (idx == 0)
							alphas[i] = a0;
						else if (idx == 1)
							alphas[i] = a1;
						else if (a0 > a1)
							alphas[i] = ((8 - idx) * a0 + (idx - 1) * a1) / 7;
						else if (idx < 6)
							alphas[i] = ((6 - idx) * a0 + (idx - 1) * a1) / 5;
						else
							alphas[i] = idx == 6 ? 0 : 255;
					}
				}

				// colour part: two RGB565 endpoints and 2-bit indices
				int c0 = b.getShort() & 0xFFFF, c1 = b.getShort() & 0xFFFF;
				int indices = b.getInt();
				colors[0] = rgb565(c0);
				colors[1] = rgb565(c1);
				// DXT3 and DXT5 always use four opaque colours. DXT1 uses them only when raw c0 >
				// c1, and otherwise uses three colours plus transparent black.
				if (c0 > c1 || fourCC != FOURCC_DXT1) {
					// Weighted two to one towards colors[0]. For example, red 255 and 0 give
					// (2*255 + 0)/3 = 170.
					colors[2] = mix(colors[0], colors[1], 2, 1, 3) | 0xFF000000;
					colors[3] = mix(colors[0], colors[1], 1, 2, 3) | 0xFF000000;
				} else {
					colors[2] = mix(colors[0], colors[1], 1, 1, 2) | 0xFF000000;
					colors[3] = 0; // transparent black
				}

				for (int i = 0; i < 16; i++) {
					int x = bx * 4 + (i & 3), y = by * 4 + (i >> 2);
					if (x >= width || y >= height)
						continue;
					int c = colors[(indices >>> (2 * i)) & 0x3];
					// DXT1 keeps the colour's own alpha, either opaque or 0. The other formats
					// replace it with the block alpha for that pixel.
					if (fourCC != FOURCC_DXT1)
						c = (c & 0x00FFFFFF) | (alphas[i] << 24);
					pixels[y * width + x] = c;
				}
			}
		}
	}

	private static int rgb565(int c) {
		int r = (c >> 11) & 0x1F, g = (c >> 5) & 0x3F, bl = c & 0x1F;
		return 0xFF000000 | ((r * 255 / 31) << 16) | ((g * 255 / 63) << 8) | (bl * 255 / 31);
	}

	/**
	 * (w0 * a + w1 * b) / div for each RGB channel.
	 */
	private static int mix(int a, int b, int w0, int w1, int div) {
		int r = (w0 * ((a >> 16) & 0xFF) + w1 * ((b >> 16) & 0xFF)) / div;
		int g = (w0 * ((a >> 8) & 0xFF) + w1 * ((b >> 8) & 0xFF)) / div;
		int bl = (w0 * (a & 0xFF) + w1 * (b & 0xFF)) / div;
		return (r << 16) | (g << 8) | bl;
	}
}
