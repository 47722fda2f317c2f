/*
 * Shared base for tools that insert predefined images, such as frames, into a document.
 * _recreateBottomView fills a bottom list with one thumbnail button per entry of
 * getInsertableValues and getInsertableNames, then a web image search button and a collections
 * button. Subclasses decide what a click does through onButtonClicked and onCollectionsClick. Each
 * value is turned into a drawable name by adding drawableResourcePrefix in front. Images from
 * companion apps come back through the static CollectionImportCallback, which inserts them either
 * as canvas-sized layers or as free layers handed to a transform tool.
 */
package com.solvelin.TextureEditor.tools;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup.LayoutParams;

import androidx.core.content.ContextCompat;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.activities.app.TEApplication;
import com.solvelin.TextureEditor.activities.editor.TEEditorActivity;
import com.solvelin.TextureEditor.commands.AddLayerCommand;
import com.solvelin.TextureEditor.documents.Document;
import com.solvelin.TextureEditor.documents.layers.ImageLayer;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.helpers.BitmapHelper;
import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.TextureEditor.widgets.CompactItemView;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.components.ListView;
import com.solvelin.appsupport.components.menu.MoreSubMenu;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.runnables.Runnable1;
import com.solvelin.appsupport.subclasses.StaticRequestCallback;
import com.solvelin.system.ScaleMode;
import com.solvelin.tengine.textures.TTexture;
import com.zalvotec.appchooser.AppChooser;
import com.zalvotec.appchooser.AppsService;
import com.zalvotec.debug.DIM;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Locale;

abstract class InsertablesTool extends Tool<Layer, Tool.Info<Layer>>
{
	private static final long serialVersionUID = -8769978050123123792L;
	private static final int STICKER_THUMB_WIDTH_DP = 48, STICKER_THUMB_HEIGHT_DP = 48;
	private final String drawableResourcePrefix;
	private final int collectionIconRes;
	/**
	 * Not serialized; rebuilt by _recreateBottomView, and every button-adding method relies on it
	 * having run first.
	 */
	private transient ListView bottomScrollView;

	InsertablesTool(Info<Layer> info, String drawableResourcePrefix, int collectionIconRes)
	{
		super(info);
		this.drawableResourcePrefix = drawableResourcePrefix;
		this.collectionIconRes = collectionIconRes;
	}

