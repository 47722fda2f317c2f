package com.solvelin.appsupport.subclasses;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Reads a zip written by {@link ZipWriter}: each file is handed to the listener in archive order.
 */
public class ZipReader {

	public interface ZipReaderListener {
		public void readFile(String fileName, InputStream stream) throws IOException;
	}

	/**
	 * The listener gets a stream of the current file only; closing it does not close the archive.
	 * Directory entries are skipped. The given stream is closed at the end.
	 */
	public static void read(InputStream is, ZipReaderListener listener) throws IOException {
		ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is));
		try {
			InputStream entryStream = new FilterInputStream(zis) {
				@Override
				public void close() throws IOException {
					zis.closeEntry();
				}
			};
			ZipEntry en;
			while ((en = zis.getNextEntry()) != null) {
				if (!en.isDirectory())
					listener.readFile(en.getName(), entryStream);
			}
		} finally {
			zis.close();
		}
	}
}
