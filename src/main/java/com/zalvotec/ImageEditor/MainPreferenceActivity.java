/*
 * Hosts the app's settings screen and wires each preference to what it does. Before the activity
 * is created it reads, validates and applies the saved theme. It then loads the preference layout
 * and copies stored values into the checkbox and path fields. The remaining entries are handlers:
 * store pages open through a market URI with a web fallback, and a bug report is sent as an email
 * share with device details. The version entry opens a dialog through the activity's
 * managed-dialog calls, and its summary gains debug details when D.on is set.
 */
package com.zalvotec.ImageEditor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.zalvotec.debug.D;

/**
 * Image Editor settings
 */
public class MainPreferenceActivity extends SherlockPreferenceActivity {

    private PreferenceScreen screen_thanksto;
    private PreferenceScreen screen_more_apps;
    private PreferenceScreen report;
    private Preference version;
    /**
     * Id shared by the version click handler's showDialog call and the matching case in
     * onCreateDialog.
     */
    private final int DIALOG_THANKS_TO = 0;

    private EditTextPreference wmpath;
    private CheckBoxPreference show_ads;
    private CheckBoxPreference sett_showgallery;
    private CheckBoxPreference sett_saveonstorage;
    private CheckBoxPreference sett_hidesloweffects;
    private CheckBoxPreference sett_enableanalytics;
    ActionBar actionBar;
    Context context;

