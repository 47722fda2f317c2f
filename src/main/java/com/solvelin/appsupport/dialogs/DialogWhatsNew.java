/*
 * Shows an "update" dialog with a scroll view of news and a Close button. English locales fill the
 * layout with the supplied populator. Other languages get a single line with the app title and
 * installed version name. Closing by the Close button or by a cancel stores the installed version
 * code under "whatsnew_on".
 */
package com.solvelin.appsupport.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.runnables.Runnable1;

import java.util.Locale;

/**
 * The "what's new" dialog of DialogWhatsNew_TODELETE without its self ad (that library is not
 * here): a scroll view holding the news. Closing it by any route stores the current version code
 * under "whatsnew_on".
 */
public class DialogWhatsNew {

    public static void show(final Activity activity, Runnable1<LinearLayout> populator) {
        AlertDialog.Builder b = new AlertDialog.Builder(activity);
        b.setTitle(R.string.t_what_s_new);

        ScrollView sv = new ScrollView(activity);

        LinearLayout lay = new LinearLayout(activity);
        lay.setOrientation(LinearLayout.VERTICAL);
        float density = activity.getResources().getDisplayMetrics().density;
        // 18 dp of side padding converted to pixels; for example, a density of 2 gives 36 px.
        int px = (int) (18 * density);
        lay.setPadding(px, 0, px, 0);
        sv.addView(lay);

        // Only the default language is checked, so any English locale, whatever its country, runs
        // the populator.
        if (Locale.getDefault().getLanguage().equals("en"))
            populator.run(lay);
        else
            try {
                // Any failure while building the version line is printed and leaves the layout
                // empty, but the dialog is still shown.
                PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getApplicationInfo().packageName, 0);
                TextView tvNews = new TextView(activity);
                tvNews.setText(activity.getString(R.string.t_app_title) + " " + activity.getString(R.string.t_has_been_updated_to_version) + " " + pInfo.versionName);
                tvNews.setPadding(0, (int) (4 * density), 0, 0);
                lay.addView(tvNews);
            } catch (Throwable t) {
                t.printStackTrace();
            }

        b.setView(sv);

        b.setPositiveButton(R.string.t_Close, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // cancel() also fires the OnCancelListener below, so the Close button saves the version.
                dialog.cancel();
            }
        });
        b.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                try {
                    PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getApplicationInfo().packageName, 0);
                    // If the package lookup fails, nothing is saved and the setting keeps its
                    // earlier value.
                    AH.saveSetting(activity, "whatsnew_on", pInfo.versionCode);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
        b.create().show();
    }
}
