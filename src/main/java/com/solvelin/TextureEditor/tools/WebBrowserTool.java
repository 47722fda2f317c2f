package com.solvelin.TextureEditor.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.activities.app.TEApplication;
import com.solvelin.TextureEditor.activities.editor.TEEditorActivity;
import com.solvelin.TextureEditor.dialogs.DialogWarningFragment;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.helpers.BitmapHelper;
import com.solvelin.TextureEditor.helpers.DrawerHelper;
import com.solvelin.TextureEditor.helpers.EditorHelper;
import com.solvelin.TextureEditor.helpers.GeneralHelper;
import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.TextureEditor.utils.ImageShare;
import com.solvelin.appsupport.components.actionbar.ActionModeCompat;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.StorageHelper;
import com.zalvotec.components.bebrowser.BeBrowser;
import com.zalvotec.debug.D;
import com.zalvotec.debug.DIM;
import com.zalvotec.debug.KB;

import java.io.InputStream;

/**
 * Tool that shows an in-app browser above the editor tabs. Concluding with success downloads the
 * address currently in the browser as an image and adds it as a new layer.
 */
public class WebBrowserTool extends Tool<Layer, Tool.Info<Layer>>
{


	/**
	 * Address opened on create. It stays null when the tool is built through the no-argument
	 * constructor, as getNewInfo's createTool does.
	 */
	private String searchQuery;
	// when true, it will try to resize the image to canvas size
	private boolean resizeImageToCanvasSize = false;

	// html view
	private transient LinearLayout mBrowserViewRoot;
	private transient BeBrowser mBeBrowser;

	// bottom view
	private transient LinearLayout mInternalLinearLayout;


	public WebBrowserTool()
	{
		super(getNewInfo());
	}

	public WebBrowserTool(String searchQuery, boolean resizeImageToCanvasSize)
	{
		super(getNewInfo());

		this.searchQuery = searchQuery;

		this.resizeImageToCanvasSize = resizeImageToCanvasSize;
	}


	/*
	 * Set layout
	 */
	private void _initBrowserView()
	{

		// The inflate call attaches the layout to the tabs holder, so the findViewById lookups
		// below must come after it.
		TEEditorActivity activity = TEApplication.getEditor();

		// add the browser to the tabsHolder
		LayoutInflater.from(activity)
		        .inflate(R.layout.tool_browser, TEApplication.getEditor().getTabsHolder());
		mBrowserViewRoot = activity.findViewById(R.id.browser);
		mBeBrowser = activity.findViewById(R.id.browser_bb);


		mBrowserViewRoot.setVisibility(View.VISIBLE);

		ActionModeCompat acm = new ActionModeCompat(activity);
		mBeBrowser.setActionModeCompat(acm);
	}

	/*
	 * return true if the URL is empty,
	 * or when only the default "http://" prefix is shown
	 */
	private boolean _isUrlEmpty()
	{
		String url = mBeBrowser.getText();
		if (url == null || url.equals("") || url.equals("http://"))
			return true;
		return false;
	}

	private boolean _isUrlImage()
	{
		return true;
	}

	
	/*
	 * return true if the typed URL is a proper web address
	 * pre: is not empty
	 */
	private boolean _isUrlValid()
	{
		// Patterns.WEB_URL.matcher throws on null text, so this relies on _isUrlEmpty being
		// checked first.
		if (Patterns.WEB_URL.matcher(mBeBrowser.getText()).matches())
			return true;

		return false;
	}
	
	private void _searchImageFromThisUrl(String url)
	{
		mBeBrowser.goTo(url);
	}
	
	private void _showBadUrlErrorDialog()
	{
		String message = getString(R.string.t_WebBrowser_alert_invalid_address)
				+ "\n\n" + 
				getString(R.string.t_WebBrowser_alert_help_google);
		_showDialogFragment(message);
	}

	private void _showDialogFragment(String message)
	{
		FragmentManager fm = TEApplication.getEditor().getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		DialogWarningFragment df = DialogWarningFragment.newInstance(message);

		df.show(ft, null);
	}

