package com.zalvotec.BitmapEditor;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.javax.genericclasses.GenericClasses;
import com.solvelin.appsupport.activity.TabbedContentBaseActivity;
import com.solvelin.appsupport.helper.AH;

import java.util.ArrayList;

/**
 * The editor activity of the BitmapEditor: hosts the editor fragment F, its drawer fragment D in
 * the app drawer; its document tabs are in tabLayout.
 */
public abstract class BEActivity<F extends BEFragment, D extends BEDrawerFragment<?>, S extends BEState>
		extends TabbedContentBaseActivity<BEApplication, F, S> {
	/** The camera writes its photo under this name in BESettings.STORAGE_VM_PATH */
	public static final String STORAGE_VM_CAMERA_FILENAME = "camera.jpg";
	/** How many recently opened files the drawer offers (settings sett_last_opened_1..4) */
	static final int LAST_OPENED_COUNT = 4;

	public D fragDrawer;
	public int colorPrimary;

	/** The drawable of that name, or the fallback when the app has none by that name */
	public static Drawable loadDrawableFallback(Activity activity, String name, int fallbackResid) {
		int id = activity.getResources().getIdentifier(name, "drawable", activity.getPackageName());
		return ContextCompat.getDrawable(activity, id != 0 ? id : fallbackResid);
	}

	@Override
	public Class<?> getPreferenceClass() {
		return BEPreferenceActivity.class;
	}

	@Override
	protected void initContentLayout() {
		colorPrimary = AH.getCurrentThemeAttrColor(this, androidx.appcompat.R.attr.colorPrimary);
		super.initContentLayout();
	}

	/** Puts the drawer fragment (type argument D) into the app drawer */
	@Override
	protected void initDrawerFragment() {
		super.initDrawerFragment();
		FragmentManager fragmentManager = getSupportFragmentManager();
		fragDrawer = (D) fragmentManager.findFragmentByTag("drawer");
		if (fragDrawer == null) {
			try {
				fragDrawer = (D) GenericClasses.resolveRawArguments(BEActivity.class, this)[1].newInstance();
			} catch (InstantiationException | IllegalAccessException e) {
				throw new RuntimeException(e);
			}
			fragmentManager.beginTransaction().add(com.solvelin.appsupport.R.id.nav_view, fragDrawer, "drawer").commit();
		}
	}

	/** The drawer fragment's view exists once the activity has started */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (fragDrawer != null)
			fragDrawer.init();
	}

	/** Puts filepath first in the recently opened files, without repeats */
	public void registerLastOpened(String filepath) {
		SharedPreferences settings = AH.getSettings(this);
		ArrayList<String> paths = new ArrayList<>();
		paths.add(filepath);
		for (int i = 1; i <= LAST_OPENED_COUNT; i++) {
			String path = settings.getString("sett_last_opened_" + i, "");
			if (path.length() > 0 && !path.equals(filepath))
				paths.add(path);
		}
		SharedPreferences.Editor ed = settings.edit();
		for (int i = 1; i <= LAST_OPENED_COUNT; i++)
			ed.putString("sett_last_opened_" + i, i <= paths.size() ? paths.get(i - 1) : "");
		ed.commit();
	}

	public void toast(int resId) {
		AH.toast(this, resId);
	}

	public Drawable getResourceDrawable(int resId) {
		return ContextCompat.getDrawable(this, resId);
	}
}
