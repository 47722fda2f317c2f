/*
 * Builds and tints drawables for menus and selection states, draws one drawable centered over
 * another into a new bitmap, and converts colors between HSL, HSV, CIELAB and RGB. The tint
 * helpers load a drawable by resource id or theme attribute through ATR, mutate it and apply a
 * SRC_IN color filter. The selected and submenu variants then pass the tinted parts to
 * getCombinedDrawable, which draws them onto an ARGB_8888 bitmap sized to the lower drawable.
 * Whether a resource can be tinted is decided only by matching its name against a pattern. The
 * color helpers call each other, and intensity is the CIELAB L value scaled to 0..1.
 */
package com.solvelin.appsupport.helper;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.components.menu.ButtonMenu;
import com.solvelin.appsupport.graphics.AnyDrawable;
import com.zalvotec.debug.D;
import com.zalvotec.debug.DO;
import com.zalvotec.helpers.Str;

import java.util.regex.Pattern;

public class DH {

	// Resource names of alpha-only drawables (white/black/alpha masks and baseline icons), which can be tinted
	protected final static Pattern REG_ALPHA_RES_NAME = Pattern.compile("^((.*((_white|_black)(_\\d+dp)?|_alpha))|.*baseline_.*)(\\.(png|jpe?g|gif))?$");

	// VECTOR / BITMAP MANIPULATION ================================================================

	public static Drawable getDrawable(Context c, int id) { return getDrawable(c.getResources(), id); }
	public static Drawable getDrawable(Context c, int id, int tintColor) { return getTintedDrawable(c, id, tintColor); }
	/**
	 * Ids of zero or below give null without touching Resources; from Lollipop on, the theme-less
	 * overload is used.
	 */
	public static Drawable getDrawable(Resources r, int id) { return id > 0 ? Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? r.getDrawable(id, null) : r.getDrawable(id) : null; }

	public static Drawable attrTintNonMaterial3DrawableResId(Context context, int drawableResId, int colorAttr) { return tintNonMaterial3Drawable(getDrawable(context, drawableResId), ATR.getColor(context, colorAttr)); }
	public static Drawable attrTintNonMaterial3Drawable(Context context, Drawable drawable, int colorAttr) { return tintNonMaterial3Drawable(drawable, ATR.getColor(context, colorAttr)); }
	public static Drawable tintNonMaterial3DrawableResId(Context context, int drawableResId, int tintColor) { return tintNonMaterial3Drawable(getDrawable(context, drawableResId), tintColor); }
	public static Drawable tintNonMaterial3Drawable(Drawable drawable, int tint) {
		if(drawable == null) return null;
		// mutate() gives this instance its own state, so the filter does not spread to other
		// drawables loaded from the same resource. A tint of 0 (fully transparent) adds no filter
		// and sets the tint mode to SRC instead.
		Drawable wrappedDrawable = drawable.mutate();
		if (tint != 0)
			wrappedDrawable.mutate().setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		else
			DrawableCompat.setTintMode(wrappedDrawable, PorterDuff.Mode.SRC);
		return wrappedDrawable;
	}

	// Draws the drawable over the tinted selection pattern
	public static Drawable getSelectedDrawable(Context c, int idd) { return getSelectedDrawable(c, attrTintNonMaterial3DrawableResId(c, idd, R.attr.colorPrimary)); }
	public static Drawable getSelectedDrawable(Context c, Drawable d) {
		// The selection pattern is the lower layer, so the result takes the pattern's intrinsic
		// size and the icon is centered inside it.
		Drawable selectedPattern = ContextCompat.getDrawable(c, R.drawable.baseline_selected_28);
		selectedPattern = attrTintNonMaterial3Drawable(c, selectedPattern, R.attr.colorSecondaryContainer);
		return getCombinedDrawable(c, selectedPattern, d);
	}

	/**
	 * tintRId is a theme attribute; its resolved color tints both the icon and the expand
	 * indicator, and the indicator is the lower layer.
	 */
	public static Drawable getSubmenuDrawable(Context ctx, int idd, int tintRId) {
		int color = ATR.getColor(ctx, tintRId);
		Drawable pattern = getTintedDrawable(ctx, idd, color);
		return getSubmenuDrawable(ctx, pattern, color, tintRId);
	}
	public static Drawable getSubmenuDrawable(Context ctx, Drawable pattern, int tintRId) {
		int color = ATR.getColor(ctx, tintRId);
		return getSubmenuDrawable(ctx, pattern, color, tintRId);
	}
	public static Drawable getSubmenuDrawable(Context ctx, Drawable pattern, int color, int tintRId) {
		Drawable submenuMask = ButtonMenu.getMenuItemIcon(ctx, R.drawable.ic_expandable_black_30dp, color, tintRId);
		return getCombinedDrawable(ctx, submenuMask, pattern);
	}

