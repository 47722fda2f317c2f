package com.zalvotec.BitmapEditor;

import android.content.Context;
import android.widget.EditText;

import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.COL;
import com.solvelin.appsupport.helper.MH;
import com.zalvotec.BitmapEditor.exceptions.BEFragmentRecycledError;
import com.zalvotec.BitmapEditor.exceptions.BEProgressInterruptedError;
import com.zalvotec.BitmapEditor.exceptions.BEWorkerRecycledError;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * The BitmapEditor's small helpers; most call the AH/MH/COL members of the same job.
 */
public class F {
	/** Extensions that BitmapFactory decodes itself */
	static final String[] NATIVE_IMAGE_EXTENSIONS = {"png", "jpg", "jpeg", "webp", "gif", "bmp"};

	/**
	 * An error is ignorable when its root is an interruption or the use of a recycled fragment or
	 * worker: the work was abandoned on purpose.
	 */
	public static boolean hasIgnorableRootError(Throwable t) {
		Throwable root = getRootError(t);
		return root instanceof BEProgressInterruptedError || root instanceof BEFragmentRecycledError
				|| root instanceof BEWorkerRecycledError;
	}

	/** Also ignorable: any error of a document that was closed or recycled meanwhile */
	public static boolean hasIgnorableRootError(Throwable t, BEDocument doc) {
		return hasIgnorableRootError(t) || BEDocument.hasInvalidState(doc);
	}

	public static Throwable getRootError(Throwable t) {
		return AH.getRootError(t);
	}

	public static boolean isNativeImageFormat(String path) {
		int p = path.lastIndexOf('.');
		String ext = p >= 0 ? path.substring(p + 1).toLowerCase(Locale.US) : "";
		for (String e : NATIVE_IMAGE_EXTENSIONS)
			if (e.equals(ext))
				return true;
		return false;
	}

	public static String shrink(String s, int length) {
		return AH.shrink(s, length);
	}

	public static String hexColor(int color) {
		return COL.getColor8Hex(color);
	}

	public static float parseEditFloat(EditText editText, float limitMin, float limitMax) {
		return AH.parseEditFloat(editText, limitMin, limitMax);
	}

	/** Linear: t 0 gives min, 1 gives max */
	public static double mix(double min, double max, double t) {
		return MH.mix(t, min, max);
	}

	/** The inverse of mix: min gives 0, max gives 1 */
	public static double unmix(double min, double max, double value) {
		return (value - min) / (max - min);
	}

	/** Geometric: t 0 gives min, 1 gives max, 0.5 their geometric mean (min and max above 0) */
	public static double gmix(double min, double max, double t) {
		return min * Math.pow(max / min, t);
	}

	/** The inverse of gmix */
	public static double gunmix(double min, double max, double value) {
		return Math.log(value / min) / Math.log(max / min);
	}

	public static void launchUrl(Context context, String url) {
		AH.launchUrl(context, url);
	}

	public static void saveToFile(String path, String text) {
		try (Writer w = new OutputStreamWriter(new FileOutputStream(path), StandardCharsets.UTF_8)) {
			w.write(text);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** The file name of a path: what follows its last '/' */
	public static String extractFilename(String path) {
		return path.substring(path.lastIndexOf('/') + 1);
	}

	public static String getDeviceName() {
		return AH.getDeviceName();
	}
}
