/*
 * Adds texture-editor settings and info to the base preference screen. The about dialog gets a
 * graphics section after it is shown: a worker thread reads the GPU capabilities and posts the
 * finished text back to the UI thread. onCreatePreferences makes the selection-thickness list
 * rebuild every open tab's selection drawable, sets up the save-location and shortcut entries if
 * present, and adds cache space to bug reports.
 */
package com.solvelin.TextureEditor.activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.StatFs;
import android.text.format.Formatter;
import android.view.View;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import com.solvelin.TextureEditor.activities.app.TEApplication;
import com.solvelin.TextureEditor.activities.app.TEApplicationState;
import com.solvelin.TextureEditor.activities.app.TEApplicationTab;
import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BasePreferenceFragment;
import com.solvelin.appsupport.activity.PreferenceBaseActivity;
import com.solvelin.appsupport.dialogs.DialogBugReportFragment;
import com.solvelin.appsupport.dialogs.DialogInfo;
import com.solvelin.appsupport.helper.SaveLocationHelper;
import com.solvelin.appsupport.runnables.Runnable1;
import com.solvelin.tengine.context.TEgl;
import com.zalvotec.helpers.Str;

public class TEPreferenceActivity extends PreferenceBaseActivity {

	/**
	 * Key and default value handed to initListPreference for the selection thickness list.
	 */
	public static String KEY_selection_thickness = "selection_thickness", defaultValue_selection_thickness = "Thick";

	@Override
	protected View getAboutAppDialogView() {
		final View view = super.getAboutAppDialogView();

		(new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs on a worker thread so reading GPU capabilities does not block the UI; the
				// dialog's existing message is kept and the graphics block appended after it.
				final TextView appMessageTextView = (TextView)view.findViewById(R.id.appMessage);
				String str = appMessageTextView.getText().toString();

				TEgl.insureCapabilitiesRead();
				str += "\n";
				str += "\n";
				str += "\nGraphics";
				str += "\n";
				// The max image size line is added only when TEgl.MAX_IMAGE_SIZE is set, printed
				// as x by y.
				final String finalStr = str
					+ "\n" + "Vendor: " + TEgl.GPU_VENDOR
					+ "\n" + "Renderer: " + TEgl.GPU_RENDERER
					+ "\n" + "Version: " + Str.cutPrefix("OpenGL ES", TEgl.GPU_VERSION)
					+ "\n" + "Shading language version: " + Str.cutPrefix("OpenGL ES GLSL ES", TEgl.GPU_SHADING_LANGUAGE_VERSION)
					+ (TEgl.MAX_IMAGE_SIZE != null ? "\n" + "Max image size: " + TEgl.MAX_IMAGE_SIZE.x + "x" + TEgl.MAX_IMAGE_SIZE.y : "");
				// Views may only be changed on the UI thread, so the text is posted back.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						appMessageTextView.setText(finalStr);
					}
				});
			}
		})).start();

		return view;
	}

	@Override
	public void onCreatePreferences(final BasePreferenceFragment frag, final SharedPreferences sPrefs) {
		initListPreference(frag, sPrefs, KEY_selection_thickness, defaultValue_selection_thickness, new OnChangedListener() {
			@Override
			public void onChanged() {
				// When the thickness changes, the setting is reloaded from sPrefs and each open
				// tab's document rebuilds its selection drawable to show it.
				final TEApplication app = (TEApplication)frag.activity.app;
				app.loadSelectionThicknessSetting(sPrefs);
				TEApplicationState state = app.getState();
				for(TEApplicationTab tab : state.getTabs())
					tab.getDocument().initSelectionDrawable();
			}
		});

		Preference pref = frag.findPreference("sett_choose_save_path");
		// The save-path and shortcuts entries may be absent from this screen, hence the null
		// checks.
		if(pref != null)
			SaveLocationHelper.updateSaveLocation(this, pref);

		pref = frag.findPreference("sett_shortcuts");
		if(pref != null)
			pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// Shows the shortcut list in an info dialog; returning true marks the click
					// handled.
					DialogInfo.show(TEPreferenceActivity.this, "Keyboard shortcuts",
						"0: zoom to fit\n" +
							"1: zoom to 100%\n" +
							"-: zoom out\n" +
							"=: zoom in\n" +
							"\n" +
							"4: pan left\n" +
							"6: pan right\n" +
							"8: pan up\n" +
							"2: pan down\n" +
							"\n" +
							"S: scale/resize\n" +
							"C: crop\n" +
							"R: rotate\n" +
							"D: draw\n" +
							"\n" +
							"[: undo\n" +
							"]: redo\n" +
							"\n" +
							"(when layer is selected:)\n" +
							"Backspace: delete\n" +
							"G: merge down\n" +
							"V: duplicate\n" +
							"N: duplicate in new project\n" +
							"M: move\n" +
							"A: align\n" +
							"E: eraser\n" +
							"F: fill\n" +
							"B: erase area\n" +
							"H: toggle visibility",
						null);
					return true;
				}
			});

		// The report entry must exist and be a PreferenceScreen, since it is cast and used without
		// a check.
		PreferenceScreen screen = (PreferenceScreen)frag.findPreference("report");
		screen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				DialogBugReportFragment.show(TEPreferenceActivity.this, new Runnable1<StringBuilder>() {
					@Override
					public void run(StringBuilder builder) {
						Activity activity = TEPreferenceActivity.this;
						String cacheSpaceStr;
						try {
							// Block counts times block size give bytes; the long cast avoids int
							// overflow, e.g. 1,000,000 blocks of 4096 bytes give 4,096,000,000
							// bytes.
							StatFs stat = new StatFs(activity.getCacheDir().getAbsolutePath());
							long totalBytes = stat.getBlockCount() * (long)stat.getBlockSize();
							long freeBytes = stat.getAvailableBlocks() * (long)stat.getBlockSize();
							cacheSpaceStr = Formatter.formatFileSize(activity, freeBytes) + "/"+ Formatter.formatFileSize(activity, totalBytes);
						} catch(Throwable t) {
							// Any failure is written into the report as "#error:" plus its message
							// instead of aborting it.
							cacheSpaceStr = "#error:" + t.getMessage();
						}

						// Appends one localized free/total cache space line to the report.
						builder.append(activity.getString(com.solvelin.TextureEditor.R.string.t_Free_space)).append(": ").append(cacheSpaceStr).append("\n");
					}
				});
				return true;
			}
		});
	}
}
