/*
 * Builds one-line text descriptions of throwables and the running environment for error reports.
 * getExceptionInfo writes class name, quoted message and trace, and in its outer call adds a
 * bracketed block with device, OS and thread info, every cause in the chain and the optional extra
 * info. Any failure while building is appended through appendShortError instead of propagating.
 * Trace formatting goes to D.getTrace with the package prefix.
 */
package com.zalvotec.BitmapEditor.utils;

import android.os.Build;

import com.zalvotec.BitmapEditor.F;
import com.zalvotec.debug.D;

public class ErrorDescriptor {

	public final static String PACKAGE_PREFIX = "com.zalvotec.BitmapEditor.";

	/**
	 * Catches everything so that describing an error never throws; a failure here leaves a '####'
	 * marker with its message.
	 */
	public static void appendShortError(StringBuilder sb, String header, Throwable error) {
		try {
			sb.append(header);
			if (error != null) {
				sb.append(error.getMessage());
				sb.append('@').append(getTrace(error.getStackTrace()));
			} else {
				sb.append("[null]");
			}
		} catch (Throwable t2) {
			sb.append("####" + (t2 != null ? t2.getMessage() : "[null]"));
		}
	}

	public static StringBuilder appendStandardInfo(StringBuilder sb) {
		sb.append("device=" + F.getDeviceName());
		sb.append(", v=" + Build.VERSION.RELEASE + "/" + Build.VERSION.SDK_INT);
		sb.append(", t=" + Thread.currentThread().getId());
		return sb;
	}

	public static String getExceptionInfo(Throwable error) {
		return getExceptionInfo(error, null);
	}

	public static String getExceptionInfo(Throwable error, String info) {
		return getExceptionInfo(error, info, true);
	}

	protected static String getExceptionInfo(Throwable error, String info, boolean recursive) {
		if (error == null) {
			return "[null]";
		}

		StringBuilder sb = new StringBuilder();

		try {
			sb.append(error.getClass().getName());
			if (error.getMessage() != null) {
				sb.append(" \"" + error.getMessage() + "\"");
			}
			sb.append(" at ").append(getTrace(error.getStackTrace()));

			if (recursive)
			{
				sb.append(" [");
				appendStandardInfo(sb);
				for (Throwable e = error.getCause(); e != null; e = e.getCause()) {
					// Causes are described with recursive=false, so none gets its own bracketed
					// environment block; the loop walks the whole chain instead.
					sb.append(", cause=(" + getExceptionInfo(e, null, false) + ")");
				}
				if (info != null) {
					sb.append(" | ").append(info);
				}
				sb.append(']');
			}
		} catch (Throwable t2) {
			appendShortError(sb, "##", t2);
		}

		return sb.toString();
	}

	public static String getStandardInfo() {
		return appendStandardInfo(new StringBuilder()).toString();
	}

	public static String getTrace() {
		// Skips three leading frames so the trace starts near the caller instead of inside the
		// stack-collecting calls.
		return getTrace(Thread.currentThread().getStackTrace(), 3);
	}

	public static String getTrace(StackTraceElement trace[]) {
		return getTrace(trace, 0);
	}
	public static String getTrace(StackTraceElement trace[], int skip) {
		return D.getTrace(trace, skip, PACKAGE_PREFIX);
	}

	/**
	 * Strips pkg only when it is a prefix, e.g. 'com.x.Foo' with 'com.x.' gives 'Foo'; otherwise
	 * the text is returned unchanged.
	 */
	public static String unprefix(String error, String pkg) {
		if (error.startsWith(pkg))
			return error.substring(pkg.length());
		return error;
	}
}
