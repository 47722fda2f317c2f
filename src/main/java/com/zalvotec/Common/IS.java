/*
 * Reads streams into byte arrays. The core overload pulls bytes into a growing buffer until it
 * reaches EOF or a byte limit. The other overloads open a URL or a local file, read it with no
 * limit and close the stream.
 */
package com.zalvotec.Common;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;

public class IS {

    public static byte[] getByteArrayFromFile(InputStream inputStream) {
        try {
            // Reads to EOF with no limit, so no EOFException can arise; any other IOException is
            // printed and turned into a null return.
            return getByteArrayFromFile(inputStream, -1, true);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static byte[] getByteArrayFromFile(InputStream inputStream, int readUpTo, boolean failOnEarlierEof)
            throws IOException {
        byte[] buffer = new byte[0];
        int offset = 0;
        int nread;

        // -1 means unlimited and is stored as Integer.MAX_VALUE, which later also marks EOF as
        // expected.
        if (readUpTo == -1)
            readUpTo = Integer.MAX_VALUE;

        while (offset < readUpTo) {
            int trySize;
            if (offset >= buffer.length) {
                // we need to grow the buffer
                trySize = Math.min(readUpTo - offset, buffer.length + 1024);
                if (buffer.length < offset + trySize)
                    buffer = Arrays.copyOf(buffer, offset + trySize);
            } else {
                // A short read left room, so the rest of the current buffer is filled first.
                trySize = buffer.length - offset;
            }
            nread = inputStream.read(buffer, offset, trySize);
            if (nread < 0) {
                // we read to the end (early or EOF)
                if (failOnEarlierEof && readUpTo != Integer.MAX_VALUE) {
                    throw new EOFException("Detect premature EOF");
                } else {
                    if (buffer.length != offset)
                        buffer = Arrays.copyOf(buffer, offset);
                    break;
                }
            }
            offset += nread;
        }

        // When the limit is reached, the array holds exactly readUpTo bytes, because growth never
        // goes past the limit.
        return buffer;
    }

    public static byte[] getByteArrayFromFile(String urlAddress) throws Exception {
        byte[] bytes = null;
        URL url = new URL(urlAddress);

        InputStream inputStream = (InputStream) url.getContent();
        bytes = getByteArrayFromFile(inputStream);
        inputStream.close();

        return bytes;
    }


    public static byte[] getByteArrayFromLocalFile(String filelocation) throws Exception {
        byte[] bytes = null;

        File inputFile = new File(filelocation);
        FileInputStream inputStream = new FileInputStream(inputFile);

        bytes = getByteArrayFromFile(inputStream);
        inputStream.close();

        return bytes;
    }

}