    String key_thanksto;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {

        /* Apply the theme before super.onCreate method */
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // The theme must be chosen here because setTheme only takes effect if it runs before
        // super.onCreate below.
        String sett_theme = settings.getString("theme", getResources().getString(R.string.theme_default));
        sett_theme = Functions.validateTheme(this, sett_theme, settings);
        int resource_id = Functions.getResourceId(getApplicationContext(), sett_theme, "style");
        setTheme(resource_id);
        super.onCreate(savedInstanceState);

        /* Set up the action bar */
        actionBar = getSupportActionBar();
        // The themed context is later used to launch store links and show toasts, so they match
        // the action bar's styling.
        context = actionBar.getThemedContext();
        actionBar.setDisplayHomeAsUpEnabled(true);

        /* Fix the ActionBar tile */
        Functions.fixActionBarTile(this, actionBar, sett_theme);

        // The findPreference lookups below rely on this layout being loaded first; without it they
        // would find nothing to cast.
        addPreferencesFromResource(R.xml.imageeditor_settings);

        sett_hidesloweffects = (CheckBoxPreference) findPreference("sett_hidesloweffects");
        // Each checkbox is set from the stored value. The defaults are true for these four and
        // false for show_ads.
        sett_hidesloweffects.setChecked(settings.getBoolean("sett_hidesloweffects", true));

        sett_enableanalytics = (CheckBoxPreference) findPreference("sett_enableanalytics");
        sett_enableanalytics.setChecked(settings.getBoolean("sett_enableanalytics", true));

        sett_saveonstorage = (CheckBoxPreference) findPreference("sett_saveonstorage");
        sett_saveonstorage.setChecked(settings.getBoolean("sett_saveonstorage", true));

        sett_showgallery = (CheckBoxPreference) findPreference("sett_showgallery");
        sett_showgallery.setChecked(settings.getBoolean("sett_showgallery", true));

        show_ads = (CheckBoxPreference) findPreference("show_ads");
        show_ads.setChecked(settings.getBoolean("show_ads", false));
        // In the Pro release the ads checkbox stays visible but cannot be changed.
        if (IEFragment.appRelease.equals("Pro"))
        {
        	show_ads.setEnabled(false);
        }
        
        wmpath = (EditTextPreference) findPreference("wmpath");
        // With no stored path, the default is a folder under the external storage root, ending in
        // a slash.
        wmpath.setText(settings.getString("wmpath", Environment.getExternalStorageDirectory().getAbsolutePath() + "/Image Editor VM/"));

        ListPreference theme = (ListPreference) findPreference("theme");
        theme.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            // Finishing the activity drops the screen that was styled with the old theme, since
            // the theme is only applied in onCreate. Returning true still lets the new value be
            // saved.
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                MainPreferenceActivity.this.finish();
                return true;
            }
        });

        screen_thanksto = (PreferenceScreen) findPreference("thanksto");
        screen_thanksto.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            public boolean onPreferenceClick(Preference preference) {

                try
                {
                    // Tries the store app's market URI for this package first. Any Throwable falls
                    // through to the web page for the same id.
                    Functions.launchUrl(MainPreferenceActivity.this.context, "market://details?id="
                            + MainPreferenceActivity.this.getApplicationInfo().packageName);
                }
                catch (Throwable tr2)
                {
                    try
                    {
                        Functions.launchUrl(MainPreferenceActivity.this.context, "https://play.google.com/store/apps/details?id="
                                + MainPreferenceActivity.this.getApplicationInfo().packageName);
                    }
                    catch (Throwable tr)
                    {
                        // Reached only when both launches fail; the second failure's message is
                        // shown.
                        Toast.makeText(MainPreferenceActivity.this.getApplicationContext(), tr.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }

                return true;
            }
        });

        screen_more_apps = (PreferenceScreen) findPreference("more_apps");
        screen_more_apps.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            public boolean onPreferenceClick(Preference preference) {

                String developer = "Sample+Developer";
                try
                {
                    // Uses the same two-step fallback as above, but targets a developer listing
                    // instead of this package.
                    Functions.launchUrl(MainPreferenceActivity.this.context, "market://developer?id=" + developer);
                }
                catch (Throwable tr2)
                {
                    try
                    {
                        Functions.launchUrl(MainPreferenceActivity.this.context, "https://play.google.com/store/apps/developer?id=" + developer);
                    }
                    catch (Throwable tr)
                    {
                        Toast.makeText(MainPreferenceActivity.this.context, tr.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
                return true;
            }
        });

        report = (PreferenceScreen) findPreference("report");
        report.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            public boolean onPreferenceClick(Preference preference) {

                // Builds the body of the report email, one "label: value" line each, from
                // localized labels and device facts.
                final StringBuilder sb = new StringBuilder();

                try
                {
                    // If the package lookup fails, the version line is simply left out and the
                    // rest of the report is still built.
                    PackageInfo info = MainPreferenceActivity.this.getPackageManager().getPackageInfo(
                            MainPreferenceActivity.this.getPackageName(), 0);
                    sb.append(MainPreferenceActivity.this.t(R.string.App_version) + ": "
                            + MainPreferenceActivity.this.getResources().getString(R.string.app_name) + " " + info.versionName + "\n");
                }
                catch (PackageManager.NameNotFoundException e1)
                {
                    e1.printStackTrace();
                }

                // Divides a tenfold byte count by 1048576 and then by 10 to give megabytes to one
                // decimal. For example, 5,000,000 free bytes gives 50,000,000 / 1048576 = 47 in
                // long division, so the report shows 4.7.
                double freeMemory = Math.ceil(((Runtime.getRuntime().freeMemory() * 10) / 1048576)) / 10f;
                double maxMemory = Math.ceil(((Runtime.getRuntime().maxMemory() * 10) / 1048576)) / 10f;

                sb.append(MainPreferenceActivity.this.t(R.string.Android_version) + ": "
                        + Build.VERSION.SDK_INT + "\n");
                sb.append(MainPreferenceActivity.this.t(R.string.Manufacturer) + ": "
                        + Build.MANUFACTURER + "\n");
                sb.append(MainPreferenceActivity.this.t(R.string.Model) + ": " + Build.MODEL + "\n");
                sb.append(MainPreferenceActivity.this.t(R.string.Product) + ": "
                        + Build.PRODUCT + "\n");
                sb.append(MainPreferenceActivity.this.t(R.string.Cores) + ": "
                        + Runtime.getRuntime().availableProcessors() + "\n");
                sb.append(MainPreferenceActivity.this.t(R.string.Memory) + ": " + freeMemory + "/"
                        + maxMemory + "MB" + "\n");
                sb.append(MainPreferenceActivity.this.t(R.string.Language) + ": "
                        + java.util.Locale.getDefault().getDisplayLanguage() + " ("
                        + java.util.Locale.getDefault().getLanguage() + ")" + "\n");
                sb.append(MainPreferenceActivity.this.t(R.string.Country) + ": "
                        + java.util.Locale.getDefault().getDisplayCountry() + " ("
                        + java.util.Locale.getDefault().getCountry() + ")" + "\n");
                // A separator line and a prompt follow the device details, so the user types the
                // issue description below them.
                sb.append("_______________________________\n");
                sb.append("-" + MainPreferenceActivity.this.t(R.string.describe_issue_here) + "- \n");

                Intent emailIntent = new Intent(Intent.ACTION_SEND);

                // The ACTION_SEND intent carries the address, subject and prepared body as extras.
                emailIntent.setType("plain/text");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "contact@company.example" });
                emailIntent.putExtra(
                        Intent.EXTRA_SUBJECT,
                        MainPreferenceActivity.this.t(R.string.Bug_report) + ": "
                                + MainPreferenceActivity.this.t(R.string.app_name));
                emailIntent.putExtra(Intent.EXTRA_TEXT, sb.toString());

                try
                {
                    // Offering a chooser lets the user pick any app that handles the send. If none
                    // can start, the error message is shown as a toast.
                    MainPreferenceActivity.this.startActivity(Intent.createChooser(emailIntent,
                            MainPreferenceActivity.this.t(R.string.Send_Email)));

                }
                catch (Throwable tr)
                {
                    Toast.makeText(MainPreferenceActivity.this.getApplicationContext(), tr.getMessage(), Toast.LENGTH_LONG).show();
                }
                return true;
            }
        });
        
        version = findPreference("version");
        version.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            public boolean onPreferenceClick(Preference preference) {

                // The dialog is created on first use by onCreateDialog and reused afterwards by
                // the activity's managed-dialog mechanism.
                MainPreferenceActivity.this.showDialog(DIALOG_THANKS_TO);

                return true;
            }
        });
        try
        {
            // Builds the version entry's summary from the app name, a label and versionName. When
            // D.on is set it also adds free memory, using the same megabyte rounding as the
            // report, plus the language and country.
            long freeMemory = Runtime.getRuntime().freeMemory();
            PackageInfo info = getPackageManager().getPackageInfo(getApplicationInfo().packageName, 0);
            String str = t(R.string.app_name) + " "
                    + getResources().getString(R.string.settings_version_summary) + " " + info.versionName;
            if (D.on)
            {
                str = str + "\nFre:" + Math.ceil(((freeMemory * 10) / 1048576)) / 10f + "MB";
            }
            if (D.on)
            {
                str = str + ", Lang:" + java.util.Locale.getDefault().getDisplayLanguage();
            }
            if (D.on)
            {
                str = str + " (" + java.util.Locale.getDefault().getLanguage() + ")";
            }
            if (D.on)
            {
                str = str + ", Ctry:" + java.util.Locale.getDefault().getDisplayCountry();
            }
            if (D.on)
            {
                str = str + " (" + java.util.Locale.getDefault().getCountry() + ")";
            }
            version.setSummary(str);
        }
        catch (Throwable tr)
        {
            // Any failure here only leaves the summary unset; the screen still opens.
            tr.printStackTrace();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Up in the action bar closes this screen instead of starting a new parent activity.
        switch (item.getItemId())
        {
        // Respond to the action bar's Up/Home button
            case android.R.id.home:
                this.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

    }

    /**
     * Shorthand for looking up a string resource.
     */
    protected String t(int resource_id) {

        return getResources().getString(resource_id);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {

        D.i("onCreateDialog");
        Dialog dialog;

        AlertDialog.Builder mthankstoDialog;
        switch (id)
        {
        
            case DIALOG_THANKS_TO:
                mthankstoDialog = new AlertDialog.Builder(this);
                mthankstoDialog.setIcon(android.R.drawable.ic_dialog_info);
                mthankstoDialog.setTitle(R.string.dialog_thanks_to_title);
                // The message resource holds a "$1" placeholder, which the varargs form of t fills
                // with the name passed here.
                mthankstoDialog.setMessage(t(R.string.dialog_thanks_to_message, "Sample Developer"));
                mthankstoDialog.setPositiveButton(R.string.button_text_close, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Cancelling dismisses the dialog; the activity keeps it for the next
                        // click.
                        dialog.cancel();

                    };
                });

                dialog = mthankstoDialog.create();

                break;

            default:
                // Unknown ids go to the superclass.
                dialog = super.onCreateDialog(id);
                break;

        }

        return dialog;
    }
    
    protected String t(int resource_id, String... replacements) {

        String str = getResources().getString(resource_id);
        // Replaces "$1", "$2" and so on in order, with the matching argument. For example, "By $1
        // and $2" with ("A", "B") becomes "By A and B". With no arguments, the resource string is
        // returned unchanged.
        if (replacements.length > 0)
        {
            D.w("str=" + str);
            int i=0;
            for (String replace : replacements)
            {
                D.w("replacements[" + i + "]=" + replace);
                String patern = "$" + (i + 1);
                D.w("patern=" + patern);
                str = str.replace(patern, replace);
                i++;
            }
            D.w("str=" + str);
        }
        return str;
    }
    
    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {

        try
        {
            // Any Exception thrown by the superclass during a configuration change is caught here
            // and goes no further.
            super.onConfigurationChanged(newConfig);
        }
        catch (Exception e)
        {
            ;
        }
    };
}
