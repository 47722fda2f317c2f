/*
 * Fans analytics calls out to a list of provider objects built from provider-name strings, all
 * held in static state. contextStart must run first: it stores the context and provider names,
 * computes the on flag and, if tracking is on, builds the providers through initAnalytics. Until
 * then canNotTrack logs an error and blocks every tracking call. Most events go through sendEvent,
 * which applies once-per-installation or random sampling, tags the name or value with the sampling
 * percent, and hands the result to send. Screen prefix and suffixes are tracked, but sendScreen
 * sends nothing; the helpers build device, locale, range and date strings.
 */
package com.zalvotec.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.zalvotec.debug.D;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

@SuppressWarnings("WeakerAccess")
public class A {

    public static final boolean DEBUG = false;
    /**
     * Lets tracking stay on when D reports a debug device; contextStart combines it with
     * ENABLE_ON_DEBUG_BUILD and the caller's enable flag.
     */
    public static Boolean ENABLE_ON_TEST_DEVICES = false;
    private static boolean ENABLE_ON_DEBUG_BUILD = false;
    public static int ANR_TIMEOUT_MS = 5000;

    static final boolean SEND_SCREEN_EVENTS = false;

    private static ArrayList<AAnalytics> analytics;
    private static Context context;
    public static ArrayList<String> providers;
    // null until contextStart() is called
    private static Boolean on = null;
    private static String lastScreenName = null;
    private static String viewPrefix = "";
    /**
     * Named screen suffixes such as "state"; sorted and synchronized so updateScreenSuffix can
     * compare and change entries from any thread.
     */
    private static SortedMap<String, String> viewSuffixes = Collections.synchronizedSortedMap(
            new TreeMap<String, String>());

    public static void activityPause() {
        updateScreenSuffix("state", " (paused)");
    }

    public static void activityResume() {
        updateScreenSuffix("state", "");
    }

    public static void activityStart(Activity activity) {
        if (canNotTrack()) return;
        if (analytics != null) {
            for (AAnalytics analytic : analytics) {
                analytic.reportActivityStart(activity);
            }
        }
    }

    public static void activityStop(Activity activity) {
        if (canNotTrack()) return;
        updateScreenSuffix("state", " (stopped)");
        if (analytics != null) {
            for (AAnalytics analytic : analytics) {
                analytic.reportActivityStop(activity);
            }
        }
    }

    /**
     * Every tracking entry point calls this first. It returns true both before contextStart has
     * run (also logging an error and the callers) and when tracking was switched off, including
     * when initAnalytics found no working provider.
     */
    public static boolean canNotTrack() {
        if (on == null) {
            D.e("Analytics ERROR: activate() was not called!");
            D.printCallers();
            return true;
        }
        return !on;
    }

    /**
     * Stores the context and providers and enables tracking unless disabled for debug builds or test devices.
     */
    public static void contextStart(
            Context context, ArrayList<String> providers, boolean enable) {
        A.context = context;
        A.providers = providers;

        viewPrefix = D.isDebugBuild ? "[TESTER] " : "";
        // All three conditions must hold; for example, enable=true on a debug build with
        // ENABLE_ON_DEBUG_BUILD false gives on=false, and the providers are never built.
        A.on = enable && (!D.isDebugBuild || ENABLE_ON_DEBUG_BUILD) &&
                (!D.isDebugDevice || ENABLE_ON_TEST_DEVICES);
        // initAnalytics may still set on to false when no provider initialises, so the log line
        // below reports the final state.
        if (!canNotTrack()) {
            initAnalytics(context);
        }

        D.e(A.on? "<<< Analytics is enabled >>>" : "<<< Analytics is disabled >>>");

        // On the first call the "state" key is absent, so null differs from "" and the key is
        // stored.
        updateScreenSuffix("state", "");
    }

    protected static void debugMap(Map<String, String> map) {
        D.i("---map.size()=" + map.size());
        D.printCallers(2);
        for (String key : map.keySet()) {
            D.i(key + "=" + map.get(key));
        }
        D.i("---");
    }

