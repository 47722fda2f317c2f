// Stand-in (psd.*, the PSD reading library that BitmapEditor's BEWorker and ImageEditor's IEThread import and no
// registry serves): the big-endian stream the readers below share; it counts the bytes read so far.
package psd.parser;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class PsdInputStream extends DataInputStream {
	private final Counter counter;

	public PsdInputStream(InputStream in) {
		this(new Counter(new BufferedInputStream(in)));
	}

	private PsdInputStream(Counter counter) {
		super(counter);
		this.counter = counter;
	}

	/** Bytes read or skipped since the stream was opened. */
	public long getPosition() {
		return counter.position;
	}

	public void skipFully(long n) throws IOException {
		while (n > 0) {
			long skipped = skip(n);
			if (skipped <= 0) {
				if (read() < 0)
					throw new EOFException();
				skipped = 1;
			}
			n -= skipped;
		}
	}

	/** A signature or key of n ASCII characters, such as "8BIM" or "norm". */
	public String readKey(int n) throws IOException {
		byte[] b = new byte[n];
		readFully(b);
		return new String(b, StandardCharsets.ISO_8859_1);
	}

	public String readKey() throws IOException {
		return readKey(4);
	}

	/** A 4-byte count of UTF-16 units, then the units; a trailing NUL is dropped. */
	public String readUnicodeString() throws IOException {
		int n = readInt();
		if (n < 0)
			throw new IOException("Bad string length " + n);
		StringBuilder sb = new StringBuilder(n);
		for (int i = 0; i < n; i++)
			sb.append(readChar());
		if (sb.length() > 0 && sb.charAt(sb.length() - 1) == 0)
			sb.setLength(sb.length() - 1);
		return sb.toString();
	}

	private static class Counter extends FilterInputStream {
		long position;

		Counter(InputStream in) {
			super(in);
		}

		@Override
		public int read() throws IOException {
			int b = super.read();
			if (b >= 0)
				position++;
			return b;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			int n = super.read(b, off, len);
			if (n > 0)
				position += n;
			return n;
		}

		@Override
		public long skip(long n) throws IOException {
			long skipped = super.skip(n);
			if (skipped > 0)
				position += skipped;
			return skipped;
		}
	}
}
