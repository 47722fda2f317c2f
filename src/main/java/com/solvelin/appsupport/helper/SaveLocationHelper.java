/*
 * Creates uniquely named output files and manages the user's chosen save folder. There are three
 * ways to create a file. A MediaStore directory gets a new row inserted through the
 * ContentResolver. Any other content URI goes through a DocumentFile search over numbered names,
 * whose last counter is kept in shared preferences. A plain File directory gets the same numbered
 * search on disk. The settings side first obtains read/write permission, then connects the
 * save-location Preference to a folder browser whose result is stored under "sett_save_path" and
 * shown as the summary.
 */
package com.solvelin.appsupport.helper;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import androidx.documentfile.provider.DocumentFile;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.activity.PreferenceBaseActivity;
import com.solvelin.appsupport.activity.tabbed.TabbedBaseActivityTab;
import com.solvelin.appsupport.dialogs.DialogConfirm;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;
import com.zalvotec.helpers.Str;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

public class SaveLocationHelper
{
	
	/**
	 * Preference key for the suffix number the DocumentFile search last moved to, so later
	 * searches resume from it instead of from 2.
	 */
	private static String KEY_newFileId = "new_file_id";
	
	public static Uri createNextNonExistentFile(Context context, String name, FileFormat format, FileFormat[] formats)
	{
		// Targets the directory that StorageHelper reports as the storage location.
		return createNextNonExistentFile(context, StorageHelper.getStorageUri(context), name, format, formats);
	}
	
	public static Uri createNextNonExistentFile(Context context, Uri dirUri, String name, FileFormat format, FileFormat[] formats)
	{
		// Passes no tab list, so only documents already in the folder can block a name.
		return createNextNonExistentFile(context, dirUri, name, null, format, formats);
	}
	
	/**
	 * Chooses the creation route from the directory URI's authority: MediaStore URIs get a media
	 * row, and anything else is reported as a non-fatal event and falls back to the DocumentFile
	 * search. Both format and its mimeType must be non-null, otherwise an Error is thrown before
	 * anything is created.
	 */
	public static Uri createNextNonExistentFile(Context context, Uri dirUri, String name, ArrayList<? extends TabbedBaseActivityTab> tabs, FileFormat format, FileFormat[] formats)
	{
		if (format == null)
			throw new Error("Invalid saveFormat=" + format);
		if (format.mimeType == null)
			throw new Error("Invalid mimeType=" + format.mimeType + " for ext=" + format.getDefaultExtension());
		String authority = dirUri.getAuthority();
		D.w("authority=" + authority);
		if (MediaStore.AUTHORITY.equals(authority))
			return createNextNonExistentUri(context, dirUri, name, format);
		else
		{
			A.sendNonFatalException("Invalid new file creation method: non-media authority for dirUri=" + dirUri);
			return createNextNonExistentDocumentFile(context, dirUri, name, tabs, format, formats);
		}
	}
	
	/**
	 * Inserts once and, if that throws IllegalStateException, retries a single time with "_" plus
	 * the current milliseconds appended to the name, e.g. "scan" becomes "scan_<millis>". A second
	 * failure propagates to the caller.
	 */
	private static Uri createNextNonExistentUri(Context context, Uri dirUri, String name, FileFormat format)
	{
		try
		{
			return createUri(context, dirUri, name, format);
		}
		catch (IllegalStateException e)
		{
			// retry with milliseconds added to the name
			return createUri(context, dirUri, name + "_" + System.currentTimeMillis(), format);
		}
	}
	
