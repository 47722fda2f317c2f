package com.solvelin.TextureEditor.documents;

import android.graphics.Bitmap;
import android.os.Build;

import com.solvelin.appsupport.helper.SaveLocationHelper;

import java.io.ObjectStreamException;

/**
 * The file formats a document is saved in: the raster formats PNG, JPG and WEBP, and the layered
 * formats IEF (the serialized document) and LIM (json + layer images). The raster part is the
 * old com.zalvotec.BitmapEditor.BEWorker.SaveFormat enum, joined onto SaveLocationHelper.FileFormat.
 * It is a class, not an enum, because FileFormat is an abstract class. The constants stay unique
 * after deserialization (readResolve), so they can be compared with ==.
 */
public class SaveFormat extends SaveLocationHelper.FileFormat
{
	private static final long serialVersionUID = 5118460337216931790L;

	public static final SaveFormat PNG = new SaveFormat("PNG", "image/png", 0, Bitmap.CompressFormat.PNG, "png");
	public static final SaveFormat JPG = new SaveFormat("JPG", "image/jpeg", 0, Bitmap.CompressFormat.JPEG, "jpg", "jpeg");
	public static final SaveFormat WEBP = new SaveFormat("WEBP", "image/webp", Build.VERSION_CODES.ICE_CREAM_SANDWICH /* 14 */, Bitmap.CompressFormat.WEBP, "webp");
	// layered formats: zip files with a thumbnail inside (its compress format); image types, so the
	// gallery lists them (and shows that thumbnail)
	public static final SaveFormat IEF = new SaveFormat("IEF", "image/ief", 0, Bitmap.CompressFormat.PNG, "ief");
	public static final SaveFormat LIM = new SaveFormat("LIM", "image/lim", 0, Bitmap.CompressFormat.PNG, "lim");

	private static final SaveFormat[] VALUES = { PNG, JPG, WEBP, IEF, LIM };

	public static SaveFormat DEFAULT = PNG;

	public final String name;
	public final int minApiLevelSupport;
	public final String[] extensions;
	private final Bitmap.CompressFormat compressFormat;

	private SaveFormat(String name, String mimeType, int minApiLevelSupport, Bitmap.CompressFormat compressFormat, String... extensions)
	{
		this.name = name;
		this.mimeType = mimeType;
		this.minApiLevelSupport = minApiLevelSupport;
		this.compressFormat = compressFormat;
		this.extensions = extensions;
	}

	public static SaveFormat[] values()
	{
		return VALUES.clone();
	}

	/**
	 * Returns the extension, without . or anything else in it. For example it would return 'png'
	 */
	public static String getExtension(String url)
	{
		String ext = null;
		if(url != null)
		{
			int p = url.lastIndexOf(".");
			// A trailing dot or no dot gives null.
			if(p > -1 && p < url.length() - 1)
				ext = url.substring(p + 1);
		}

		return ext;
	}

	public static SaveFormat getByExtension(String ext)
	{
		for(SaveFormat sf : VALUES)
		{
			if(sf.isValidExtension(ext))
				return sf;
		}
		return null;
	}

	/**
	 * The format of a file name or path by its extension; null when there is none or it is unknown.
	 */
	public static SaveFormat getByFilePath(String filepath)
	{
		return getByExtension(getExtension(filepath));
	}

	public static SaveFormat getFromFilePath(String filepath)
	{
		return getByFilePath(filepath);
	}

	public boolean isValidExtension(String ext)
	{
		for(String _ext : extensions)
		{
			if(_ext.equalsIgnoreCase(ext))
				return true;
		}
		return false;
	}

	/**
	 * Replaces an invalid or missing extension of the path with the default extension
	 */
	public String fixExtension(String filepath)
	{
		String ext = getExtension(filepath);
		if(ext != null && !isValidExtension(ext))
			filepath = filepath.substring(0, (filepath.length() - 1) - ext.length()) + "." + getDefaultExtension();
		else if(ext == null)
			filepath += "." + getDefaultExtension();
		return filepath;
	}

	@Override
	public String getDefaultExtension()
	{
		// The first listed extension is the default.
		return extensions[0];
	}

	@Override
	public String getSecondaryExtension()
	{
		return extensions.length > 1 ? extensions[1] : null;
	}

	/**
	 * A document provider names a new file from its mime type; LIM's type is not a known one, so
	 * its extension is given in the name.
	 */
	@Override
	public String getExtensionPrefix()
	{
		return this == LIM ? "." + getDefaultExtension() : "";
	}

	public Bitmap.CompressFormat getCompressFormat()
	{
		return compressFormat;
	}

	public boolean isSupported()
	{
		return Build.VERSION.SDK_INT >= minApiLevelSupport;
	}

	private Object readResolve() throws ObjectStreamException
	{
		for(SaveFormat sf : VALUES)
			if(sf.name.equals(name))
				return sf;
		return this;
	}

	@Override
	public String toString()
	{
		return name;
	}
}
