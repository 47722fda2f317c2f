/*
 * Gallery fragment that lists images and opens the host's editor activity from drawer items, the
 * floating menu and folder buttons, gallery taps and tab recovery. Each path builds an Intent and
 * hands it to startEditorActivity, whose completion callback refreshes whichever searcher
 * TEApplication currently holds. Callbacks that may be serialized have empty
 * readObject/writeObject, so they reach the live searcher through TEApplication or their activity
 * argument rather than the enclosing fragment. When the host runs the search action, the buttons
 * are hidden and gallery taps go to the base class. The loader view is shown before the editor
 * starts and hidden again in onResume.
 */
package com.solvelin.TextureEditor.activities.search;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.LinearLayoutCompat;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.activities.app.TEApplication;
import com.solvelin.TextureEditor.documents.SaveFormat;
import com.solvelin.TextureEditor.helpers.DrawerHelper;
import com.solvelin.TextureEditor.helpers.EditorHelper;
import com.solvelin.TextureEditor.helpers.WidgetHelper;
import com.solvelin.TextureEditor.utils.ErrorDescriptor;
import com.solvelin.TextureEditor.utils.TEA;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.dialogs.DialogPrompt;
import com.solvelin.appsupport.graphics.Size;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.CB;
import com.solvelin.appsupport.helper.DisplayHelper;
import com.solvelin.appsupport.helper.DocumentHelper;
import com.solvelin.appsupport.helper.IS;
import com.solvelin.appsupport.helper.SaveLocationHelper;
import com.solvelin.appsupport.payment.InAppBillingHelper;
import com.solvelin.appsupport.runnables.Runnable3;
import com.solvelin.appsupport.runnables.SerializableRunnable1;
import com.solvelin.appsupport.subclasses.StaticRequestCallback;
import com.zalvotec.ImageSearchActivity.BasicSearchFragment;
import com.zalvotec.ImageSearchActivity.widgets.SearchGalleryAdapter;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class TESearchFragment extends BasicSearchFragment<TEApplication, TESearchActivity> {

	/**
	 * Non-null only while the wallpaper-selection action mode is open; onImageOpen checks it to
	 * route a tap to _setWallpaper, and SetWallpaperActionMode.onDestroyActionMode resets it.
	 */
	protected ActionMode mSetWallpaperActionMode;

	boolean firstInit = true;

	/**
	 * Restricted to images; the LIM drawer item uses the overload with DrawerHelper.MIMETYPE_ALL
	 * instead.
	 */
	private void _openImageFromBrowser() {
		_openImageFromBrowser(DrawerHelper.MIMETYPE_IMAGES);
	}

	private void _openImageFromBrowser(String mime) {
		DrawerHelper.showImageGallery(activity, mime, new SerializableRunnable1<Intent>() {

			private static final long serialVersionUID = 2207435290774953972L;

			// the outer fragment must not be serialized
			private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
			}

			private void writeObject(ObjectOutputStream stream) throws IOException {
			}

			@Override
            public void run(final Intent result) {
				// The enclosing fragment is not written with this callback, so the current
				// searcher is looked up at run time and the picked URI is opened with the OPEN
				// action.
				TESearchActivity searcher = TEApplication.getSearcher();
				Intent editorIntent = new Intent(searcher, searcher.getEditorClass());
				editorIntent.setAction("com.zalvotec.PhotoEditor.action.OPEN");
				editorIntent.setData(result.getData());
				searcher.frag.startEditorActivity(editorIntent);
            }
        });
	}

	private boolean isMainActionIntent() {
		return AH.isAction(activity.getIntent(), Intent.ACTION_MAIN);
	}

	void _initActionBarTitle(String title) {
	}

	void _initLayout() {
		// Search-action hosts pass a null title and all others pass the app title;
		// _initActionBarTitle currently ignores both.
		_initActionBarTitle(activity.isSearchAction() ? null : activity.getString(R.string.t_app_title));
	}

	@Override
	protected void _initSearchView() {
		super._initSearchView();

		// 0xfefffeff serves as a sentinel default, so a theme without searchTextColor leaves the
		// view's own text color in place.
		TypedArray ta = activity.obtainStyledAttributes(new int[]{R.attr.searchTextColor});
		int color = ta.getColor(0, 0xfefffeff);
		ta.recycle();

		AutoCompleteTextView tv = _getSearchViewTextView(mSearchView);
		if(tv != null) {
			if(color != 0xfefffeff)
				tv.setTextColor(color);

			// The black shadow with radius 4 and no offset is applied whether or not the theme
			// color was found.
			tv.setShadowLayer(4, 0, 0, Color.BLACK);
		}
	}

	@Override
	protected Bitmap _loadItemThumbNow(SearchGalleryAdapter.Item item, Size sz) throws IOException {
		// IEF and LIM documents get their thumbnail from EditorHelper.getIefThumb with a target
		// rect sized to sz, e.g. 200x150 gives Rect(0, 0, 200, 150).
		if(SaveFormat.IEF.mimeType.equals(item.result.getMimeType()) || SaveFormat.LIM.mimeType.equals(item.result.getMimeType())) {
			Uri uri = item.result.getImageUri(activity);
			Rect r = new Rect(0, 0, sz.width, sz.height);
			return EditorHelper.getIefThumb(activity, uri, r);
		}

		// From Android Q on, the content resolver builds the thumbnail at the requested size;
		// older versions use the base loader.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			Uri uri = item.result.getImageUri(activity);
			android.util.Size size = new android.util.Size(sz.width, sz.height);
			return activity.getContentResolver().loadThumbnail(uri, size, null);
		}
		else
			return super._loadItemThumbNow(item, sz);
	}

	@Override
	protected void _startSearch(String event, boolean isUser) {
		// User-started searches close the drawer first; the getActivity check skips this while
		// detached.
		if(isUser && getActivity() != null)
			activity.closeDrawer();

		super._startSearch(event, isUser);

		// Analytics are sent only for user-started searches with a provider set, after the base
		// search has begun.
		if(mSearchProvider != null && isUser)
			TEA.sendSearchUserSourceEvent(mSearchProvider.getName());
	}

	@Override
	protected void _toggleSearchView(boolean show) {
		// The drawer is closed only on the transition from closed to open.
		if(!state.searchViewOpen && show && getActivity() != null)
			activity.closeDrawer();

		super._toggleSearchView(show);
	}

	/**
	 * A null action leaves the intent with no action set.
	 */
	public Intent createEditorIntent(String action) {
		Intent intent = new Intent(activity, activity.getEditorClass());
		if(action != null)
			intent.setAction(action);

		return intent;
	}

	void duplicateFile(Uri uri, String destName) throws IOException {
		// The format comes from the source's display name and is used with destName to create a
		// not-yet-existing destination, into which the source bytes are copied.
		SaveFormat format = SaveFormat.getFromFilePath(DocumentHelper.getContentResolverUriDisplayName(activity, uri));
		Uri dest = SaveLocationHelper.createNextNonExistentFile(activity, destName, format, SaveFormat.values());
		IS.copyStream(activity, uri, dest);
	}

	@Override
	protected View findViewById(int id) {
		// Lookups are scoped to fragRootLayout, so toggleLoader and onCreateView need the root
		// view to exist.
		return fragRootLayout.findViewById(id);
	}

	protected String getExceptionInfo(Throwable ex, String data, boolean asMail) {
		StringBuilder sb = new StringBuilder();
		try {
			sb.append("[SearchActivity] ");
			appendExceptionInfo(sb);

			// The context is "[SearchActivity] " plus appendExceptionInfo.
			return ErrorDescriptor.getExceptionInfo(ex, sb.toString());
		}
		catch(Throwable ex2) {
			// If building the info throws, the partial text plus a short form of that second error
			// after "##" is returned, and nothing propagates.
			ErrorDescriptor.appendShortError(sb, "##", ex2);
			return sb.toString();
		}
	}

	@Override
	protected SelectionActionMode getNewSelectionActionMode() {
		return new SelectionActionMode() {
			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				// Duplicating acts on the first selected item only, with a rename prompt prefilled
				// with its title.
				if(item.getItemId() == R.id.action_duplicate) {
					try {
						SearchGalleryAdapter.Item selItem = mGalleryAdapter.getSelectedItems().get(0);
						final Uri uri = selItem.result.getImageUri(activity);
						final String displayName = selItem.result.getTitle();

						DialogPrompt.show(activity, getString(R.string.t_Rename), displayName, false, new DialogPrompt.OnConfirmListener() {
							@Override
							public boolean onConfirm(String newName) {
								// An empty name is refused with a message; any other name returns
								// true even when the copy fails, which is only reported as a
								// message.
								if(newName.length() == 0) {
									activity.showMessage("Invalid file name");
									return false;
								}

								try {
									duplicateFile(uri, newName);
								}
								catch(Throwable ex) {
									ex.printStackTrace();
									activity.showMessage("Error duplicating file: " + ex);
								}

								return true;
							}
						});
					}
					catch(IOException e) {
						e.printStackTrace();
					}

					// The action mode ends as soon as the prompt is shown, not when it is
					// confirmed; the listener keeps its own captured uri.
					mSelectionActionMode.finish();
					return true;
				}
				// The first selected item's URI goes to the clipboard; any failure is only
				// printed.
				if(item.getItemId() == R.id.actionCopyToClipboard) {
					try {
						Uri uri = mGalleryAdapter.getSelectedItems().get(0).result.getImageUri(activity);
						CB.setClipboardUri(activity, uri);
					}
					catch(Throwable e) {
						e.printStackTrace();
					}

					mSelectionActionMode.finish();
					return true;
				}

				return super.onActionItemClicked(mode, item);
			}
		};
	}

	@Override
	public void handleProcessError(Throwable ex) {
		// Reports without debug data.
		handleProcessError(ex, null);
	}

	protected void handleProcessError(Throwable ex, @Deprecated String debugData) {
		TEA.sendErrorSuffixScreen(getExceptionInfo(ex, debugData, true));
		A.sendNonFatalException(ex);
		ex.printStackTrace();
		String msg = ex.getMessage();
		// A message that is null, empty or the literal "null" is replaced by the class name, e.g.
		// a bare NullPointerException shows "Error: NullPointerException".
		if(msg == null || msg.length() == 0 || msg.equals("null"))
			msg = ex.getClass().getSimpleName();
		// Analytics and the stack trace are recorded even when detached; only the on-screen
		// message needs the activity.
		if(activity != null)
			activity.showMessage("Error: " + msg);
	}

	@Override
	protected boolean hasSearch() {
		return false;
	}

	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

		_initLayout();

		if(firstInit) {
			firstInit = false;
		}
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		D.w("requestCode=" + requestCode);

		// Billing results are consumed here and never reach the base handler.
		if(InAppBillingHelper.handleActivityResult(requestCode, resultCode, data))
			return;

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onConsentDialogClosed() {
		super.onConsentDialogClosed();

		// For launcher starts without prior consent, tab recovery waits until the consent dialog
		// closes.
		if(isMainActionIntent())
			app.recoverTabsSafe(activity, true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fragment onCreate runs on the main thread, so this renames that thread.
		Thread.currentThread().setName("SearchActivityThread");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The base call creates fragRootLayout; its return value is ignored and the root itself is
		// returned, which findViewById depends on.
		super.onCreateView(inflater, container, savedInstanceState);

		LinearLayoutCompat toolbarLayout = (LinearLayoutCompat) findViewById(R.id.fabsLinearLayoutCompat);
		View menuButton = findViewById(R.id.menuFloatingActionButton);
		View folderButton = findViewById(R.id.fab_browse);
		// Search-action hosts get no FAB row, menu button or folder button.
		if(activity.isSearchAction()) {
			toolbarLayout.setVisibility(View.GONE);
			menuButton.setVisibility(View.GONE);
			folderButton.setVisibility(View.GONE);
		}
		else {
			DisplayHelper.addNavigationBarBottomOrRightMargin(toolbarLayout);

			menuButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.runHandled(new Runnable() {
						@Override
						public void run() {
							activity.openDrawer();
							TEA.sendSearchEvent("Menu");
						}
					});
				}
			});

			folderButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.runHandled(new Runnable() {
						@Override
						public void run() {
							_openImageFromBrowser();
							TEA.sendSearchEvent("Gallery");
						}
					});
				}
			});
		}

		return fragRootLayout;
	}

	@Override
    public void onDrawerItemSelected(final int itemId) {
		activity.runHandled(new Runnable() {
			@Override
			public void run() {
				if(itemId == R.id.action_drawer_new) {
					// The dialog's width, height and background color travel as the WIDTH, HEIGHT
					// and BACKGROUND_COLOR extras on a NEW intent.
					WidgetHelper.showNewImageDialog(TESearchFragment.this.activity, true, new Runnable3<Integer, Integer, Integer>() {
						@Override
						public void run(Integer width, Integer height, Integer backColor) {
							Intent intent = createEditorIntent("com.zalvotec.PhotoEditor.action.NEW");
							intent.putExtra("WIDTH", width);
							intent.putExtra("HEIGHT", height);
							intent.putExtra("BACKGROUND_COLOR", backColor);

							startEditorActivity(intent);
						}
					});
				}
				else if(itemId == R.id.action_drawer_just_draw) {
					// The loader stays visible until onResume hides it when this screen returns.
					toggleLoader(true);

					Intent intent = createEditorIntent("com.zalvotec.PhotoEditor.action.NEW");
					// Starts a blank NEW document with the Draw tool preselected and no data.
					intent.putExtra("TOOL", "Draw");
					startEditorActivity(intent);
				}
				else if(itemId == R.id.action_drawer_new_from_clipboard) {
					try {
						// A clipboard image becomes the intent data; an empty clipboard only shows
						// a message, while errors are also reported as non-fatal.
						Uri srcClip = CB.getClipboardUri(activity);
						if(srcClip != null) {
							toggleLoader(true);

							Intent intent = createEditorIntent("com.zalvotec.PhotoEditor.action.NEW");
							intent.setData(srcClip);
							startEditorActivity(intent);
						}
						else
							activity.showMessage("No image in clipboard");
					}
					catch(Throwable e) {
						e.printStackTrace();
						A.sendNonFatalException(e);
						activity.showMessage("No valid image in clipboard:\n" + e.getMessage());
					}
				}
				else if(itemId == R.id.action_drawer_open)
					_openImageFromBrowser();
				else if(itemId == R.id.action_drawer_open_lim)
					_openImageFromBrowser(DrawerHelper.MIMETYPE_ALL);
				else if(itemId == R.id.action_drawer_gallery_list) {
					// The search view is expanded before it is toggled open.
					if(mSearchView != null)
						mSearchView.setIconified(false);
					_toggleSearchView(true);
				}
				else if(itemId == R.id.action_drawer_camera) {
					// The capture result is opened from DrawerHelper.getCameraFilePath and marked
					// isTempFile; the searcher comes from the callback's activity argument because
					// the enclosing fragment is not serialized.
					DrawerHelper.showImageCaptureActivity(activity, new StaticRequestCallback() {

						private static final long serialVersionUID = -5311014265544558183L;

						// the outer fragment must not be serialized
						private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
						}

						private void writeObject(ObjectOutputStream stream) throws IOException {
						}

						@Override
						public void onSuccess(BaseActivity activity, Intent result) {
							TESearchActivity searcher = TEApplication.getSearcher();
							Intent editorIntent = new Intent(searcher, searcher.getEditorClass());
							editorIntent.setAction("com.zalvotec.PhotoEditor.action.NEW");
							editorIntent.setData(DrawerHelper.getCameraFilePath());
							editorIntent.putExtra("isTempFile", true);
							((TESearchActivity) activity).frag.startEditorActivity(editorIntent);
						}
					});
				}
				else if(itemId == R.id.action_drawer_wallpaper) {
					// While this mode is active, the next gallery tap sets the wallpaper instead
					// of opening the editor.
					mSetWallpaperActionMode = activity.startSupportActionMode(new SetWallpaperActionMode());
					mSetWallpaperActionMode.setTitle(getString(R.string.t_Select_wallpaper_image));
				}
				else
					TESearchFragment.super.onDrawerItemSelected(itemId);
			}
		});
    }

	@Override
	public void onImageOpen(Uri uri, SearchGalleryAdapter.Item item, int pos) {
		// The loader is shown for every tap, including the wallpaper branch.
		toggleLoader(true);

		// Wallpaper mode takes precedence, then search-action hosts return through the base class,
		// and otherwise the image opens in the editor with the NEW action.
		if(mSetWallpaperActionMode != null) {
			_setWallpaper(item);
			mSetWallpaperActionMode.finish();
		}
		else if(activity.isSearchAction())
			super.onImageOpen(uri, item, pos);
		else {
			Intent intent = createEditorIntent(null);
			intent.setAction("com.zalvotec.PhotoEditor.action.NEW");
			intent.setData(uri);
			startEditorActivity(intent);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// The title setting is reread on each resume and defaults to false.
		mGalleryAdapter.setShowItemTitle(activity.getSettings().getBoolean("sett_showgallerytitles", false));

		toggleLoader(false);
	}

	@Override
	public void onStart() {
		super.onStart();
		TEA.sendStateSuffixScreen("");

		// With consent already given, launcher starts recover tabs here; otherwise
		// onConsentDialogClosed does it.
		if(app.settHasPPConsent && isMainActionIntent())
			app.recoverTabsSafe(activity, true);
	}

	@Override
	public void onStop() {
		super.onStop();
		TEA.sendStateSuffixScreen("(stopped)");
	}

	public void recoverTabs() {
		startEditorActivity(createEditorIntent("com.zalvotec.PhotoEditor.action.RECOVER"));
	}

	public void startEditorActivity(Intent intent) {
		// resultCode and data are ignored; on completion the gallery of the current searcher is
		// refreshed only if a searcher and its fragment exist.
		activity.startActivityForResult(intent, new StaticRequestCallback() {

			private static final long serialVersionUID = -1231018369163865314L;

			// the outer fragment must not be serialized
			private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
			}

			private void writeObject(ObjectOutputStream stream) throws IOException {
			}

			@Override
			public void onComplete(BaseActivity activity, int resultCode, Intent data) {
				TESearchActivity searcher = TEApplication.getSearcherIfAny();
				if(searcher != null && searcher.frag != null)
					searcher.frag.refresh(true);
			}
		});
	}

	public void toggleLoader(boolean show) {
		View v = findViewById(R.id.open_progress);
		v.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * onCreateActionMode returns true, so the mode is shown; onPrepareActionMode reports no menu
	 * change and no item is handled; destroying the mode clears mSetWallpaperActionMode, which
	 * ends wallpaper routing.
	 */
	private class SetWallpaperActionMode implements ActionMode.Callback {

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			return false;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			mSetWallpaperActionMode = null;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false;
		}
	}
}
