/*
 * Shows a rating dialog inflated from dialog_feedback and reports each step as a "review" behavior
 * event. The rating stored under store_user_rating in the default preferences pre-fills the bar
 * and its description. Submit saves the rounded rating and opens an email chooser with the rating
 * in the subject and the typed comment as the body. A user-set rating of 5 opens the store
 * listing, and if no comment is typed it also saves the rating and closes the dialog. All of this
 * is built inside the static show method.
 */
package com.zalvotec.BitmapEditor.dialogs;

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

import com.solvelin.helpers.AMH;
import com.zalvotec.BitmapEditor.R;
import com.zalvotec.BitmapEditor.utils.BEA;

public class DialogFeedbackFragment extends DialogFragment {

    /**
     * Every event is sent under the "review" category, with the action text describing the step.
     */
    protected static void sendEvent(String action) {
        BEA.sendBehaviorEvent("review", action);
    }

    /**
     * Needs an Activity to inflate the layout, read preferences and start the email and store
     * activities.
     */
    public static void show(final Activity activity) {
        sendEvent("opened dialog");
        final Resources res = activity.getResources();
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
        LayoutInflater    inflater = activity.getLayoutInflater();
        View layout = inflater.inflate(R.layout.dialog_feedback, null);

        final RatingBar ratingBar = (RatingBar)layout.findViewById(R.id.rating);
        final EditText comment = (EditText)layout.findViewById(R.id.comment);
        final TextView ratingDescription = (TextView)layout.findViewById(R.id.rating_description);
        // Descriptions are indexed by the rounded rating minus one, so the array is expected to
        // cover ratings 1 to 5.
        final String descs[] = res.getStringArray(R.array.review_rating_description);

        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        alert.setTitle(R.string.Rate_this_app);
        alert.setView(layout);
        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface inter) {
                sendEvent("cancelled");
            }
        });
        alert.setPositiveButton(R.string.Submit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface inter, final int idx) {
                sendEvent("submitted");
                try {
                    // Math.round rounds halves up, so a bar value of 3.5 is stored and mailed as
                    // 4.
                    int rating = Math.round(ratingBar.getRating());
                    // commit writes synchronously, so the next show reads the new value.
                    settings.edit().putInt("store_user_rating", rating).commit();

                    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                    emailIntent.setType("plain/text");
                    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
                            new String[]{
                                    "support@app.example"
                            });
                    // For example, a rating of 4 gives the subject "Review: <app title> (4/5)".
                    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                            res.getString(R.string.Review) + ": " +
                                    res.getString(R.string.app_title)
                                    + " (" + rating + "/5)");
                    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                            comment.getText().toString());
                    activity.startActivity(Intent.createChooser(emailIntent,
                            res.getString(R.string.Send_Email)));

                    inter.dismiss();
                } catch (Throwable e) {
                    // Any exception from building or launching the email chooser is shown as a
                    // toast with its message.
                    Toast.makeText(activity.getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });
        // The dialog is created before the rating listener is attached, so that listener can
        // dismiss it.
        final AlertDialog alertDialog = alert.create();
        ratingBar
                .setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                    public void onRatingChanged(RatingBar ratingBar,
                            float rating, boolean fromUser) {
                        // Filters out the programmatic setRating below, so pre-filling sends no
                        // event and never opens the store.
                        if(fromUser) {
                            sendEvent("set rating to " + ratingBar.getRating());
                            // For example, 3 stars gives index 2; 0 stars gives -1, and the
                            // description is left unchanged.
                            int descIndex = Math.round(ratingBar.getRating()) - 1;
                            if (descIndex >= 0 && descIndex <= 4)
                                ratingDescription.setText(descs[descIndex]);

                            int ratingInt = Math.round(rating);
                            // A rating of 5 opens the store listing. With no comment typed, the
                            // rating is saved and the dialog is dismissed.
                            if (ratingInt >= 5) {
                                try {
                                    AMH.PlayCampaignParameters campaign = new AMH.PlayCampaignParameters(activity, "Feedback Dialog");
                                    AMH.launchMarketUrl(activity, activity.getApplicationInfo().packageName, campaign);
                                } catch (Throwable e) {
                                    Toast.makeText(activity.getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                                }

                                // When a comment has been typed, the dialog stays open so the user
                                // can still submit it by email.
                                if (comment.getText().length() == 0) {
                                    settings.edit().putInt("store_user_rating", ratingInt).commit();

                                    alertDialog.dismiss();
                                }
                            }
                        }
                    }
                });
        // With no stored value the default 0 is used, so no description is set and the layout's
        // text remains.
        ratingBar.setRating( settings.getInt("store_user_rating", 0));
        int descIndex = Math.round(ratingBar.getRating()) - 1;
        if(descIndex >= 0 && descIndex <= 4)
            ratingDescription.setText(descs[descIndex]);

        alertDialog.show();
    }
}
