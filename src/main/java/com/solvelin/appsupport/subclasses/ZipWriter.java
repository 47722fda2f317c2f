package com.solvelin.appsupport.subclasses;

import android.content.Context;
import android.net.Uri;

import com.solvelin.appsupport.helper.IS;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;

public class ZipWriter {
	ZipOutputStream zos;

	public interface ZipWriterListener {
		public void writeFiles(ZipWriter zw) throws IOException, JSONException;
	}

	/**
	 * The stream is buffered. Nothing is complete until close() finishes the zip.
	 */
	public ZipWriter(OutputStream _os) {
		BufferedOutputStream bos = new BufferedOutputStream(_os);
		zos = new ZipOutputStream(bos);
	}

	/** writes a zip to the given uri, with the files added by the listener */
	public static void write(Context cnt, Uri backupUri, ZipWriterListener listener) throws IOException, JSONException {
		OutputStream os = IS.getOutputStream(cnt, backupUri);
		write(os, listener);
	}

	/** writes a zip to the given stream, with the files added by the listener */
	public static void write(OutputStream os, ZipWriterListener listener) throws IOException, JSONException {
		ZipWriter zw = new ZipWriter(os);
		// close() runs whether or not writeFiles throws, so the stream is always released.
		try {
			listener.writeFiles(zw);
		} finally {
			zw.close();
		}
	}

	/** returns the outputstream needed for storing the file */
	public OutputStream add(String fileName) throws IOException {
		// check parameters
		if(fileName == null || fileName.length() == 0)
			throw new Error("Invalid fileName=" + fileName);

		// store file
		ZipEntry en = new ZipEntry(fileName);
		// putNextEntry closes the previous entry, so finish writing one file before adding the
		// next.
		zos.putNextEntry(en);
		// This is the shared zip stream. Closing it ends the whole archive, so callers must not
		// close it.
		return zos;
	}

	public void close() throws IOException {
		// Writes the zip's central directory, then closes the underlying stream.
		zos.close();
	}
}