	// downloads the image at the current URL on a background thread,
	// adds it as a new image layer and closes the browser
	private void downloadImageAndCloseBrowser()
	{
		// The address is read on the UI thread because mBeBrowser is a view. The download then
		// runs on its own thread so network I/O never blocks the UI.
		TEApplication.getEditor().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				final String imageUrl = mBeBrowser.getText();

				TEApplication.getEditor().runOnNewThreadHandled("imageDownloadThread", new Runnable()
				{
					@Override
					public void run()
					{
						// download from url and create a bitmap; a leftover download is removed
						// first, so that a failed download leaves nothing to decode
						DocumentFile leftover = StorageHelper.getCacheDocumentFile(TEApplication.getEditor()).findFile("download.jpg");
						if (leftover != null) leftover.delete();
						Uri imgUri = DrawerHelper.createTemporaryFilePath("download", "jpg");
						// The file is saved to a temporary path first, then decoded through the
						// content resolver.
						GeneralHelper.downloadFile(TEApplication.getEditor(), imageUrl, imgUri);

						Bitmap bitmap = null;
						try (InputStream stream = TEApplication.getEditor().getContentResolver().openInputStream(imgUri))
						{
							// decode Bitmap
							bitmap = BitmapFactory.decodeStream(stream, null, null);
						}
						catch (Throwable e)
						{
							e.printStackTrace();
						}

						// A null bitmap covers both a failure to open or decode (the exception is
						// caught above) and data that BitmapFactory could not decode as an image.
						if (bitmap == null)
						{
							TEApplication.getEditor().showMessage(getString(R.string.t_WebBrowser_download_error));
						}
						else
						{
							if (resizeImageToCanvasSize)
							{
								// resize overlay image to canvas size if specified
								bitmap = BitmapHelper.resizedBitmap(bitmap, getDocument().getCanvasWidth(), getDocument().getCanvasHeight(), false);
							}

							EditorHelper.addNewImageLayerAndRefreshAsync(getTab(), new ImageShare(TEApplication.getEditor(), bitmap));
							// Closes only after a layer was added. On a failed download the
							// browser stays open and a message is shown.
							close();
						}
					}
				});
			}
		});
	}

	public static final Info<Layer> getNewInfo()
	{
		return new Info<Layer>(R.string.t_Web, R.drawable.baseline_web_24, "Browser", "main menu")
		{
			private static final long serialVersionUID = -2135945612396964510L;

			@Override
			public Tool createTool(Layer targetLayer)
			{
				// The target layer is ignored, and the tool starts with no search query.
				return new WebBrowserTool();
			}
		};
	}
	
	/*
	 * return true if the URL is not valid, 
	 * false otherwise
	 */
	private boolean isBadUrl()
	{
		// The short-circuit order matters: once the empty check passes, the text is not null when
		// the pattern is matched.
		return _isUrlEmpty() || !_isUrlValid() || !_isUrlImage();
	}

	@Override
	protected void _recreateBottomView(CreateReason reason)
	{
		TEEditorActivity activity = TEApplication.getEditor();

		// basic layout creation
		mInternalLinearLayout = new LinearLayout(activity);
		mInternalLinearLayout.setBackgroundColor(AH.getSurfaceContainerColor(activity));
		mInternalLinearLayout.setGravity(Gravity.CENTER);
		mInternalLinearLayout.setClickable(true);
		int pad = DIM.px(16f);
		mInternalLinearLayout.setPadding(pad, 0, pad, 0);

		// add instructions text
		TextView text = new TextView(activity);
		text.setText(getString(R.string.t_WebBrowser_instructions));
		mInternalLinearLayout.addView(text);

		// add to the bottom container
		activity.getBottomContainer().addView(mInternalLinearLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}

	@Override
	public void conclude(boolean success)
	{
		KB.hideKeyboard(TEApplication.getEditor(), mBeBrowser);

		// A confirm with a bad address keeps the tool open and shows a dialog. A cancel always
		// concludes, whatever the address.
		if (success && isBadUrl())
		{
			_showBadUrlErrorDialog();
		}
		else
		{
			//if the url is correct
			super.conclude(success);
		}

	}

	@Override
	public boolean onBackPressed()
	{
	    // go back in browser or close if already at home
		if (mBeBrowser.canGoBack())
        {
            mBeBrowser.goBack();
            return true;
        }
        else
        {
            D.w("browser is already home, close it");
        }

		return super.onBackPressed();
	}

	@Override
	public void onConclusion(boolean success)
	{
		if (!success)
			return;

		// Returns right away. The layer is added later on the download thread, which then closes
		// the tool.
		downloadImageAndCloseBrowser();

		// we don't need to apply just download the image and close
	}


@Override
public void onCreate(CreateReason cr)
{
	super.onCreate(cr);

	// Must run before navigation, because mBeBrowser is assigned here.
	_initBrowserView();

	_searchImageFromThisUrl(searchQuery);
}

	@Override
	public void onDestroy(DestroyReason reason)
	{
		TEApplication.getEditor().getTabsHolder().removeView(mBeBrowser);
		TEApplication.getEditor().getTabsHolder().removeView(mBrowserViewRoot);

		// The bottom layout is only created by _recreateBottomView, so it may still be null.
		if (mInternalLinearLayout != null)
		{
			TEApplication.getEditor().getBottomContainer().removeView(mInternalLinearLayout);
		}

		super.onDestroy(reason);
	}
}
