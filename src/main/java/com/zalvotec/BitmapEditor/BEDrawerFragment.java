/*
 * Builds the app's navigation drawer. It wires menu entries to selectItem and analytics and shows
 * a rotating "did you know" tip. It toggles the no-ads and donate buttons from billing state,
 * offers reopen buttons for up to four remembered file paths, and shows thumbnails of up to five
 * recent gallery images. onCreateView does the wiring in order: it looks up widgets in
 * fragRootLayout, refreshes the recent and gallery strips through updateDrawer, then registers
 * menu items in _initDrawer. Thumbnails are decoded off the main thread and then attached as view
 * backgrounds; a click closes the drawer and hands the path to the editor fragment.
 */
package com.zalvotec.BitmapEditor;

import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.activity.BaseContentFragment;
import com.solvelin.appsupport.activity.BaseDrawerFragment;
import com.solvelin.appsupport.activity.ContentBaseActivity;
import com.solvelin.appsupport.graphics.Size;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.WH;
import com.solvelin.appsupport.payment.InAppBillingHelper;
import com.solvelin.appsupport.runnables.Runnable1;
import com.zalvotec.BitmapEditor.helpers.DrawerHelper;
import com.zalvotec.BitmapEditor.utils.BEA;
import com.zalvotec.BitmapEditor.utils.LogBitmap;
import com.zalvotec.BitmapEditor.utils.LogBitmapFactory;
import com.zalvotec.debug.D;
import com.zalvotec.debug.DIM;
import com.zalvotec.utils.AsyncFunc;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Navigation drawer with recently opened files, gallery thumbnails and no-ads options.
 */

public class BEDrawerFragment<T extends ContentBaseActivity<?, ?, ?>> extends BaseDrawerFragment<T> {
	/**
	 * Either button may be absent from the layout, so every use checks for null.
	 */
	Button actionDrawerDonate, actionDrawerNoAds;
	protected LinearLayout drawerGallery;
	/**
	 * Set once the gallery query has run, so later updateDrawer calls do not add the same
	 * thumbnails again.
	 */
	boolean galleryInitialised = false;
    /**
     * Reopen buttons currently in the drawer list, kept so updateRecentlyOpened can remove them
     * before rebuilding.
     */
    ArrayList<Button> splashRecent = new ArrayList<>();

    /**
     * At most one of these is set by init, depending on the runtime type of activity.frag; the
     * other stays null.
     */
    BEFragment editorFrag;
    BESearchFragment searchFrag;

