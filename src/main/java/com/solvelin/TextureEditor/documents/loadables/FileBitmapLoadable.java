/*
 * Supplies a bitmap that lives in a file on disk. The size is read through
 * BitmapHelper.getImageSize. load and asMemory decode the whole file through _loadBitmap, which
 * throws IllegalStateException when the file is missing or cannot be decoded. close deletes the
 * backing file, after which isValid reports false.
 */
package com.solvelin.TextureEditor.documents.loadables;

import android.graphics.Bitmap;
import android.graphics.Point;

import com.solvelin.TextureEditor.helpers.BitmapHelper;
import com.solvelin.appsupport.helper.OH;
import com.solvelin.tengine.loadables.BitmapLoadable;

import java.io.File;
import java.io.IOException;

public class FileBitmapLoadable extends BitmapLoadable
{
    private static final long serialVersionUID = 6103639257098305947L;

    protected File file;

    public FileBitmapLoadable(final File file)
    {
        this.file = file;
    }

    /**
     * Checking existence first gives a missing file and an unreadable file different messages; a
     * null from tryLoadBitmap is treated as a decode failure.
     */
    private Bitmap _loadBitmap()
    {
        if (!file.exists())
            throw new IllegalStateException("Bitmap file could not be found: " + file);
        Bitmap bitmap = BitmapHelper.tryLoadBitmap(file.getAbsolutePath());
        if (bitmap == null)
            throw new IllegalStateException("Bitmap file could not be read: " + file);
        return bitmap;
    }

    @Override
    protected Point _readSize()
    {
        return BitmapHelper.getImageSize(file.getAbsolutePath());
    }

    // overrides

    @Override
    public MemoryBitmapLoadable asMemory()
    {
        // The decoded bitmap is handed over with persist false, and this object keeps no reference
        // to it.
        return new MemoryBitmapLoadable(_loadBitmap(), false);
    }

    @Override
    public void close() throws IOException
    {
        file.delete();
    }

    @Override
    public boolean isValid()
    {
        return file.exists() && file.canRead();
    }

    @Override
    public void load(Writer writer)
    {
        Bitmap bitmap = _loadBitmap();
        writer.createFrom(bitmap);
        // The bitmap is recycled as soon as createFrom returns, so the writer must be done with
        // its pixels within that call.
        bitmap.recycle();
    }

    @Override
    public String toString()
    {
        return OH.format(this, "file=\"%s\"", file);
    }
}