	public static Drawable getDrawableTinted(Context ctx, int drawableId) { return getAttrTintedDrawable(ctx, drawableId, R.attr.drawableTint); }
	/**
	 * Here drawableId is a theme attribute, resolved through ATR.getResource to a drawable id; 74
	 * and 76 take a drawable id directly.
	 */
	public static Drawable getDrawableTintedMenuDropdown(Context ctx, int drawableId) { return getAttrTintedDrawable(ctx, ATR.getResource(ctx, drawableId), R.attr.drawableTintMenuDropdown); }
	public static Drawable getDrawableTintedMenuAction(Context ctx, int drawableId) { return getAttrTintedDrawable(ctx, drawableId, R.attr.drawableTintMenuAction); }
	public static Drawable getSubmenuDrawableTintedMenuDropdown(Context ctx, int drawableId) { return getSubmenuDrawable(ctx, ATR.getResource(ctx, drawableId), R.attr.drawableTintMenuDropdown); }
	public static Drawable getSubmenuDrawableTintedMenuAction(Context ctx, int drawableId) { return getSubmenuDrawable(ctx, drawableId, R.attr.drawableTintMenuAction); }

	// Draw small icon over a large icon
	public static Drawable getCombinedDrawable(Context ctx, int bellowDrawableId, int aboveDrawableId) {
		return getCombinedDrawable(ctx, ContextCompat.getDrawable(ctx, bellowDrawableId), ContextCompat.getDrawable(ctx, aboveDrawableId)); }
	/**
	 * The output bitmap has the lower icon's intrinsic size, and the upper icon is centered by
	 * integer division. For a 30x30 lower icon and a 25x25 upper icon, the offset is (30-25)/2 =
	 * 2, and anything past the lower bounds is clipped. Bitmap.createBitmap throws if either
	 * intrinsic size is not positive, such as the -1 reported by drawables with no intrinsic size.
	 */
	public static Drawable getCombinedDrawable(Context ctx, Drawable bellowIcon, Drawable aboveIcon) {
		if(bellowIcon == null) throw new IllegalArgumentException("invalid bellowIcon="+bellowIcon);
		if(aboveIcon == null) throw new IllegalArgumentException("invalid aboveIcon="+aboveIcon);

		int bellowW = bellowIcon.getIntrinsicWidth();
		int bellowH = bellowIcon.getIntrinsicHeight();
		int aboveW = aboveIcon.getIntrinsicWidth();
		int aboveH = aboveIcon.getIntrinsicHeight();
		// center position
		int aboveX = (bellowW - aboveW) / 2;
		int aboveY = (bellowH - aboveH) / 2;

		Bitmap bitmap = Bitmap.createBitmap(bellowW, bellowH, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// Bounds of bellow icon
		bellowIcon.setBounds(0, 0, bellowW, bellowH);
		// Bounds of above icon
		aboveIcon.setBounds(aboveX, aboveY, aboveX + aboveW, aboveY + aboveH);
		// Draw order sets the layering: the lower icon is drawn first, then the upper icon over
		// it.
		bellowIcon.draw(canvas);
		aboveIcon.draw(canvas);
		return new BitmapDrawable(ctx.getResources(), bitmap);
	}

	/** deprecated, logs a warning and tints with a fixed cyan color */
	public static Drawable getAttrTintedDrawable(Context context, int drawableResId, int attributeColor) {
		D.wc("DEPRECATED CYAN");
		return getTintedDrawable(context, drawableResId, Color.CYAN);
	}

	/** deprecated, logs a warning and tints tintable drawables with a fixed color */
	public static Drawable getTintedDrawable(Context c, int id, int color) {
		D.wc("DEPRECATED");
		// Id 0 returns null before any resource lookup.
		if (id == 0) return null;
		Drawable d = getDrawable(c, id);
		// The entry name has no type prefix or extension, and an unknown id throws
		// Resources.NotFoundException.
		String rname = c.getResources().getResourceEntryName(id);
		// Drawables whose names are not tintable are returned exactly as loaded.
		if(!isDrawableNameTintable(rname))	return d;
		return tintDrawable(d, Color.MAGENTA);
	}

	/** deprecated, tints with the color of the given attribute */
	public static Drawable tintDrawableFromAttr(Context ctx, Drawable d, int colorAttr) {
		int color = ATR.getColor(ctx, colorAttr);
		return tintDrawable(d, color);
	}

	/** deprecated, logs a warning and tints with a fixed cyan color */
	public static Drawable tintDrawable(Drawable drawable, int tint) {
		D.wc("DEPRECATED");
		if(drawable == null) return null;
		Drawable wrappedDrawable = drawable.mutate();
		// Force dirty tint
		wrappedDrawable.mutate().setColorFilter(Color.CYAN, PorterDuff.Mode.SRC_IN);
		return wrappedDrawable;
	}

	public static boolean isDrawableNameTintable(String resName) {
		// Names that Str.isEmpty rejects are never tintable. Otherwise the whole name must match
		// REG_ALPHA_RES_NAME, not just a part of it.
		return !Str.isEmpty(resName) && REG_ALPHA_RES_NAME.matcher(resName).matches();
	}

	public static boolean isDrawableTintable(Context ctx, AttributeSet attributeSet, int defStyle, int defStyleRes, int drawableAttr) {
		// Only the attribute's string value is tested, not the drawable it resolves to. The
		// TypedArray is recycled right after the single read.
		TypedArray ta = ctx.obtainStyledAttributes(attributeSet, new int[] {drawableAttr}, defStyle, defStyleRes);
		String res = ta.getString(0);
		ta.recycle();
		return isDrawableNameTintable(res);
	}

	public static int HSLToColor(float[] hsl) { return HSLToColor(hsl[0], hsl[1], hsl[2]); }
	public static int HSLToColor(float h, float s, float l) {
		float[] hsv = hsl_to_hsv(h, s, l);
		// The hue is cut to whole degrees before conversion, and HSVToColor produces an opaque
		// color.
		int color = Color.HSVToColor(new float[]{ (int) hsv[0], hsv[1], hsv[2] });
		return color;
	}
	public static float[] ColorToHSL(int color) {
		float hsv[] = new float[3];
		Color.colorToHSV(color, hsv);
		// colorToHSV gives hue in 0..360 and saturation and value in 0..1, which hsv_to_hsl keeps
		// in the same ranges.
		float hsl[] = hsv_to_hsl(hsv[0], hsv[1], hsv[2]);
		return hsl;
	}

	// Approximates the lightness that gives the requested intensity
	public static int getColorForHSI(int hue, float sat, float intensity)
	{
		// The search starts with lightness equal to the requested intensity. Each pass moves
		// lightness by half the remaining intensity error and stops once that half is at most
		// 0.05. For example, with a target of 0.5 and a measured 0.3, delta is 0.1, so lightness
		// moves from 0.5 to 0.6 and the loop runs again.
		if(hue < 0 || hue > 360) throw new IllegalArgumentException("invalid hue="+hue);
		if(sat < 0 || sat > 1) throw new IllegalArgumentException("invalid sat="+sat);
		if(intensity < 0 || intensity > 1) throw new IllegalArgumentException("invalid intensity="+intensity);
		float lightness = intensity;
		int color;
		while(true) {
			color = HSLToColor(new float[]{ hue, sat, lightness });
			float delta = (intensity - getColorIntensity(color)) / 2;
			if(Math.abs(delta) <= 0.05d) break;
			lightness += delta;
		}
		return color;
	}

	public static int getColorForHue(int hue, float sat, float bighness)
	{
		float hsv[] = { hue, sat, bighness };
		int color = Color.HSVToColor(hsv);
		float intensity = getColorIntensity(color);
		// Value is scaled by how far it exceeds the measured intensity. With brightness 0.8 and
		// intensity 0.4, value becomes 0.8 * 2 = 1.6.
		hsv[2] = hsv[2] * (hsv[2] / intensity);
		return Color.HSVToColor(hsv);
	}

	public static float getColorIntensity(int color) {
		float [] laa = rgb_to_lab(Color.red(color), Color.green(color), Color.blue(color));
		// CIELAB L runs from 0 to 100, so dividing by 100 gives 0..1. White gives 1 and black
		// gives 0.
		return laa[0] / 100;
	}

	// HSL / HSV / LAB / RGB conversions
	public static float[] hsl_to_hsv(float h, float s, float l){
		float v, m;
		// With doubled lightness, saturation is scaled by the distance to the nearer extreme. For
		// s=1 and l=0.5, l becomes 1, s stays 1, and HSV comes out as v=1 and s=1.
		l *= 2;
		s *= (l <= 1) ? l : 2 - l;
		v = (l + s) / 2;
		m = (2 * s) / (l + s);
		return new float[]{ h, m, v };
	}
	public static float[] hsv_to_hsl(float h, float s, float v){
		float _2_sv;
		// For s=1 and v=1, _2_sv is 1, so HSL comes out as s=1 and l=0.5. When the divisor is 0,
		// as for black or white, saturation is set to 0.
		_2_sv = (2 - s) * v;
		float _div = (_2_sv <= 1) ? _2_sv : 2 - _2_sv;
		s = _div == 0 ? 0 : s * v / _div;
		v = _2_sv / 2;
		return new float[]{ h, s, v};
	}
	/**
	 * This reverses rgb_to_lab with the same D65 white point and sRGB gamma curve. Channels come
	 * back on a 0..255 scale without clamping, so out-of-gamut Lab values can fall outside that
	 * range.
	 */
	public static float[] lab_to_rgb (float l, float a, float b) {
		double r, g, bb, y, x, z;
		y = ((double) l + 16) / 116;
		x = a / 500.0 + y;
		z = y - b / 200.0;
		x = Math.pow(x, 3) > 0.008856 ? Math.pow(x, 3) : (x - 16.0/116.0) / 7.787;
		y = Math.pow(y, 3) > 0.008856 ? Math.pow(y, 3) : (y - 16.0/116.0) / 7.787;
		z = Math.pow(z, 3) > 0.008856 ? Math.pow(z, 3) : (z - 16.0/116.0) / 7.787;
		x = x * 95.047 / 100;
		y = y * 100.000 / 100;
		z = z * 108.883 / 100;
		r = 3.2406 * x + -1.5372 * y + -0.4986 * z;
		g = -0.9689 * x + 1.8758 * y + 0.0415 * z;
		bb = 0.0557 * x + -0.2040 * y + 1.0570 * z;
		r = r > 0.0031308 ? Math.pow(r, 1.0 / 2.4) * 1.055 - 0.055 : r * 12.92;
		g = g > 0.0031308 ? Math.pow(g, 1.0 / 2.4) * 1.055 - 0.055 : g * 12.92;
		bb = bb > 0.0031308 ? Math.pow(bb, 1.0 / 2.4) * 1.055 - 0.055 : bb * 12.92;
		return new float[] {(float) (r * 255), (float) (g * 255), (float) (bb * 255)};
	}
	public static float[] rgb_to_lab(float r0, float g0, float b0){
		//find xyz
		double x,y,z,l,a, b;
		// Channels are normalized to 0..1 and linearized with the sRGB transfer curve: a power
		// curve above 0.04045 and a linear segment below it.
		double r = r0 / 255f;
		double g = g0 / 255f;
		double bt = b0 / 255f;
		if (r > 0.04045)
			r = Math.pow(( r + 0.055 ) / 1.055, 2.4);
		else
			r = r / 12.92;
		if (g > 0.04045)
			g = Math.pow(( g + 0.055 ) / 1.055, 2.4);
		else
			g = g / 12.92;
		if (bt > 0.04045)
			bt = Math.pow(( bt + 0.055 ) / 1.055, 2.4);
		else
			bt = bt / 12.92;
		r = (float) (r*100);
		g = g*100;
		bt = bt*100;

		x = r * 0.4124 + g * 0.3576 + bt * 0.1805;
		y = r * 0.2126 + g * 0.7152 + bt * 0.0722;
		z = r * 0.0193 + g * 0.1192 + bt * 0.9505 ;

		// The division by the D65 reference white (95.047, 100, 108.883) normalizes X, Y and Z.
		x = x /95.047;
		y = y /100;
		z = z /108.883;

		// The cube root applies above 0.008856, and the linear segment keeps small values
		// continuous near black.
		if ( x > 0.008856 ) x = Math.pow(x, 1.0/3.0);
		else                    x = ( 7.787 * x ) + 16.0/116.0;
		if ( y > 0.008856 ) y = Math.pow(y, (1.0/3.0));
		else                    y = ( 7.787 * y ) + 16.0/116.0;
		if ( z > 0.008856 ) z = Math.pow(z, (1.0/3.0));
		else                    z = ( 7.787 * z ) + 16.0/116.0;

		// For white (255,255,255), y sums to 1.0, so L = 116 - 16 = 100.
		l = ( 116 * y ) - 16;
		a = 500 * ( x - y );
		b = 200 * ( y - z);

		return new float[] {(float) l, (float) a, (float) b};
	}

	/**
	 * This returns a one-line debug description; a BitmapDrawable also includes its bitmap's size
	 * through info(Bitmap), and null gives null.
	 */
	public static String info(Drawable drawable) {
		if (drawable == null) return null;
		return DO.d(drawable) + "{" + drawable.getIntrinsicWidth() + "x" + drawable.getIntrinsicHeight()
				+ ", b=" + drawable.getBounds()
				+ (drawable instanceof BitmapDrawable ? ", bitmap=" + info(((BitmapDrawable) drawable).getBitmap()) : "")
				+ (drawable instanceof AnyDrawable ? ", tag=" + ((AnyDrawable) drawable).tag : "") + "}";
	}

	public static String info(Bitmap bitmap) {
		if (bitmap == null) return null;
		return DO.d(bitmap) + "{" + bitmap.getWidth() + "x" + bitmap.getHeight() + "}";
	}
}
