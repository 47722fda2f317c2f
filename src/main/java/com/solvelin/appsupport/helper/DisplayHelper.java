package com.solvelin.appsupport.helper;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.solvelin.appsupport.graphics.Size;

/**
 * Display sizes and system bar room.
 */
public class DisplayHelper {

	/**
	 * The whole display in pixels, system bars included, in the current orientation.
	 */
	public static Size getRawDisplaySize(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			Rect bounds = wm.getMaximumWindowMetrics().getBounds();
			return new Size(bounds.width(), bounds.height());
		}
		Point size = new Point();
		wm.getDefaultDisplay().getRealSize(size);
		return new Size(size);
	}

	/**
	 * Keeps the view clear of the navigation bar: its bottom margin (or right margin, when the bar
	 * is at the right side) grows by the bar's size each time the window insets are applied.
	 */
	public static void addNavigationBarBottomOrRightMargin(View view) {
		ViewGroup.MarginLayoutParams initial = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
		final int bottomMargin = initial.bottomMargin;
		final int rightMargin = initial.rightMargin;
		ViewCompat.setOnApplyWindowInsetsListener(view, new OnApplyWindowInsetsListener() {
			@Override
			public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
				Insets bar = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
				params.bottomMargin = bottomMargin + bar.bottom;
				params.rightMargin = rightMargin + bar.right;
				v.setLayoutParams(params);
				return insets;
			}
		});
	}
}