	/**
	 * Loads the installed apps asynchronously; then, if the editor still exists, it shows a
	 * chooser on the UI thread for apps handling the given action with image data. The callback
	 * carries asFrame, which decides how the returned image is inserted.
	 */
	static void importFromCollection(final String action, final boolean asFrame)
	{
		final AppsService appsService = new AppsService(TEApplication.getEditor());
		appsService.loadApps(new Runnable1<Boolean>()
		{
			@Override
			public void run(Boolean success)
			{
				TEEditorActivity activity = TEApplication.getEditorIfAny();
				if (activity != null) // editor could have been closed in the meantime
				{
					activity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							Intent intent = new Intent();
							intent.setType("image/*");
							intent.setAction(action);
							AppChooser.startActivity(TEApplication.getEditor(), appsService.apps, intent, new CollectionImportCallback(asFrame), false, false);
						}
					});
				}
			}
		});
	}

	/**
	 * Wraps the bitmap in a texture and draws it filled into a new texture with the document's
	 * canvas width and height, so the result matches the canvas size whatever the bitmap's size.
	 */
	static TTexture _getCanvasSizedTexture(Bitmap bitmap)
	{
		Document document = getDocument();
		TTexture texture = new TTexture(bitmap, true);
		TTexture canvasTexture = new TTexture(document.getCanvasWidth(), document.getCanvasHeight(), true);
		texture.drawFilledTo(canvasTexture);
		return canvasTexture;
	}

	@Override
	protected MoreSubMenu _createMoreSubMenu()
	{
		return null;
	}

	protected abstract String[] getInsertableValues();

	protected abstract String[] getInsertableNames();

	protected abstract boolean shouldResizeToCanvas();

	/**
	 * Called when an insertable button is clicked.
	 *
	 * @param bitmap - full size bitmap of the clicked insertable
	 */
	protected abstract void onButtonClicked(Bitmap bitmap);

	protected abstract void onCollectionsClick();

	/**
	 * Search query for Google image search
	 */
	protected abstract String getSearchQuery();

	@Override
	protected void _recreateBottomView(CreateReason reason)
	{
		TEEditorActivity activity = TEApplication.getEditor();

		// The old list is removed first, so recreating the interface never leaves two lists in the
		// bottom container.
		if (bottomScrollView != null)
			activity.getBottomContainer().removeView(bottomScrollView);

		bottomScrollView = new ListView(activity);
		bottomScrollView.setBackgroundColor(AH.getSurfaceContainerColor(activity));
		bottomScrollView.setMargins(DIM.px(8));
		_addBottomButtons();
		activity.getBottomContainer().addView(bottomScrollView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	@Override
	protected void _removeBottomViews()
	{
		if (bottomScrollView != null)
			TEApplication.getEditor().getBottomContainer().removeView(bottomScrollView);

		super._removeBottomViews();
	}

	/**
	 * Adds a button for each predefined insertable, a web search button and a collections button to
	 * the bottom list
	 */
	private void _addBottomButtons()
	{
		// Both arrays are read by the same index, but the count comes from the values, so the
		// names array must be at least as long as the values array.
		final String[] stickerValues = getInsertableValues(),
				stickerNames = getInsertableNames();

		int namesCount = stickerValues.length;

		for (int i = 0; i < namesCount; i++)
		{
			final String stickerName = stickerNames[i];
			final int stickerIconResId = _getInsertableIconResId(stickerValues[i]);
			// Buttons show downscaled thumbnails, while a click passes the full-size bitmap of the
			// same resource to onButtonClicked.
			_createStickerButton(stickerName, stickerIconResId, true, new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onButtonClicked(_getInsertableBitmap(stickerIconResId, false));
				}
			});
		}

		_createWebShortcutButton();

		// the collections of companion apps (collectionIconRes), after the web search
		_createStickerButton(TEApplication.getEditor().getString(R.string.t_Collections), collectionIconRes, true, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onCollectionsClick();
			}
		});
	}

	private WebBrowserTool _createWebBrowserTool(String webUrl, boolean resizeToCanvas)
	{
		// The browser subclass also closes this tool when the browser concludes, whether or not
		// its result was accepted, so the two tools end together.
		return new WebBrowserTool(webUrl, resizeToCanvas)
		{
			private static final long serialVersionUID = -4693521690218119914L;

			@Override
			public void onConclusion(boolean accept)
			{
				super.onConclusion(accept);

				// close insertables together with the web browser
				InsertablesTool.this.close();
			}
		};
	}

	private void _createWebShortcutButton()
	{
		CompactItemView webSearchButton = new CompactItemView(TEApplication.getEditor());
		webSearchButton.setText(WebBrowserTool.getNewInfo().getTitle());
		webSearchButton.setIconResource(WebBrowserTool.getNewInfo().getIconRes());
		webSearchButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The subclass's search term becomes the q parameter of an image search with fixed
				// filter parameters; shouldResizeToCanvas is passed along as the browser tool's
				// resizeToCanvas flag.
				String url = "https://www.google.com/search?tbm=isch"
						+ "&q=" + getSearchQuery()
						+ "&tbs=ift:png,isz:ex,iszw:512,iszh:512,imgo:1)";
				WebBrowserTool extraTool = _createWebBrowserTool(url, shouldResizeToCanvas());
				Toolchain toolchain = getToolchain();
				toolchain.startExtra(extraTool);
			}
		});
		bottomScrollView.addItem(webSearchButton);
	}

	private void _createStickerButton(String stickerName, final int iconResId, boolean downscale, View.OnClickListener onClickListener)
	{
		// A zero id means no resource, so it fails with an Error instead of creating a blank
		// button.
		if (iconResId == 0)
			throw new Error("Invalid stickerIconResId=" + iconResId);
		Resources res = TEApplication.getEditor().getResources();

		CompactItemView button = new CompactItemView(TEApplication.getEditor());
		button.setText(stickerName);
		button.setIcon(new BitmapDrawable(res, _getInsertableBitmap(iconResId, downscale)));
		button.setOnClickListener(onClickListener);
		button.setPaddingCenter(0);
		bottomScrollView.addItem(button);
	}

	/**
	 * Returns the drawable resource id of the insertable with the given name.
	 */
	int _getInsertableIconResId(String imageName)
	{
		// Locale.US keeps the lowercasing independent of the device locale; for example, with
		// prefix "frame_" a value "Wood" looks up the drawable frame_wood. A result of 0 means no
		// such drawable and throws an Error.
		String resName = drawableResourcePrefix + imageName.toLowerCase(Locale.US);
		int stickerIconResId = AH.getResourceId(TEApplication.getEditor(), resName, "drawable");
		if (stickerIconResId == 0)
			throw new Error("Invalid res=" + stickerIconResId + " for name=" + imageName + ", resName=" + resName);
		return stickerIconResId;
	}

	/**
	 * Returns the bitmap of the given drawable resource, optionally downscaled to thumb size.
	 */
	Bitmap _getInsertableBitmap(int stickerIconResId, boolean downscale)
	{
		if (stickerIconResId == 0)
			throw new Error("Invalid stickerIconResId=" + stickerIconResId);

		Drawable stickerIcon = ContextCompat.getDrawable(TEApplication.getEditor(), stickerIconResId);
		Bitmap bitmap;
		if (stickerIcon instanceof BitmapDrawable)
			bitmap = ((BitmapDrawable) stickerIcon).getBitmap();
		else
			// other drawable types are drawn to a new bitmap
			bitmap = BitmapHelper.getBitmap(stickerIcon);
		// Thumbnails are resized to 48 by 48 dp, converted to pixels for this editor; otherwise
		// the unscaled bitmap is returned.
		return downscale ? BitmapHelper.resizedBitmap(bitmap, DIM.pxFromDp(TEApplication.getEditor(), STICKER_THUMB_WIDTH_DP), DIM.pxFromDp(TEApplication.getEditor(), STICKER_THUMB_HEIGHT_DP), true) : bitmap;
	}

	/**
	 * Static nested class, so it holds no reference to a tool instance; its custom serialization
	 * writes and reads only the asFrame flag.
	 */
	private static class CollectionImportCallback extends StaticRequestCallback
	{
		private static final long serialVersionUID = -787420216441656478L;
		private boolean asFrame;

		CollectionImportCallback(boolean asFrame)
		{
			this.asFrame = asFrame;
		}

		private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException
		{
			asFrame = ois.readBoolean();
		}

		private void writeObject(ObjectOutputStream oos) throws IOException
		{
			oos.writeBoolean(asFrame);
		}

		@Override
		public void onSuccess(BaseActivity activity, Intent data)
		{
			// An empty result is ignored silently, whereas a missing URI, an unresolvable path or
			// a bitmap that fails to load each show the not-found dialog.
			if (data == null)
				return;

			Uri uri = data.getData();
			String path = null;
			if (uri != null)
				path = AH.getPath(TEApplication.getEditor(), uri);
			if (path != null)
			{
				final Bitmap bitmap = BitmapHelper.tryLoadBitmap(path);
				if (bitmap != null)
				{
					// Extra tools started from this tool, such as the web browser, are removed
					// before the image is inserted.
					getToolchain().removeAllExtra(false);

					final Document doc = getDocument();
					doc.runInWorkerAsync(new Runnable()
					{
						@Override
						public void run()
						{
							// Frames are drawn to canvas size and only re-rendered; other images
							// keep their own size, the view is fitted and a TransformTool is
							// started on the new, selected layer so the user can place it.
							ImageLayer layer;
							if (asFrame)
								layer = new ImageLayer(_getCanvasSizedTexture(bitmap));
							else
							{
								// will be transformed
								layer = new ImageLayer(bitmap);
							}

							executeUsync(new AddLayerCommand<>(layer));
							doc.setSelectedLayer(layer);

							if (asFrame)
								doc.requestRender();
							else
							{
								doc.setViewUsync(ScaleMode.FIT);
								getToolchain().startExtra(new TransformTool(layer, true));
							}
						}
					});
				}
				else
					TEApplication.getEditor().dialogInfo(R.string.t_tool_Insertables_image_not_found_dialog_title, R.string.t_tool_Insertables_image_not_found_dialog_message);
			}
			else
				TEApplication.getEditor().dialogInfo(R.string.t_tool_Insertables_image_not_found_dialog_title, R.string.t_tool_Insertables_image_not_found_dialog_message);
		}
	}
}
