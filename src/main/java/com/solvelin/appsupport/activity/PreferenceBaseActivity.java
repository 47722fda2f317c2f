/*
 * Serves as the base for settings screens. It supplies the settings layout, finishes on the
 * action-bar home button, and provides helpers that bind list preferences to SharedPreferences and
 * build the credits and about-app dialog views. initListPreference shows the stored value through
 * updateListPreference, then saves each user change itself, refreshes the widget and notifies an
 * optional listener. getAboutAppDialogView shows the multi-line report from getAboutAppMessage,
 * which uses getOsName for the release codename. Subclasses fill in the preference screen through
 * onCreatePreferences.
 */
package com.solvelin.appsupport.activity;

import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.state.BaseActivityState;
import com.solvelin.appsupport.graphics.Size;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.ARH;
import com.solvelin.appsupport.helper.ATR;
import com.solvelin.appsupport.helper.TH;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;
import com.zalvotec.debug.DIM;
import com.zalvotec.helpers.Str;

import java.lang.reflect.Field;
import java.util.Locale;

/**
 * Base activity for settings screens.
 */
public abstract class PreferenceBaseActivity extends BaseActivity<BaseApplication,BaseActivityState> implements SharedPreferences.OnSharedPreferenceChangeListener {


	public interface OnChangedListener {
		void onChanged();
	}


	public PreferenceBaseActivity() {
		D.w();
	}


	/**
	 * @param prefs    Shared preferences to read and write
	 * @param key      Preference key
	 * @param valueDef Default value
	 */
	protected static void initListPreference(final PreferenceFragmentCompat pref, SharedPreferences prefs, final String key, final String valueDef) {
		initListPreference(pref, prefs, key, valueDef, null);
	}

