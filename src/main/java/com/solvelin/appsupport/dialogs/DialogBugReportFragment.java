/*
 * Shows a dialog where the user describes a problem, then builds an email body from app version,
 * device, memory, locale and theme details, optional lines from a caller callback and the user's
 * text, and opens a chooser for a mailto intent. The Throwable overload supplies a callback that
 * appends the error and its direct cause.
 */
package com.solvelin.appsupport.dialogs;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.adapter.item.ThemeInfo;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.runnables.Runnable1;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.zalvotec.debug.D;

import java.util.Locale;

public class DialogBugReportFragment {


	public static void show(final BaseActivity activity) {
		// The cast picks this overload; a bare null would match both the Runnable1 and Throwable
		// versions.
		show(activity, (Runnable1<StringBuilder>)null);
	}

	public static void show(final BaseActivity activity, final Runnable1<StringBuilder>bodyCallback) {
		final Resources res = activity.getResources();
		final LayoutInflater inf = activity.getLayoutInflater();
		final View view = inf.inflate(R.layout.dialog_bugreport, null);
		final EditText description = view.findViewById(R.id.description);
		MaterialAlertDialogBuilder b = new MaterialAlertDialogBuilder(activity);
		b.setTitle(R.string.t_settings_report_title);
		b.setView(view);
		b.setNegativeButton(R.string.t_Cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		// Cancelling does nothing beyond closing the dialog.
		b.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
			}
		});
		b.setPositiveButton(R.string.t_Send_Email, null); // listener set after show(), so a click does not dismiss the dialog by itself
		final AlertDialog alert = b.create();
		alert.show();
		// getButton returns the button only after show(); replacing its listener means the dialog
		// closes only through the explicit dismiss below.
		alert.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Fewer than 20 characters, e.g. 12, shows a message and leaves the dialog open
				// for editing.
				if (description.getText().length() < 20) {
					AH.showMessage(view, "Please describe your issue in more detail");
					return;
				}
				try {
					StringBuilder body = new StringBuilder();
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
					try {
						PackageInfo pi = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
						body.append(res.getString(R.string.t_App_version) + ": " + res.getString(R.string.t_app_title) + " " + pi.versionName + "\n");
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
					// Bytes times 10 divided by 1,048,576 in long arithmetic gives whole tenths of
					// a MB before ceil sees it; e.g. 52,428,800 free bytes gives 500, then 50.0
					// MB.
					double mf = Math.ceil(Runtime.getRuntime().freeMemory() * 10 / (1024 * 1024)) / 10;
					double mm = Math.ceil(Runtime.getRuntime().maxMemory() * 10 / (1024 * 1024)) / 10;
					body.append(res.getString(R.string.t_Android_version) + ": " + Build.VERSION.RELEASE + "/" + Build.VERSION.SDK_INT + "\n");
					body.append(res.getString(R.string.t_Manufacturer) + ": " + Build.MANUFACTURER + "\n");
					body.append(res.getString(R.string.t_Model) + ": " + Build.MODEL + "\n");
					body.append(res.getString(R.string.t_Product) + ": " + Build.PRODUCT + "\n");
					body.append(res.getString(R.string.t_Cores) + ": " + Runtime.getRuntime().availableProcessors() + "\n");
					body.append(res.getString(R.string.t_Memory) + ": " + mf+"/"+mm+"MB\n");
					body.append(res.getString(R.string.t_Language) + ": " + Locale.getDefault().getDisplayLanguage() + " (" + Locale.getDefault().getLanguage() + ")\n");
					body.append(res.getString(R.string.t_Country) + ": " + Locale.getDefault().getDisplayCountry() + " (" + Locale.getDefault().getCountry() + ")\n");
					// The theme comes from the sett_theme preference, falling back to
					// ThemeInfo.defaultThemeResourceId.
					body.append(res.getString(R.string.t_Theme) + ": " + prefs.getString("sett_theme", ThemeInfo.defaultThemeResourceId) + "\n");
					// Caller lines land after the device details and before the separator and
					// description.
					if(bodyCallback!=null)
						bodyCallback.run(body);
					body.append("\n_______________________\n\n");
					body.append(description.getText());

					Intent email = new Intent(Intent.ACTION_SENDTO);
					email.setData(Uri.parse("mailto:")); // only email apps should handle this
					email.putExtra(Intent.EXTRA_EMAIL, new String[]{"bugreports@mail.example"});
					email.putExtra(Intent.EXTRA_SUBJECT, res.getString(R.string.t_Bug_report) + ": " + res.getString(R.string.t_app_title));
					email.putExtra(Intent.EXTRA_TEXT, body.toString());
					// Dismissed only once the intent is built, so a failure while building the
					// body leaves the dialog open; any throw, including from startActivity, shows
					// a toast.
					alert.dismiss();
					activity.startActivity(Intent.createChooser(email, res.getString(R.string.t_Send_Email)));
				} catch (final Throwable e) {
					Toast.makeText(activity.getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	public static void show(final BaseActivity activity,final Throwable e) {
		if(e==null) {
			// Without an error the report carries no extra lines.
			show(activity, (Runnable1<StringBuilder>) null);
			return;
		}
		// Only the exception and its immediate cause are written, each through D.getExceptionInfo.
		show(activity,new Runnable1<StringBuilder>() {
			@Override
			public void run(StringBuilder body) {
				body.append("\n");
				body.append("Error").append(": ").append(D.getExceptionInfo(e)).append("\n");
				if(e.getCause()!=null) {
					body.append("\n");
					body.append("Cause").append(": ").append(D.getExceptionInfo(e.getCause())).append("\n");
				}
			}
		});
	}

}