	/**
	 * The display name is used exactly as given, with no extension or number added, and the MIME
	 * type comes from the format. A null result from insert becomes FileCreateFailedError.
	 */
	private static Uri createUri(Context context, Uri dirUri, String displayName, FileFormat format)
	{
		D.w("saving w ContentResolver");
		ContentValues valuesNewImage = new ContentValues();
		valuesNewImage.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
		valuesNewImage.put(MediaStore.MediaColumns.MIME_TYPE, format.mimeType);
		// RELATIVE_PATH is only set from Android Q onward, and it joins two string resources with
		// "/".
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			valuesNewImage.put(MediaStore.MediaColumns.RELATIVE_PATH, context.getResources().getString(R.string.storage_external_parent_dirname) + "/" + context.getResources().getString(R.string.storage_dirname));
		Uri newUri = context.getContentResolver().insert(dirUri, valuesNewImage);
		D.w("new newUri=" + newUri);
		if (newUri == null)
			throw new FileCreateFailedError("Could not create file " + displayName + " in " + dirUri);
		return newUri;
	}
	
	/**
	 * Tries the bare name first, then "name (2)" up to "name (1000)", which is 1000 candidates in
	 * all. The candidate set at the end of the last pass, "(1001)", is never tested. If
	 * createNewFile returns false for a free name, the method throws instead of moving to the next
	 * number.
	 */
	public static File createNextNonExistentFile(File dirFile, String name, String dotExtension) throws IOException
	{
		final int MAX = 1000;
		String finalName = name;
		// The 121-character cut does not count dotExtension, which is appended after the number
		// and must carry its own dot, e.g. ".png".
		if (finalName.length() > 121) // 121 = safety margin for ending
			finalName = finalName.substring(0, 121);
		String nameTested = finalName;
		for (int id = 2; id < 2 + MAX; id++)
		{
			File newFile = new File(dirFile + "/" + nameTested + dotExtension);
			if (!newFile.exists())
			{
				boolean r = newFile.createNewFile();
				if (r)
					return newFile;
				else
					throw new FileCreateFailedError("Invalid newFile=" + newFile + ", canWrite()=" + dirFile.canWrite() + ", dirFile=" + dirFile + ", name=" + nameTested + ", dotExtension=" + dotExtension);
			}
			nameTested = finalName + " (" + id + ")";
		}
		throw new Error("Could not create next non-existent file");
	}
	
	/**
	 * A base name is rejected when any format's default or secondary extension already exists
	 * under that name, or when a tab already uses it. The file is then created as the base name
	 * plus getExtensionPrefix(), with no dot inserted. Each rejection saves the current id. For
	 * example, with a stored value of 5 the candidates run "name", "name (5)", "name (6)", and so
	 * on.
	 */
	private static Uri createNextNonExistentDocumentFile(Context context, Uri dirUri, String name, ArrayList<? extends TabbedBaseActivityTab> tabs, FileFormat saveFormat, FileFormat[] formats)
	{
		D.w("saving w DocumentFile");
		String ext = saveFormat.getExtensionPrefix();
		final int MAX = 1000;
		String finalName = name;
		// Leaves room for the appended prefix: a 4-character prefix cuts the name to 117
		// characters.
		if (finalName.length() > 121 - ext.length()) // 121 = safety margin for ending
			finalName = finalName.substring(0, 121 - ext.length());
		String nameTested = finalName;
		DocumentFile dirDocFile = StorageHelper.getDocumentFile(context, dirUri);
		SharedPreferences settings = AH.getSettings(context);
		int idMin = settings.getInt(KEY_newFileId, 2);
		for (int id = idMin; id < idMin + MAX; id++)
		{
			boolean nameCheckFailed = false;
			// Checks every known format, not only saveFormat, so a base name already used by a
			// file of another format is skipped too.
			for (SaveLocationHelper.FileFormat fileFormat : formats)
			{
				{ // check default name
					String fileExt = fileFormat.getDefaultExtension();
					if (fileExt != null)
					{
						String nameDefaultExt = nameTested + "." + fileExt;
						if (documentExists(dirDocFile, nameDefaultExt))
							nameCheckFailed = true;
					}
				}
				{ // check secondary name
					String fileExt = fileFormat.getSecondaryExtension();
					if (fileExt != null)
					{
						String nameSecondaryExt = nameTested + "." + fileExt;
						if (documentExists(dirDocFile, nameSecondaryExt))
							nameCheckFailed = true;
					}
				}
			}
			if (tabs != null && SaveLocationHelper.tabNameExists(tabs, nameTested))
				nameCheckFailed = true;
			if (nameCheckFailed)
			{
				nameTested = finalName + " (" + id + ")";
				// Stores the number that the next candidate uses, so the next call skips the
				// numbers already found taken.
				settings.edit().putInt(KEY_newFileId, id).apply();
				continue; // try with next id
			}
			
			String fileName = nameTested + ext;
			// A null result from createFile is treated as fatal and does not lead to trying the
			// next number.
			DocumentFile newDocumentFile = dirDocFile.createFile(saveFormat.mimeType, fileName);
			if (newDocumentFile == null)
				throw new FileCreateFailedError("Invalid newDocumentFile=" + newDocumentFile + ", canWrite()=" + dirDocFile.canWrite() + ", dirUri=" + dirUri + ", mimeType=" + saveFormat.mimeType + ", nm=" + fileName);
			final Uri newUri = newDocumentFile.getUri();
			try
			{ // check that newUri is writable
				// Opening and closing an output stream proves the new document can be written. If
				// this fails, the document is deleted and the loop moves on to the next number.
				IS.getOutputStream(context, newUri).close();
				return newUri;
			}
			catch (IOException e)
			{
				D.w("cannot write to fileName=" + fileName + " (usually because it already exists). Trying next number..");
				newDocumentFile.delete();
				// continues the loop with the next id
			}
			nameTested = finalName + " (" + id + ")";
			settings.edit().putInt(KEY_newFileId, id).apply();
		}
		// Reached after 1000 candidates have been rejected or found unwritable.
		throw new Error("Could not create next non-existent file");
	}
	
