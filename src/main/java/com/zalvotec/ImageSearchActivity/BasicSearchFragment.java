/*
 * Shows image search results in a grid gallery, loads their thumbnails in the background and lets
 * the user open, share, delete or set selected images as wallpaper. A paged search provider is
 * built from the active provider name and query. _loadNextSearchPageIfNecessary reads pages until
 * the screen is filled and turns each result into a PENDING Item in state.galleryList.
 * _loadNextResultImagesIfNecessary then starts up to ten thumb tasks on a two-thread pool, picking
 * pending items nearest the visible middle, and scroll events drive both loaders again. The
 * serializable State keeps the list, provider names and search-view flag across recreation, and
 * trimMemory resets far loaded thumbs to PENDING so they reload when needed.
 */
package com.zalvotec.ImageSearchActivity;

import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.ShareActionProvider;
import androidx.core.view.MenuItemCompat;

import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.activity.BaseApplication;
import com.solvelin.appsupport.activity.BaseContentFragment;
import com.solvelin.appsupport.components.GalleryView;
import com.solvelin.appsupport.dialogs.DialogConfirm;
import com.solvelin.appsupport.dialogs.DialogInfo;
import com.solvelin.appsupport.graphics.Size;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.DocumentHelper;
import com.solvelin.appsupport.helper.LIS;
import com.solvelin.appsupport.runnables.Function;
import com.solvelin.appsupport.runnables.Runnable1;
import com.zalvotec.ImageSearchActivity.helpers.SearchHelper;
import com.zalvotec.ImageSearchActivity.helpers.WallpaperHelper;
import com.zalvotec.ImageSearchActivity.search.providers.AbstractPagedImageSearch;
import com.zalvotec.ImageSearchActivity.search.providers.PagedImageSearchHelper;
import com.zalvotec.ImageSearchActivity.search.providers.local.MediaQueryPagedImageSearch;
import com.zalvotec.ImageSearchActivity.widgets.SearchGalleryAdapter;
import com.zalvotec.ImageSearchActivity.widgets.SearchGalleryAdapter.Item;
import com.zalvotec.ImageSearchActivity.widgets.ThumbGalleryAdapter.Item.Status;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;
import com.zalvotec.debug.DIM;
import com.zalvotec.helpers.Str;
import com.zalvotec.utils.MemoryTrimmer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/*
 * Search gallery image search fragment
 */
