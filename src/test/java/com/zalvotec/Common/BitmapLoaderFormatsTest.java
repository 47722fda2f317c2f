/*
 * Builds small TGA and DDS files byte by byte in a temporary folder and decodes them through
 * BitmapLoader.getBitmapFromFile, as the gallery does, checking individual pixels. tgaHeader and
 * ddsHeader write only the header fields these cases need. The image data follows the header, so
 * load writes the header and data out as one file before decoding it. Unsupported TGA types come
 * back as null, while an unsupported DDS format raises an IOException.
 */
package com.zalvotec.Common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The loaders' .tga and .dds branches, through BitmapLoader.getBitmapFromFile as the gallery reads
 * files.
 */
@RunWith(RobolectricTestRunner.class)
public class BitmapLoaderFormatsTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Bitmap load(String name, byte[] data) throws IOException
	{
		// The file name carries the extension, and the loader is given only the path, so the
		// extension decides which decoder runs.
		File f = tmp.newFile(name);
		try (FileOutputStream os = new FileOutputStream(f))
		{
			os.write(data);
		}
		return BitmapLoader.getBitmapFromFile(f.getPath());
	}

	private static byte[] tgaHeader(int type, int w, int h, int depth, int descriptor)
	{
		// Builds the 18-byte TGA header: the ID length at offset 0, the image type at 2, width and
		// height as low bytes at 12 and 14, and the bit depth and descriptor at 16 and 17. Sizes
		// above 255 do not fit.
		return new byte[]{0, 0, (byte) type, 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte) w, 0, (byte) h, 0, (byte) depth, (byte) descriptor};
	}

	private static byte[] concat(byte[] a, byte[] b)
	{
		byte[] r = new byte[a.length + b.length];
		System.arraycopy(a, 0, r, 0, a.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	@Test
	public void tga_uncompressedBottomUp24_decodesTopRowFirst() throws IOException
	{
		// 2x2, BGR, rows stored bottom row first: bottom = red, green; top = blue, white
		byte[] px = {0, 0, (byte) 255, 0, (byte) 255, 0, (byte) 255, 0, 0, (byte) 255, (byte) 255, (byte) 255};
		// A descriptor of 0 means the rows are stored bottom first, so the first stored row must
		// appear as y=1. The upper-case extension still reaches the TGA decoder.
		Bitmap b = load("a.TGA", concat(tgaHeader(2, 2, 2, 24, 0), px));
		assertEquals(2, b.getWidth());
		assertEquals(0xFF0000FF, b.getPixel(0, 0));
		assertEquals(0xFFFFFFFF, b.getPixel(1, 0));
		assertEquals(0xFFFF0000, b.getPixel(0, 1));
		assertEquals(0xFF00FF00, b.getPixel(1, 1));
	}

	@Test
	public void tga_imageIdField_isSkipped() throws IOException
	{
		// 1x1 BGR blue, after a 3-byte image ID field
		byte[] header = tgaHeader(2, 1, 1, 24, 0);
		// The first byte gives the ID field length, so the three ID bytes must be skipped before
		// the pixel data.
		header[0] = 3;
		Bitmap b = load("id.tga", concat(header, new byte[]{'a', 'b', 'c', (byte) 255, 0, 0}));
		assertEquals(0xFF0000FF, b.getPixel(0, 0));
	}

	@Test
	public void tga_rle32TopDown_andUnsupportedIndexed() throws IOException
	{
		// 3x1, 32-bit BGRA, top-left origin: a run of 2 red pixels, then one raw blue pixel
		byte[] px = {(byte) 0x81, 0, 0, (byte) 255, (byte) 255, 0x00, (byte) 255, 0, 0, (byte) 255};
		// Type 10 is run-length encoded. Packet 0x81 has its high bit set, so it is a run of (0x81
		// & 0x7F) + 1 = 2 copies of the next pixel. Descriptor 0x20 puts the origin at the top.
		Bitmap b = load("b.tga", concat(tgaHeader(10, 3, 1, 32, 0x20), px));
		assertEquals(0xFFFF0000, b.getPixel(0, 0));
		assertEquals(0xFFFF0000, b.getPixel(1, 0));
		assertEquals(0xFF0000FF, b.getPixel(2, 0));

		// Type 1 is colour-mapped, which the loader does not decode, so it returns null.
		assertNull(load("c.tga", concat(tgaHeader(1, 1, 1, 8, 0), new byte[]{0})));
	}

	private static ByteBuffer ddsHeader(int w, int h, int pfFlags, int fourCC, int bits, int dataBytes)
	{
		// 128 bytes are the 4-byte magic number plus the 124-byte header, followed by dataBytes of
		// image data. DDS fields are little-endian.
		ByteBuffer b = ByteBuffer.allocate(128 + dataBytes).order(ByteOrder.LITTLE_ENDIAN);
		b.putInt(0, 0x20534444).putInt(4, 124).putInt(12, h).putInt(16, w);
		// The pixel format block starts at 76: its size, flags, fourCC and bit count. The four
		// channel masks follow for 32-bit RGB data.
		b.putInt(76, 32).putInt(80, pfFlags).putInt(84, fourCC).putInt(88, bits);
		if (bits == 32)
			b.putInt(92, 0x00FF0000).putInt(96, 0x0000FF00).putInt(100, 0x000000FF).putInt(104, 0xFF000000);
		// The absolute puts above leave the position at 0, so the data writes that follow start
		// right after the header.
		b.position(128);
		return b;
	}

	@Test
	public void dds_dxt1AndUncompressed() throws IOException
	{
		// DXT1 4x4: c0 = red, c1 = blue (c0 > c1: 4 colours); row 0 uses indices 0,1,2,3
		ByteBuffer dxt = ddsHeader(4, 4, 0x4, 0x31545844, 0, 8);
		// Each 2-bit index, lowest bits first, picks a colour for one pixel. 0b11100100 gives row
		// 0 the indices 0,1,2,3, and the upper zero bits give the other rows index 0.
		dxt.putShort((short) 0xF800).putShort((short) 0x001F).putInt(0b11100100);
		Bitmap b = load("d.dds", dxt.array());
		assertEquals(0xFFFF0000, b.getPixel(0, 0));
		assertEquals(0xFF0000FF, b.getPixel(1, 0));
		// Index 2 blends two parts c0 with one part c1: red 255*2/3 = 170 (0xAA) and blue 255/3 =
		// 85 (0x55). Index 3 mirrors this.
		assertEquals(0xFFAA0055, b.getPixel(2, 0));
		assertEquals(0xFF5500AA, b.getPixel(3, 0));
		assertEquals(0xFFFF0000, b.getPixel(3, 3));

		// uncompressed 32-bit with alpha: 2x1, half-transparent green then opaque white
		ByteBuffer rgb = ddsHeader(2, 1, 0x40 | 0x1, 0, 32, 8);
		// Written little-endian, each int is read back through the masks into the same ARGB value,
		// so half-transparent green keeps alpha 0x80.
		rgb.putInt(0x8000FF00).putInt(0xFFFFFFFF);
		Bitmap c = load("e.dds", rgb.array());
		assertEquals(0x8000FF00, c.getPixel(0, 0));
		assertEquals(0xFFFFFFFF, c.getPixel(1, 0));
	}

	@Test
	public void dds_unsupportedFormat_reportsIt()
	{
		// 16 data bytes follow the header, but the decoder is expected to reject this fourCC
		// rather than read them.
		ByteBuffer dx10 = ddsHeader(4, 4, 0x4, 0x30315844 /* "DX10" */, 0, 16);
		try
		{
			load("f.dds", dx10.array());
			fail("unsupported DDS decoded");
		}
		catch (IOException e)
		{
			assertTrue(e.getMessage(), e.getMessage().contains("Unsupported DDS format"));
		}
	}
}
