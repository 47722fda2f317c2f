/*
 * Provides a list-menu button for picking a font family, plus static helpers that build the font
 * catalogue. getNewFontInfoList appends, in order, the fixed device family names, the files under
 * assets/fonts and the files in the app's private Fonts directory. The constructor installs a
 * ListMenuListener. Its adapter renders each row in that font's typeface with a check box, and its
 * selection callback forwards selectedFontName to OnFontFamilySelectedListener. Rows read labels
 * and selection values from fontNamesList but typefaces and names from fontInfos, both by
 * position, so the two lists must stay parallel.
 */
package com.solvelin.appsupport.components.menu;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.components.helper.FontInfo;
import com.solvelin.appsupport.dialogs.ListPopupWindow;
import com.zalvotec.debug.DIM;
import com.zalvotec.debug.KB;
import com.zalvotec.helpers.Str;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * use {@link #getNewFontInfoList(Context)}
 * Supports system fonts, assets/fonts and user added fonts - see {@link #addAndroidOsFonts(AssetManager, List)},
 * {@link #addAssetsFonts(AssetManager, List)}, {@link #addUserAddedFonts(Context, List)}
 */
public class FontFamilyListMenu extends ListMenu {

	// --- build list of FontInfo

	public static ArrayList<FontInfo> getNewFontInfoList(Context context) {
		// Order matters for getFontInfo, which returns the first name match. A device family
		// therefore wins over an asset or user file with the same base name.
		ArrayList<FontInfo> fontInfoList = new ArrayList<>();
		AssetManager assets = context.getAssets();
		addAndroidOsFonts(assets, fontInfoList);
		addAssetsFonts(assets, fontInfoList);
		addUserAddedFonts(context, fontInfoList);
		return fontInfoList;
	}

	public static void addAndroidOsFonts(AssetManager assets, List<FontInfo> fontInfoList) {
		for(String name : DEVICE_FONT_FAMILIES) {
			fontInfoList.add(new FontInfo(assets, name, null, true));
		}
	}

	/** add the files from assets/fonts */
	public static void addAssetsFonts(AssetManager assets, List<FontInfo> fontInfoList) {
		try {
			// The name is the file name up to its last dot, so "Roboto.ttf" becomes "Roboto". Any
			// exception ends the whole loop, so files after it are skipped, but fonts already
			// added stay in the list.
			String[] files = assets.list("fonts");
			for(String fileName : files) {
				String name = fileName.substring(0, fileName.lastIndexOf("."));
				fontInfoList.add(new FontInfo(assets, name, fileName));
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public static void addUserAddedFonts(Context context, List<FontInfo> fontInfoList) {
		File dir = getUserAddedFontsDir(context);
		String dirPath = dir.getAbsolutePath() + "/";
		try {
			String[] fileNames = dir.list();
			// Unlike assets, a name without a dot is kept whole. "a.b.ttf" becomes "a.b" and
			// "MyFont" stays "MyFont". A null from dir.list() lands in the catch and adds nothing.
			for(String fn : fileNames) {
				String name = fn;
				int dotIndex = name.lastIndexOf(".");
				if(dotIndex > -1)
					name = name.substring(0, dotIndex);
				fontInfoList.add(new FontInfo(name, dirPath + fn));
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	// --- GET

	public static File getUserAddedFontsDir(Context context) {
		// Creates files/Fonts on first use. If creation fails, the Error escapes addUserAddedFonts
		// and getNewFontInfoList, because the call sits outside their try blocks.
		File dir = new File(context.getFilesDir() + "/" + "Fonts");
		if(!dir.exists())
			if(!dir.mkdirs())
				throw new Error("Cound not create appFiles/Fonts dir=" + dir);
		return dir;
	}

	// --- get

	public String getSelectedFontFamily() {
		return selectedFontName;
	}

	/**
	 * Linear scan that returns the first entry whose name equals the given name, or null if none
	 * does.
	 */
	public static FontInfo getFontInfo(List<FontInfo> fontInfoList, String name) {
		FontInfo result = null;
		for(FontInfo fi : fontInfoList) {
			if(fi.getName().equals(name)) {
				result = fi;
				break;
			}
		}
		return result;
	}

	// --- SET

	String previewText;

	public void setPreviewText(String previewText) {
		// Text that Str.isWhitespace rejects is stored as null, so rows fall back to showing each
		// font's own name.
		this.previewText = Str.isWhitespace(previewText) ? null : previewText;
	}

	// --- CODE

	public static String[] DEVICE_FONT_FAMILIES = new String[] {
			"cursive",
			"serif",
			"serif-monospace",
			"monospace",
			"sans-serif-smallcaps",
			"sans-serif-condensed-light",
			"sans-serif-condensed",
			"sans-serif-thin",
			"sans-serif-light",
			"sans-serif-medium",
			"sans-serif",
			"sans-serif-black",
	};

	public FontFamilyListMenu(Activity activity, String dbName, final List<String> fontNamesList, final List<FontInfo> fontInfos,
							  final OnFontFamilySelectedListener onFontFamilySelectedListener) {
		// The initial selection is "" and the listener is passed as null. The listener is assigned
		// just below, before any click can use it.
		super(dbName, "Font", R.drawable.baseline_font_download_24, "", null, null);

		listMenuListener = new ListMenuListener() {
			@Override
			public ArrayAdapter<?> getAdapter(ListPopupWindow dialog) {
				// hide keyboard if it is open
				KB.hideKeyboard(activity);

				// The popup gets a fixed size each time the adapter is requested.
				dialog.setWidth(DIM.px(300));
				dialog.setHeight(DIM.px(210));

				return new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, fontNamesList) {
					@Override public View getView(final int position, View convertView, ViewGroup parent) {
						View rez = convertView;
						// New rows are built only when no recycled view is offered. The styling
						// below is applied once, at creation.
						if(rez == null) {
							CheckedTextView textView = new CheckedTextView(activity);
							textView.setTextSize(22);
                            textView.setPadding(DIM.px(16), DIM.px(8), DIM.px(16), DIM.px(8));
							textView.setGravity(Gravity.CENTER_VERTICAL);
							textView.setClickable(false);
							textView.setFocusable(false);
							textView.setFocusableInTouchMode(false);
							rez = textView;
						}
						final CheckedTextView textView = (CheckedTextView) rez;

						// Views are recycled, so the click listener, text and check mark are
						// rebound on every call. When tf is null, the default typeface is
						// used.
						final FontInfo fontInfo = fontInfos.get(position);
						Typeface tf = fontInfo.tryGetTypeface(context);
						textView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The tapped row is checked at once. setValue stores the name and
								// fires onItemSelected. notifyDataSetChanged then rebinds every
								// row so the old selection loses its check.
								updateCheck(textView, true);
								setValue(fontNamesList.get(position));
								notifyDataSetChanged();
							}
						});
						if (tf == null)
							tf = Typeface.DEFAULT;
						// Setting the typeface only when it differs avoids reapplying it to
						// recycled rows that already show this font.
						if (!tf.equals(textView.getTypeface()))
							textView.setTypeface(tf);

						textView.setText(previewText != null ? previewText : fontInfo.name);
						// Rows show one line without an ellipsis, so long preview text is cut off.
						textView.setEllipsize(null);
						textView.setMaxLines(1);

						boolean selected = fontInfo.name.equals(selectedFontName);
						updateCheck(textView, selected);

						return textView;
					}
				};
			}

			@Override
			public void onItemSelected(String id) {
				// The id argument is ignored. setValue stores selectedFontName before calling
				// this, so the field already holds the new choice.
				onFontFamilySelectedListener.onFontFamilySelected(selectedFontName);
			}
		};
	}

	// --- util

	private static void updateCheck(CheckedTextView textView, boolean selected) {
		// Selection is shown by swapping the check-mark drawable rather than by the checked state.
		int checkMarkRes = selected ? R.drawable.baseline_check_box_24 : R.drawable.baseline_check_box_outline_blank_24;
		textView.setCheckMarkDrawable(checkMarkRes);
	}

	// --- listener

	public interface OnFontFamilySelectedListener {
		void onFontFamilySelected(String fontFamily);
	}
}