    public static void dispatch() {
        if (canNotTrack()) return;
        if (analytics != null) {
            for (AAnalytics analytic : analytics) {
                analytic.dispatchLocalHits();
            }
        }
    }

    public static String sp(String part) {
        // For example, "SAMSUNG_GALAXY" is lowercased and capitalised to "Samsung_galaxy", then
        // becomes "Samsung galaxy".
        return capitalize(part).replace("_", " ");
    }

    private static boolean equals(Object a, Object b) {
        // Null-tolerant equality: two nulls are equal, and a null never equals a non-null.
        return (a == b) || (a != null && a.equals(b));
    }

    static int getBase2ExponentialInt(double size) {
        // Rounds down to a power of two; 10 gives log2 = 3.32, floor 3, result 8. A size of 0
        // gives log = -Infinity and pow gives 0.
        return (int) getExponentialFloor(size, 2);
    }

    public static String getCountry() {
        return Locale.getDefault().getCountry();
    }

    public static String getDevice() {
        return getDevice(",");
    }

    /**
     * @return model, then product/device if different from the model, then manufacturer/brand,
     * separated by partDelimiter
     *
     * NOTE: product "may" not be contained in device
     */
    public static String getDevice(String partDelimiter) {
        String model = sp(Build.MODEL); // user-visible name
        String product = sp(Build.PRODUCT); // software name
        String device = sp(Build.DEVICE); // industrial name

        String manufacturer = sp(Build.MANUFACTURER);
        String brand = sp(Build.BRAND);

        // The device is appended only when it adds information, and a device that extends the
        // product is shortened with "~". Product "Beyond1" and device "Beyond1lte" give
        // "Beyond1/~lte"; equal names give just "Beyond1".
        product = product + ((device.equals(product) || product.startsWith(device))? "" :
                ("/" + (device.startsWith(product)? "~" + device.substring(product.length()) : device)));
        manufacturer = manufacturer + (brand.equals(manufacturer)? "" : ("/" + brand));
        // The combined product/device part is compared with the model, so it is left out when it
        // reads the same as the model.
        return model + (product.equals(model)? "" : (partDelimiter + product)) + partDelimiter + manufacturer; // only use product if different
    }

    static double getExponent(double size, double exponent) {
        return Math.log(size) / Math.log(exponent);
    }

    static double getExponentialFloor(double size, double exponent) {
        return Math.pow(exponent, Math.floor(getExponent(size, exponent)));
    }

