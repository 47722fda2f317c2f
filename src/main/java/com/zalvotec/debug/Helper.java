/*
 * Finds and starts other installed apps through PackageManager, and shows short messages to the
 * user. getLaunchIntent first asks for the package's own launch intent. If there is none, it falls
 * back to getIntent, which scans the launcher activities from getRunableList for a matching
 * package. The openApp overloads chain down to the four-argument version, which starts the launch
 * intent and returns whether that worked. The two-argument overload also shows "App not found"
 * when it fails. showMessage uses a Snackbar for Activity contexts and a Toast for any other
 * context.
 */
package com.zalvotec.debug;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;

import java.util.List;

public class Helper {

    public static Intent getLaunchIntent(Context context, String appPackageName) {
        try {
            final PackageManager packageManager = context.getPackageManager();
            Intent intent = packageManager.getLaunchIntentForPackage(appPackageName);
            if (intent != null) {
                // cloneFilter copies only the filter-matching parts (action, data, type,
                // component, categories), so the returned intent has no extras or earlier flags
                // before the brought-to-front flag is added.
                Intent ifresult = intent.cloneFilter();
                ifresult.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                return ifresult;
            }
            // Fallback when the package declares no launch intent: builds an explicit
            // MAIN/LAUNCHER intent for a matching launcher activity.
            intent = getIntent(appPackageName, packageManager);
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                return intent;
            }
        } catch (Throwable t) {
        }
        // An exception from either lookup also ends here, so null covers both "no launcher
        // activity" and "lookup failed".
        return null;
    }

    public static Intent getIntent(
            String appPackageName,
            PackageManager packageManager) {
        // Returns the first matching activity in query order, or null if none matches.
        // appPackageName must be non-null because equals is called on it.
        for (final ResolveInfo ri : getRunableList(packageManager, false)) {
            if (appPackageName.equals(ri.activityInfo.packageName)) {
                final Intent result = new Intent(Intent.ACTION_MAIN);
                result.addCategory(Intent.CATEGORY_LAUNCHER);
                result.setClassName(appPackageName, ri.activityInfo.name);
                return result;
            }
        }
        return null;
    }

    public static List<ResolveInfo> getRunableList(
            PackageManager packageManager,
            boolean all) {
        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Queries every activity that answers ACTION_MAIN with CATEGORY_LAUNCHER, with query flags
        // 0.
        return packageManager.queryIntentActivities(intent, 0);
    }

    public static boolean openApp(Context context, String packageName) {
        boolean res = openApp(context, packageName, null);
        if (!res)
            Helper.showMessage(context, "App not found");
        return res;
    }

    public static boolean openApp(Context context, String packageName, Uri data) {
        return openApp(context, packageName, null, data);
    }

    public static boolean openApp(Context context, String packageName, String action, Uri data) {
        // This throw happens outside the try, so a null context reaches the caller as an Error
        // instead of a false return.
        if (context == null)
            throw new Error("Invalid context=" + context);
        try {
            PackageManager manager = context.getPackageManager();
            // Only the package's launch intent is used here, not the getIntent fallback, so a
            // package without one returns false. A non-null action or data replaces the intent's
            // own.
            Intent i = manager.getLaunchIntentForPackage(packageName);
            if (i != null) {
                if (action != null)
                    i.setAction(action);
                if (data != null)
                    i.setData(data);
                context.startActivity(i);
                return true;
            }
        } catch (ActivityNotFoundException e) {
        } catch (Throwable t) {
            // ActivityNotFoundException is swallowed silently and other throwables are printed,
            // and both fall through to return false.
            t.printStackTrace();
        }
        return false;
    }


    public static void showMessage(Context context, String message) {
        D.i("message=" + message);
        D.printCallers(2);
        // An Activity gets a Snackbar anchored on its window's decor view, and any other context
        // gets a long Toast.
        if (context instanceof Activity)
            showMessage(
                    ((Activity) context).getWindow().getDecorView(),
                    message);
        else
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void showMessage(View view, String message) {
        showMessage(view, message, false);
    }

    public static void showMessage(View view, String message, boolean longDuration) {
        snackbar(view, message, longDuration);
    }

    public static void snackbar(View view, String message, boolean longDuration) {
        D.w("message=" + message);
        // When longDuration is true, an explicit 4000 ms duration is passed in place of the
        // LENGTH_LONG constant.
        Snackbar.make(view, message,
                longDuration ? 4000 : Snackbar.LENGTH_LONG).show();
    }
}