	private static boolean documentExists(DocumentFile dirDocFile, String name)
	{
		return dirDocFile.findFile(name) != null;
	}
	
	public static boolean tabNameExists(ArrayList<? extends TabbedBaseActivityTab> tabs, String tabname)
	{
		return SaveLocationHelper.getTabByName(tabs, tabname) != null;
	}
	
	/**
	 * Linear search that returns the first tab whose name equals tabname. A null list yields null.
	 */
	public static <T extends TabbedBaseActivityTab> T getTabByName(ArrayList<T> tabs, String tabname)
	{
		if (tabs == null)
			return null;
		for (T t : tabs)
		{
			if (t.name.equals(tabname))
				return t;
		}
		return null;
	}
	
	/**
	 * Holds a format's MIME type and its extensions. mimeType must be set before any create call
	 * uses the format.
	 */
	public static abstract class FileFormat implements Serializable
	{
		private static final long serialVersionUID = -4121054551402502924L;
		
		public String mimeType;
		
		// the extension when exporting/saving
		public abstract String getDefaultExtension();
		
		// optional other extension, also checked when looking for a free file name
		public String getSecondaryExtension()
		{
			return null;
		}
		
		/**
		 * Appended to the base name as is by the DocumentFile route, so any extension it returns
		 * has to include its own separator.
		 */
		public String getExtensionPrefix()
		{
			return "";
		}
		
		@Override
		public String toString()
		{
			return "FileFormat{" +
					"mimeType='" + mimeType + '\'' +
					'}';
		}
	}
	
	/**
	 * Asks for read/write permission first. If granted, it sets up the preference through
	 * runHandled. If denied, it makes the preference re-run this request when clicked and shows a
	 * dialog that leads to the app's info screen.
	 */
	public static void updateSaveLocation(PreferenceBaseActivity activity, Preference pss)
	{
		activity.runWithReadWritePermissions(new BaseActivity.OnPermissionsGrantedListener()
		{
			@Override
			public void onPermissionsGranted(boolean granted, int[] grantResults)
			{
				if (granted)
					activity.runHandled(new Runnable()
					{
						@Override
						public void run()
						{
							updateSaveLocationHavingPermission(activity, pss);
						}
					});
				else
				{ // no permission for read-write
					SerializableOnPreferenceClickListener listenerDenied = new SerializableOnPreferenceClickListener()
					{
						private static final long serialVersionUID = 7298983956553024515L;
						
						@Override
						public boolean onPreferenceClick(Preference preference)
						{
							// Clicking the preference again repeats the whole permission request.
							updateSaveLocation(activity, pss);
							return true;
						}
					};
					pss.setOnPreferenceClickListener(listenerDenied);
					final String textPermissionDenied = "Permission denied to save location. To save to Documents, you must give permissions to your files.";
					DialogConfirm.showActionAndCancel(activity, textPermissionDenied, "Give permission", new Runnable()
					{
						@Override
						public void run()
						{
							AH.showCurrentAppInfo(activity);
						}
					});
				}
			}
		});
	}
	