public class BasicSearchFragment<APP extends BaseApplication<?>, T extends BasicSearchActivity<APP, ?, ?>>
		extends BaseContentFragment<APP, T> implements MemoryTrimmer.MemoryTrimmable {
	/**
	 * Bundle key under which onSaveInstanceState stores the whole State and onCreate reads it
	 * back.
	 */
	protected static final String KEY_FRAGMENT_STATE = "fragment.state";
	/**
	 * Upper bound on thumb tasks counted by imagesLoading; _loadNextResultImagesIfNecessary stops
	 * starting new tasks once it is reached.
	 */
	protected static final int MAX_CONCURRENT_LOADING_IMAGES = 10;
	/**
	 * Number of items before the first and after the last visible position that are still
	 * preloaded; trimMemory also uses it to decide which loaded thumbs are far enough away to
	 * drop.
	 */
	protected static final int MAX_PRELOAD_RANGE = 60;


	/**
	 * Everything that must survive recreation of the fragment. The Item list is serialized with
	 * it, and onCreate rebuilds bitmaps and transient fields after restoring it.
	 */
	public static class State implements Serializable {
		private static final long serialVersionUID = -355699155712274362L;

		/**
		 * Shared with the gallery adapter, which is built on this same list; it also serves as the
		 * lock object for imagesLoading and for list edits from page results.
		 */
		public ArrayList<Item> galleryList = new ArrayList<Item>();

		/** non-null implicit and explicit searches */
		public String activeProviderName = null;
		/** explicitly user selected */
		public String userSelectedProviderName = null;

		/**
		 * Filled only just before saving, from the provider's own params, and cleared again once
		 * onCreate has recreated the provider from it.
		 */
		public TreeMap<String, String> searchParams;
		/**
		 * Set in _toggleSearchView; decides which provider is active and whether an empty query
		 * may start a search.
		 */
		public boolean searchViewOpen = false;

		protected State() {
		}
	}

	/**
	 * Null-checked by hideKeyboard; other users assume _initSearchView has run.
	 */
	protected SearchView mSearchView; // or null before the menu is inflated
	/**
	 * Only assigned by initShareMenuIcon; _setDefaultShareIntent skips the update while it is
	 * null.
	 */
	protected ShareActionProvider mShareActionProvider = null;

	/**
	 * Created or restored in onCreate, so every other method expects it to be non-null.
	 */
	protected State state;

	/**
	 * Replaced on each new search; thumb tasks and page callbacks compare against this field to
	 * drop work that belongs to an older provider.
	 */
	protected AbstractPagedImageSearch mSearchProvider;


	protected GalleryView mGallery;
	/**
	 * Visible range reported by the gallery scroll listener; -1 until the first scroll event,
	 * which makes the preload window start at 0.
	 */
	protected int mGalleryFirstVisibleItem = -1, mGalleryLastVisibleItem = -1;
	protected SearchGalleryAdapter mGalleryAdapter;
	protected ActionMode mSelectionActionMode;

	/**
	 * Both names must be accepted by _getSearchProviderMenuItemId and PagedImageSearchHelper;
	 * onCreate may replace the default with the "searchProvider" intent extra.
	 */
	protected String mDefaultSearchProviderName = "mediaquery",
			mImplicitSearchProviderName = "mediaquery";


	/**
	 * For example a 1080 px short side gives an ideal thumb width of 324 px unless the
	 * "thumbWidthDp" extra overrides it.
	 */
	protected static float THUMB_IDEAL_WIDTH_RATIO = .3f; // size of a default square thumb compared to the smaller display side
	/**
	 * A loaded thumb whose smaller side ratio to the target exceeds 1.5 is scaled down to the
	 * target size to save memory.
	 */
	protected static float THUMB_BITMAP_RESIZE_RATIO = 1.5f; // relative size of a loaded thumb compared to the ideal thumb (in memory)

	/**
	 * Recreated lazily by _executeThumbTask after _initializeSearchProvider or onDestroy has shut
	 * it down.
	 */
	protected ThreadPoolExecutor thumbThreadExecutor;

	/**
	 * Counts thumb tasks started but not yet posted back; raised in
	 * _loadNextResultImagesIfNecessary, lowered in the task's onPostExecute and reset to 0 when a
	 * new search starts.
	 */
	protected int imagesLoading = 0;



	/** warning: this is highly dependent on UI implementation ! */
	protected AutoCompleteTextView _getSearchViewTextView(SearchView view) {
		// Walks a fixed child index path (0, then 2, then 1, then 0) inside the SearchView; any
		// cast or null failure on the way is caught and yields null.
		try {
			LinearLayout l = (LinearLayout) view.getChildAt(0);
			l = (LinearLayout) l.getChildAt(2);
			l = (LinearLayout) l.getChildAt(1);
			return (AutoCompleteTextView) l.getChildAt(0);
		}
		catch (Throwable t) {
			return null;
		}
	}


	/**
	 * Checks isFinishing both before posting and again when the runnable runs, because the
	 * fragment can finish while the action waits in the UI queue.
	 */
	protected void _runOnUiThreadSafe(Runnable action) {
		if (isFinishing())
			return;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isFinishing())
					return;
				else
					action.run();
			}
		});
	}


	@Override
	public int getFragmentLayoutId() {
		return R.layout.search_frag_body;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers for trimMemory callbacks so loaded thumbs can be released under memory
		// pressure.
		MemoryTrimmer.addTrimmable(this);

		if (savedInstanceState != null && savedInstanceState.getSerializable(KEY_FRAGMENT_STATE) != null) {
			state = (State) savedInstanceState.getSerializable(KEY_FRAGMENT_STATE);
			// The saved params let the provider resume the same search instead of starting an
			// empty one.
			mSearchProvider = PagedImageSearchHelper.create(activity, state.activeProviderName, state.searchParams);
			state.searchParams = null;

			// restore cached thumbs, reload the ones that were interrupted or lost
			for (Item item : state.galleryList) {
				// Thumbs cached on disk are restored right away; items whose load was cut off, or
				// that were LOADED but lost their bitmap in serialization, go back to PENDING to
				// be fetched again.
				if (item.result.hasCachedThumbFile()) {
					_setItemBitmap(item, SearchHelper.loadItemCachedThumbCache(item));
				}
				else if (item.status == Status.LOADING || (item.status == Status.LOADED && item.getBitmap() == null)) {
					item.status = Status.PENDING;
				}
			}
			// Runs before any scroll event, so the visible range is still -1 and the window covers
			// positions 0 to 59 at most.
			_loadNextResultImagesIfNecessary();
			SearchHelper.setupItemsTransientFields(activity, state.galleryList);
		}
		else {
			state = new State();
			// A search action opens with the search view expanded and the default provider;
			// otherwise the implicit provider lists images with no query.
			state.searchViewOpen = ((BasicSearchActivity) activity).isSearchAction();
			String searchProviderName = activity.getIntent().getStringExtra("searchProvider");
			if (searchProviderName != null)
				mDefaultSearchProviderName = searchProviderName;
			state.activeProviderName = state.searchViewOpen ? mDefaultSearchProviderName : mImplicitSearchProviderName;
			mSearchProvider = PagedImageSearchHelper.create(activity, state.activeProviderName, "");
		}

		// Runs on both the restore and the fresh path, after the provider has been created.
		SearchHelper.initDownloadsAndCacheDirectories(activity);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		_initGallery();
	}

	@Override
	public void onResume() {
		super.onResume();
		hideKeyboard();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Captures the provider's current params here so onCreate can recreate an equivalent
		// provider.
		state.searchParams = mSearchProvider.getParams();
		outState.putSerializable(KEY_FRAGMENT_STATE, state);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mSelectionActionMode = null;
	}

	@Override
	public void onDestroy() {
		// Interrupts running thumb tasks; their _shouldAbort checks then stop them from touching
		// the gallery.
		if (thumbThreadExecutor != null) thumbThreadExecutor.shutdownNow();
		super.onDestroy();
	}

	protected void hideKeyboard() {
		if (mSearchView != null)
			mSearchView.clearFocus();
	}

	/***************************** Gallery **************************/

	protected void _initGallery() {
		mGallery = (GalleryView) findViewById(R.id.gallery);
		// The adapter is kept when only the view is recreated, so selection and list binding
		// survive.
		if (mGalleryAdapter == null) {
			mGalleryAdapter = new SearchGalleryAdapter(activity, state.galleryList);
		}
		// Intent extras "thumbInfo" and "thumbPadding" (in dp, default 4) customize the grid look.
		mGalleryAdapter.setShowItemTitle(activity.getIntent().getBooleanExtra("thumbInfo", true));
		mGalleryAdapter.setThumbPadding(DIM.px(activity, activity.getIntent().getFloatExtra("thumbPadding", 4)));
		mGallery.setAdapter(mGalleryAdapter);
		mGallery.setOnSizeChangedListener(new GalleryView.OnSizeChangedListener() {
			@Override
			public void onSizeChanged(int w, int h, int oldw, int oldh) {
				_updateGalleryThumbSize(w);
			}
		});
		mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				// Outside selection mode a tap opens the item; while the action mode is active
				// taps only add or remove it from the selection.
				if (mSelectionActionMode == null) {
					final Item item = (Item) mGalleryAdapter.getItem(position);
					_openItem(item, null, new Runnable1<Uri>() {
						@Override
						public void run(Uri newFileUri) {
							onImageOpen(newFileUri, item, position);
						}
					});
				}
				else {
					_toggleGalleryItemSelection(position);
				}
			}
		});
		mGallery.setOnSizeChangedListener(new GalleryView.OnSizeChangedListener() {
			@Override
			public void onSizeChanged(int w, int h, int oldw, int oldh) {
				_updateGalleryThumbSize(w);
			}
		});
		mGallery.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				_toggleGalleryItemSelection(position);
				// cancel the current touch gesture of the gallery
				MotionEvent cancelEvent = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);
				mGallery.onTouchEvent(cancelEvent);
				cancelEvent.recycle();
				return true;
			}
		});

		mGallery.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Stores the visible range used by the thumb priority and by trimMemory, then
				// schedules thumb loads for it.
				mGalleryFirstVisibleItem = firstVisibleItem;
				mGalleryLastVisibleItem = firstVisibleItem + visibleItemCount - 1;
				_loadNextResultImagesIfNecessary();
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// New pages are only requested when the scroll state changes, not on every scroll
				// step.
				_loadNextSearchPageIfNecessary();
			}
		});

		// -1 makes the first layout use the device width until the real gallery width is reported.
		_updateGalleryThumbSize(-1);
	}

	protected void _toggleGalleryItemSelection(int position) {
		// Flips the selection, then the action mode is started, updated or finished to match the
		// new count.
		mGalleryAdapter.setSelected(position, !mGalleryAdapter.isSelected(position));
		_updateGallerySelectionActionMode();
	}

	public void onImageOpen(Uri uri, Item item, int position) {
		((BasicSearchActivity) activity).onImageOpen(uri, item, position);
	}


	/*************************** search view *****************************/

	protected void _initSearchView() {
		// Must run after the search menu is inflated because it attaches itself to the
		// search_query menu item.
		mSearchView = new SearchView(activity.getActionbarContext());
		mSearchView.setMaxWidth(DIM.pxFromDp(activity, 200));
		mSearchView.setIconified(!state.searchViewOpen);

		MenuItemCompat.setActionView(activity.menu.findItem(R.id.search_query), mSearchView);
		// Applies the saved open state so the providers list and active provider match the
		// restored search view.
		_toggleSearchView(state.searchViewOpen);
		mSearchView.setOnSearchClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_toggleSearchView(true);
			}
		});
		mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
			@Override
			public boolean onClose() {
				// Closing switches back to the implicit provider and restarts with no query, so
				// the gallery shows the plain listing again.
				_toggleSearchView(false);
				_startSearch(null, false);
				return false; // keep the default close behaviour
			}
		});
		mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				// emptyEntryError is true here so a blank submitted query shows a message instead
				// of searching.
				_startSearch(query, true);
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				return false;
			}
		});
	}

	/**
	 * Records the open flag, then picks the provider: a search action always uses the default when
	 * opened; otherwise an open view prefers the user's earlier choice over the default, and a
	 * closed view falls back to the implicit provider.
	 */
	protected void _toggleSearchView(boolean open) {
		state.searchViewOpen = open;
		// the menu may not have this item
		MenuItem providersList = activity.menu.findItem(R.id.search_providers_list);
		if (providersList != null)
			providersList.setVisible(open);

		if (((BasicSearchActivity) activity).isSearchAction()) {
			if (open) {
				setActiveSearchProvider(mDefaultSearchProviderName, false);
			}
		}
		else {
			if (open) {
				if (state.userSelectedProviderName != null)
					setActiveSearchProvider(state.userSelectedProviderName, false);
				else
					setActiveSearchProvider(mDefaultSearchProviderName, false);
			}
			else {
				// closed
				setActiveSearchProvider(mImplicitSearchProviderName, false);
			}
		}
	}

	/**
	 * Maps a provider submenu item to a provider name; any other item id throws.
	 */
	protected String _getSelectedSearchProviderName(int itemId) {
		if (itemId == R.id.search_provider_gallery)
			return "mediaquery";
		else
			throw new RuntimeException("No search provider selected");
	}

	/**
	 * Reverse of the mapping above; an unknown name throws, which setActiveSearchProvider relies
	 * on only for non-implicit providers.
	 */
	protected int _getSearchProviderMenuItemId(String searchProviderName) {
		if ("mediaquery".equals(searchProviderName))
			return R.id.search_provider_gallery;
		else
			throw new RuntimeException("Search provider could not be found");
	}

	/**
	 * A provider chosen from the menu is remembered as the user's choice and the current query is
	 * run again with it.
	 */
	protected void _searchProviderSelectedMenuItemChange(MenuItem itemen) {
		String selectedSearchProviderName = _getSelectedSearchProviderName(itemen.getItemId());
		setActiveSearchProvider(selectedSearchProviderName, true);
		_startSearch(mSearchView.getQuery().toString(), false);
	}

	public String getActiveSearchProviderName() {
		return state.activeProviderName;
	}

	/**
	 * userSelected true also stores the name so _toggleSearchView can restore it the next time the
	 * view opens.
	 */
	public void setActiveSearchProvider(String newSearchProviderName, boolean userSelected) {
		state.activeProviderName = newSearchProviderName;
		if (userSelected)
			state.userSelectedProviderName = newSearchProviderName;

		// update the providers menu, except for the implicit provider
		if (!state.activeProviderName.equals(mImplicitSearchProviderName)) {
			MenuItem providerItem = activity.menu.findItem(_getSearchProviderMenuItemId(newSearchProviderName));
			if (providerItem != null) {
				providerItem.setChecked(true);
				// The providers list item shows the icon of the checked provider.
				activity.menu.findItem(R.id.search_providers_list).setIcon(providerItem.getIcon());
			}
		}
	}

	/**
	 * The searchProvider argument is not read; the search runs with whichever provider is active.
	 */
	public void performSearch(String newQuery, String searchProvider) {
		_openSearchViewWithQuery(newQuery);
		_startSearch(newQuery, false);
	}

	protected void _openSearchViewWithQuery(String query) {
		mSearchView.setIconified(false);
		mSearchView.setQuery(query, false);
		EditText queryTextView = (EditText) mSearchView.findViewById(R.id.search_src_text);
		// Moves the cursor to the start of the query text.
		queryTextView.setSelection(0);
		// Hide the keyboard, we must be showing search results
		hideKeyboard();
	}

	/**
	 * Order matters: the list is emptied and the adapter told first, the old provider is
	 * cancelled, the new one created, and the thumb pool shut down with its counter reset so tasks
	 * of the old search neither finish into the new list nor block new loads.
	 */
	protected void _initializeSearchProvider(String searchString) {
		state.galleryList.clear();
		mGalleryAdapter.notifyDataSetChanged();

		if (mSearchProvider != null)
			mSearchProvider.cancel();
		mSearchProvider = _createSearchProvider(state.activeProviderName, searchString);

		if (thumbThreadExecutor != null) thumbThreadExecutor.shutdownNow();
		imagesLoading = 0;
	}

	protected AbstractPagedImageSearch _createSearchProvider(String newSearchProviderName, String searchString) {
		return PagedImageSearchHelper.create(activity, newSearchProviderName, searchString);
	}

	protected void _startSearch(String searchString, boolean emptyEntryError) {
		// The raw gallery provider may run with an empty query, so its searches are never blocked
		// by the empty check.
		boolean isRawGallery = "mediaquery".equals(state.activeProviderName);

		// A search starts when the view is closed, when the provider is the raw gallery, or when
		// the query has non-whitespace text.
		if (!state.searchViewOpen || isRawGallery || !Str.isWhitespace(searchString)) { // non empty
			_initializeSearchProvider(searchString);
			// The progress view is hidden again by _loadNextSearchPageIfNecessary once enough
			// items exist, or by its end and error callbacks.
			_toggleSearchProgress(true);
			_loadNextSearchPageIfNecessary();
			hideKeyboard();
		}
		else { // empty
			if (emptyEntryError)
				((BasicSearchActivity) activity).showMessage(R.string.t_search_empty_query);
			return;
		}
	}

	/**
	 * Loads one thumb on the thumb pool, scales it, stores it on the item, and on completion
	 * lowers imagesLoading and asks for the next load.
	 */
	protected void _loadItemThumbAsync(final Item item) {
		item.status = Status.LOADING;

		final AsyncTask<Void, Bitmap, Void> task = new AsyncTask<Void, Bitmap, Void>() {
			// Weak reference to the provider active when the task was made; a different current
			// provider means the search changed and the result is dropped.
			WeakReference<AbstractPagedImageSearch> activeSearchProvider = new WeakReference<>(mSearchProvider);

			@Override
			protected Void doInBackground(Void... ignore) {
				Thread.currentThread().setName("BasicSearchFragment.ItemsThumbLoaderThread");

				if (_shouldAbort())
					return null;

				try {
					// wait for the gallery thumb size
					int sleepTime = 1;
					// Waits with doubling sleeps (1, 2, 4 ... 8192 ms), about 16 s in total, until
					// the adapter has a thumb size from _updateGalleryThumbSize.
					while (sleepTime < 10000 && (mGalleryAdapter == null || mGalleryAdapter.getThumbSize() == null)) {
						Thread.sleep(sleepTime);
						sleepTime *= 2;

						if (isCancelled() || isFinishing())
							return null;
					}
					final Size size = mGalleryAdapter.getThumbSize(); // thumb target size to fit into frame
					// Runs the load through MemoryTrimmer.create; an IOException is wrapped so the
					// outer catch can record the item error.
					Bitmap resultThumb = MemoryTrimmer.create(new Function<Bitmap>() {
						@Override
						public Bitmap run() {
							try {
								return _loadItemThumbNow(item, size);
							}
							catch (IOException e) {
								throw new RuntimeException(e);
							}
						}
					});

					// Checked again after the potentially slow load, so a stale thumb is not set
					// on an item of an old search.
					if (_shouldAbort())
						return null;

					if (resultThumb != null) {
						// size down bitmap a litle to save memory
						float widthRatio = (float) resultThumb.getWidth() / size.width;
						float heightRatio = (float) resultThumb.getHeight() / size.height;
						// For a 300x300 target and a 900x600 bitmap the ratios are 3 and 2; the
						// min 2 exceeds 1.5, so the bitmap is scaled to 450x300, keeping its
						// smaller side equal to the target.
						float ratio = Math.min(widthRatio, heightRatio);

						if (ratio > THUMB_BITMAP_RESIZE_RATIO) {
							final int toWidth = Math.round(resultThumb.getWidth() / ratio);
							final int toHeight = Math.round(resultThumb.getHeight() / ratio);
							Bitmap resized = MemoryTrimmer.create(new Function<Bitmap>() {
								@Override
								public Bitmap run() {
									return Bitmap.createScaledBitmap(resultThumb, toWidth, toHeight, true);
								}
							});
							_setItemBitmap(item, resized);
						}
						else {
							_setItemBitmap(item, resultThumb);
						}
					}
					else {
						_setItemBitmap(item, null);
					}

				}
				catch (Throwable t) {
					// Interruptions come from shutdownNow and are not logged, but every throwable
					// marks the item with an error status.
					if (!(t instanceof InterruptedException)) {
						D.e("bad result thumb load: " + (mGalleryAdapter == null ? "?" : item.result.getThumbUrl(mGalleryAdapter.getThumbSize(), true)));
						t.printStackTrace();
					}
					// An OutOfMemoryError root gives ERROR_OOM, which the loader retries later
					// only for items near the middle.
					_setItemError(item, t);
				}

				return null;
			}

			private boolean _shouldAbort() {
				// stop when the task or the fragment is gone, or when the search changed
				return isCancelled() || Thread.currentThread().isInterrupted() || isFinishing() || !isAdded() || mSearchProvider != activeSearchProvider.get();
			}

			@Override
			protected void onPostExecute(Void ignore) {
				// When aborted, imagesLoading is not lowered here; a new search resets it through
				// _initializeSearchProvider.
				if (_shouldAbort())
					return;
				// Uses the same lock as _loadNextResultImagesIfNecessary so the counter is not
				// changed while a pick is in progress.
				synchronized (state.galleryList) {
					imagesLoading--;
				}
				mGalleryAdapter.notifyDataSetChanged();
				_loadNextResultImagesIfNecessary();
			}
		};
		_executeThumbTask(task);
	}

	protected <P> void _executeThumbTask(AsyncTask<P, ?, ?> task) {
		// Two worker threads with an unbounded queue; the pool is built again when missing or
		// after shutdownNow.
		if (thumbThreadExecutor == null || thumbThreadExecutor.isTerminating() || thumbThreadExecutor.isTerminated())
			thumbThreadExecutor = new ThreadPoolExecutor(2, 2,
					0L, TimeUnit.MILLISECONDS,
					new LinkedBlockingQueue<Runnable>());
		task.executeOnExecutor(thumbThreadExecutor, (P[]) null);
	}

	/**
	 * Subclasses can replace how a thumb is fetched; the default asks the result for a thumb of
	 * the given size.
	 */
	protected Bitmap _loadItemThumbNow(Item item, Size size) throws IOException {
		Bitmap resultThumb = item.result.getThumb(size, true);
		return resultThumb;
	}


	protected void _loadNextResultImagesIfNecessary() {
		// Repeatedly picks the best candidate in the preload window until ten loads are running or
		// no candidate remains.
		synchronized (state.galleryList) {
			Item highestItem;
			// to not slow down too much, launch as many as this amount
			// after loading all launch at most one other item
			while (imagesLoading < MAX_CONCURRENT_LOADING_IMAGES) {
				// find the one with the highest priority (closest item in the middle)
				float middleGalleryVisibleItem = (mGalleryLastVisibleItem - mGalleryFirstVisibleItem) / 2f;
				highestItem = null; // current highest prio loading item
				float highestDist = Float.MAX_VALUE; // current highest priority
				// For a visible range of 100 to 120 the window is 40 to 180, clipped to the list
				// bounds.
				int start = Math.max(mGalleryFirstVisibleItem - MAX_PRELOAD_RANGE, 0);
				int end = Math.min(mGalleryLastVisibleItem + MAX_PRELOAD_RANGE, state.galleryList.size() - 1);
				for (int i = start; i <= end; i++) {
					Item item = state.galleryList.get(i);
					float dist = _getItemVisibilityDist(i);

					if (dist < highestDist) {
						if (item.status == Status.PENDING) { // not started yet
							// ok
						}
						else if (dist <= middleGalleryVisibleItem && item.status == Status.ERROR_OOM) { // out of memory
							// ok
						}
						else {
							continue;
						}
						highestItem = item;
						highestDist = dist;
					}
				}
				if (highestItem == null)
					return; // no more priority loads

				// The status is set before the task is queued so the next loop pass skips this
				// item.
				highestItem.status = Status.LOADING;
				imagesLoading++;
				_loadItemThumbAsync(highestItem);
			}
		}
	}

	/** returns the scaled distance to the visible middle */
	protected float _getItemVisibilityDist(int i) {
		// scaled by 1/(a/n+1) in integer arithmetic, with a = 4 and n = i + 1
		float visibleMid = (mGalleryFirstVisibleItem + mGalleryLastVisibleItem) / 2f;
		// Positions 0 to 3 get a scale of 0 and so a distance of 0; from position 4 on the scale
		// is 1 and the result is the plain distance, e.g. visible 10 to 30 and i = 26 give 6.
		float scale = 1 / (4 / (i + 1) + 1);
		return Math.abs(visibleMid - i) * scale;
	}


	public void refresh(boolean ignoreCachedResults) {
		if (activity == null)
			return;

		// Media listings need storage permission first and are only restarted if forced or if the
		// provider's cursor no longer matches the gallery.
		if (mSearchProvider instanceof MediaQueryPagedImageSearch) {
			((BasicSearchActivity) activity).runWithReadWritePermissions(new BaseActivity.OnPermissionsGrantedListener() {
				@Override
				public void onPermissionsGranted(boolean success, int[] requestCodeFlags) {
					if (!success)
						return;

					boolean expectedOutdated = _galleryMayBeOutdated();
					if (ignoreCachedResults || expectedOutdated) {
						_startSearch(null, false);
					}
				}
			});
		}
		else {
			// Other providers only search here when the intent carries "autosearch", using its
			// "query" extra.
			boolean openSearchIntent = activity.getIntent().getBooleanExtra("autosearch", false);
			String query = activity.getIntent().getStringExtra("query");

			if (openSearchIntent) {
				mSearchView.setQuery(query, false);
				_startSearch(query, false);

				// Hide the keyboard, we must be showing search results
				mSearchView.post(new Runnable() {
					@Override
					public void run() {
						hideKeyboard();
					}
				});
			}
		}
	}

	/** compares the media provider entries with the gallery items */
	protected boolean _galleryMayBeOutdated() {
		// Only an empty media query is compared; the result is true when the gallery is empty, the
		// cursor is missing or shorter, or any item's image id differs from the id at the same
		// cursor row.
		if (mSearchProvider instanceof MediaQueryPagedImageSearch) {
			MediaQueryPagedImageSearch mediaProvider = (MediaQueryPagedImageSearch) mSearchProvider;
			if (mediaProvider.isEmptySearch()) {
				if (mGalleryAdapter.getCount() == 0) {
					return true;
				}

				Cursor cursor = mediaProvider.getCursor();
				if (cursor == null || cursor.getCount() < mGalleryAdapter.getCount())
					return true;


				int idCol = cursor.getColumnIndex(MediaStore.Images.Media._ID),
						initialColumnCount = cursor.getColumnCount();

				// check exact matches
				for (int i = 0; i < mGalleryAdapter.getCount(); i++) {
					AbstractPagedImageSearch.Result res = ((Item) mGalleryAdapter.getItem(i)).result;
					if (res instanceof MediaQueryPagedImageSearch.MediaQueryResult) {
						MediaQueryPagedImageSearch.MediaQueryResult mqres = (MediaQueryPagedImageSearch.MediaQueryResult) res;
						cursor.moveToPosition(i);
						try {
							// A column index outside the current column count is reported and
							// treated as outdated rather than read.
							if (idCol >= cursor.getColumnCount()) {
								A.sendNonFatalException("Skipping catch for column id == column count, colID = "+idCol+", columnCount = "+cursor.getColumnCount() + " (initial count: "+initialColumnCount+")");
								return true;
							}
							else {
								long cursorId = cursor.getInt(idCol);
								if (cursorId != mqres.imageId)
									return true;
							}
						}
						catch(CursorIndexOutOfBoundsException e) {
							e.printStackTrace();
							A.sendNonFatalException(e);
						}
					}
				}
			}
		}
		return false;
	}

	protected void _loadNextSearchPageIfNecessary() {
		if (mSearchProvider == null)
			return;

		// Locks the provider so two callers cannot both start a page read while it is not yet
		// fetching.
		synchronized (mSearchProvider) {
			if (mSearchProvider.isFetching() || mSearchProvider.hasNoMoreResults())
				return;

			// does the gallery need more items to fill the screen?
			int priorLastDisplayedItemPos = mGallery.getLastVisiblePosition();

			int newGalleryTotalCount = mGallery.getCount();
			// minimum number of items to fill the screen
			int minItemCountToLoadScreen = priorLastDisplayedItemPos > 0 ? priorLastDisplayedItemPos + 10 : 20;

			// Enough items exist, so no page is read and the progress indicator is hidden.
			if (newGalleryTotalCount > minItemCountToLoadScreen) {
				_toggleSearchProgress(false);
				return;
			}

			// Kept so the page callback can tell whether the provider was replaced while the page
			// was loading.
			final AbstractPagedImageSearch provider = mSearchProvider;
			mSearchProvider.readNextPage(new AbstractPagedImageSearch.OnResponseListener() {
				@Override
				public void run(final List<AbstractPagedImageSearch.Result> results, final int startPosition) {
					_runOnUiThreadSafe(new Runnable() {
						@Override
						public void run() {
							if (provider != mSearchProvider)
								return; // a replaced provider's page
							synchronized (state.galleryList) {
								if (results.size() > 0) {
									_toggleSearchProgress(false);

									// remove the items from startPosition on, they come again with the results
									for (int i = state.galleryList.size() - 1; i >= startPosition; i--) {
										state.galleryList.remove(i);
									}
									if (state.galleryList.size() > startPosition)
										throw new Error("Invalid state: galleryListSize=" + state.galleryList.size() +
												" must be equal to startPosition=" + startPosition);

									for (int i = 0; i < results.size(); i++) {
										AbstractPagedImageSearch.Result item = results.get(i);

										Item fr = new Item();
										// Each new item shows the pending placeholder until a
										// thumb task loads it.
										_setItemStatus(fr, Status.PENDING);
										fr.title = item.getTitle();
										fr.result = item;
										state.galleryList.add(fr);

										mGallery.getCount();
									}

									if (results.size() > 0) {
										mGalleryAdapter.notifyDataSetChanged();
									}
								}
							}

							// Chained calls keep loading thumbs for the new items and reading
							// pages until the screen-fill target is reached.
							_loadNextResultImagesIfNecessary();
							_loadNextSearchPageIfNecessary();
						}
					});
				}
			}, new Runnable() {
				@Override
				public void run() {
					_runOnUiThreadSafe(new Runnable() {
						@Override
						public void run() {
							D.i("No more results");
							_toggleSearchProgress(false);
						}
					});
				}
			}, new Runnable1<String>() {
				@Override
				public void run(final String error) {
					_runOnUiThreadSafe(new Runnable() {
						@Override
						public void run() {
							// Read errors are logged and shown to the user with the provider's
							// message.
							D.e("page read error: " + error);
							((BasicSearchActivity) activity).showMessage("Error: " + error);
							_toggleSearchProgress(false);
						}
					});
				}
			}, new Runnable() {
				@Override
				public void run() {
					// The provider's fourth callback forces a full refresh of the search.
					BasicSearchFragment.this.refresh(true);
				}
			});
		}
	}

	protected void _toggleSearchProgress(boolean visible) {
		// Looks the view up in the activity, not in the fragment's own view.
		findViewById(R.id.search_progress).setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	protected View findViewById(int id) {
		return ((BasicSearchActivity) activity).findViewById(id);
	}


	protected void _setItemError(Item item, Throwable e) {
		// e may be outofmemory
		Status errorStatus = AH.getRootError(e) instanceof OutOfMemoryError ? Status.ERROR_OOM : Status.ERROR_OTHER;
		_setItemStatus(item, errorStatus);
	}

	protected void _setItemBitmap(Item item, Bitmap resultThumb) {
		// Needs getResources, so nothing is changed once the fragment is detached.
		if (!isAdded())
			return;

		if (resultThumb != null) {
			item.setBitmap(getResources(), resultThumb);
		}
		else {
			// A null thumb marks the item as a non-memory error.
			_setItemStatus(item, Status.ERROR_OTHER);
		}
	}

	protected void _setItemStatus(Item item, Status status) {
		if (!isAdded())
			return;

		Resources res = getResources();
		// PENDING and LOADING share the pending icon and error statuses the error icon; LOADED
		// must go through setBitmap with a real bitmap instead.
		if (status == Status.PENDING || status == Status.LOADING) {
			item.setBitmap(res, SearchHelper.loadResourceImageCached(res, R.drawable.baseline_pending_24), status);
		}
		else if (Status.isError(status)) {
			item.setBitmap(res, SearchHelper.loadResourceImageCached(res, R.drawable.baseline_error_24), status);
		}
		else
			throw new InvalidParameterException("Invalid status type for this method: " + status);
	}

	protected void _setDefaultShareIntent() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Builds the share intent off the UI thread, then sets it on the UI thread only if
				// a share provider exists.
				final Intent shareIntent = SearchHelper.getItemsShareIntent(activity, mGalleryAdapter.getSelectedItems());
				_runOnUiThreadSafe(new Runnable() {
					@Override
					public void run() {
						if (mShareActionProvider != null)
							mShareActionProvider.setShareIntent(shareIntent);
					}
				});
			}
		}).start();
	}

	@Override
	protected void inflateMenu() {
		// Order matters: the menu is inflated first, then the action mode state is updated and the
		// search view attached to its menu item, and the provider submenu is wired last.
		if (hasSearch()) {
			activity.getMenuInflater().inflate(R.menu.search, menu);
			_updateGallerySelectionActionMode();
			_initSearchView();

			// For search actions the earlier user choice is applied again as a user selection.
			if (activity != null && ((BasicSearchActivity)activity).isSearchAction() && state.userSelectedProviderName != null)
				setActiveSearchProvider(state.userSelectedProviderName, true);

			// sub menus
			SubMenu sub = menu.findItem(R.id.search_providers_list).getSubMenu();
			for (int i = 0; i < sub.size(); i++) {
				sub.getItem(i).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem itemen) {
						_searchProviderSelectedMenuItemChange(itemen);
						return false;
					}
				});
			}
		}
	}

	/**
	 * Subclasses return false to skip the search menu entirely.
	 */
	protected boolean hasSearch() {
		return true;
	}

	/**
	 * Callback of the selection action mode that shares, shows details of, sets as wallpaper or
	 * deletes the selected items.
	 */
	public class SelectionActionMode implements ActionMode.Callback {

		/** adds the selected images as stream extras to the share intent */
		private void addSelectedFilesToShareIntent(final Intent intent) {
			// Resolves the selected items to uris and writes them as EXTRA_STREAM: a single uri
			// for one item, a list otherwise, after clearing any old value.
			final List<Item> selectedItems = mGalleryAdapter.getSelectedItems();
			_openItems(selectedItems, null, new Runnable1<List<Uri>>() {
				@Override
				public void run(List<Uri> uris) {
					intent.removeExtra(Intent.EXTRA_STREAM);
					if (selectedItems.size() == 1) {
						if (!uris.isEmpty())
							intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
					}
					else {
						ArrayList<Uri> uriList = new ArrayList<>();
						for (Uri u : uris) {
							uriList.add(u);
						}
						intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
					}
				}
			});
		}

		/**
		 * Attaches a ShareActionProvider that fills the chosen target's intent with the selected
		 * images.
		 */
		private void initShareMenuIcon(MenuItem item) {
			mShareActionProvider = new ShareActionProvider(activity);
			MenuItemCompat.setActionProvider(item, mShareActionProvider);
			ShareActionProvider.OnShareTargetSelectedListener listener = new ShareActionProvider.OnShareTargetSelectedListener() {
				@Override
				public boolean onShareTargetSelected(ShareActionProvider shareActionProvider, Intent intent) {
					addSelectedFilesToShareIntent(intent);
					return true;
				}
			};
			mShareActionProvider.setOnShareTargetSelectedListener(listener);
		}

		private void initShareMenuIconLegacy(MenuItem item) {
			item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem itemen) {
					List<Item> selectedItems = mGalleryAdapter.getSelectedItems();

					Intent intent = new Intent();
					intent.setAction(selectedItems.size() <= 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE);
					intent.setType("image/*");
					addSelectedFilesToShareIntent(intent);
					startActivity(Intent.createChooser(intent, activity.getString(R.string.t_Share_the_selected_images)));
					return true;
				}
			});
		}

		@Override
		public boolean onCreateActionMode(ActionMode action, Menu menu) {
			activity.getMenuInflater().inflate(R.menu.search_selection, menu);

			initShareMenuIconLegacy(menu.findItem(R.id.action_share));

			// The debug entry ends the action mode before showing the debug dialog.
			if (BaseActivity.isDebugDialogEnabled(activity)) {
				menu.findItem(R.id.action_more).getSubMenu().add(".").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem itemen) {
						action.finish();
						((BasicSearchActivity)activity).showDebugDialog();
						return false;
					}
				});
			}
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode action) {
			// Ending the action mode in any way clears the selection and the field, so the next
			// selection starts a new mode.
			mGalleryAdapter.removeSelection();
			mSelectionActionMode = null;
		}

		@Override
		public boolean onActionItemClicked(ActionMode action, MenuItem itemen) {
			if (itemen.getItemId() == R.id.action_set_wallpaper) {
				// Only the first selected item is used; the menu enables this action only for
				// exactly one selection.
				if (mGalleryAdapter.getSelectedItemsCount() >= 1)
					_setWallpaper(mGalleryAdapter.getSelectedItems().iterator().next());
				return true;
			}
			else if (itemen.getItemId() == R.id.action_details) {
				if (mGalleryAdapter.getSelectedItemsCount() >= 1) {
					Item selectedItem = mGalleryAdapter.getSelectedItems().iterator().next();

					String details = "";
					// Missing fields stop the details text at the first failing step; the dialog
					// still shows what was collected.
					try {
						Uri uri = selectedItem.result.getImageUri(activity);
						details += "File name: " + DocumentHelper.getContentResolverUriDisplayName(activity, uri);
						details += "\n\nResolution: " + selectedItem.result.getWidth() + "x" + selectedItem.result.getHeight();
						details += "\n\nPath: " + DocumentHelper.getContentResolverUriPath(activity, uri, false);
					}
					catch (IOException e) {
						e.printStackTrace();
					}
					DialogInfo.show(activity, "File details", details, activity.getString(R.string.t_Close), null);
				}
				return true;
			}
			else if (itemen.getItemId() == R.id.action_delete) {
				DialogConfirm.show(activity, "Confirm delete", "Are you sure you want to delete the selected photos", new LIS.OnFinishedListener() {
					@Override
					public void onFinished(boolean success) {
						if (!success)
							return;

						// Remote results are skipped; media results are removed through the media
						// provider, other local files deleted directly, and the first failed file
						// delete stops the loop.
						for (Item deleteItem : mGalleryAdapter.getSelectedItems()) {
							if (!deleteItem.result.isLocal())
								continue;

							try {
								boolean deleted;
								if (deleteItem.result instanceof MediaQueryPagedImageSearch.MediaQueryResult) {
									removeFromMediaProvider(deleteItem);
								}
								else {
									File file = deleteItem.result.getImageFile(activity);
									if (!file.exists())
										continue;
									deleted = file.delete();
									if (!deleted) {
										((BasicSearchActivity) activity).showMessage("Could not delete " + file);
										break; // error
									}
									else {
										// Forces the search to restart so the deleted image leaves
										// the gallery.
										BasicSearchFragment.this.refresh(true); // also removes the view
									}
								}
							}
							catch (Throwable e) {
								D.e("ERROR e=" + e);
								e.printStackTrace();
								((BasicSearchActivity) activity).showMessage("Error: " + e.getMessage());
							}
						}

						mSelectionActionMode.finish();
					}
				});
				return true;
			}
			else {
				return false;
			}
		}

		private void removeFromMediaProvider(Item deleteItem) {
			if (deleteItem.result instanceof MediaQueryPagedImageSearch.MediaQueryResult) {
				MediaQueryPagedImageSearch.MediaQueryResult mediaQueryResult = (MediaQueryPagedImageSearch.MediaQueryResult) deleteItem.result;
				// Deletion runs through AH and the gallery refreshes only when it reports success.
				AH.deleteFromMediaProvider(activity, mediaQueryResult.uri.get(), new AH.DeleteFromMediaProviderListener() {
					@Override
					public void onFinish(boolean success) {
						if (success)
							refresh(true);
					}
				});
			}
		}


		@Override
		public boolean onPrepareActionMode(ActionMode action, Menu menu) {
			// Wallpaper needs exactly one selection and delete needs the media query provider.
			menu.findItem(R.id.action_set_wallpaper).setEnabled(mGalleryAdapter.getSelectedItemsCount() == 1);
			menu.findItem(R.id.action_delete).setEnabled(mSearchProvider instanceof MediaQueryPagedImageSearch);
			return false;
		}
	}

	protected SelectionActionMode getNewSelectionActionMode() {
		return new SelectionActionMode();
	}

	protected void _updateGallerySelectionActionMode() {
		if (mGallery == null)
			return;

		// With a selection the mode is started or retitled with the count; with none an existing
		// mode is finished, which clears the state in onDestroyActionMode.
		boolean hasSelected = mGalleryAdapter.getSelectedItemsCount() >= 1;
		if (hasSelected) {
			if (mSelectionActionMode == null) {
				// The action mode starts on the first selection. Later changes update its
				// title and menu.
				mSelectionActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(getNewSelectionActionMode());
			}
			String title = AH.string(activity, R.string.t_n_selected, mGalleryAdapter.getSelectedItemsCount());
			mSelectionActionMode.setTitle(title);
			mSelectionActionMode.invalidate();
		}
		else if (!hasSelected && mSelectionActionMode != null) {
			mSelectionActionMode.finish();
		}
	}

	/**
	 * Fits as many columns as possible into the width: with a 1080 px gallery, an ideal 324 px
	 * thumb and 4 px padding (8 px per thumb) there are 1088 / 332 = 3 columns, each ceil(1088 /
	 * 3) = 363 px, and the thumb size set is 371x371.
	 */
	protected void _updateGalleryThumbSize(int widthInPx) {
		int thumbIdealWidthInPx = DIM.px(getActivity(), activity.getIntent().getIntExtra("thumbWidthDp", 0));
		Size size = AH.getDeviceSize(activity);
		int galleryWidth = widthInPx < 0 ? size.width : widthInPx;

		float thumbIdealWidth = Math.min(size.width, size.height) * THUMB_IDEAL_WIDTH_RATIO;
		// A positive "thumbWidthDp" extra replaces the ideal width and later the computed thumb
		// width.
		if (thumbIdealWidthInPx > 0)
			thumbIdealWidth = thumbIdealWidthInPx;

		// try to use as much as possible the device width
		// based on: 2 * padding + thumbWidth = width / lines
		int rightThumbBottomPadding = 2 * mGalleryAdapter.getThumbPadding();

		float galleryWidthOnePadding = galleryWidth + rightThumbBottomPadding;
		int lines = (int) (galleryWidthOnePadding / (thumbIdealWidth + rightThumbBottomPadding));

		double thumbSquareWidth = Math.ceil(galleryWidthOnePadding / lines);

		double thumbWidthWithSquarePadding = thumbSquareWidth - rightThumbBottomPadding;

		mGallery.setNumColumns(lines);

		int thumbWidth;
		if (thumbIdealWidthInPx == 0)
			thumbWidth = (int) thumbWidthWithSquarePadding + rightThumbBottomPadding;
		else
			thumbWidth = thumbIdealWidthInPx;

		int thumbIdealWidthWithOnePadding = thumbWidth + rightThumbBottomPadding;
		// Setting the thumb size also releases thumb tasks waiting in their sleep loop.
		mGalleryAdapter.setThumbSize(new Size(thumbIdealWidthWithOnePadding, thumbIdealWidthWithOnePadding));
	}

	protected void _setWallpaper(Item item) {
		Size idealFrame = AH.getDeviceSize(activity);
		// A square frame of the larger screen side, so the fetched image covers the screen in
		// either orientation.
		idealFrame.width = idealFrame.height = Math.max(idealFrame.width, idealFrame.height);
		_openItem(item, idealFrame, new Runnable1<Uri>() {
			@Override
			public void run(Uri fileUri) {
				WallpaperManager wp = WallpaperManager.getInstance(activity);
				try {
					WallpaperHelper.WallpaperSizeInfo wallpaperSizeInfo = WallpaperHelper.getWallpaperIdealSize(getContext());
					// The image is loaded at twice the ideal wallpaper size to keep detail; the
					// loader receives this bound as the target size.
					Size totalSize = new Size(wallpaperSizeInfo.idealWidthMax * 2, wallpaperSizeInfo.idealHeight * 2);
					Bitmap bitmap = SearchHelper.loadLocalImageMemorySafe(activity, fileUri, totalSize);
					D.w("bitmap="+bitmap);

					if (bitmap != null) {
						wp.setBitmap(bitmap);
						// After the wallpaper is set the app goes to the home screen so the result
						// is visible.
						AH.minimizeToDesktop(activity);
					}
					else
						((BasicSearchActivity) activity).showMessage("Error opening image.");
				}
				catch (FileNotFoundException e) {
					((BasicSearchActivity) activity).showMessage("Image not found: " + fileUri);
				}
				catch (Throwable e) {
					((BasicSearchActivity) activity).showMessage("There was an error setting the wallpaper: " + e.getMessage());
					e.printStackTrace();
				}
			}
		});
	}

	protected void _openItem(Item item, Size idealSize, final Runnable1<Uri> action) {
		// Wraps the multi-item version and passes on only the first uri; nothing runs when no uri
		// could be made.
		_openItems(Arrays.asList(item), idealSize, new Runnable1<List<Uri>>() {
			@Override
			public void run(List<Uri> newFileUris) {
				if (newFileUris.size() >= 1)
					action.run(newFileUris.get(0));
			}
		});
	}

	/** @param idealSize thumb size to fetch, or null for the full image
	 *  @param action receives the uris of the items that could be opened */
	protected void _openItems(final List<Item> items, final Size idealSize, final Runnable1<List<Uri>> action) {
		// The first item decides the path: local results are turned into uris at once, skipping
		// those that fail, while remote ones are downloaded first.
		if (items != null && items.size() != 0) {
			if (items.get(0).result.isLocal()) {
				List<Uri> uris = new ArrayList<>(items.size());
				for (Item wp : items) {
					try {
						uris.add(wp.result.getImageUri(activity));
					}
					catch (IOException e) {
						e.printStackTrace(); // skip
					}
				}
				action.run(uris);
			}
			else {
				// download the remote images
				AsyncTask<Void, Void, List<File>> task = new AsyncTask<Void, Void, List<File>>() {
					ProgressDialog dialog;
					// Refers to the AsyncTask itself so the dialog's cancel button can cancel it.
					AsyncTask<Void, Void, List<File>> task = this;
					boolean canceled = false;

					List<Item> failedItems = Collections.synchronizedList(new ArrayList<Item>());

					List<File> chosenFiles = Collections.synchronizedList(new ArrayList<File>(items.size()));


					void _updateDialogMessage() {
						if (items.size() == 1)
							dialog.setMessage("Downloading image...");
						else {
							dialog.setMessage("Downloading images (" + chosenFiles.size() + "/" + items.size() + ")..." +
									(failedItems.size() > 0 ? "\n\nFailed downloading " + failedItems.size() + " file(s)" : ""));
						}
					}

					@Override
					protected List<File> doInBackground(Void... ignore) {
						Thread.currentThread().setName("BasicSearchFragment.ItemsOpenerThread");
						try {
							// Downloads run in parallel, at most as many as the provider allows
							// with 5 as the fallback, each adding its file or recording a failure
							// and publishing progress.
							final ExecutorService executor = Executors.newFixedThreadPool(mSearchProvider.getConcurrentFetchLimit(5));
							for (final Item wp : items) {
								executor.execute(new Runnable() {
									@Override
									public void run() {
										try {
											File toUploadTempFile;
											if (idealSize != null) {
												toUploadTempFile = wp.result.getThumbFile(activity, idealSize, false);
											}
											else
												toUploadTempFile = wp.result.getImageFile(activity);
											if (toUploadTempFile != null)
												chosenFiles.add(toUploadTempFile);
											publishProgress();
										}
										catch (Throwable t) {
											failedItems.add(wp);
											publishProgress();
											t.printStackTrace();
										}
									}
								});
							}
							executor.shutdown();
							// Waits up to 300 s for all downloads before returning the files
							// fetched so far.
							executor.awaitTermination(300, TimeUnit.SECONDS);
							return chosenFiles;

						}
						catch (InterruptedException e) {
							return null;
						}
					}

					@Override
					protected void onPostExecute(List<File> chosenFiles) {
						if (dialog.isShowing())
							dialog.dismiss();
						// Fewer files than items means some downloads failed or returned no file;
						// the user is told how many.
						if (chosenFiles.size() < items.size()) {
							if (items.size() == 1)
								((BasicSearchActivity) activity).showMessage("Image could not be downloaded");
							else
								((BasicSearchActivity) activity).showMessage((items.size() - chosenFiles.size()) + " image(s) could not be downloaded");
						}

						if (canceled)
							return;

						ArrayList<Uri> chosenUris = new ArrayList<>();
						for (File file : chosenFiles) {
							// Each downloaded file is turned into a uri that can be passed to
							// other apps before the action runs.
							Uri chosenFileUri = AH.getIntentFileUri(activity, file);
							chosenUris.add(chosenFileUri);
						}
						action.run(chosenUris);
					}

					@Override
					protected void onPreExecute() {
						dialog = new ProgressDialog(activity);
						_updateDialogMessage();
						dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogEmpty, int which) {
								// The flag also stops the action from running with the partial
								// results.
								canceled = true;
								task.cancel(true);
								dialogEmpty.dismiss();
							}
						});
						dialog.show();
					}

					@Override
					protected void onProgressUpdate(Void... unused) {
						_updateDialogMessage();
					}
				};
				task.execute();
			}
		}
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
		super.onActivityResult(requestCode, resultCode, resultIntent);
		AH.handleOnActivityResultRecoverableSecurityException(activity, requestCode, resultCode);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Refreshes on each start only after consent; otherwise onConsentDialogClosed does it.
		if (app.settHasPPConsent)
			refresh(false);
	}

	@Override
	protected void onInitFinished() {
		super.onInitFinished();
	}

	@Override
	public void onConsentDialogClosed() {
		refresh(false);
	}

	public void appendExceptionInfo(StringBuilder dbg) {
		dbg.append("search=" + (mSearchProvider == null ? "?" : mSearchProvider.getClass().getName()));
	}

	/**
	 * Does nothing for a null, empty or non-directory path, and deletes only the directory's
	 * direct entries.
	 */
	public static void _emptyDir(String dir) {
		if (dir == null || dir.length() == 0)
			return;

		File dirObj = new File(dir);
		if (!dirObj.isDirectory())
			return;

		File[] files = dirObj.listFiles();
		for (File file : files) {
			file.delete();
		}
	}

	/** free as much memory as possible */
	@Override
	public boolean trimMemory(int level) {
		// Returns true when at least one thumb was released.
		if (!isAdded() || isFinishing())
			return false;

		boolean trimmedOne = false;
		for (int i = 0; i < state.galleryList.size(); i++) {
			Item wp = state.galleryList.get(i);
			float viz = _getItemVisibilityDist(i);
			// With a visible range of 100 to 120 (half width 10) loaded thumbs farther than 130
			// are always released, farther than 70 at medium level, farther than 10 at high level,
			// and all at critical level.
			float viewWidth = mGalleryLastVisibleItem - mGalleryFirstVisibleItem;
			if (wp.status == Status.LOADED) {
				if (viz > 2 * MAX_PRELOAD_RANGE + viewWidth / 2f ||
						viz > MAX_PRELOAD_RANGE + viewWidth / 2f && MemoryTrimmer.isLevelMedium(level) ||
						viz > viewWidth / 2f && MemoryTrimmer.isLevelHigh(level) ||
						MemoryTrimmer.isLevelCritical(level)) {
					// Going back to PENDING swaps in the placeholder, which lets the loader fetch
					// the thumb again when it comes back near the view.
					_setItemStatus(wp, Status.PENDING);
					trimmedOne = true;
				}
			}
		}

		return trimmedOne;
	}
}
