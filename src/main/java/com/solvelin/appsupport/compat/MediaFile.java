package com.solvelin.appsupport.compat;

import android.app.Activity;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.dialogs.DialogInfo;

/**
 * Media files under the storage rules of newer Android versions, where an app may not write to
 * any folder of the shared storage.
 */
public class MediaFile {

	/** Tells the user that the chosen folder can't be written on this Android version. */
	public static void showWriteLimitationDialog(Activity activity) {
		DialogInfo.show(activity, activity.getString(R.string.t_write_limitation_title),
				activity.getString(R.string.t_write_limitation_message));
	}
}
