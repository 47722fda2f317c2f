package com.solvelin.appsupport.helper;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SH {
    /**
     * @param is stream to read from
     * @param out stream to write to
     * @throws IOException
     */
    public static void pipeStream(InputStream is, OutputStream out) throws IOException {
        // Data is copied in 16 KB chunks. Neither stream is closed here.
        byte[] buffer = new byte[16*1024];
        int length;
        // read returns -1 only at end of stream. Zero-length reads just loop again.
        while ((length = is.read(buffer)) != -1) {
            out.write(buffer, 0, length);
        }
    }

    /**
     * @param is stream to read from
     * @param out streams to write to
     * @throws IOException
     */
    public static void pipeStream(InputStream is, OutputStream... out) throws IOException {
        byte[] buffer = new byte[16*1024];
        int length;
        while ((length = is.read(buffer)) != -1) {
            // Each chunk goes to every output in order. A failing write stops the whole copy.
            for (OutputStream os : out) {
                os.write(buffer, 0, length);
            }
        }
    }

    /////////////////////////////////////////////

    /** Close */

    public static void closeStreamSafe(Closeable c) {
        if (c == null) return;
        // Errors on close are swallowed.
        try { c.close(); } catch (Throwable ignored) { }
    }

    public static void pipeStreamAndClose(InputStream is, OutputStream... os) throws IOException {
        try {
            // With no outputs the input is not read, only closed.
            if (os.length == 1) pipeStream(is, os[0]);
            else if (os.length >= 2) pipeStream(is, os);
        } finally {
            // Streams are closed even when piping throws, and the piping exception still
            // propagates.
            closeStreamSafe(is);
            for (OutputStream stream : os)
                closeStreamSafe(stream);
        }
    }
}
