/*
 * Shows the app's settings screen from an XML preference resource and wires up its entries.
 * onCreate inflates the screen and looks up each preference by key. It registers this activity as
 * change or click listener, seeds the check boxes and path field from the shared preferences, and
 * builds the version summary. onPreferenceClick routes each click by comparing the clicked
 * preference with the stored fields: one opens the app's market page, one composes a bug-report
 * email with device details, and the version entry shows an info dialog built in onCreateDialog.
 * Changes are always accepted.
 */
package com.zalvotec.ImageEditor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.zalvotec.debug.D;

import java.util.Locale;

/**
 * Listens to its own preferences; the fields keep the Preference objects found in onCreate so
 * click handling can match them by identity.
 */
public class ImageEditor_PreferenceActivity extends PreferenceActivity
implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener 
{
	private static final String TAG = "ImageViewer_PreferenceActivity";
		
	/////////////////////////////////////////////////////////////////////////////
	// User defined variables
	/////////////////////////////////////////////////////////////////////////////


	private PreferenceScreen screen_thanksto;
	private PreferenceScreen report;
	private Preference 		 version;
	
	private CheckBoxPreference 	sett_hidesloweffects;
	private CheckBoxPreference 	show_ads;
	private EditTextPreference 	wmpath;
	
	/**
	 * Dialog id passed to showDialog by the version click and matched in onCreateDialog; the
	 * activity creates the dialog once per id and reuses it afterwards.
	 */
	private final int DIALOG_THANKS_TO = 0;
 	String key_thanksto;
 	
	/////////////////////////////////////////////////////////////////////////////
	// Function: onCreate()
	/////////////////////////////////////////////////////////////////////////////
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// Must run before the findPreference calls below, which return null for keys missing from
		// the inflated hierarchy, so the listener calls would throw NullPointerException.
		addPreferencesFromResource(R.xml.imageeditor_settings);

		SharedPreferences settings = getPreferenceManager().getSharedPreferences();
		
		sett_hidesloweffects = (CheckBoxPreference) findPreference("sett_hidesloweffects");
		sett_hidesloweffects.setOnPreferenceChangeListener(this);
		// Copies the stored value onto the check box, defaulting to checked when the key was never
		// saved; show_ads below defaults to unchecked instead.
		sett_hidesloweffects.setChecked(settings.getBoolean("sett_hidesloweffects", true));
		
		show_ads = (CheckBoxPreference) findPreference("show_ads");
		show_ads.setOnPreferenceChangeListener(this);
		show_ads.setChecked(settings.getBoolean("show_ads", false));
		
		wmpath 	  = (EditTextPreference) findPreference("wmpath");
		wmpath.setOnPreferenceChangeListener(this);
		// The given folder path is used only when no path has been stored yet.
		wmpath.setText(settings.getString("wmpath", "/mnt/sdcard/Image Editor VM/"));
				
		screen_thanksto	  = (PreferenceScreen) findPreference("thanksto");
		screen_thanksto.setOnPreferenceClickListener(this);
		
		report 	  = (PreferenceScreen) findPreference("report");
		report.setOnPreferenceClickListener(this);
		
		version = findPreference("version");
		version.setOnPreferenceClickListener(this);
		
