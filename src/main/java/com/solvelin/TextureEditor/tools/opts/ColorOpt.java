/*
 * Color picker menu options that either report changes to a listener or write the picked ARGB
 * value into a TVec4 and refresh the tool. Both constructors supply the popup's picker image
 * through _updatePickerBitmap. That method renders the selected document's view on the document's
 * worker and hands the bitmap to the callback.
 */
package com.solvelin.TextureEditor.tools.opts;

import android.graphics.Bitmap;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.activities.app.TEApplication;
import com.solvelin.TextureEditor.documents.Document;
import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.appsupport.components.menu.ColorMenu;
import com.solvelin.tengine.data.TVec4;

public class ColorOpt
extends ColorMenu
{
	public ColorOpt(String name, String title, Integer icon, int colorValue, final OnColorChangedListener listener)
	{
		super(name, title, _getIcon(icon), colorValue, true, true, TEApplication.getEditor(), listener, new OnShowColorPopupWindowListener()
		{
			@Override
			public void getPickerBitmap(OnBitmapReadyListener onBitmapReadyListener)
			{
				_updatePickerBitmap(onBitmapReadyListener);
			}
		});
	}

	public ColorOpt(String name, String title, Integer icon, final TVec4 color, final Tool tool)
	{
		// _getIcon runs here and again in the delegated constructor. The second call returns the
		// already resolved id unchanged, because that id is neither null nor 0.
		this(name, title, _getIcon(icon), color.getAsColor(), new OnColorChangedListener()
		{
			@Override
			public void onChanged(int argb, boolean finished)
			{
				// Runs for intermediate and finished changes alike, since the finished flag is not
				// checked.
				color.set(argb);
				tool.refresh();
			}
		});
	}

	private static int _getIcon(Integer icon)
	{
		return icon == null || icon == 0 ? R.drawable.baseline_format_color_fill_nobar_24 : icon;
	}

	private static void _updatePickerBitmap(final OnBitmapReadyListener onBitmapReadyListener)
	{
		Document d = TEApplication.getEditor().getSelectedDocument();
		// With no selected document, the bitmap listener is never called.
		if(d != null)
		{
			final int width = d.getViewWidth_v(), height = d.getViewHeight_v();
			final Document doc = d;
			doc.runInWorkerAsync(new Runnable()
			{
				@Override
				public void run()
				{
					// The render uses a shallow duplicate made inside the worker task, at the view
					// size captured before the task was queued.
					Document d1 = doc.shallowDuplicate("_updatePickerBitmap_" + doc.name, false);
					Bitmap bitmap = d1.renderViewAsBitmap(width, height, false);
					onBitmapReadyListener.onBitmapReady(bitmap);
				}
			});
		}
	}
}
