/*
 * Shows a rating dialog where the user picks stars and may type a comment, then either emails the
 * feedback or, for a top rating, opens the app's store page. The rating is kept in the default
 * shared preferences under "store_user_rating" and restored when the dialog opens. Each rating
 * change updates a description taken from a five-entry string array. Behavior events are logged on
 * open, cancel, submit and user rating changes.
 */
package com.solvelin.appsupport.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import androidx.fragment.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.components.ExtDialog;
import com.solvelin.appsupport.helper.AH;
import com.zalvotec.analytics.A;

public class DialogFeedbackFragment extends DialogFragment {

	/**
	 * Works as a static helper: no fragment instance is created, and the AlertDialog is built and
	 * shown directly on the given activity.
	 */
	public static void show(final Activity activity) {
		A.sendBehaviorEvent("review", "opened dialog");
		final Resources res = activity.getResources();
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);

		LayoutInflater inflater = activity.getLayoutInflater();
		@SuppressLint("InflateParams")
		final View v = inflater.inflate(R.layout.dialog_feedback, null);

		final RatingBar ratingBar = (RatingBar) v.findViewById(R.id.rating);
		final EditText comment = (EditText) v.findViewById(R.id.comment);
		final TextView ratingDescription = (TextView) v.findViewById(R.id.rating_description);
		final String[] descs = res.getStringArray(R.array.t_review_rating_description);

		AlertDialog.Builder builder = new ExtDialog.Builder(activity);
		builder.setTitle(R.string.t_Rate_this_app);
		builder.setView(v);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialogInterface) {
				A.sendBehaviorEvent("review", "cancelled");
			}
		});
		builder.setPositiveButton(R.string.t_Submit, new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int whichButton) {
				A.sendBehaviorEvent("review", "submitted");
				// Any Throwable from saving or starting the chooser is shown as a long toast with
				// its message, and dismiss is skipped so the dialog stays open.
				try {
					// Half stars are rounded, so 3.5 is saved as 4 and the subject ends in
					// "(4/5)"; a rating of 0 shows "-" instead.
					final int r = Math.round(ratingBar.getRating());
					settings.edit().putInt("store_user_rating", r).commit();
					Intent intent = new Intent(android.content.Intent.ACTION_SEND);
					intent.setType("plain/text");
					intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"contact@app-vendor.example"});
					String subject = res.getString(R.string.t_Review) + ": " + res.getString(R.string.t_app_title) + " (" + (r == 0 ? "-" : r) + "/5)";
					intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
					intent.putExtra(android.content.Intent.EXTRA_TEXT, comment.getText().toString());
					activity.startActivity(Intent.createChooser(intent, res.getString(R.string.t_Send_Email)));
					dialog.dismiss();
				} catch (Throwable e) {
					Toast.makeText(activity.getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
		});

		// Built before the rating listener is set, because that listener dismisses it.
		final AlertDialog ad = builder.create();
		ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			@Override
			public final void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
				if (fromUser) {
					A.sendBehaviorEvent("review", "set rating to " + ratingBar.getRating());
					final int i = Math.round(ratingBar.getRating());
					// Maps 1 to 5 stars onto array entries 0 to 4; a rating of 0 gives -1, and the
					// old description stays.
					int index = i - 1;
					if (index >= 0 && index <= 4)
						ratingDescription.setText(descs[index]);

					// a top rating sends the user to the store page
					final int r = Math.round(rating);
					// Uses the rounded listener argument, so 4.5 stars round to 5 and also count
					// as a top rating.
					if (r >= 5) {
						try {
							AH.launchMarketUrl(activity, activity.getApplicationInfo().packageName, null);
						} catch (Throwable e) {
							Toast.makeText(activity.getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
						}
						// Only when no comment is typed is the rating saved and the dialog dismissed.
						// Dismissing does not fire the cancel listener.
						if (comment.getText().length() == 0) {
							settings.edit().putInt("store_user_rating", r).commit();
							ad.dismiss();
						}
					}
				}
			}
		});
		// Restoring the saved value fires the listener with fromUser false, so a stored 5 neither
		// logs nor opens the store; the description is set below for that reason.
		ratingBar.setRating(settings.getInt("store_user_rating", 0));
		final int i = Math.round(ratingBar.getRating());
		int index = i - 1;
		if (index >= 0 && index <= 4)
			ratingDescription.setText(descs[index]);
		ad.show();
	}
}
