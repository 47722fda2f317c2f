/*
 * Search screen of the editor, which fills in the app-specific hooks of the generic search
 * activity: drawable fallback, ad codes, preferences screen, and spotting the search action. When
 * settings load it also sets up the save and wm storage paths. Activity results the base class
 * does not handle go to the search fragment. A what's-new dialog appears once for each new version
 * code, and the stored setting keeps it from coming back on later launches.
 */
package com.zalvotec.BitmapEditor;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvelin.appsupport.dialogs.DialogWhatsNew;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.runnables.Runnable1;
import com.zalvotec.ImageSearchActivity.BasicSearchActivity;

import java.util.ArrayList;

public class BESearchActivity<SF extends BESearchFragment>
        extends BasicSearchActivity<BEApplication, SF, BEState> {

    // ACTIONS ------------------
    public static final String ACTION_SEARCH = "com.zalvotec.PhotoEditor.action.SEARCH";

    int mSettThemeResid = 0;

    @Override
    protected Drawable _loadDrawableFallback(String name, int fallbackResid) {
        // Uses the same static fallback lookup as BEActivity.
        return BEActivity.loadDrawableFallback(this, name, fallbackResid);
    }

    public int getAdCode(boolean fullScreenInterstitial) {
        // True selects the full-screen interstitial code; false selects the search banner code.
        return fullScreenInterstitial ? R.string.ad_fs_code : R.string.ad_code_search;
    }

    @Override
    public Class<?> getPreferenceClass() {
        return BEPreferenceActivity.class;
    }

    @Override
    public boolean isSearchAction() {
        // A null intent or any other action gives false.
        return getIntent() != null && ACTION_SEARCH.equals(getIntent().getAction());
    }

    @Override
    public void loadSettings() {
        // The base settings load first, then the storage directories are set from the stored
        // paths.
        super.loadSettings();

        SharedPreferences prefs = AH.getSettings(this);

        // init storage directory
        String storagePath = prefs.getString("sett_save_path", null);
        String wmPath = prefs.getString("wmpath", null);
        // Both paths are null when they were never saved, and they are passed on that way.
        BESettings.initStorageDirectory(this, storagePath, wmPath);
    }

    @Override
    public boolean processActivityResult(int iRequestCode, int iResultCode, Intent intent) {
        if (!super.processActivityResult(iRequestCode, iResultCode, intent))
            ((BESearchFragment) frag).onActivityResult(iRequestCode & 0xffff, iResultCode, intent);
        // The result is always reported as handled.
        return true;
    }

    protected boolean whatsNewDialogShown = false;

    protected void showWhatsNew() {
        if (!whatsNewDialogShown)
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getApplicationInfo().packageName, 0);
                int cCode = pInfo.versionCode;
                // The stored code defaults to 0, so a first run shows the dialog. The new code is
                // committed before the dialog shows, so the same version does not show it again.
                if (AH.getSettings(this).getInt("whatsnew_on", 0) < cCode) {
                    AH.getSettings(this).edit().putInt("whatsnew_on", cCode).commit();

                    DialogWhatsNew.show(this, new Runnable1<LinearLayout>() {
                        @Override
                        public void run(LinearLayout loTemp) {
                            ArrayList<String> loChangeLog = new ArrayList<>();
                            // get version Name from PackageManager
                            try {
                                PackageInfo pInfo = getPackageManager().getPackageInfo(getApplicationInfo().packageName, 0);
                                String cVerName = pInfo.versionName;
                                // If the version name lookup fails, the header line is left out
                                // and the entries still show.
                                loChangeLog.add("New in v" + cVerName + ":");
                            } catch (PackageManager.NameNotFoundException e) {
                            }
                            loChangeLog.add("Added new material design themes with 19 palettes to choose from;");
                            loChangeLog.add("Updated icons and workflow to match Android guidelines;");
                            loChangeLog.add("Bugfixes and small improvements;");
                            for (int i = 0; i < loChangeLog.size(); i++) {
                                String cEntry = loChangeLog.get(i);
                                TextView item = new TextView(BESearchActivity.this);
                                item.setText(cEntry);
                                item.setPadding(0, 5, 0, 0);
                                // Each entry becomes its own TextView with 5 pixels of top
                                // padding.
                                loTemp.addView(item);
                            }
                        }
                    });
                    whatsNewDialogShown = true;
                }
            } catch (Throwable e) {
                // Any failure is printed and swallowed, and whatsNewDialogShown keeps its old
                // value.
                e.printStackTrace();
            }
    }

}
