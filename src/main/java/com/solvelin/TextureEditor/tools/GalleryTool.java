/*
 * Opens an image gallery through DrawerHelper.showImageGallery and turns the picked image into
 * either a new document tab or a new image layer on the current tab. The tool has no interface of
 * its own: onPrepare launches the gallery and returns false. All remaining work happens later in
 * the serializable callback, which wraps the returned data in an ImageShare.
 */
package com.solvelin.TextureEditor.tools;

import android.content.Intent;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.activities.app.TEApplication;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.helpers.DrawerHelper;
import com.solvelin.TextureEditor.helpers.EditorHelper;
import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.TextureEditor.utils.ImageShare;
import com.solvelin.appsupport.runnables.SerializableRunnable1;
import com.zalvotec.analytics.A;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class GalleryTool extends Tool<Layer, Tool.Info<Layer>>
{
	public static final long serialVersionUID = 897525941186941728L;
	private String mimeType;
	private boolean insertInNewDoc;

	/**
	 * Used by the menu entry; it leaves insertInNewDoc false, so images picked from there become
	 * layers on the current tab.
	 */
	private GalleryTool(String mimeType)
	{
		super(getNewInfo());
		this.mimeType = mimeType;
	}

	public GalleryTool(String mimeType, boolean insertInNewDoc)
	{
		this(mimeType);
		// A null mime type is rejected with an Error right after the fields are set.
		if (mimeType == null)
			throw new Error("Invalid mimeType=" + mimeType);
		this.insertInNewDoc = insertInNewDoc;
	}

	public static Info<Layer> getNewInfo()
	{
		return new Info<Layer>(R.string.t_Gallery, R.drawable.baseline_photo_library_24, "$labelOpt_Paste_from_file", "main menu")
		{
			private static final long serialVersionUID = 2439593186867259563L;

			@Override
			public GalleryTool createTool(Layer layer)
			{
				return new GalleryTool(DrawerHelper.MIMETYPE_IMAGES);
			}
		};
	}

	/**
	 * Static, so callers can open the gallery without a tool instance; the two arguments are all
	 * the callback needs besides the editor and the current tab.
	 */
	public static void run(final String mimeType, final boolean insertInNewDoc)
	{
		DrawerHelper.showImageGallery(TEApplication.getEditor(), mimeType, new SerializableRunnable1<Intent>()
		{
			private static final long serialVersionUID = -615595409787877674L;

			// These hooks use the default field handling, so this callback's captured fields are
			// stored when it is serialized.
			private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException
			{
				stream.defaultReadObject();
			}

			private void writeObject(ObjectOutputStream stream) throws IOException
			{
				stream.defaultWriteObject();
			}

			@Override
			public void run(Intent data)
			{
				ImageShare share = new ImageShare(TEApplication.getEditor(), data);
				if (insertInNewDoc)
					EditorHelper.addTab(share);
				else
				{
					try
					{
						// Either call can throw NoSelectedTabFoundException, and the catch below
						// then drops the picked image.
						EditorHelper.addNewImageLayerAndRefreshAsync(getTab(), share);
					}
					catch (TEApplication.NoSelectedTabFoundException e)
					{
						A.sendNonFatalException(new Error("missing tab to add another image layer to getEditor()=" + TEApplication.getEditor(), e));
						e.printStackTrace();
						// do nothing - error logged, do not show anything - continued usage progresses normally as if nothing happened
					}
				}
			}
		});
	}

	@Override
	public boolean onPrepare()
	{
		run(mimeType, insertInNewDoc);
		return false; // no internal ui -> cancel immediately
	}

	@Override
	public String toString()
	{
		return super.toString();
	}
}
