/*
 * Loads a bitmap from the application's assets by path, using the asset manager of
 * TEApplication.getEditor(). Nothing is cached: each call to _readSize, load or asMemory opens and
 * decodes the asset again. An IOException while opening or decoding is rethrown as a
 * RuntimeException. The stream is always closed in the finally block, and any error from closing
 * is ignored.
 */
package com.solvelin.TextureEditor.documents.loadables;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;

import com.solvelin.TextureEditor.activities.app.TEApplication;
import com.solvelin.tengine.loadables.BitmapLoadable;

import java.io.IOException;
import java.io.InputStream;

@Deprecated
public class TEAssetBitmapLoadable extends BitmapLoadable
{
	private static final long serialVersionUID = 1480240854325620463L;

	protected String filepath;
	
	public TEAssetBitmapLoadable(String filepath)
	{
		this.filepath = filepath;
	}
	
	private Bitmap _loadBitmap()
	{
		return getBitmapFromAsset(TEApplication.getEditor().getAssets(), filepath);
	}

	private static Bitmap getBitmapFromAsset(AssetManager assetManager, String filepath) {
		InputStream istr = null;
		Bitmap bitmap = null;
		try {
			istr = assetManager.open(filepath);
			// decodeStream returns null when the data cannot be decoded, and that null is passed
			// straight back to the caller.
			bitmap = BitmapFactory.decodeStream(istr);
		} catch (IOException e) {
            throw new RuntimeException(e);
		} finally {
            if (istr != null)
                try { istr.close(); } catch(IOException exc) {}
        }

		return bitmap;
	}
	
	@Override
	protected Point _readSize()
	{
		// The full image is decoded just to read its dimensions. A null result here ends in a
		// NullPointerException.
		Bitmap bitmap = getBitmapFromAsset(TEApplication.getEditor().getAssets(), filepath);
		return new Point(bitmap.getWidth(), bitmap.getHeight());
	}

	// overrides
	
	@Override
	public MemoryBitmapLoadable asMemory()
	{
		return new MemoryBitmapLoadable(_loadBitmap(), false);
	}

	@Override
	public void load(Writer writer)
	{
		// Unlike the file loadable, the decoded bitmap is not recycled after createFrom.
		writer.createFrom(_loadBitmap());
	}

	@Override
	public String toString()
	{
		return "TEAssetBitmapLoader(filepath=" + filepath + ")";
	}

}
