/*
 * Static UI helpers: dialog window placement and width forcing, action bar tiling for styled
 * themes on older APIs, theme validation with persistence to the default SharedPreferences, rect
 * rotation, URL intents, string and unit formatting, dp-to-pixel sizing, and theme attribute
 * lookup.
 */
package com.zalvotec.ImageEditor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources.Theme;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.zalvotec.debug.D;

public class Functions {
	static void setWindowPosition(Window window, int x, int y) {
		// With TOP|LEFT gravity, lp.x and lp.y become offsets from the screen's top-left corner.
		window.setGravity(Gravity.TOP|Gravity.LEFT);
	    WindowManager.LayoutParams lp = window.getAttributes();
	    lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
	    lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
	    lp.x = x;
	    lp.y = y;
	    D.w("x=" + x);
	    D.w("y=" + y);
	    window.setAttributes(lp);
	}

	/**
	 * Climbs from v's parent to the root, setting each ancestor's width to WRAP_CONTENT, then
	 * requests layout on the highest view reached; v's own params are left unchanged.
	 */
	static void forceWrapContent(View v) {
	    // Start with the provided view
	    View current = v;

	    // Travel up the tree until fail, modifying the LayoutParams
	    do {
	      // Get the parent
	      ViewParent parent = current.getParent();

	      // Check if the parent exists
	      if (parent != null) {
	        // Get the view
	        try {
	          current = (View) parent;
	        } catch (ClassCastException e) {
	          // This will happen when at the top view, it cannot be cast to a View
	          break;
	        }

	        // Modify the layout
	        current.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
	      }
	    // Do this continuously to account for the fact that the layout will be
	    // invalidated when its children change size.
	    } while (current.getParent() != null);

	    // Request a layout to be re-done
	    current.requestLayout();
	}

	static void fixActionBarTile(Context context, com.actionbarsherlock.app.ActionBar actionBar, String misTheme) {
		if (!isStyledTheme(misTheme))
			return;
		// API 14 and above returns early.
		if ((android.os.Build.VERSION.SDK_INT >= 14)) // has own background
			return;
		
		D.i("");
		// Light and LightStyled themes use the light tile; the others use the dark one.
		int bmpResId = R.drawable.ab_texture_tile;
		if (isLightActionBar(misTheme))
			bmpResId = R.drawable.ab_texture_tile_light;
		
		Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), bmpResId);
		BitmapDrawable bg = new BitmapDrawable(context.getResources(), bmp);
		// Repeating on both axes tiles the small texture across the whole bar.
		bg.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		actionBar.setBackgroundDrawable(bg);
	}
	
	static boolean isLightActionBar(String misTheme) {
		return misTheme.equals("Light") || misTheme.equals("LightStyled");
	}
	
	static boolean isStyledTheme(String misTheme) {
		return misTheme.equals("DarkStyled") || misTheme.equals("LightStyled") || misTheme.equals("DarkBarStyled");
	}
	
	/**
	 * Returns sett_theme unchanged if it is one of R.array.theme_values. Otherwise, including when
	 * it is null, it returns the first entry and saves it under "theme".
	 */
	static String validateTheme(Context activity, String sett_theme, SharedPreferences settings) {
		String[] themes = activity.getResources().getStringArray(R.array.theme_values);
		for (int i = 0; i < themes.length; i++)
			if (themes[i].equals(sett_theme))
				return sett_theme;
		String validTheme = themes[0];
		saveSetting(activity, "theme", validTheme);
		return validTheme;
	}

	static void saveSetting(Context activity, String property, String newValue) {
		D.i("()");
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor edit = settings.edit();
		edit.putString(property, newValue);
		// commit() writes synchronously and returns whether the write succeeded.
		edit.commit();
	}

    /**
     * mapRect overwrites the caller's r with the axis-aligned bounds of the rotated rect, and the
     * method returns its top-left. Example: (0,0,10,20) rotated 90° about (0,0) becomes
     * (-20,0,0,10), which returns (-20,0).
     */
    public static PointF rotateRect(RectF r, float angle, float px, float py) {
        Matrix m = new Matrix();
        m.setRotate(angle, px, py);
        m.mapRect(r);
        return new PointF(Math.min(r.left, r.right), Math.min(r.top, r.bottom));
    }
	
	public static Intent getUrlIntent(String url) {
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
		           Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET |
		           Intent.FLAG_ACTIVITY_NO_HISTORY);
		return i;
	}
	public static void launchUrl(Context context, String url) {
		context.startActivity(getUrlIntent(url));
	}

	public static String shrink (String s, int length) {
		// Longer strings come back one character longer than length; for example, "abcdefgh" with
		// 5 gives "abc...". length must be at least 2 when truncation occurs.
		return s.length() > length ? s.substring(0, length - 2) + "..." : s;
	}

  public static String hex(int id) {
	// No zero padding, so 255 gives "#ff"; negative ints give eight two's-complement digits, so
	// 0xFF000000 gives "#ff000000".
	return "#" + Integer.toHexString(id);
  }

  public static double nanoSec(double sec) {
	return 1E09 * sec;
  }

  public static int miliSec(double sec) {
	// Truncates toward zero; for example, 1.2345 s gives 1234 ms.
	return (int) (1000.0 * sec);
  }

  public static void setHeight(View v, int h) {
	ViewGroup.LayoutParams params = v.getLayoutParams();
	// h is taken in dp and converted with the view's display density.
	params.height = dpToPx(v, h);
	v.setLayoutParams(params);
  }

  public static void setWidth(View v, int w) {
	ViewGroup.LayoutParams params = v.getLayoutParams();
	params.width = dpToPx(v, w);
	v.setLayoutParams(params);
  }

  public static int dpToPx(View v, float dp) {
	float scale = v.getContext().getResources().getDisplayMetrics().density;
	int dpAsPixels = (int) (dp*scale + 0.5);
	return dpAsPixels;
  }

  public static int px(Context context, float dp) {
	float scale = context.getResources().getDisplayMetrics().density;
	int dpAsPixels = (int) (dp*scale + 0.5);
	return dpAsPixels;
  }

  public static int getResourceId(Context context, String name, String type) {
	// getIdentifier returns 0 when no such resource exists.
	int resID = context.getResources().getIdentifier(name, type, context.getPackageName());
	return resID;
  }

  public static int getIndexOf(LinearLayout parentView, View childView) {
	// Compares by reference and returns -1 when childView is not a direct child.
	for (int i = 0; i < parentView.getChildCount(); i++)
		if (childView == parentView.getChildAt(i))
			return i;
	return -1;
  }

  public static int getResIdFromStyleAttr(Context context, int style, int res) 
  {
    Theme theme = context.getTheme();
    TypedArray a = theme.obtainStyledAttributes(style, new int[]{res});
    // Yields 0 if the attribute is unset. The TypedArray must be recycled after reading and not
    // used afterwards.
    int result = a.getResourceId(0, 0);
    a.recycle();
    return result;
  }
  
  public static int getResIdFromThemeAttr(Context context, int res) 
  {
    Theme theme = context.getTheme();
    TypedArray a = theme.obtainStyledAttributes(new int[]{res});
    int result = a.getResourceId(0, 0);
    a.recycle();
    return result;
  }
  public static int getColorFromThemeAttr(Context context, int res) 
  {
    Theme theme = context.getTheme();
    TypedArray a = theme.obtainStyledAttributes(new int[]{res});
    // Yields 0, which is transparent, when the attribute is unset or is not a color.
    int result = a.getColor(0, 0);
    a.recycle();
    return result;
  }

}
