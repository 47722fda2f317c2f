/*
 * Abstract serializable source of bitmap pixels that subclasses deliver through a Writer, either
 * as an empty canvas of a given size or from an existing Bitmap. The size is read once through
 * _readSize and cached. The cache is transient, but the custom serialization hooks write it as two
 * ints, so a deserialized object keeps a size already read.
 */
package com.solvelin.tengine.loadables;

import android.graphics.Bitmap;
import android.graphics.Point;

import com.solvelin.TextureEditor.documents.loadables.MemoryBitmapLoadable;
import com.solvelin.appsupport.helper.OH;

import java.io.Closeable;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public abstract class BitmapLoadable implements Serializable, Closeable
{

	private static final long serialVersionUID = 1794641354616472686L;

	private transient Point size;

	public abstract MemoryBitmapLoadable asMemory();

	public void close() throws IOException
	{
		// NOP
	}

	public Point getSize()
	{
		// A subclass whose _readSize returns null leaves the cache empty, so the next call reads
		// again.
		if (size == null)
			size = _readSize();
		return size;
	}

	/**
	 * Loads the bitmap data into a writer
	 */
	public abstract void load(Writer writer);

	public boolean isValid()
	{
		return true;
	}

	/**
	 * Reads the size; point.x is the width and point.y the height.
	 */
	protected abstract Point _readSize();

	@Override
	public String toString()
	{
		return OH.format(this, "");
	}

	private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException
	{
		s.defaultReadObject();
		int sizeX = s.readInt();
		int sizeY = s.readInt();
		// A written 0,0 means no size was read, so a genuine 0x0 size also comes back as null and
		// is re-read on demand.
		size = (sizeX == 0 && sizeY == 0) ? null : new Point(sizeX, sizeY);
	}

	private void writeObject(ObjectOutputStream s) throws IOException
	{
		s.defaultWriteObject();
		s.writeInt((size != null) ? size.x : 0);
		s.writeInt((size != null) ? size.y : 0);
	}

	public static interface Writer
	{
		public void createEmpty(int width, int height);

		public void createFrom(Bitmap bitmap);
	}
}
