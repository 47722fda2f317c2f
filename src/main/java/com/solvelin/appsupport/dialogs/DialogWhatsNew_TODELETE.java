/*
 * Builds and shows a "what's new" alert dialog whose content is a scroll view holding two things:
 * a padded vertical layout, and a self-ad view appended after it. For English locales the caller's
 * populator fills the padded layout; for other locales it gets a single version line. The close
 * button cancels the dialog, so every close also runs the cancel listener. That listener reports
 * an event, stores the current version code under "whatsnew_on" and asks the activity's ad manager
 * for a preloaded interstitial.
 */
package com.solvelin.appsupport.dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.solvelin.SelfAdView;
import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.payment.InAppBillingHelper;
import com.solvelin.appsupport.runnables.Runnable1;
import com.solvelin.helpers.AMH;

import java.util.Locale;
import java.util.Objects;

public class DialogWhatsNew_TODELETE {

    public static void show(final BaseActivity<?, ?, ?> activity, Runnable1<LinearLayout> populator) {
        AlertDialog.Builder b = new AlertDialog.Builder(activity);
        b.setTitle(R.string.what_s_new);

        ScrollView sv = new ScrollView(activity);
        sv.setBackgroundColor(AH.getCurrentThemeAttrColor(activity, R.attr.dialogBackgroundColor));

        LinearLayout layScrl = new LinearLayout(activity);
        layScrl.setOrientation(LinearLayout.VERTICAL);
        sv.addView(layScrl);

        LinearLayout lay = new LinearLayout(activity);
        lay.setOrientation(LinearLayout.VERTICAL);
        int px = AH.px(activity, 18);
        lay.setPadding(px, 0, px, 0);
        layScrl.addView(lay);

        // Only the language code is compared, so any English region uses the populator; every
        // other language never calls it.
        if (Locale.getDefault().getLanguage().equals("en"))
            populator.run(lay);
        else
            try {
                // If this lookup throws, the catch below swallows it and the padded layout stays
                // empty, but the dialog and the self-ad are still built.
                PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getApplicationInfo().packageName, 0);
                TextView tvNews = new TextView(activity);
                tvNews.setText(activity.getString(R.string.app_name) + " " + activity.getString(R.string.has_been_updated_to_version) + " " + pInfo.versionName);
                tvNews.setPadding(0, AH.px(activity, 4), 0, 0);
                lay.addView(tvNews);
            } catch (Throwable t) {
                t.printStackTrace();
            }

        final SelfAdView selfAdView = new SelfAdView(activity);
        selfAdView.setPadding(px, 0, px, 0);

        AMH.PlayCampaignParameters pcp = new AMH.PlayCampaignParameters(activity, "WhatsNew SelfAd");
        // The interface receives layScrl, the same container the ad view is appended to below.
        selfAdView.addJavascriptInterface(new SelfAdView.JsInterface(Objects.requireNonNull(selfAdView), activity, layScrl, pcp));
        TextView tv = new TextView(activity);
        // This TextView is never shown; it only supplies the default text color for this
        // activity's theme, which is passed to the ad content.
        selfAdView.appendThemeFontColor(tv.getCurrentTextColor());
        selfAdView.appendPurchasedAdRemoval(InAppBillingHelper.knownPurchasedNoAds());
        selfAdView.appendTo(layScrl, true, px);

        b.setView(sv);

        b.setPositiveButton(R.string.button_text_close, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Because cancel() also fires the cancel listener, pressing this button produces a
                // "close" event followed by a "cancel" event.
                SelfAdView.sendEvent("close (" + selfAdView.getStatusString() + ")");
                try {
                    dialog.cancel();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        });
        // Runs on a back press and after the close button, so the version is saved and the
        // interstitial attempted either way.
        b.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                SelfAdView.sendEvent("cancel (" + selfAdView.getStatusString() + ")");
                try {
                    PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getApplicationInfo().packageName, 0);
                    // If the package lookup fails, no version is saved, but the interstitial
                    // request below still runs.
                    AH.saveSetting(activity, "whatsnew_on", pInfo.versionCode);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                activity.adManager.showInterstitialAdIfPreloaded(activity);
            }
        });
        AlertDialog ad = b.create();
        // The window is sized between create() and show(): a fixed width and full height.
        ad.getWindow().setLayout(AH.px(activity, 290), ViewGroup.LayoutParams.MATCH_PARENT);
        ad.show();
    }
}