	/**
	 * Registers menu items with the base drawer and hooks up the no-ads extension and optimize
	 * controls; onCreateView calls this last, after all lookups.
	 */
	void _initDrawer(View root) {
		listenItem(R.id.action_drawer_browser);
		listenItem(R.id.action_drawer_open);
		listenItem(R.id.action_drawer_just_draw);
		listenItem(R.id.action_drawer_new);
		listenItem(R.id.action_drawer_camera);		
        listenItem(R.id.action_drawer_stickers);
        listenItem(R.id.action_drawer_stickers_collections);
        listenItem(R.id.action_drawer_frames);
		// The wallpaper entry is kept only when the string resource reads exactly "true"; any
		// other value hides it.
		if (getResources().getString(R.string.can_set_wallpaper).equals("true"))
			listenItem(R.id.action_drawer_wallpaper);
		else
			root.findViewById(R.id.action_drawer_wallpaper).setVisibility(View.GONE);
		listenItem(R.id.actionSettings);

		// no-ads button
		Button noads = (Button) fragRootLayout.findViewById(R.id.get_no_ads);
		// The callback receives a flag and shows the get_no_ads button when it is true, hides it
		// otherwise.
		DrawerHelper.initNoAdsExtensionButton(noads, activity, "search", new Runnable1<Boolean>() {
			@Override
			public void run(Boolean param) {
				_toggleNoAdsExtensionButtonAndAds(param);
			}
		});

		// This is the same checkbox as settingsOptimize. Because this runs after onCreateView set
		// its own listener, this listener replaces that one. It stores the value with commit and
		// then reloads settings.
		final CheckBox ch = (CheckBox) fragRootLayout.findViewById(R.id.settings_optimize);
		ch.setChecked(AH.getSettings(activity).getBoolean("sett_optimize", true));
		ch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				SharedPreferences settings = AH.getSettings(activity);
				SharedPreferences.Editor ed = settings.edit();
				ed.putBoolean("sett_optimize", ch.isChecked());
				ed.commit();
				activity.loadSettings();
			}
		});
	}

	/**
	 * Tip texts from a string array resource; didYouKnowPos indexes into it.
	 */
	String[] didYouKnowOptions;
	int didYouKnowPos;
	protected TextView didyouknowContent;
	protected CheckBox settingsOptimize;

	/**
	 * Moves the tip index by dir and wraps at both ends. With 5 tips, 4+1 becomes 0 and 0-1
	 * becomes 4. A dir of 0 just redisplays the current tip. Only a single step wraps correctly,
	 * and the array must hold at least one entry.
	 */
	protected void _incrementDidYouKnowPos(int dir) {
		didYouKnowPos += dir;
		if (didYouKnowPos >= didYouKnowOptions.length)
			didYouKnowPos = 0;
		if (didYouKnowPos < 0)
			didYouKnowPos = didYouKnowOptions.length - 1;
		didyouknowContent.setText(didYouKnowOptions[didYouKnowPos]);
	}

	/**
	 * Shows exactly one of the two buttons when both exist: high shows no-ads and hides donate,
	 * otherwise the reverse.
	 */
	protected void _toggleNoAdsButton(boolean high) {
		if (actionDrawerNoAds != null)
			actionDrawerNoAds.setVisibility(high ? View.VISIBLE : View.GONE);
		if (actionDrawerDonate != null)
		actionDrawerDonate.setVisibility(high ? View.GONE : View.VISIBLE);
	}

	void _toggleNoAdsExtensionButtonAndAds(boolean high) {
		Button noads = (Button) fragRootLayout.findViewById(R.id.get_no_ads);
		noads.setVisibility(high ? View.VISIBLE : View.GONE);
	}

	/**
	 * Builds a price line from the billing helper's no-ads price, or an empty prefix when no price
	 * is known yet.
	 */
	protected void _updateNoAdsButtonText(Button button) {
		if (button != null) {
			String priceStr = InAppBillingHelper.getNoAdsPrice();
			String priceText = priceStr != null ?
					(getString(R.string.no_ads_price_prefix))+" "+priceStr :
					"";

			String noADsTxt = String.format(Locale.ENGLISH, "<i><small><small>%s</small></small></i><br/>%s",
					priceText,
					getString(R.string.no_ads_title));
		}
	}

	/**
	 * Hook for subclasses, called at the start of onCreateView after the base view is created.
	 */
	protected void initSelfAd() {
		// override
	}

	@Override
	public void init() {
		BaseContentFragment frag = activity.frag;
		if (frag instanceof BESearchFragment) searchFrag = (BESearchFragment) frag;
		if (frag instanceof BEFragment) editorFrag = (BEFragment) frag;

		super.init();
	}

	@Override
	protected boolean canOpenDrawerOnAppStart() {
		if (!AH.appStartedStandard(activity))
			return false;
		// opening intent file
		Uri path = AH.getIntentFilePath(activity.getIntent());
		if (path != null)
		{
			return false;
		}
		return super.canOpenDrawerOnAppStart();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Runs first because every later lookup goes through fragRootLayout.
		super.onCreateView(inflater, container, savedInstanceState);

        initSelfAd();

		drawerGallery = (LinearLayout) fragRootLayout.findViewById(R.id.drawer_gallery);

		settingsOptimize = (CheckBox) fragRootLayout.findViewById(R.id.settings_optimize);
		settingsOptimize.setChecked(AH.getSettings(activity).getBoolean("sett_optimize", true));
		settingsOptimize.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
				AH.saveSetting(activity, "sett_optimize", isChecked);
				activity.loadSettings();
			}
		});

		fragRootLayout.findViewById(R.id.action_drawer_open).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				D.w();
				logDrawerSelected("click open");
				selectItem(R.id.action_drawer_open);
			}
		});
		View btDraw = fragRootLayout.findViewById(R.id.action_drawer_just_draw);
		btDraw.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				logDrawerSelected("click just draw");
				selectItem(R.id.action_drawer_just_draw);
			}
		});
		fragRootLayout.findViewById(R.id.action_drawer_wallpaper).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				logDrawerSelected("click wallpaper");
				selectItem(R.id.action_drawer_wallpaper);
			}
		});
		fragRootLayout.findViewById(R.id.action_drawer_new).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				logDrawerSelected("click new image");
				selectItem(R.id.action_drawer_new);
			}
		});
		fragRootLayout.findViewById(R.id.action_drawer_browser).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				logDrawerSelected("click browser");
				selectItem(R.id.action_drawer_browser);
			}
		});
		fragRootLayout.findViewById(R.id.action_drawer_camera).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				logDrawerSelected("click camera");
				selectItem(R.id.action_drawer_camera);
			}
		});
		Button easy = (Button) fragRootLayout.findViewById(R.id.action_drawer_easy_version);
		if (easy != null) {
			easy.setText(Html.fromHtml(String.format(Locale.ENGLISH, getString(R.string.Easy_Version))));
			easy.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					logDrawerSelected("click easy version");
					selectItem(R.id.action_drawer_easy_version);
				}
			});
		}
		actionDrawerDonate = (Button)fragRootLayout.findViewById(R.id.action_drawer_donate);
		if (actionDrawerDonate != null) {
			actionDrawerDonate.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					logDrawerSelected("click donate");
					selectItem(R.id.action_drawer_donate);
				}
			});
		}

		// The label is filled now and again once billing inventory is available. The later call
		// swallows IllegalStateException, which fragment resource lookups throw once the fragment
		// is detached.
		actionDrawerNoAds = (Button) fragRootLayout.findViewById(R.id.action_drawer_no_ads);
		if (actionDrawerNoAds != null) {
			_updateNoAdsButtonText(actionDrawerNoAds);
			InAppBillingHelper.onceInventoryAvailable(new Runnable() {
				@Override
				public void run() {
					try {
						_updateNoAdsButtonText(actionDrawerNoAds);
					} catch (IllegalStateException e) {}
				}
			});
			actionDrawerNoAds.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// selectItem for the no-ads entry runs only through the runnable handed to the
					// purchase flow.
					InAppBillingHelper.launchNoAdsPurchaseFlow(activity, new Runnable() {
						public void run() {
							selectItem(R.id.action_drawer_no_ads);
						}
					});
					logDrawerSelected("click No Ads Extension");
				}
			});
		}
		// A null answer counts as ads allowed, so the no-ads button shows until the callback
		// re-evaluates using the known purchase state.
		Boolean canShowAds = InAppBillingHelper.canShowAds(activity, new Runnable() {
			@Override
			public void run() {
				_toggleNoAdsButton(!InAppBillingHelper.knownPurchasedNoAds());
			}
		});
		_toggleNoAdsButton(canShowAds == null || canShowAds);

		// handle did you know?
		didyouknowContent = (TextView) fragRootLayout.findViewById(R.id.didyouknow_content);
		if (didyouknowContent != null)
		{
			didYouKnowOptions = getResources().getStringArray(R.array.did_you_know_options);
			// Random start in [0, length); the 0-step call below just displays it.
			didYouKnowPos = (int)Math.floor(Math.random() * didYouKnowOptions.length);
			_incrementDidYouKnowPos(0);
			Button didyouknowPrev = (Button) fragRootLayout.findViewById(R.id.didyouknow_prev);
			didyouknowPrev.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					_incrementDidYouKnowPos(-1);
                    logDrawerSelected("didyouknow prev");
				}
			});
			Button didyouknowNext = (Button) fragRootLayout.findViewById(R.id.didyouknow_next);
			didyouknowNext.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					_incrementDidYouKnowPos(1);
                    logDrawerSelected("didyouknow next");
				}
			});
		}
		
		// Fills the recent-files and gallery strips before _initDrawer registers the menu items.
		updateDrawer();

		_initDrawer(fragRootLayout);

		return fragRootLayout;
	}

    @Override
	public void logDrawerSelected(String eventDescription) {
        // Every drawer interaction is reported under the "drawer" category with the given
        // description and a fixed value of 0.1f.
        BEA.sendBehaviorEvent("drawer", eventDescription, 0.1f);
    }

	@Override
	public int getFragmentLayoutId() {
		return R.layout.drawer;
	}

	/**
	 * The gallery is read only after storage permission is granted; if it is denied, nothing is
	 * shown and galleryInitialised stays false, so a later call asks again.
	 */
	protected void updateGallery() {
		activity.runWithPermissions(BaseActivity.Permission.READ_WRITE_EXTERNAL_STORAGE, new BaseActivity.OnPermissionsGrantedListener() {
			@Override
			public void onPermissionsGranted(boolean granted, int[] requestResults) {
				if (granted)
					updateGallerySync();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();

		// Re-evaluated on every resume, so the button state follows purchase changes made while
		// paused.
		boolean noAds = !InAppBillingHelper.knownPurchasedNoAds();
		_toggleNoAdsButton(noAds);

		if (searchFrag != null) searchFrag.toggleLoader(false);
	}

	/**
	 * Runs once per fragment instance. It queries MediaStore newest-first, dispatches up to five
	 * thumbnail loads, and hides the strip when none qualified.
	 */
	@TargetApi(16)
	protected void updateGallerySync() {
		drawerGallery.setVisibility(View.VISIBLE);
		if (galleryInitialised == false) {
			// Set before the query, so even a query with no usable images is not repeated.
			galleryInitialised = true;
			// show thumbnails of the latest gallery images
			int maxWidth = DIM.px(activity, 60);
			int maxHeight = DIM.px(activity, 50);
			int numImages = 0;
			String selection = null;
            // On API 16 and later, only images at least as wide and as tall as the device are
            // listed. On a 1080x1920 device, a 1920x1080 photo is skipped because its height is
            // below 1920.
            if (Build.VERSION.SDK_INT >= 16) {
                Size device = AH.getDeviceSize(activity);
                selection = MediaStore.Images.Media.WIDTH + ">=" + device.width + " and " + MediaStore.Images.Media.HEIGHT + ">=" + device.height;
            }
			Cursor c = activity.getContentResolver().query(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_TAKEN},
					selection,
					null,
					MediaStore.Images.Media.DATE_TAKEN + " desc"
			);
			if (c != null && c.moveToFirst())
				do {
					String imagePath = c.getString(c.getColumnIndex(MediaStore.Images.Media.DATA));
					if (imagePath != null) {
						File imageFile = new File(imagePath);
						// Rows whose file is gone or not a native image format are skipped and do
						// not count toward the five.
						if (imageFile.isFile() && imageFile.exists() && F.isNativeImageFormat(imageFile.getName())) {
							String imageFilename = imageFile.getName();
							asyncLoadGalleryThumb(imageFile.getAbsolutePath(), imageFilename, maxWidth, maxHeight);
							numImages++;
							// numImages counts dispatched loads, not finished ones, so the strip
							// can stay visible even if a decode later fails.
							if (numImages >= 5) break;
						}
					}
				} while (c.moveToNext());

			if (c != null)
				c.close();

			// Only possible when no row passed the checks, since each counted row has already
			// started a load.
			if (numImages == 0) {
				drawerGallery.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Decodes on a background thread and builds the button on the main thread. The ints travel as
	 * boxed Integers in the Object array and are unboxed in onPostExecute.
	 */
	protected void asyncLoadGalleryThumb(final String filepath, final String filename, final int maxWidth, final int maxHeight) {
		new AsyncTask<Object, Void, Object[]>() {
			@Override
			protected Object[] doInBackground(Object... params) {
				// The decode target is a fixed 100x100; maxWidth and maxHeight only size the
				// button later.
				Object[] response = new Object[]{
						loadBitmapScaled((String) params[0], 100, 100, "gallery"), // LogBitmap bitmap
						params[0], // String filepath
						params[1], // String filename
						params[2], // int maxWidth
						params[3], // int maxHeight
				};

				return response;
			}

			@Override
			protected void onPostExecute(Object[] data) {
				loadGalleryThumb(
						(LogBitmap) data[0],
						(String) data[1],
						(String) data[2],
						(Integer) data[3],
						(Integer) data[4]
				);
			}
		}.execute(filepath, filename, maxWidth, maxHeight);
	}

	/**
	 * Two-pass decode. The first pass reads only the image bounds. The sample size is then the
	 * smaller of the width and height ratios, rounded down. For a 4000x3000 file at 100x100,
	 * min(40, 30) gives 30. Images smaller than the target give 0, which BitmapFactory treats as
	 * 1. Any Throwable, including out-of-memory errors, goes to the content fragment's error
	 * handler, and null is returned.
	 */
	LogBitmap loadBitmapScaled(String filepath, int w, int h, String reason) {
		LogBitmap bitmap = null;
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
			opts.inJustDecodeBounds = true;
			LogBitmapFactory.decodeFile(filepath, opts);
			opts.inSampleSize = (int) Math.floor(Math.min(
					(float) opts.outWidth / w,
					(float) opts.outHeight / h
			));
			opts.inJustDecodeBounds = false;
			bitmap = LogBitmapFactory.decodeFile(filepath, opts);
		}
		catch (Throwable e) {
			activity.frag.handleProcessError(e);
		}
		return bitmap;
	}
	void loadGalleryThumb(LogBitmap bitmap, String filepath, String filename, int maxWidth, int maxHeight) {
		// The async decode can finish after the fragment was detached; adding a view then would
		// touch a dead layout.
		if (isAdded() == false || activity == null) {
			return;
		}
		Button bt = new Button(activity);
		WH.setBackground(bt, new BitmapDrawable(getResources(), LogBitmap.getBitmap(bitmap, "Fg")));
		// The tag carries the file path so the shared click handler can read it from the clicked
		// view.
		bt.setTag(filepath);
		drawerGallery.addView(bt);

		AH.setWHinPx(bt, maxWidth, maxHeight);
		bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeDrawer();

				((BEFragment)activity.frag).importImage((String) v.getTag(), true);

				// The logged position is the thumbnail's index among the gallery strip's children.
				int pos = ((ViewGroup)v.getParent()).indexOfChild(v);
				logDrawerSelected("click gallery item "+pos);
			}
		});
	}

	/**
	 * Adds a button to the drawer for each recently opened file that still exists
	 */
    protected void updateRecentlyOpened() {
		// Rebuilds the reopen buttons from the settings keys sett_last_opened_1 to
		// sett_last_opened_4, in that order.
		LinearLayout content;
        content = (LinearLayout) fragRootLayout.findViewById(R.id.action_drawer_list);
        if (content != null && content != null) {
			// Previous buttons are removed first, so repeated calls do not stack duplicates.
			for (Button each : splashRecent)
			content.removeView(each);
			splashRecent.clear();

			final int maxWidth = DIM.px(activity, 60);
			final int maxHeight = DIM.px(activity, 50);

			// read latest document paths'
			String[] openedPaths = new String[]{"","","",""};
            SharedPreferences settings = AH.getSettings(activity);
			for (int i = 0; i < openedPaths.length; i++)
                openedPaths[i] = settings.getString("sett_last_opened_" + (i+1), "");

			// produce widgets with contents from these paths
			for (int i = 0; i < openedPaths.length; i++)
			{
				// Missing keys read as empty strings and are skipped, as are paths whose file no
				// longer exists.
				final String filepath = openedPaths[i];
				// must not be empty !
				if (filepath.length() > 0)
					if ((new File(filepath)).exists())
					{
						// exists -> make a widget (button), set onclick to open file
						final Button bt = new Button(activity);
						// The gray background and "reopen" text stay when the file is not a native
						// image format or its thumbnail fails to decode.
						bt.setBackgroundColor(0xFF888888);
						String extractedFn = F.extractFilename(filepath);
						bt.setText(getString(R.string.reopen)+" "+extractedFn);
						// add background asynchronously
						if (F.isNativeImageFormat(extractedFn))
                        {
							// The decode runs in pre. post replaces the text with the thumbnail
							// only when a bitmap came back, so a failed decode leaves the text
							// label.
							AsyncFunc pre = new AsyncFunc() {
								public Object[] run(Object[] input) {
									LogBitmap bmp = loadBitmapScaled(filepath, maxWidth, maxHeight, "recent");
									return new Object[]{bmp};
								}
							};
							AsyncFunc post = new AsyncFunc() {
								public Object[] run(Object[] input) {
									LogBitmap bmp = (LogBitmap) input[0];
									if (bmp != null) {
                                        bt.setBackgroundDrawable( new BitmapDrawable(ct.getResources(), LogBitmap.getBitmap(bmp, "Fr")) );
										bt.setText("");
									}
									return null;
								}
							};
							AsyncFunc.runThread(
									new Object[]{bt},
									pre, post
							);
                        }
						bt.setOnClickListener(new View.OnClickListener()
						{
							public void onClick(View v)
							{
								// open selected document
								closeDrawer();
								((BEFragment)activity.frag).importImage(filepath, true);

								// The parent check guards against a button that
								// updateRecentlyOpened has already removed from the list.
								if (v.getParent() != null) {
									int pos = ((ViewGroup) v.getParent()).indexOfChild(v);
									logDrawerSelected("click gallery item "+pos);
								}
							}
						});

						content.addView(bt);

						splashRecent.add(bt);
						AH.setWHinPx(bt, maxWidth, maxHeight);
					}
			}
		}
	}

    /**
     * Recent files are refreshed on every call. The gallery is only attempted when the layout has
     * a gallery container, and it fills only once.
     */
    public void updateDrawer() {
        updateRecentlyOpened();
		if (drawerGallery != null) {
			updateGallery();
		}
    }
}