	/**
	 * @param prefs    Shared preferences to read and write
	 * @param key      Preference key
	 * @param valueDef Default value
	 */
	protected static void initListPreference(final PreferenceFragmentCompat pref, final SharedPreferences prefs, final String key, final String valueDef,
			final OnChangedListener listener) {

		// findPreference gives null when the key is not in the fragment's hierarchy, and the
		// method then returns without binding anything.
		final ListPreference listPreference = (ListPreference) pref.findPreference(key);
		if (listPreference == null)
			return;

		// Summary and selection come from the stored value, or from valueDef when the key has
		// never been saved.
		updateListPreference(prefs, listPreference, key, valueDef);

		listPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object value) {

				// The chosen value is written here because the listener returns false below. apply
				// updates the in-memory preferences at once, so the refresh on the next line
				// already reads the new value.
				prefs.edit().putString(key, value.toString()).apply();

				updateListPreference(prefs, listPreference, key, valueDef);

				if (listener != null)
					listener.onChanged();

				// Returning false stops the framework from persisting the value a second time. The
				// widget has already been updated by updateListPreference.
				return false;
			}
		});
	}

	/**
	 * @param prefs    Shared preferences to read from
	 * @param key      Preference key
	 * @param valueDef Default value
	 */
	protected static void updateListPreference(SharedPreferences prefs, ListPreference listPreference, final String key, final String valueDef) {

		String value = prefs.getString(key, valueDef);
		// The summary shows the raw stored value, not the matching entry label.
		listPreference.setSummary(value);
		listPreference.setValue(value);
	}



	@Override
	protected int getLayoutId() {

		D.w("setContentView R.layout.activity_settings");
		return R.layout.activity_settings;
	}


	@Override
	protected boolean hasDrawer() {return false;}


	@Override
	public void loadAndApplySettings() {

		// The superclass runs first, so the title set after it replaces any title applied there.
		super.loadAndApplySettings();

		// to "More" in all non-overwritten subclasses
		setTitle(R.string.t_More);
	}


	/**
	 * Subclasses build their preference screen here from the given fragment and shared
	 * preferences.
	 */
	public abstract void onCreatePreferences(BasePreferenceFragment baseFragment, SharedPreferences sharedPreferences);



	@Override
	public Class<?> getPreferenceClass() {
		return PreferenceBaseActivity.class;
	}



	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

			// app icon (top-left) in action bar clicked; go to parent activity.
			case android.R.id.home:

				// The home button closes this activity instead of starting a parent activity.
				finish();
				return true;

			default:

				return super.onOptionsItemSelected(item);
		}
	}


	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {}


	protected View getCreditsDialogView() {

		ScrollView dialogView = (ScrollView) getLayoutInflater().inflate(R.layout.dialog_credits, null);
		TextView devMessage = (TextView) dialogView.findViewById(R.id.devMessage);
		// The developer title fills the $1 placeholder of the message through the varargs t
		// helper.
		devMessage.setText(t(R.string.t_dialog_about_developer_message, t(R.string.developer_title)));

		CharSequence[] credits = getResources().getTextArray(R.array.credits);
		// With an empty credits array, the licenses container is hidden instead of left empty.
		if (credits.length > 0) {

			LinearLayout licensesLayout = (LinearLayout) dialogView.findViewById(R.id.licenses);
			// 8dp is converted to pixels once and used as the top padding of every credit entry.
			int px_8 = DIM.pxFromDp(this, 8);

			for (int i = 0; i < credits.length; i++) {
				TextView license = new TextView(this);
				license.setPadding(0, px_8, 0, 0);
				license.setText(credits[i]);
				// LinkMovementMethod makes links inside each credit text clickable.
				license.setMovementMethod(LinkMovementMethod.getInstance());
				licensesLayout.addView(license);
			}
		}
		else
			dialogView.findViewById(R.id.licenses).setVisibility(View.GONE);

		return dialogView;
	}


	protected View getAboutAppDialogView() {
		ScrollView dialogView = (ScrollView) getLayoutInflater().inflate(R.layout.dialog_about_app, null);
		TextView textView = (TextView) dialogView.findViewById(R.id.appMessage);
		textView.setText(getAboutAppMessage());
		return dialogView;
	}


	protected String getAboutAppMessage() {

		String message = null;

		// Any Throwable while building the report makes the method return null, so the dialog text
		// is set to null.
		try {

			PackageManager mgr = getPackageManager();
			PackageInfo pi = mgr.getPackageInfo(getApplicationInfo().packageName, 0);
			D.w("pi=" + pi);

			message = t(R.string.t_app_title) + " " + getResources().getString(R.string.t_version) + " " + pi.versionName;
			// The version code is added unless the name already ends with "b" plus that code. For
			// example, name "2.1b57" with code 57 gets no suffix, while "2.1" becomes "2.1 / 57".
			// A null name is printed as "null" and gets the code.
			if (pi.versionName == null || !pi.versionName.endsWith("b" + pi.versionCode))
				message += " / " + pi.versionCode;

			DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
			Locale locale = Locale.getDefault();
			Size size = AH.getDeviceDPSize(this);

			PackageManager pm = getPackageManager();
			ApplicationInfo ai = null;
			// If the lookup fails, only the Android versions line is left out of the report.
			try {
				ai = pm.getApplicationInfo(getPackageName(), 0);
			}
			catch (final PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			message += "\n" + "Package: " + getPackageName();
			message += "\n" + "Build type: " + (D.isDebugBuild ? "debug" : "release");
			message += "\n" + "Rec.: R" + ARH.getApkResolutionVersion(this);
			// minSdkVersion exists on ApplicationInfo only from API 24, so older devices show only
			// the target level.
			if (ai != null)
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) // 24
					message += "\n" + "Android versions: API " + ai.minSdkVersion + " - API " + ai.targetSdkVersion;
				else
					message += "\n" + "Max supported Android version: API " + ai.targetSdkVersion;
			message += "\n" + "Language: " + locale.getDisplayLanguage() + " (" + locale.getLanguage() + ")";
			message += "\n" + "Country: " + locale.getDisplayCountry() + " (" + locale.getCountry() + ")";
			message += "\n" + "Last updated: " + TH.getReadableTimeDuration(this, AH.getLastAppUpdateElapsedMs(this)) + " ago";
			// Bytes times ten, divided down to MB, rounded up and divided by ten give one decimal,
			// rounded up. For example, 5,000,000 bytes gives 47.68, then 48, then 4.8MB.
			message += "\n" + "App free memory: " + Math.ceil(Runtime.getRuntime().freeMemory() * 10 / 1024.f / 1024) / 10 + "MB";
			message += "\n" + "App max memory: " + Math.ceil(Runtime.getRuntime().maxMemory() * 10 / 1024.f / 1024) / 10 + "MB";
			message += "\n" + "App total memory: " + Math.ceil(Runtime.getRuntime().totalMemory() * 10 / 1024.f / 1024) / 10 + "MB";
			message += "\n" + "Available processors: " + Runtime.getRuntime().availableProcessors();
			if (D.DEBUG)
				message += "\n" + "Debug output: enabled";
			if (!A.isOn())
				message += "\n" + "Analytics: disabled";
			message += "\n";

			message += "\n";
			message += "\n" + "Device";
			message += "\n";
			message += "\n" + A.getDevice(", ");
			message += "\n" + "Board: " + Build.BOARD;
			// SUPPORTED_ABIS exists from API 21. Older devices list CPU_ABI, plus CPU_ABI2 only
			// when it is non-null and differs.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) // 21
				message += "\n" + "Supported ABIs: " + Str.join(", ", Build.SUPPORTED_ABIS, "", "");
			else {
				message += "\n" + "Supported ABIs: " + Build.CPU_ABI +
							(Build.CPU_ABI2 != null && !Build.CPU_ABI2.equals(Build.CPU_ABI) ? ", " + Build.CPU_ABI2 : "") +
							"";
			}
			message += "\n" + "Byte order: " + AH.getByteOrderName();
			message += "\n" + "Android v.: " + getOsName() + " / " + Build.VERSION.RELEASE + " / API " + Build.VERSION.SDK_INT;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) // API 23
				message += "\n" + "Security patch: " + Build.VERSION.SECURITY_PATCH;
			message += "\n" + "Screen size: " + ARH.getConfigurationScreenSizeName(this);
			message += "\n" + "Scr. res.: " + displayMetrics.widthPixels + "x" + displayMetrics.heightPixels + " px / " + size.width + "x" + size.height + " dp";
			message += "\n" + "Density: " + displayMetrics.density;

			if (D.isDebugDevice)
				message += "\n" + "Debug device: " + true;

			// The Android id and its MD5 appear only on a debug device or when debug output is on.
			if (D.isDebugDevice || D.DEBUG) {
				String androidIdMd5 = D.getMd5AndroidId(this);
				D.w("md5AndroidId=" + androidIdMd5);

				message += "\n" + "AndroidId: " + D.getAndroidId(this) + " (md5: " + androidIdMd5 + ")";
			}
		}
		catch (Throwable e) {
			e.printStackTrace();
			return null;
		}

		return message;
	}


	private String getOsName() {

		// The method scans the public constants of VERSION_CODES and returns the first whose value
		// equals SDK_INT, with underscores turned into spaces: LOLLIPOP_MR1 gives "LOLLIPOP MR1".
		// The constants are static, so getInt ignores its object argument. A field that cannot be
		// read keeps -1, which never equals a real SDK level. "N/A" is returned when nothing
		// matches.
		Field[] fields = Build.VERSION_CODES.class.getFields();
		for (Field field : fields) {
			String fieldName = field.getName();
			int fieldValue = -1;

			try {
				fieldValue = field.getInt(new Object());
			}
			catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			catch (IllegalAccessException e) {
				e.printStackTrace();
			}
			catch (NullPointerException e) {
				e.printStackTrace();
			}

			if (fieldValue == Build.VERSION.SDK_INT) {
				return fieldName.replace("_", " ");
			}
		}

		return "N/A";
	}


	public String t(int resId) {
		return getResources().getString(resId);
	}


	// replaces the placeholders $1, $2, ... with the given params
	protected String t(int resId, String... params) {
		String result = getResources().getString(resId);
		// Placeholders are numbered from one. With params ("X"), the template "By $1" becomes "By
		// X".
		for (int i = 0; i < params.length; i++)
			result = result.replace("$" + (i + 1), params[i]);
		return result;
	}


	@Override
	void updateBackgroundColor() {
		// The background takes the current theme's colorBackground attribute.
		rootLayout.setBackgroundColor(ATR.getColor(this, android.R.attr.colorBackground));
	}

}