		// Set version summary
		try
		{
			// Read before the package lookup, but only shown in the summary when D.DEBUG is true.
			long freeRAM = Runtime.getRuntime().freeMemory();
			PackageInfo pi = getPackageManager().getPackageInfo(this.getApplicationInfo().packageName, 0);
			String strText = t(R.string.app_name) + " " + getResources().getString(R.string.settings_version_summary) + " " + pi.versionName;
			// freeRAM*10/1048576 is long division, so the value is cut to whole tenths of a
			// megabyte: 5,800,000 bytes gives 58,000,000/1048576 = 55, shown as 5.5MB.
			if (D.DEBUG) strText += "\nFre:" + Math.ceil(freeRAM*10/(1048576))/10 + "MB"; // Free memory
			if (D.DEBUG) strText += ", Lng:" + Locale.getDefault().getLanguage(); 
			if (D.DEBUG) strText += ", Cty:" + Locale.getDefault().getCountry();
			if (D.DEBUG) strText += ", Var:" + Locale.getDefault().getVariant();
			if (D.DEBUG) strText += ", DVar:" + Locale.getDefault().getDisplayVariant();
			
			// If anything above throws, the summary is left as the resource defines it; the catch
			// only prints the stack trace.
			version.setSummary(strText);
		}
		catch (Throwable ex){ex.printStackTrace();}
	}



	/////////////////////////////////////////////////////////////////////////////
	// Function: onDestroy()
	/////////////////////////////////////////////////////////////////////////////
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();

	}
	
	
	/**
	 * Shorthand for looking up a string resource by id, used for the labels in the summary, report
	 * and email.
	 */
	protected String t(int res)
	{
		return getResources().getString(res);
	}
	
	
	/////////////////////////////////////////////////////////////////////////////
	// Function: onPreferenceClick()
	/////////////////////////////////////////////////////////////////////////////
	@Override
	public boolean onPreferenceClick(Preference preference) 
	{
		// Stays true for the three handled entries so the click counts as consumed; any other
		// preference returns false and gets default handling.
		boolean bResult = true;
		D.i("onPreferenceClick");
		
		if(preference==screen_thanksto)
		{
		    Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + this.getApplicationInfo().packageName));
		    // NO_HISTORY keeps the store screen out of the activity history, and
		    // CLEAR_WHEN_TASK_RESET drops it when this task is reset.
		    marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		    // Throwable also covers ActivityNotFoundException when nothing handles the market:
		    // scheme; the toast (long) shows its message.
		    try {startActivity(marketIntent);}
		    catch (Throwable t) {Toast.makeText(getApplicationContext(), t.getMessage(), Toast.LENGTH_LONG).show();}
		}
		else if(preference==report)
		{
		    // The body starts with a placeholder line for the user's own description, then a
		    // separator, then the device details.
		    StringBuilder messageBody = new StringBuilder("-" + t(R.string.describe_issue_here) + "- \n");
		    messageBody.append("___________________________________________\n");
	        try 
	        {
				// If the package lookup fails, only the app-version line is left out and the
				// report goes on with the remaining details.
				PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				messageBody.append(t(R.string.App_version) + ": " + getResources().getString(R.string.app_name) + " " + pInfo.versionName + "\n");
			} catch (PackageManager.NameNotFoundException e) {e.printStackTrace();}
		    messageBody.append(t(R.string.Android_version) + ": " + Build.VERSION.SDK_INT + "\n");
		    messageBody.append(t(R.string.Manufacturer) + ": " + Build.MANUFACTURER + "\n");
		    messageBody.append(t(R.string.Model) + ": " + Build.MODEL + "\n");
		    messageBody.append(t(R.string.Product) + ": " + Build.PRODUCT + "\n");
		    messageBody.append(t(R.string.Cores) + ": " + Runtime.getRuntime().availableProcessors() + "\n");
		    // Raw byte counts from the runtime, unlike the rounded megabytes in the version
		    // summary.
		    messageBody.append("Max memory: " + Runtime.getRuntime().maxMemory() + "\n");
		    messageBody.append("Free memory: " + Runtime.getRuntime().freeMemory() + "\n");
		    
		    Intent email = new Intent(android.content.Intent.ACTION_SEND);
		    email.setType("plain/text");
		    email.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {"feedback@mail.example"});
		    email.putExtra(android.content.Intent.EXTRA_SUBJECT, t(R.string.Bug_report) + ": " + t(R.string.app_name));
		    email.putExtra(android.content.Intent.EXTRA_TEXT, messageBody.toString());
		    // The chooser lets the user pick any app that handles ACTION_SEND; a failure shows the
		    // exception message as a long toast.
		    try {startActivity(Intent.createChooser(email, t(R.string.Send_Email)));}
		    catch (Throwable t) {Toast.makeText(getApplicationContext(), t.getMessage(), Toast.LENGTH_LONG).show();}
		}
		else if(preference==version)
		{
			// The first call builds the dialog through onCreateDialog; later clicks show the same
			// cached instance again.
			showDialog(DIALOG_THANKS_TO);
		}
		else
			bResult = false;
		
		return bResult;
	}


	/////////////////////////////////////////////////////////////////////////////
	// Function: onCreateDialog()
	/////////////////////////////////////////////////////////////////////////////
	protected Dialog onCreateDialog(int id) 
	{
		Dialog dialog = null;
		D.i("onCreateDialog");
		switch (id) 
		{
			
			//////////////////////////////////////////////////////////////////////
			// Thanks to...
			//////////////////////////////////////////////////////////////////////
			case DIALOG_THANKS_TO:
				AlertDialog.Builder mthankstoDialog = new AlertDialog.Builder(this);
				mthankstoDialog.setIcon(android.R.drawable.ic_dialog_info);
				mthankstoDialog.setTitle(R.string.dialog_thanks_to_title);
				mthankstoDialog.setMessage(R.string.dialog_thanks_to_message);
				mthankstoDialog.setPositiveButton(R.string.button_text_close,
					new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int which) 
						{
							// Cancel closes the dialog but keeps it cached, so the next showDialog
							// reuses it.
							dialog.cancel();
						}
					});
				dialog = mthankstoDialog.create();
			break;
			default:
				// Unknown ids go to the base class, which returns null.
				dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	

	///////////////////////////////////////////////////////////////////////////////////////////
	// Func: onPreferenceChange
	///////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) 
	{
		// Returning true lets every change to the three listened preferences be saved as entered,
		// with no checks.
		return true;
	}

	///////////////////////////////////////////////////////////////////////////////////////////
	// Function: onConfigurationChanged
	///////////////////////////////////////////////////////////////////////////////////////////
	public void onConfigurationChanged(Configuration config) 
	{
		try
		{
			// Activity requires this super call; any Exception from it or from the orientation
			// lookup is swallowed by the catch below.
			super.onConfigurationChanged(config);
			if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			{
			}
			else
			{
			}
		}
		catch(Exception ex){}
	}	
	
}
