/*
 * Makes the "report" preference open the bug-report dialog, passing a callback that adds the free
 * and total space of the editor's storage path to the report text. The callback runs only when the
 * dialog calls it, not when the preferences are built.
 */
package com.zalvotec.BitmapEditor;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.StatFs;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;
import android.text.format.Formatter;

import com.solvelin.appsupport.activity.BasePreferenceFragment;
import com.solvelin.appsupport.activity.PreferenceBaseActivity;
import com.solvelin.appsupport.dialogs.DialogBugReportFragment;
import com.solvelin.appsupport.runnables.Runnable1;

public class BEPreferenceActivity
        extends PreferenceBaseActivity {

    @Override
    public void onCreatePreferences(BasePreferenceFragment frag, SharedPreferences prefs) {
        PreferenceScreen pref_report = (PreferenceScreen) frag.findPreference("report");
        pref_report.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                DialogBugReportFragment.show(BEPreferenceActivity.this, new Runnable1<StringBuilder>() {
                    @Override
                    public void run(StringBuilder sb) {
                        Activity act = BEPreferenceActivity.this;

                        // ----- free storage space
                        String free;
                        try {
                            // Measures the file system that holds BESettings.STORAGE_VM_PATH.
                            StatFs stat = new StatFs(BESettings.STORAGE_VM_PATH);
                            long fullBlocks = stat.getBlockCount();
                            long blockSize = stat.getBlockSize();
                            // The block count and size are held as long, so the product stays
                            // correct past the int range: 1,000,000 blocks of 4096 bytes gives
                            // 4,096,000,000 bytes.
                            long total = fullBlocks * blockSize;
                            // Available blocks are those an app may use, so the free figure can be
                            // below the raw free space.
                            long freeBlocks = stat.getAvailableBlocks();
                            long freeFLASH = freeBlocks * blockSize;
                            free = Formatter.formatFileSize(act, freeFLASH) + '/' + Formatter.formatFileSize(act, total);
                        } catch (Throwable e) {
                            // Any failure, such as a path that cannot be read, puts an error
                            // marker in the report instead of aborting the callback.
                            free = "#error:" + e.getMessage();
                        }
                        sb.append(act.getString(R.string.Free_space) + ": " + free + '\n');
                    }
                });
                // Returning true marks the click as handled.
                return true;
            }
        });
    }


}