	public static void updateSaveLocationHavingPermission(PreferenceBaseActivity activity, Preference pss)
	{
		pss.setSummary(getDefaultSaveDirSummary(activity));
		SerializableOnPreferenceClickListener listener = new SerializableOnPreferenceClickListener()
		{
			private static final long serialVersionUID = -3906870276636307895L;
			
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				String oldValue = getCustomSaveDirPath(activity);
				if (oldValue != null)
					oldValue = Str.cutPrefix("file://", oldValue);
				AH.browseWritableFolder(activity, oldValue, true, getNewOnBrowseWritableFolderFinishedListener());
				return true;
			}
		};
		pss.setOnPreferenceClickListener(listener);
	}
	
	/**
	 * Returns null until the user has chosen a folder, or after the choice has been reset.
	 */
	public static String getCustomSaveDirPath(Context context)
	{
		SharedPreferences settings = AH.getSettings(context);
		String customSavePath = settings.getString("sett_save_path", null);
		return customSavePath;
	}
	
	/**
	 * With a custom path set on Lollipop or later, only the last path segment of the shared
	 * storage URI is shown. Otherwise the full path is shown, and any failure gives "Not set".
	 */
	public static String getDefaultSaveDirSummary(Context context)
	{
		try
		{
			Uri sharedStorageUri = StorageHelper.getSharedStorageUri(context);
			return getCustomSaveDirPath(context) != null ?
					Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? sharedStorageUri.getPath() : sharedStorageUri.getLastPathSegment()
					: sharedStorageUri.getPath();
		}
		catch (Throwable t)
		{
			return "Not set";
		}
	}
	
	interface SerializableOnPreferenceClickListener extends Preference.OnPreferenceClickListener, Serializable
	{
	}
	
	/**
	 * When the browser finishes, a non-empty value is stored and a null or empty value removes the
	 * setting and shows a reset message. StorageHelper is then reset and the summary of
	 * "sett_choose_save_path" is refreshed. An Error is thrown if no fragment is tagged "frag".
	 */
	private static AH.OnBrowseWritableFolderFinishedListener getNewOnBrowseWritableFolderFinishedListener()
	{
		return new AH.OnBrowseWritableFolderFinishedListener()
		{
			private static final long serialVersionUID = 6872830971002063828L;
			
			@Override
			public void onBrowseWritableFolderFinished(BaseActivity activity, Uri rootDocUri, String newValue)
			{
				D.i("newValue=" + newValue);
				if (newValue != null && newValue.length() > 0)
					AH.getSettings(activity).edit().putString("sett_save_path", newValue).apply();
				else
				{
					AH.getSettings(activity).edit().remove("sett_save_path").apply();
					final String MSG = activity.getString(R.string.t_Save_location_was_reset);
					activity.showMessage(MSG);
				}
				StorageHelper.resetStorageAndCacheDirs();
				PreferenceFragmentCompat preferenceFragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentByTag("frag");
				if (preferenceFragment == null)
					throw new Error("Invalid frag=" + preferenceFragment);
				Preference pss = preferenceFragment.findPreference("sett_choose_save_path");
				pss.setSummary(getDefaultSaveDirSummary(activity));
			}
		};
	}
	
	/**
	 * Unchecked, so the create methods can fail with it without declaring it.
	 */
	public static class FileCreateFailedError extends Error
	{
		
		public FileCreateFailedError(String message)
		{
			super(message);
		}
	}
}
