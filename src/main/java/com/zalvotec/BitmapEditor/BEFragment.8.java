package com.zalvotec.BitmapEditor;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import com.solvelin.appsupport.activity.ContentBaseActivity;
import com.solvelin.appsupport.activity.TabbedBaseContentFragment;
import com.solvelin.appsupport.activity.TabbedContentBaseActivity;
import com.solvelin.appsupport.adapter.tab.ActionBarTabsAdapter;
import com.solvelin.appsupport.adapter.tab.TabsAdapter;
import com.solvelin.appsupport.components.TabsView;
import com.solvelin.appsupport.graphics.Size;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.runnables.Action1;
import com.zalvotec.BitmapEditor.commands.AbstractCommand;
import com.zalvotec.BitmapEditor.commands.AutocropCommand;
import com.zalvotec.BitmapEditor.commands.ColorsCommand;
import com.zalvotec.BitmapEditor.commands.CropCommand;
import com.zalvotec.BitmapEditor.commands.DrawPathCommand;
import com.zalvotec.BitmapEditor.commands.DrawTextCommand;
import com.zalvotec.BitmapEditor.commands.FillCommand;
import com.zalvotec.BitmapEditor.commands.FiltersCommand;
import com.zalvotec.BitmapEditor.commands.FlipCommand;
import com.zalvotec.BitmapEditor.commands.FramesCommand;
import com.zalvotec.BitmapEditor.commands.LayerPropertiesCommand;
import com.zalvotec.BitmapEditor.commands.MergeCommand;
import com.zalvotec.BitmapEditor.commands.ResizeCommand;
import com.zalvotec.BitmapEditor.commands.RotateCommand;
import com.zalvotec.BitmapEditor.commands.SelectionSeparateCommand;
import com.zalvotec.BitmapEditor.commands.ShapeCommand;
import com.zalvotec.BitmapEditor.commands.StickersCommand;
import com.zalvotec.BitmapEditor.commands.TransformCommand;
import com.zalvotec.BitmapEditor.utils.BEA;
import com.zalvotec.BitmapEditor.utils.ErrorDescriptor;
import com.zalvotec.BitmapEditor.utils.LogBitmap;
import com.zalvotec.BitmapEditor.widgets.CategoryFSPagerAdapter;
import com.zalvotec.BitmapEditor.widgets.CategoryFragment;
import com.zalvotec.classes.java.awt.image.BufferedImage;
import com.zalvotec.debug.D;
import com.zalvotec.helpers.Num;
import com.zalvotec.helpers.Str;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class BEFragment extends TabbedBaseContentFragment<BEDocument, BEApplication, BEActivity<BEFragment, BEDrawerFragment<ContentBaseActivity<?, ?, ?, ?>>, BEState>>
		implements SeekBar.OnSeekBarChangeListener
{
	/**
	 * Number of extra filter categories placed before the standard ones; set by
	 * getFilterCategories.
	 */
	protected int filterCategoriesStartId;

	public static String packagePrefix = "com.zalvotec.BitmapEditor.";

	CategoryFSPagerAdapter categoryFSPagerAdapter;

	public ViewPager effectsListPager;

	public ArrayList<FontInfo> fontInfos = new ArrayList<FontInfo>();

	protected View effects_options;

	public View no_tool_options;

	public enum ToolType {
		LayerProperties, Align, Zoom, Flip,

		Effects, Frames, Stickers, Crop,
		Pencil, Eraser, FillArea, EraseArea,

		Shapes, Text,
		Select,
		Actions, Browser,
		Transform,
		Rotate, Resize;
	}

	public ToolType curAType = null;

	/**
	 * Volatile because it is read from threads other than the one that sets it.
	 */
	protected volatile boolean isInLongProgress;
	protected ProgressManager progressManager;

	public List<Integer> __lastOnTrimMemoryLevels = new ArrayList();
	/**
	 * -1 means no low-memory callback has been recorded yet.
	 */
	public long __lastOnLowMemoryTime = -1;
	public long __lastMemoryTrimmed = -1;
	public long __memoryTrims = 0;

	public View findViewById(int id) {
		return fragRootLayout.findViewById(id);
	}

	protected View getBottomBar() {
		return isEffectsBarAlwaysVisible() ? effects_options : no_tool_options;
	}

	void drawLine(SerializablePath p, int line0, int line1, int col, boolean swap) {
		// force a 1px line when both ends are equal
		if (line0 == line1) {
			line1 = line0 + 1;
		}
		if (!swap) {
			p.moveTo(line0, col);
			p.lineTo(line1, col);
		} else {
			p.moveTo(col, line0);
			p.lineTo(col, line1);
		}
	}

	int getPixel(BufferedImage bmp, int i, int oth, boolean isInvertCol) {
		if (isInvertCol)
			return bmp.getPixel(oth, i);
		else
			return bmp.getPixel(i, oth);
	}

	// scans one edge line for the first opaque black pixel and returns its distance from the scan start, minus one
	int getPadInfo(BufferedImage bmp, boolean atFarEdge, boolean isInvertCol, boolean isInvertRow) {
		int iStart, iEnd;
		int othIdx;
		if (isInvertCol) {
			iEnd = bmp.getHeight() - 1;
		} else {
			iEnd = bmp.getWidth() - 1;
		}
		iStart = 0;
		// The far edge is the last row, or the last column when isInvertCol; otherwise the first
		// one is scanned.
		if (atFarEdge) {
			int w, h;
			if (isInvertCol) {
				h = bmp.getWidth();
				othIdx = h - 1;
			} else {
				w = bmp.getHeight();
				othIdx = w - 1;
			}
		} else {
			othIdx = 0;
		}
		int black = 0xFF000000;
		if (!isInvertRow) {
			for (int i = iStart; i <= iEnd; i++) {
				int c = getPixel(bmp, i, othIdx, isInvertCol);
				if (c == black) {
					return i - iStart - 1;
				}
			}
		} else {
			// isInvertRow scans from the end, so the distance is measured from the far end of the
			// line.
			for (int i = iEnd; i >= iStart; i--) {
				int c = getPixel(bmp, i, othIdx, isInvertCol);
				if (c == black) {
					return iEnd - i - 1;
				}
			}
		}
		return 0;
	}

	/**
	 * Still exits during a long operation; that case is only reported as a debug event. The
	 * exiting flag is set before finish().
	 */
	public void exit() {
		D.w();
		if (isInLongProgress) {
			BEA.sendDebugEvent("BEFragment.exit() during long progress",
					"progressManager=" + progressManager + ", trace=" + ErrorDescriptor.getTrace());
		}
		exiting = true;
		activity.finish();
	}

	protected boolean getMoreOptionsVisibility(ToolType t) {
		return true;
	}

	/**
	 * Returns "Unknown" for null or for any tool type not listed.
	 */
	protected String getOptionsTitle(ToolType t) {
		return (t == ToolType.Actions) ? t(R.string.Actions)
				: (t == ToolType.Align) ? t(R.string.Align)
				: (t == ToolType.Browser) ? t(R.string.Open_url)
				: (t == ToolType.Crop) ? t(R.string.Crop)
				: (t == ToolType.Effects) ? getEffectsTitle()
				: (t == ToolType.FillArea) ? t(R.string.Fill_Area)
				: (t == ToolType.EraseArea) ? t(R.string.Erase_Area)
				: (t == ToolType.Flip) ? t(R.string.Flip)
				: (t == ToolType.Frames) ? t(R.string.Frames)
				: (t == ToolType.LayerProperties) ? t(R.string.Layer_properties)
				: (t == ToolType.Pencil) ? t(R.string.Draw)
				: (t == ToolType.Eraser) ? t(R.string.Eraser)
				: (t == ToolType.Resize) ? t(R.string.Resize)
				: (t == ToolType.Rotate) ? t(R.string.Rotate)
				: (t == ToolType.Transform) ? t(R.string.Transform)
				: (t == ToolType.Resize) ? t(R.string.Resize)
				: (t == ToolType.Select) ? t(R.string.Select)
				: (t == ToolType.Shapes) ? t(R.string.Shapes)
				: (t == ToolType.Stickers) ? t(R.string.Stickers)
				: (t == ToolType.Text) ? t(R.string.Text)
				: (t == ToolType.Zoom) ? t(R.string.Zoom)
				: "Unknown";
	}

	protected String getEffectsTitle() {
		return t(R.string.Effects);
	}

	/**
	 * Square layer thumbnail of 68dp on each side, converted to pixels for the current display.
	 */
	public Size getLayerThumbSize() {
		return new Size(AH.pxFromDp(activity, 68), AH.pxFromDp(activity, 68));
	}

	/**
	 * The smaller ratio keeps the whole image inside the target: 400x200 into 200x200 gives
	 * min(0.5, 1.0) = 0.5. A zero w or h yields a float infinity rather than an exception.
	 */
	public float fitZoom(int w, int h, int newW, int newH) {
		float zW = (float) newW / w;
		float zH = (float) newH / h;
		return Math.min(zW, zH);
	}

	public int filterR(String whichEffect) {
		// Lowercasing with Locale.US keeps resource names independent of the device locale, such
		// as Turkish dotted and dotless i. "Blur" becomes "effect_blur_128".
		String name = "effect_" + whichEffect.toLowerCase(Locale.US) + "_128";
		int id = app.getDrawableId(name);
		return id;
	}

	/**
	 * Each command expects its arguments at fixed positions in argvData, and the casts must match
	 * the serialized types. Any throwable here, including a bad cast or a short array, is reported
	 * and gives null, so callers must handle a null command. readLayers runs outside the try, so
	 * its failures are not caught here.
	 */
	protected AbstractCommand getCommandByName(String name, String layerData, byte[][] argvData) {
		D.w("name=" + name);
		List<Integer> layers = readLayers(layerData);

		AbstractCommand cm = null;
		try {
			if (name.equals("autocrop")) {
				cm = new AutocropCommand(getCurTab());
			} else if (name.equals("merge")) {
				cm = new MergeCommand(getCurTab(), layers);
			} else if (name.equals("colors")) {
				Float hue = (Float) unser(argvData[0]);
				Float saturation = (Float) unser(argvData[1]);
				Float brightness = (Float) unser(argvData[2]);
				cm = new ColorsCommand(getCurTab(), hue, saturation, brightness);
			} else if (name.equals("crop")) {
				Rect cropToSize = bytesToRect(argvData[0]);
				Boolean onlyDeleteRest = (Boolean) unser(argvData[1]);
				cm = new CropCommand(getCurTab(), cropToSize, onlyDeleteRest);
			} else if (name.equals("pencil")) {
				ArrayList<SerializablePath> paints = (ArrayList<SerializablePath>) unser(argvData[0]);
				cm = new DrawPathCommand(getCurTab(), paints);
			} else if (name.equals("text")) {
				cm = new DrawTextCommand(getCurTab(), bytesToRect(argvData[0]), (String) unser(argvData[1]),
						(String) unser(argvData[2]), (Integer) unser(argvData[3]), (Float) unser(argvData[4]),
						(Boolean) unser(argvData[5]), (Boolean) unser(argvData[6]), (Boolean) unser(argvData[7]),
						(Boolean) unser(argvData[8]), (Integer) unser(argvData[9]), (Boolean) unser(argvData[10]),
						(Float) unser(argvData[11]), (Boolean) unser(argvData[12]), (Float) unser(argvData[13]),
						(Float) unser(argvData[14]), (Float) unser(argvData[15]), (Integer) unser(argvData[16])
				);

			} else if (name.equals("fill")) {
				Integer startX = (Integer) unser(argvData[0]);
				Integer startY = (Integer) unser(argvData[1]);
				Integer color = (Integer) unser(argvData[2]);
				Float tolerance = (Float) unser(argvData[3]);
				Boolean isEraser = (Boolean) unser(argvData[4]);
				cm = new FillCommand(getCurTab(), layers, startX, startY, color, tolerance, isEraser);
			} else if (name.equals("flip")) {
				Integer axis = (Integer) unser(argvData[0]);
				cm = new FlipCommand(getCurTab(), axis);
			} else if (name.equals("layer_properties")) {
				Integer layer_to = (Integer) unser(argvData[0]);
				Integer layer_from = (Integer) unser(argvData[1]);
				Float alpha = (Float) unser(argvData[2]);
				Integer blend_mode = (Integer) unser(argvData[3]);
				cm = new LayerPropertiesCommand(getCurTab(), layer_to, layer_from, alpha, blend_mode);
			} else if (name.equals("resize")) {
				Rect targetSize = bytesToRect(argvData[0]);
				Boolean nullSize = (Boolean) unser(argvData[1]);
				cm = new ResizeCommand(getCurTab(), targetSize, nullSize);
			} else if (name.equals("rotate")) {
				Rect cropToSize = bytesToRect(argvData[0]);
				Float degrees = (Float) unser(argvData[1]);
				cm = new RotateCommand(getCurTab(), cropToSize, degrees);
			} else if (name.equals("transform")) {
				float[] points = (float[]) unser(argvData[0]);
				// The whole point array becomes the single element of the argument array.
				cm = new TransformCommand(getCurTab(), new Object[] { points });
			} else if (name.equals("separate")) {
				Rect r = bytesToRect(argvData[0]);
				Boolean isCopy = (Boolean) unser(argvData[1]);
				Boolean useAltApi = (Boolean) unser(argvData[2]);

				cm = new SelectionSeparateCommand(getCurTab(), r, isCopy, useAltApi);
			} else if (name.equals("shape")) {
				Rect cropToSize = bytesToRect(argvData[0]);
				String shapeName = (String) unser(argvData[1]);
				Integer size = (Integer) unser(argvData[2]);
				Integer color = (Integer) unser(argvData[3]);
				Integer fillColor = (Integer) unser(argvData[4]);
				Boolean antialias = (Boolean) unser(argvData[5]);
				Integer alpha = (Integer) unser(argvData[6]);
				cm = new ShapeCommand(getCurTab(), cropToSize, shapeName, size, color, fillColor, antialias, alpha);
			} else if (name.equals("frame")) {
				String frameName = (String) unser(argvData[0]);
				cm = new FramesCommand(getCurTab(), frameName);
			} else if (name.equals("sticker")) {
				String stickerName = (String) unser(argvData[0]);
				RectF rect = bytesToRectF(argvData[1]);
				cm = new StickersCommand(getCurTab(), stickerName, rect);
			} else {
				// Any unrecognised name is treated as a filter and gets every argument
				// deserialized in order.
				Object[] argv;

				// default: every argument is deserialized as is
				argv = new Object[argvData.length];
				for (int i = 0; i < argvData.length; i++) {
					argv[i] = unser(argvData[i]);
				}

				cm = new FiltersCommand(getCurTab(), argv);
			}
		} catch (Throwable e) {
			msg("ERROR reading command " + name + ": " + e.getMessage());
			cm = null;
			handleProcessError(e);
		}

		return cm;
	}

	protected abstract Class<?> getSearchActivityClass();

	/**
	 * Throws unless a subclass overrides it.
	 */
	protected String getSplashAdCode() {
		throw new Error("Splash ad code method should be overridden");
	}

	/**
	 * Returns the first match, or -1 when no font has that name.
	 */
	public int getFontIndex(String fontName) {
		for (int i = 0; i < fontInfos.size(); i++) {
			FontInfo fi = fontInfos.get(i);
			if (fi.name.equals(fontName)) {
				return i;

			}
		}
		return -1;
	}

	public boolean fragNotInitialisedOrNoNewActionAllowed() {
		return !initialised || noNewActionAllowed();
	}

	@Override
	public int getFragmentLayoutId() {
		return R.layout.main_frag;
	}

	protected LinearLayout.LayoutParams getEffectsPresetsContainerLayoutParams() {
		return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				AH.px(activity, getThumbHeightDp()));
	}

	ApplicationInfo getApplicationInfo() {
		return activity.getApplicationInfo();
	}

	AssetManager getAssets() {
		return activity.getAssets();
	}

	/**
	 * Returns null when the fragment is not attached to an activity.
	 */
	Intent getIntent() {
		return activity != null ? activity.getIntent() : null;
	}

	PackageManager getPackageManager() {
		return activity.getPackageManager();
	}

	public SharedPreferences getSettings() {
		return activity.getSettings();
	}

	protected int selected_filter_cat = 0;

	@Override
	protected BEDocument getNewTab(TabbedBaseContentFragment<BEDocument, BEApplication, BEActivity<BEFragment, BEDrawerFragment<ContentBaseActivity<?, ?, ?, ?>>, BEState>> a,
			String name) {
		// The requested name and fragment are ignored; every new tab starts with no name.
		return new BEDocument(ct, (String) null, this);
	}

	@Override
	protected TabsAdapter<BEDocument> getNewTabAdapter() {
		return new ActionBarTabsAdapter<BEDocument>(tabs, tabsHaveIcons, (TabbedContentBaseActivity) activity, actionBar,
				new Action1<Integer>() {
					@Override
					public void call(Integer cur_idx) {
						selectDocument(tabs.get(cur_idx));
					}
				}, null) {
			// Left empty so selecting a tab does not change the title.
			@Override
			protected void setStandardTitle(String name) {
				// no title is set
			}
		};
	}

	@Override
	public String getNewTabName() {
		return super.getNewTabName();
	}

	protected CategoryFragment getCategoryFragment(int idx) {
		return (CategoryFragment) categoryFSPagerAdapter.getItem(filterCategoriesStartId + idx);
	}

	protected TabsView<?> getCurrentPagerEffectsList() {
		int selCatId = effectsListPager.getCurrentItem();
		D.w("selCatId=" + selCatId);
		TabsView<?> effects_list = getPagerEffectsListFromDisplayCatId(selCatId);
		return effects_list;
	}

	/**
	 * Throws an Error rather than returning null when the fragment or its effects list is not
	 * created yet.
	 */
	protected TabsView<?> getPagerEffectsList(int catId) {
		CategoryFragment cf = getCategoryFragment(catId);
		if (cf == null)
			throw new Error("invalid state cf=" + cf + " for catId=" + catId);
		if (cf.effects_list == null)
			throw new Error("invalid state cf.effects_list=" + cf.effects_list + " for catId=" + catId + "("
					+ (filterCategoriesStartId + catId) + "), cf=" + cf);
		return cf.effects_list;
	}

	/**
	 * Converts a pager position to a category index; getCategoryFragment adds the offset back, so
	 * the pager item at selCatId is the one fetched.
	 */
	protected TabsView<?> getPagerEffectsListFromDisplayCatId(int selCatId) {
		return getPagerEffectsList(selCatId - filterCategoriesStartId);
	}

	public Filter.FilterCategory[] getExtraFilterCategories() {
		return new Filter.FilterCategory[0];
	}

	// extra categories come first, followed by the standard ones
	public Filter.FilterCategory[] getFilterCategories() {
		Filter.FilterCategory[] categories = Filter.getCategories(activity);
		Filter.FilterCategory[] extraCategories = getExtraFilterCategories();
		filterCategoriesStartId = extraCategories.length;
		Filter.FilterCategory[] allCategories = new Filter.FilterCategory[categories.length + filterCategoriesStartId];
		for (int i = 0; i < extraCategories.length; i++) {
			allCategories[i] = extraCategories[i];
		}
		for (int i = 0; i < categories.length; i++) {
			allCategories[filterCategoriesStartId + i] = categories[i];
		}
		return allCategories;
	}

	protected int getFilterCategoriesStartId() {
		return filterCategoriesStartId;
	}

	/**
	 * Falls back to 20 when the setting is not a number; a null setting also throws
	 * NumberFormatException and falls back. Zero or negative values are returned as they are.
	 */
	public int getMaxHistoryEntries() {
		int max;
		try {
			max = Integer.parseInt(app.settHistoryEntries);
		} catch (NumberFormatException e) {
			max = 20;
		}
		return max;
	}

	/**
	 * Category indices are relative to the standard categories, so extra ones are negative. With 2
	 * extra and 5 standard categories (top = 7), index 4 gives (4 + 2 + 1) % 7 = 0 and returns -2,
	 * wrapping to the first extra category.
	 */
	protected int getNextCategoryIndex() {
		int top = filterCategoriesStartId + Filter.getCategories(activity).length;
		int ind = ((selected_filter_cat + filterCategoriesStartId) + 1) % top;
		return ind - filterCategoriesStartId;
	}

	/**
	 * Each diagnostic section has its own try, so a failing section only appends a short marker
	 * and the rest still run. If building fails as a whole, the partial text is returned.
	 */
	protected String getExceptionInfo(Throwable e, String info, boolean isAlive) {
		StringBuilder sb = new StringBuilder();
		String res;
		try {
			sb.append("[BEFrag]");

			sb.append(" tool=");
			if (!hasCurTab() || ((BEDocument) getCurTab()).currentTool == null)
				sb.append('-');
			else {
				sb.append(
						ErrorDescriptor.unprefix(((BEDocument) getCurTab()).currentTool.getClass().getName(), packagePrefix));
				String info2 = ((BEDocument) getCurTab()).currentTool.getDebugInfo();
				if (info2 != null)
					sb.append(":" + info2);
			}
			sb.append(", getCurTab()=" + String.valueOf(getCurTab()));
			sb.append(", curAType=" + curAType);

			if (info != null)
				sb.append(", extra=" + info);

			try {
				sb.append(", docs=(" + _getDocsMemoryInfo() + ")");
			} catch (Throwable e2) {
				ErrorDescriptor.appendShortError(sb, "##docs:", e2);
			}

			if (e != null) {
				String msg = e.getMessage();

				try {
					if (e instanceof NullPointerException) {
						sb.append(", curTab.recycleTrace=("
								+ (getCurTab() != null ? ((BEDocument) getCurTab()).__recycleTrace : "?") + ")");
					}
				} catch (Throwable e2) {
					ErrorDescriptor.appendShortError(sb, "##rec:", e2);
				}

				try {
					// Memory details are only gathered for out-of-memory errors or VM-limit
					// messages. Times are nanoTime differences converted to seconds, and -1 means
					// the event never happened.
					if (e instanceof OutOfMemoryError || (msg != null && msg.contains("exceeds the VM limit"))) {
						ActivityManager am2 = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));

						sb.append(", mem=" + AH.getFreeMemoryInfo() + ";" + am2.getMemoryClass());
						sb.append(", trimMem=" + (__lastOnTrimMemoryLevels.size() > 0 ? //
								Str.join(",", __lastOnTrimMemoryLevels) : "-"));
						sb.append(", lowMem=" + (__lastOnLowMemoryTime != -1 ? //
								(Num.round((System.nanoTime() - __lastOnLowMemoryTime) / 1E9f, 2) + "s") : "-"));
						sb.append(", trims=" + __memoryTrims + "/" + (__lastMemoryTrimmed != -1 ? //
								(Num.round((System.nanoTime() - __lastMemoryTrimmed) / 1E9f, 2) + "s") : "-"));
						sb.append(", bmps=(" + LogBitmap.getInfos() + ")");
					}
				} catch (Throwable e2) {
					ErrorDescriptor.appendShortError(sb, "##oom:", e2);
				}

				try {
					// Free space is only reported for storage-related error messages.
					if (msg != null
							&& (msg.contains("Data recycling could not be completed") //
									|| msg.contains("Insufficient free space left on device") //
									|| msg.contains("open failed: EACCES"))) {
						sb.append(", space[" + BESettings.STORAGE_PATH + "]=" + AH.getFreeSpaceInfo(BESettings.STORAGE_PATH));
						sb.append(", space[" + BESettings.STORAGE_VM_PATH + "]="
								+ AH.getFreeSpaceInfo(BESettings.STORAGE_VM_PATH));
					}
				} catch (Throwable e2) {
					ErrorDescriptor.appendShortError(sb, "##space:", e2);
				}
			}

			res = ErrorDescriptor.getExceptionInfo(e, sb.toString());
		} catch (Throwable e1) {
			ErrorDescriptor.appendShortError(sb, "##", e1);
			res = sb.toString();
		}
		return res;
	}
}
