/*
 * Keeps a registered ImageView and a wanted file path for each entry, and loads the bitmaps off
 * the main thread. updateImagesAsync cancels any running task and marks entries whose path changed
 * or that have no bitmap. It clears their views, recycles old bitmaps, and then asyncLoadImage
 * decodes that batch in the background and sets the results on the main thread. Because
 * AsyncTask.execute must be called on the main thread, so must updateImagesAsync.
 */
package com.zalvotec.classes;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.zalvotec.debug.D;

import java.util.ArrayList;
import java.util.List;

public class GeneralItemThread
{
	AsyncTask<Object, Void, Void> thread = null;

	List<ImageData> datas = new ArrayList<ImageData>();

	private void asyncLoadImage()
	{
		// Takes a snapshot of the loading entries and their paths now, so path changes made later
		// don't affect this batch.
		final List<ImageData> batch = new ArrayList<ImageData>();
		for (ImageData data : datas)
			if (data.loading)
				batch.add(data);
		final String[] paths = new String[batch.size()];
		for (int i = 0; i < paths.length; i++)
			paths[i] = batch.get(i).pathSet;
		final Bitmap[] bmps = new Bitmap[paths.length];

		AsyncTask<Object, Void, Void> newThread = new AsyncTask<Object, Void, Void>()
		{
			@Override
			protected Void doInBackground(Object... names)
			{
				try
				{
					// This delay lets a quick follow-up update cancel the task before any
					// decoding. cancel(true) interrupts the sleep, and a cancelled AsyncTask never
					// reaches onPostExecute.
					Thread.sleep(500);
					for (int i = 0; i < paths.length; i++)
					{
						Bitmap bmp = null;
						try
						{
							// A file that fails to decode leaves a null bitmap, which makes the
							// next update try it again.
							bmp = BitmapFactory.decodeFile(paths[i]);
						}
						catch (Throwable t)
						{
							D.e("ERROR: " + t.getMessage());
						}

						bmps[i] = bmp;
					}
				}
				catch (InterruptedException ignored) {}

				return null;
			}
	
			@Override
			protected void onPostExecute(Void result)
			{
				for (int i = 0; i < bmps.length; i++)
				{
					ImageData data = batch.get(i);
					// Entries that a later updateImagesAsync has reset are skipped.
					if (!data.loading)
						continue;

					data.loading = false;
					data.bmp = bmps[i];
					data.view.setImageBitmap(data.bmp);
				}
			}
		};

		thread = newThread;
		thread.execute();
	}

	public ImageData newImageData(ImageView imageview)
	{
		ImageData data = new ImageData();
		data.view = imageview;
		datas.add(data);
		return data;
	}

	public void updateImagesAsync()
	{
		if (thread != null)
		{
			thread.cancel(true);
			thread = null;
		}

		boolean any = false;
		for (ImageData data : datas)
		{
			data.loading = false;
			// An entry already loaded from "a.png" with its path unchanged is left alone. If its
			// path becomes "b.png", or its bitmap is null, it is reloaded.
			if (data.pathSet == null || !data.pathSet.equals(data.path) || data.bmp == null)
			{
				data.loading = true;
				any = true;
				data.view.setImageBitmap(null);
				data.pathSet = data.path;
				if (data.bmp != null)
					data.bmp.recycle();
				data.bmp = null;
			}
		}

		if (any)
			asyncLoadImage();
	}

	public class ImageData
	{
		public ImageView view;
		/**
		 * The caller sets path. pathSet, loading and bmp are kept by this class.
		 */
		public String path; // val
		String pathSet; // upd
		boolean loading = false; // upd
		Bitmap bmp; // upd
	}
}
