/*
 * Holds a bitmap in memory and serializes it by hand, because the Bitmap field is transient.
 * writeObject compresses it to PNG bytes and writes only those bytes. readObject reads bytes until
 * the end of the object's data and decodes them back into a Bitmap. The two methods must stay
 * symmetric, since neither writes or reads the default fields. asMemory returns this same
 * instance, so converting an in-memory loadable costs nothing.
 */
package com.solvelin.TextureEditor.documents.loadables;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;

import com.solvelin.appsupport.helper.OH;
import com.solvelin.tengine.loadables.BitmapLoadable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MemoryBitmapLoadable extends BitmapLoadable
{
    private static final long serialVersionUID = -6512523165590989638L;

    private transient Bitmap bitmap;
    /**
     * The one-argument constructor sets this to true, while the file and asset loadables pass
     * false when they build one through asMemory.
     */
    private boolean persist;

    public MemoryBitmapLoadable(Bitmap source)
    {
        this(source, true);
    }

    public MemoryBitmapLoadable(Bitmap bitmap, boolean persist)
    {
        this.bitmap = bitmap;
        this.persist = persist;
    }

    /**
     * Reads one byte at a time until read returns -1. If the bytes do not decode, decodeByteArray
     * returns null, and a later size or toString call throws.
     */
    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        // 1. read bytes from input stream
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int nRead;
        while ((nRead = ois.read()) != -1)
            buffer.write(nRead);
        byte[] serializedData = buffer.toByteArray();

        // 2. convert bytes to Bitmap object
        bitmap = BitmapFactory.decodeByteArray(serializedData, 0, serializedData.length);
    }

    private void writeObject(ObjectOutputStream oos) throws IOException {

        // The whole PNG is built in a buffer first so that it can be written as a single block of
        // bytes.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        // 1. compress Bitmap as PNG and save it to byte stream
        bitmap.compress(Bitmap.CompressFormat.PNG, 0, buffer);
        // PNG is lossless, so the quality argument 0 above does not change the stored pixels.
        byte[] serializedData = buffer.toByteArray();

        // 2. write bytes to output stream
        oos.write(serializedData, 0, serializedData.length);
    }

    @Override
    protected Point _readSize()
    {
        return new Point(bitmap.getWidth(), bitmap.getHeight());
    }

    // overrides

    @Override
    public MemoryBitmapLoadable asMemory()
    {
        // The same instance is returned, not a copy, so callers share this bitmap.
        return this;
    }

    @Override
    public void load(Writer writer)
    {
        writer.createFrom(bitmap);
    }

    @Override
    public String toString()
    {
        return OH.format(this, "bitmap.size=%dx%d", bitmap.getWidth(), bitmap.getHeight());
    }
}
