/*
 * Shows a non-cancelable loading dialog whose content is tinted with the theme's surface color and
 * which optionally shows a progress button with a small circular spinner icon. Back or Escape does
 * nothing until setCanClose is called, which also hides the progress view; after that, releasing
 * either key runs the close callback.
 */
package com.zalvotec.ads;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.View;

import androidx.annotation.ColorInt;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.elevation.SurfaceColors;
import com.google.android.material.progressindicator.CircularProgressIndicatorSpec;
import com.google.android.material.progressindicator.IndeterminateDrawable;

public class LoadingDialog extends Dialog
{
	private boolean canClose = false;
	private MaterialButton loadingProgressView;

	LoadingDialog(final Context context, final int themeResId, final boolean showProgress, boolean cancelable, final Runnable onCloseRequestedListener)
	{
		super(context, themeResId);

		// disable the back button
		setCancelable(false);

		setContentView(R.layout.dialog_loading);

		View content = findViewById(R.id.loadingContent);
		content.setBackgroundColor(getSurfaceContainerColor(context));

		loadingProgressView = findViewById(R.id.loading_progress);
		if(!showProgress) // don't animate the loading dialog
			hideLoadingProgressView();
		else {
			loadingProgressView.setText(R.string.t_app_title);
			loadingProgressView.setIcon(getProgressIndicatorDrawable(context));
		}

		setOnKeyListener(new OnKeyListener()
		{
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Only the ACTION_UP event counts, so one key press runs the callback once rather
				// than on both down and up.
				if(keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE)
					if(canClose && event.getAction() == KeyEvent.ACTION_UP) {
						onCloseRequestedListener.run();
					}

				// Returning false passes the key on, but with cancelable off the dialog itself
				// stays open, so closing is left to the callback.
				return false;
			}
		});
	}

	public static Drawable getProgressIndicatorDrawable(Context context)
	{
		return IndeterminateDrawable.createCircularDrawable(context,
				new CircularProgressIndicatorSpec(context, null, 0, com.google.android.material.R.style.Widget_Material3_CircularProgressIndicator_ExtraSmall)
		);
	}

	public static @ColorInt
	int getSurfaceContainerColor(Context context)
	{
		return SurfaceColors.SURFACE_2.getColor(context);
	}


	private void hideLoadingProgressView()
	{loadingProgressView.setVisibility(View.GONE);}

	/**
	 * Once closing is allowed, the spinner is hidden.
	 */
	void setCanClose() {
		canClose = true;
		hideLoadingProgressView();
	}
}