    /**
     * @return "[x..y)" when x <= size < y
     */
    public static String getHumanReadableRange(long size) {
        // Sizes of 0 or less keep the default "[0..1)".
        long lower = 0, upper = 1;
        if (size > 0) {
            long ten = 10;
            // Finds the largest power of ten, at least 10, not above size; for 347 ten ends at
            // 100.
            while (ten * 10 <= size) {
                ten *= 10;
            }
            long digit = size / ten;
            // The leading digit picks a bucket width of 1, 2, 5 or 10 tenths of ten. For 347 the
            // digit 3 gives 5*100/10 = 50, so lower = 300 and upper = 350; for 15 the width is 2,
            // giving "[14..16)"; sizes 1 to 9 get width 1.
            long range = ((digit < 1) ? 1 : ((digit < 2) ? 2 : ((digit < 5) ? 5 : 10))) * ten / 10;
            lower = range * ((int) (size / range));
            upper = lower + range;
        }
        return "[" + lower + ".." + upper + ")";
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getLocalDate() {
        Date currentTime = GregorianCalendar.getInstance().getTime();
        return new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS", Locale.ENGLISH).format(currentTime);
    }

    public static String getOs() {
        // For example, SDK level 30 gives "A30".
        return "A" + Build.VERSION.SDK_INT;
    }

    public static String getRegion() {
        Locale locale = Locale.getDefault();
        // Language and country joined with no separator, e.g. "en" and "US" give "enUS".
        return locale.getLanguage() + locale.getCountry();
    }

    @Deprecated
    public static SharedPreferences getSettings(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    protected static void initAnalytics(Context context) {
        // The list is built only once. A provider whose init returns false or that throws during
        // setup is left out.
        if (analytics == null) {
            analytics = new ArrayList<>();
            for (String provider : providers) {
                AAnalytics analytic = null;
                switch (provider) {
                    case AFirebaseAnalytics.FIREBASE_ANALYTICS:
                        analytic = new AFirebaseAnalytics();
                        break;
                    default:
                        // This is thrown outside the try block, so an unknown provider name
                        // propagates to the contextStart caller instead of being skipped.
                        throw new Error("Invalid provider=" + provider);
                }
                try {
                    if (!analytic.init(context)) {
                        D.e("Analytics from provider=" + provider + " disabled (" +
                                "Play Services not installed on device?)");

                        continue;
                    }
                    analytic.enableAdvertisingIdCollection(true);
                    analytics.add(analytic);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }

            // With no working provider, tracking is turned off and the list is dropped, so later
            // calls stop at canNotTrack.
            if (analytics.size() == 0) {
                D.e("No Analytics provider. Disabled.");
                on = false;
                analytics = null;
            }
        }
    }

    /**
     * Returns null until contextStart has run.
     */
    public static Boolean isOn() {
        return on;
    }

    public static void send(String category, String action, String label) {
        if (canNotTrack()) return;

        if (analytics != null) {
            for (AAnalytics analytic : analytics) {
                analytic.send(category, action, label);
            }
        }
    }

    public static void sendAdEvent(String name, String raw, boolean raw1InName, float samplePercent) {
        sendEvent("ads", name, raw, raw1InName, samplePercent);
    }

    public static void sendAdWarningEvent(String label) {
        sendAdEvent("warning", label, false, 1f);
    }

    public static void sendBehaviorEvent(String name, String raw) {
        sendBehaviorEvent(name, raw, false, 1f);
    }

    public static void sendBehaviorEvent(String name, String raw, boolean raw1InName, float samplePercent) {
        sendEvent("beh", name, raw, raw1InName, samplePercent);
    }

    public static void sendErrorStatisticalDebugEvent(String className,
            String methodName, Throwable e) {
        sendErrorStatisticalDebugEvent(className, methodName, e, null);
    }

    public static void sendErrorStatisticalDebugEvent(String className,
            String methodName, Throwable e, String extraInfo) {
        // Sends the name "Class.method() error" with the throwable's message, plus ", extraInfo"
        // when given; a null message becomes the text "null".
        sendStatisticalDebugEvent(className + "." + methodName + "() error",
                e.getMessage() + ((extraInfo != null)? (", " + extraInfo) : ""));
    }

    public static void sendNonFatalException(String message) {
        sendNonFatalException(new Error(message));
    }

    public static void sendNonFatalException(Throwable t) {
        sendException(t, false);
    }

    /**
     * @param t the exception
     * @param fatal Indicates whether the exception was fatal or not.
     */
    @Deprecated
    public static void sendException(Throwable t, boolean fatal) {
        if (canNotTrack()) return;

        if (analytics != null) {
            for (AAnalytics analytic : analytics) {
                analytic.sendException(t, fatal);
            }
        }
        // In debug builds, hits are flushed right after each exception.
        if (D.isDebugBuild) dispatch();
    }

    // screen events are not sent
    public static void sendScreen(String screenName) {
    }

    public static void sendStatisticalDebugEvent(String name, String raw) {
        sendStatisticalDebugEvent(name, raw, false, 1f);
    }

    public static void sendStatisticalDebugEvent(String name, String raw, boolean raw1InName, float samplePercent) {
        sendEvent("deb", name, raw, raw1InName, samplePercent);
    }

    /**
     * Automatically supports sampling.
     *
     * @param topPriority the event group, prefixed to the event name
     * @param name the event name
     * @param raw the event value
     * @param raw1InName if true the sampling percent is appended to the event name instead of prefixed to the value
     * @param samplePercent 0.001==0.1% sampling, 0==send only once per installation
     */
    @Deprecated
    public static void sendEvent(String topPriority, String name, String raw,
                                      boolean raw1InName, float samplePercent) {
        if (canNotTrack()) return;

        // Used both as the once-only preference key and, when raw1InName is set, as the event
        // category.
        String key1 = topPriority + "_" + name;
        if (analytics != null) {
            // A zero sample rate means once per installation: a flag under "analytics_sent_" +
            // key1 in the default SharedPreferences is written before sending, so a repeat call
            // returns early.
            if (samplePercent == 0) { // only send once
                SharedPreferences settings = getSettings(context);
                String sampleKey = "analytics_sent_" + key1;
                if (settings.contains(sampleKey)) {
                    // already sent before
                    return;
                }

                settings.edit().putBoolean(sampleKey, true).apply();
            }
            // Rates between 0 and 1 exclusive send a random share of calls; 0.25 sends about a
            // quarter of them. Rates of 1 or more always send.
            if (samplePercent != 0 && samplePercent < 1 && Math.random() > samplePercent) {
                // not sampled
                return;
            }

            // Converts the fraction to a percent with two decimals: 0.001 gives 0.1, 0.25 gives
            // 25.0 and 1 gives 100.0.
            double percent = Math.round(samplePercent * 10000.0) / 100.0;
            String percentPrefix;
            String percentSuffix;
            if (percent < 100) { // =100 is same as no sampling
                // Whole numbers are used from 1% upward and for 0, so 25.0 gives "25p", 0 gives
                // "0p" and 0.1 gives "0.1p".
                String samplePercentValue = (percent >= 1 || percent == 0 ? String.valueOf(Math.round(percent)) : String.valueOf(Math.round(percent * 100.0) / 100.0)) + "p";
                percentPrefix = samplePercentValue + "_";
                percentSuffix = "_" + samplePercentValue;
            } else {
                percentPrefix = "";
                percentSuffix = "";
            }

            // With raw1InName, "beh" and "click" at 25% become category "beh_click_25p" with raw
            // unchanged; otherwise the category stays "beh" and the value becomes "25p_click_" +
            // raw. The action is always "name".
            if (raw1InName) {
                topPriority = key1 + percentSuffix;
            } else {
                raw = percentPrefix + name + "_" + raw;
            }
            A.send(topPriority, "name", raw);
        }
    }

    public static void setUserProperty(String key, Object value) {
        if (canNotTrack()) return;

        if (analytics != null) {
            for (AAnalytics analytic : analytics) {
                analytic.setUserProperty(key, String.valueOf(value));
            }
        }
    }

    public static void setUserPropertyFlooredExponentially(String key, double count) {
        // For example, a count of 10 stores the property "8".
        setUserProperty(key, getBase2ExponentialInt(count));
    }

    public static void updateScreenPrefix(String viewPrefix) {
        A.viewPrefix = viewPrefix;
        sendScreen(lastScreenName);
    }

    public static void updateScreenSuffix(String key, String suffix) {
        // A change, or a null suffix for a stored key, updates the map and calls sendScreen;
        // identical values do nothing.
        if (!equals(suffix, viewSuffixes.get(key))) {
            // something has changed; a null suffix removes the key
            if (suffix != null) {
                viewSuffixes.put(key, suffix);
            } else {
                viewSuffixes.remove(key);
            }
            sendScreen(lastScreenName);
        }
    }

    public static String yn(boolean yes) {
        return yes? "y" : "n";
    }

    public static String YN(boolean yes) {
        return yes? "Y" : "N";
    }



    /* ------------------------------------------ */
    /* ----------------- HELPERS ---------------- */
    /* ------------------------------------------ */

    public static String capitalize(final String item) {
        if (item == null || item.length() == 0) return "";
        // The whole string is lowercased and trimmed before only the first character is
        // upper-cased, so " aBC" gives "Abc".
        String itemLowerCase = item.toLowerCase().trim();
        char firstChar = itemLowerCase.charAt(0);
        return Character.isUpperCase(firstChar)? itemLowerCase : (Character.toUpperCase(firstChar) + itemLowerCase.substring(1));
        // substring: works for length 1 as well
    }

    public static String c(Object s, int len) {
        // The argument must be non-null and its text at least len characters long, otherwise the
        // call throws.
        return s.toString().substring(0, len);
    }

}
