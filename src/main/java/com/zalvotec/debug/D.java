package com.zalvotec.debug;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class D{
/********************* SETTINGS *********************/
	private static final boolean DEBUG_BENCHMARK = true;
	
	/** Master switch for the conditional log calls */
	public static Boolean DEBUG = false;
	
	/** enables DEBUG when running on a device listed in R.array.debug_devices */
	public static Boolean DEBUG_ON_TEST_DEVICES = true;
	
	/** make debug log also run on Google Emulators */
	public static Boolean EMULATOR_IS_DEBUG_DEVICE = true;
	
	/** class names matching this pattern are cut from the end of printed traces */
	public static Pattern callerBreakerReg = Pattern.compile("^(com.android|android|dalvik|java[.]lang[.]reflect)([.$]|$).*");
	
	/** number of parent callers prefixed to log messages when prefixCallLocation is on. Set to 0 to disable */
	public static int maxParentCallers = 0;
	
	/** graphically show caller stack in log output */
	public static boolean indent = true;
	
	public static String TAG = "Debug";
	/** this text will always be added to ALL lines output by D */
	public static String MSG_PREF = "";
	
	/** Limit log calls to non-UI threads */
	static boolean onlyNonUiThread = false;
	
	/** 
	* Activates the "prefix" call location, that puts the calling method location and text indentation in front of all log messages
	* Activated by setting debug_call_location = prefix in strings.xml
	*/
	static boolean prefixCallLocation = true;
	
/******************** ACTIVATE *********************/
	
	public static boolean isDebugBuild = false;
	
	/** true if running on a listed debug device or a Google emulator */
	public static boolean isDebugDevice = false;
	
	/**
	 * Sets up debugging for the app
	 * 
	 * Checks the build's debug state and the debug_devices array in the app's resources for isDebugDevice.
	 * @param app App or Activity context
	 */
	public static void activate(Context app){
		if(app == null)throw new Error();
		isDebugBuild = isDebugBuild();
		isDebugDevice = isDebugDevice(app);
		
		// DEBUG is only ever switched on here, never reset to false, so a value set before
		// activate is kept.
		if(isDebugBuild)D.DEBUG = true;
		if(D.DEBUG_ON_TEST_DEVICES && isDebugDevice)D.DEBUG = true;
		if(D.DEBUG)D.w("isDebugBuild=" + isDebugBuild);
		if(D.DEBUG)D.w("isDebugDevice=" + isDebugDevice);
		// This is read after the two w() calls above, so those calls still use the default prefix
		// setting.
		D.prefixCallLocation = "prefix".equals( app.getString(R.string.debug_call_location));
		// An empty or null TAG falls back to the app label.
		if(D.TAG == null || D.TAG.length() == 0)D.TAG = getAppName(app);
		
		// clear() prints only when DEBUG is on.
		D.clear("<<< Debug activated >>> context=" + app + ", Log: DEBUG=" + D.DEBUG + ", isDebugBuild=" + isDebugBuild + ", isDebugDevice=" + isDebugDevice + ", androidId=" + getMd5AndroidId(app));
	}
	
	/** retrieves the app label via the package manager */
	private static String getAppName(Context context){
		PackageManager pm = null;
		ApplicationInfo appInfo = null;
		try{
			pm = context.getPackageManager();
			appInfo = pm.getApplicationInfo(context.getPackageName(), 0);
		}catch(Throwable t){
			t.printStackTrace();
			// "?????" means the lookup threw, while "???" below means it returned no info.
			return "?????";
		}
		String appName = "???";
		if(appInfo == null)return appName;
		appName = pm.getApplicationLabel(appInfo).toString();
		return appName;
	}
	
	public static boolean isDebugBuild(){
		return false;
	}
	
	/** Check whether the app is launched on one of the defined debug devices */
	public static boolean isDebugDevice(Context app){
		String androidId = getMd5AndroidId(app);
		if(EMULATOR_IS_DEBUG_DEVICE){
			boolean isGE = isGoogleEmulator();
			// e() logs regardless of DEBUG, so the emulator check always writes these lines.
			D.e("GE " + isGE);
			if(isGE)return true;
		}
		return isListedAsDebugDevice(app, androidId);
	}
	
	/** Checks if running on a Google emulator image */
	public static boolean isGoogleEmulator() {
		D.e("Build.HARDWARE=" + Build.HARDWARE);
		D.e("Build.BRAND=" + Build.BRAND);
		D.e("Build.PRODUCT=" + Build.PRODUCT);
		D.e("Build.MODEL=" + Build.MODEL);
		D.e("Build.DEVICE=" + Build.DEVICE);
		D.e("Build.MANUFACTURER=" + Build.MANUFACTURER);
		D.e("Build.FINGERPRINT=" + Build.FINGERPRINT);

		String goldfish = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? "google" : 
						   Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? "Android" : 
						   Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? "generic_x86_64" : "generic_x86";
		String product = Build.VERSION.SDK_INT >= 34 ? "sdk_gphone64_x86_64" : 
								  Build.VERSION.SDK_INT >= 33 ? "sdk_gphone_x86_64":
								  Build.VERSION.SDK_INT >= 28 ? "sdk_gphone_x86_arm" : 
								  Build.VERSION.SDK_INT >= 26 ? "sdk_gphone_x86" : 
								  Build.VERSION.SDK_INT >= 23 ? "sdk_google_phone_x86" : 
								  Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? "sdk_google_phone_x86_64" : "google_sdk_x86";
		String model =	Build.VERSION.SDK_INT >= 34 ? "sdk_gphone64_x86_64" : 
							Build.VERSION.SDK_INT >= 33 ? "sdk_gphone_x86_64" : 
							Build.VERSION.SDK_INT >= 28 ? "AOSP on IA Emulator" : 
							Build.VERSION.SDK_INT >= 23 ? "Android SDK built for x86" : 
							Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? "Android SDK built for x86_64" : "Android SDK built for x86";
		String device =		Build.VERSION.SDK_INT >= 33 ? "emu64xa" : 
							Build.VERSION.SDK_INT >= 28 ? "generic_x86_arm" : 
							Build.VERSION.SDK_INT >= 23 ? "generic_x86" : 
							Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? "generic_x86_64" : "generic_x86";
		String manufacturerName = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? "Google" : "unknown";
		String prints = Build.BRAND + "/" + Build.PRODUCT + "/" + Build.DEVICE + ":";
		String keyTest = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? "/dev-keys" : "/test-keys";

		// All eight properties must equal the values expected for the running SDK level. Any
		// mismatch returns false.
		if (Build.HARDWARE.equals("ranchu")
			   && Build.BRAND.equals(goldfish)
			   && Build.PRODUCT.equals(product)
			   && Build.MODEL.equals(model)
			   && Build.DEVICE.equals(device)
			   && Build.MANUFACTURER.equals(manufacturerName)
			   && Build.FINGERPRINT.startsWith(prints)
			   && Build.FINGERPRINT.endsWith(keyTest) 
		) {
			return true;
		}

	  	return false;
	}
	
	/** check if the given device ID is in the debug_devices resource array */
	private static boolean isListedAsDebugDevice(Context app, String androidId) {
		String[] debugDevices = app.getResources().getStringArray(R.array.debug_devices);
		// Entries must be the uppercase MD5 hex of ANDROID_ID, as produced by getMd5AndroidId. The
		// comparison is exact and case-sensitive.
		for(String d: debugDevices){if(d.equals(androidId))return true;}
		return false;
	}
	
	/** returns true if the currently running thread is the main thread */
	public static boolean isUiThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}
	
	/** return the name of the device, eliminating redundancies */
	public static String _getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// Avoids repeating the manufacturer. For example, "abc" with model "abc X1" gives "Abc
		// X1", and "abc" with "X1" gives "Abc X1".
		if (model.startsWith(manufacturer)) {
			return _capitalize(model);
		} 
		return _capitalize(manufacturer) + " " + model;
	}
	
	protected static String _capitalize(String s) {
		// Null or empty input gives "".
		if (s == null || s.length() == 0) {
			return "";
		}
		char first = s.charAt(0);
		if (Character.isUpperCase(first)) {
			return s;
		} else {
			return Character.toUpperCase(first) + s.substring(1);
		}
	}
	
/******************************** TRACE INFO ********************************/
	
	/** Returns standard information about the device as a string */
	public static String getStandardInfo(){return appendStandardInfo(new StringBuilder()).toString();}
	
	/** Appends a prefix plus the message and trace of an exception; never throws */
	public static void appendShortError(StringBuilder s, String prefix, Throwable t){
		try{
			s.append(prefix);
			if(t != null){
				s.append(t.getMessage());
				s.append('@');
				s.append(getTrace(t.getStackTrace()));
			}else{
				s.append("[null]");
			}
		}catch(Throwable e){
			s.append("####" + e.getMessage());
		}
	}
	
	/**
	 * Gets information about an exception: class, message, trace and optionally standard device info
	 * @param tw exception
	 * @param knownEntry extra text appended inside the standard info block
	 * @param includeStandardInfo whether to append device info
	 */
	public static String getExceptionInfo(Throwable tw, String knownEntry, boolean includeStandardInfo){
		if(tw == null)return "[null]";
		StringBuilder addContent = new StringBuilder();
		try{
			addContent.append(tw.getClass().getName());
			addContent.append(" \"" + tw.getMessage() + "\"");
			addContent.append(" at ");
			addContent.append(getTrace(tw.getStackTrace()));
			if(includeStandardInfo){
				addContent.append(" [");
				appendStandardInfo(addContent);
				if(knownEntry != null){
					addContent.append(" | ");
					addContent.append(knownEntry);
				}
				addContent.append(']');
			}
		}catch(Throwable e){
			// Text built before the failure is kept, and the error is appended after "##".
			appendShortError(addContent, "##", e);
		}
		return addContent.toString();
	}
	
	public static String getExceptionInfo(Throwable tw, boolean includeStandardInfo){
		return getExceptionInfo(tw, null, includeStandardInfo);
	}
	
	public static String getExceptionInfo(Throwable tw, String operationComment){
		return getExceptionInfo(tw, operationComment, true);
	}
	
	public static String getExceptionInfo(Throwable exception){
		return getExceptionInfo(exception, true);
	}
	
	/** returns the deepest cause of an exception */
	public static Throwable getRootCause(Throwable t){
		while(true){
			Throwable cause = t.getCause();
			// Stops when there is no cause or when a throwable is its own cause.
			if(cause == null || t == cause)return t;
			t = cause;
		}
	}
	
	/**
	 * Appends information about the device and the Android system
	 * @param s Running string
	 * @return s, for chaining
	 */
	public static StringBuilder appendStandardInfo(StringBuilder s){
		s.append("device=");
		s.append(Build.MANUFACTURER);
		s.append('/');
		s.append(Build.BRAND);
		s.append('/');
		s.append(Build.MODEL);
		s.append('/');
		s.append(Build.PRODUCT);
		s.append('/');
		s.append(Build.DEVICE);
		s.append(", v=");
		s.append(Build.VERSION.RELEASE);
		s.append('/');
		s.append(Build.VERSION.SDK_INT);
		return s;
	}
	
	public static void c(int depth, String content){printCallers(depth, false, false, false, content);}
	
/********************* LOGGING ***********************/
	
	/** Prints a few separator lines for easier filtering, then the content */
	public static void clear(String content){
		if(DEBUG == null || !DEBUG)return;
		// Four "-" lines at error level make the start easy to find in the log.
		for(int i=0; i<4; i++)Log.e(TAG, MSG_PREF + "-");
		e(MSG_PREF + content);
	}
	/** @see d(String) */
	public static void d(){d(null);}
	/**
	* Print a debug message to the log, only if DEBUG is on
	* @param s Log text
	*/
	public static void d(String s){
		if(DEBUG == null)return;
		// Thread ids up to 1 count as the UI thread here, unlike isUiThread(), which compares
		// loopers.
		if(DEBUG && (!onlyNonUiThread || Thread.currentThread().getId() >1))Log.d(getTag(s), getMessage(s));
	}
	
	/** logs the message of the throwable and of all its causes, plus the stack trace of the deepest cause */
	public static void debugError(Throwable t){
		e("e=" + t.getMessage());
		// Logs the message of each cause in turn, then prints the stack trace of the deepest cause
		// only.
		while(true){Throwable next = t.getCause();if(next == null)break;t=next;e("e=" + t.getMessage());}
		t.printStackTrace();
	}
	
	/** @see e(String) */
	public static void e(){e((String)null);}
	
	/** prints an error log message, regardless of DEBUG */
	public static void e(String s){
		// Error logs ignore DEBUG; only the UI-thread filter applies.
		if(onlyNonUiThread && Thread.currentThread().getId() <=1)return;
		Log.e(getTag(s), getMessage(s));
	}
	
	public static void e(String s, Throwable ex){
		if(onlyNonUiThread && Thread.currentThread().getId() <=1)return;
		Log.e(getTag(s), getMessage(s), ex);
	}
	
	public static void e(Throwable t){e(t.getMessage(), t);}
	
	public static float endBenchmark(String event){return endBenchmark(event, 0f, null, false);}
	/** 
	* Prints a message like "benchmark x ended after 2.5s" to the log
	* @param event id to be matched against startBenchmark
	* @param minimumDurationS if the event lasted shorter than this time in seconds, nothing will be printed
	* @param data Additional text that will be printed
	* @param trace Whether to print the callers if the message was printed
	* @return Event duration in seconds, 0 if the benchmark was not started
	*/
	public static synchronized float endBenchmark(String event, float minimumDurationS, String data, boolean trace){
		Long start;
		// An event that was never started, or was already ended, is reported through e(), so it
		// shows even when DEBUG is off, and returns 0.
		if(benchmarkStartMap == null || (start = benchmarkStartMap.get(event)) == null){
			e("Error: benchmark " + event + " not started");
			return 0;
		}
		long ended = System.currentTimeMillis();
		// The difference is in milliseconds, so 2500 ms gives 2.5 s.
		float durationS = (ended - start) / 1000f;
		// The entry is removed before anything is printed, so the same event name can be started
		// again straight after.
		benchmarkStartMap.remove(event);
		if(durationS >= minimumDurationS){
			i( "benchmark " + event + " ended after " + durationS + "s. " + (data == null ? "" : data) );
			if(trace)printCallers();
		}
		return durationS;
	}
	
	/** ends a benchmark, printing it only if it lasted at least 0.1s */
	public static float endBenchmarkSlow(String benchmarkName){
		return endBenchmarkSlow(benchmarkName, false);
	}
	/** @see endBenchmarkSlow(String) */
	public static float endBenchmarkSlow(String benchmarkName, boolean trace){
		// 100f/1000f is a threshold of 0.1 s; shorter runs return their duration without logging.
		return endBenchmark(benchmarkName, 100f/1000f, null, trace);
	}
	
	public static String getAndroidId(Context app){
		return Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	
	public static String getMd5AndroidId(Context app){
		// md5 returns lowercase hex, which is uppercased here to match the debug_devices entries.
		return md5(getAndroidId(app)).toUpperCase();
	}
	
/*************************** Stacktrace info ******************************/
	
	/**
	 * Build a message for log
	 * @param includeOwn The logged text
	 * @return thread info, caller location and logged text
	 */
	private static String getMessage(String includeOwn){
	
		String threadInfo = getThreadPrefix();
		StackTraceElement[] trace = getStackTrace();
		// If no frame of a class whose simple name is "D" is found, the loop leaves lowerI at -1
		// and the next check clamps it to 0. The match is on the simple name only, so a class
		// named D in any package counts, while inner classes such as D$X do not.
		int lowerI = trace.length - 1;
		//the frame after the deepest frame of this class is the log call site
		for(; lowerI >= 0; lowerI--){
			if( getShortClassName(trace[lowerI].getClassName()).equals("D") ){
				lowerI++;
				break;
			}
		}
		if(lowerI < 0)lowerI = 0;
		StackTraceElement firstTrace = lowerI >= trace.length ? null : trace[lowerI];
		ArrayList<StackTraceElement> parents = new ArrayList<StackTraceElement>();
		for(int i=lowerI+1, items=0; i<trace.length; i++){
			if(items >= maxParentCallers)break;
			if(!prefixCallLocation)break;
			items++;
			StackTraceElement el = trace[i];
			parents.add(el);
		}
		//prepend all caller-traces
		for(int i=parents.size()-1; i>=0; i--){
			StackTraceElement e = parents.get(i);
			String methodName = e.getMethodName();
			threadInfo += getShortClassName(e.getClassName()) + '.' + methodName + "[]>";
		}
		// The depth counts frames below the call site. For example, a trace of 12 frames with the
		// call site at index 4 gives depth 7, which is drawn as "|||||||+".
		return MSG_PREF + threadInfo + getMessage(includeOwn, firstTrace, trace.length-1 - lowerI);
		
	}
	
	/**
	 * Returns the call site location and message of log calls
	 * @param includeOwn the logged text, or null
	 * @param t Stack trace element of the method that made the logged call
	 * @param stackDepth depth in the stack, used to calculate indentation
	 */
	private static String getMessage(String includeOwn, StackTraceElement t, int stackDepth){
		String className = getShortClassName(t.getClassName());
		String subClassName = null;
		int dollarI = className.indexOf("$");
		if(dollarI >-1){
			subClassName = className.substring(dollarI+1);
			// The inner-class part is dropped so that "(Outer.java:NN)" names the file that holds
			// the inner class. The inner name is shown separately.
			className = className.substring(0, dollarI);
		}
		String methodName = t.getMethodName();
		int lineNr = t.getLineNumber();
		if(prefixCallLocation){
			if(includeOwn != null)includeOwn = includeOwn.replaceAll("=float ", "=float, ").replaceAll("file://", "file: //");
			return
				getIndentation(stackDepth)
				+ "." + methodName
				+ "(" + className + ".java" + ":" + lineNr
				+ ") "
				+ (subClassName != null ? "[inline class: $" + subClassName + "] " : "")
				+ (includeOwn == null ? "" : includeOwn);
		} else {
			// Without the prefix, the text is padded to 200 columns so the location starts at a
			// fixed column. rpad also cuts longer text at that width. For multi-line text the
			// width is counted from the last newline plus 208. A null text is formatted as "null".
			int numPad;
			if(includeOwn != null && (numPad = includeOwn.lastIndexOf('\n')) != -1)
				numPad += 200+8;
			else
				numPad = 200;
			return
				rpad(includeOwn, numPad) + "| "
				+ className + '.' + methodName
				+ "(" + className + ".java:" + lineNr + ")";
		}
	}
	
	/** Returns true if the stack entry at stackDepth has a class name ending with className and the given method name */
	public static boolean traceEntryMatches(StackTraceElement[] trace, int stackDepth, String className, String method){
		// The class is matched as a suffix, so "Foo" also matches "x.BarFoo".
		if(stackDepth >= trace.length || trace[stackDepth] == null)return false;
		String t_className = trace[stackDepth].getClassName();
		return t_className != null && t_className.endsWith(className) && trace[stackDepth].getMethodName() != null && trace[stackDepth].getMethodName().equals(method);
	}
	
	/** returns the indentation for the given stack depth, or "" if indent is off */
	private static String getIndentation(int indentationBreak){
		String trenn = "";
		if(indent){
			trenn = repeat('|', indentationBreak+0);
			trenn += "+";
		}
		return trenn;
	}
	
	/**
	 * Strips the package from a class name (e.g. controller.Hello => Hello)
	 * @param className Package-qualified name of class
	 */
	static String getShortClassName(String className){
		// A name without a dot is returned whole, because lastIndexOf gives -1. For example,
		// "a.b.C$In" becomes "C$In".
		return className.substring(className.lastIndexOf(".")+1);
	}
	
	/** 
	* Get the thread kind (UI or background), id and name
	* @return padded to fixed columns
	*/
	private static String getThreadPrefix(){
		String s = "";
		try{
			Thread thread = Thread.currentThread();
			String threadID = (D.isUiThread() ? "U" : "B") + thread.getId() + "T";
			String threadName = thread.getName();
			// Fixed widths of 8 + 25 columns keep messages aligned. The fallback below pads "?" to
			// the same 33 columns.
			s = rpad(threadID, 8)
			+ rpad(threadName, 25);
		}catch(Throwable e){
			s = rpad("?", 33);
		}
		return s;
	}
	
	private static StackTraceElement[] getStackTrace(){return Thread.currentThread().getStackTrace();}
	
	public static String getTrace(String className){return getTrace(0, className);}
	/**
	 * The offset of 3 in getTrace(int, String) is counted from the top of Thread.getStackTrace(),
	 * which includes the capture calls. This overload adds 1 to also skip its own frame.
	 */
	public static String getTrace(){return getTrace(1, null);}
	
	/** 
	* Returns the current call stack
	* @param extraStartI number of additional entries to skip
	* @param className prefix to strip from class names
	*/
	public static String getTrace(int extraStartI, String className){return getTrace(getStackTrace(), 3 + extraStartI, className);}
	
	public static String getTrace(StackTraceElement[] trace){return getTrace(trace, 0, null);}
	
	/**
	 * Returns the call stack as a string
	 * @param trace Stack entry array that will be converted into a String
	 * @param startI first index to include
	 * @param shortenClassXtensionPrefix prefix to strip from class names
	 */
	public static String getTrace(StackTraceElement[] trace, int startI, String shortenClassXtensionPrefix){
		int maxEls = trace.length;
		// Trims trailing frames whose class matches callerBreakerReg, such as the framework and
		// reflection frames at the bottom of the stack. If every frame matches, the result is
		// empty.
		if(callerBreakerReg != null)for(;maxEls>0;maxEls--){
			StackTraceElement t = trace[maxEls-1];
			Matcher cb = callerBreakerReg.matcher(t.getClassName());
			if(cb.matches())continue;
			break;
		}
		StringBuilder s = new StringBuilder();
		for(int i=startI; i<maxEls ; i++){
			StackTraceElement t = trace[i];
			String className = unprefix(t.getClassName(), shortenClassXtensionPrefix);
			if(i>startI)s.append(", ");
			s.append(className + '.' + t.getMethodName() + "():" + t.getLineNumber());
		}
		return s.toString();
	}
	
	public static void i(){i(null);}
	/** logs an info message, only if DEBUG is on */
	public static void i(String s){
		if(DEBUG != null && DEBUG && (!onlyNonUiThread || Thread.currentThread().getId() >1))Log.i(getTag(s), getMessage(s));
	}
	
	private static String getTag(String s){
		return D.TAG;
	}
	
	public static void v(){v(null);}
	
	public static void v(String s){
		if(DEBUG != null && DEBUG && (!onlyNonUiThread || Thread.currentThread().getId() >1))Log.v(getTag(s), getMessage(s));
	}
	
	public static void w(){w(null);}
	/** logs a warning, only if DEBUG is on */
	public static void w(String s){
		if(DEBUG != null && DEBUG && (!onlyNonUiThread || Thread.currentThread().getId() >1))Log.w(getTag(s), getMessage(s));
	}
	
	public static void w(String s, Throwable t){
		if(DEBUG != null && DEBUG && (!onlyNonUiThread || Thread.currentThread().getId() >1))Log.w(getTag(s), getMessage(s), t);
	}
	
	/**
	 * Prints up to 99 frames beyond the first caller.
	 */
	public static void wc(String msg){c(99, msg);}
	
	public static void wtf(){wtf(null);}
	
	public static void wtf(String s){
		if(DEBUG != null && DEBUG && (!onlyNonUiThread || Thread.currentThread().getId() >1))Log.wtf(getTag(s), getMessage(s));
	}
	
/*************************** STACK TRACE TRACKER *************************/

	/** Return index of next stack entry with a different class */
	protected static int getNextClassIndex(StackTraceElement[] trace, String org, int startI){
		int i=startI;
		while(trace[i].getClassName().equals(org))i++;
		return i;
	}
	
	/** Return index of next stack entry with a different method */
	protected static int getNextMethodIndex(StackTraceElement[] trace, String org, int startI){
		int i=startI;
		while(trace[i].getMethodName().equals(org))i++;
		return i;
	}
	
	protected static String unprefix(String t, String unPrefix){
		// The prefix is stripped only when it is present; null leaves the name unchanged.
		if(unPrefix != null)if(t.startsWith(unPrefix)){
			t = t.substring(unPrefix.length()+0);
		}
		return t;
	}
	
	public static void printCallersFull(){printCallers(100, true);}
	public static void printCallers(){printCallers(100, false);}
	public static void printCallers(boolean fullStack){printCallers(100, fullStack);}
	public static void printCallers(int maxDepth){printCallers(maxDepth, false);}
	public static void printCallers(int maxDepth, boolean fullStack){printCallers(maxDepth, fullStack, false, false, null);}
	
	public static void oc(int maxDepth, String callsite){
		printCallers(maxDepth, false, false, true, callsite);
	}
	/**
	 * maxDepth 0 with skipSameMethod prints only the first frame outside the calling method,
	 * followed by the text.
	 */
	public static void o(String associatedText){printCallers(0, false, false, true, associatedText);}
	
	/** Print the callers, skipping one more class from the top */
	public static void printOutsideCallers(int maxDepth){printCallers(maxDepth, false, true, false, null);}
	
	/** 
	* Print the caller stack 
	* @param maxDepth Limit of trace length (<0 for all)
	* @param fullStack if false, trailing system frames matching callerBreakerReg are not printed
	* @param truncateTrace skip one more class from the top of the stack
	* @param skipSameMethod skip the frames of the same method at the top of the stack
	* @param associatedText appended to the line of the first printed caller
	*/
	public static void printCallers(int maxDepth, boolean fullStack, boolean truncateTrace, boolean skipSameMethod, String associatedText){
		if(DEBUG != null && DEBUG && (!onlyNonUiThread || Thread.currentThread().getId() >1)){
		String prefix = getThreadPrefix();
		StackTraceElement[] trace = getStackTrace();
		if(maxDepth < 0)maxDepth = Integer.MAX_VALUE;
		int traceStartI = 0;
		// Skips the first three runs of same-class frames, namely the stack-capture frames and D's
		// own frames, to reach the first outside caller. getNextClassIndex has no bounds check, so
		// a frame of another class must follow each run.
		traceStartI = getNextClassIndex(trace, trace[0].getClassName(), traceStartI);
		traceStartI = getNextClassIndex(trace, trace[traceStartI].getClassName(), traceStartI);
		traceStartI = getNextClassIndex(trace, trace[traceStartI].getClassName(), traceStartI);
		if(truncateTrace)traceStartI = getNextClassIndex(trace, trace[traceStartI].getClassName(), traceStartI);
		if(skipSameMethod)  traceStartI = getNextMethodIndex(trace, trace[traceStartI].getMethodName(), traceStartI);
		// maxDepth counts frames beyond the first. For example, traceStartI 5 with maxDepth 2
		// gives lastI 8, which prints frames 5, 6 and 7.
		int lastI = traceStartI + 1 + maxDepth;
		lastI = Math.min(trace.length, lastI);
		// Trailing system frames are trimmed, but the first caller frame is always kept.
		if(!fullStack) while(lastI > traceStartI+1 && callerBreakerReg.matcher(trace[lastI-1].getClassName()).matches())lastI--;
		// The loop walks from the outermost frame inward, so output reads from the top of the
		// stack down to the caller.
		for(int i=trace.length-1; i>=0; i--){
			if(D.prefixCallLocation){
				String msg = MSG_PREF + prefix + getMessage("", trace[i], trace.length-1 - i);
				if(i==traceStartI && associatedText != null)msg += associatedText;
				if(i>=traceStartI && i<= lastI-1){
					// In prefix mode, only frames in range are logged. The first caller is logged
					// at debug level and the rest at verbose.
					if(i==traceStartI)Log.d(TAG, msg);
					else Log.v(TAG, msg);
				}
			}else{
				String shortMethodAtLine = trace[i].getMethodName();
				String fullClassAndMethod = trace[i].getClassName();
				fullClassAndMethod = fullClassAndMethod.substring(fullClassAndMethod.lastIndexOf(".")+1) + "." + shortMethodAtLine;
				fullClassAndMethod = String.format("%1$-"+60+"s", fullClassAndMethod);
				// "*" marks frames whose class matches callerBreakerReg.
				String msg = MSG_PREF + prefix + getMessage(fullClassAndMethod + " (" + trace[i].getClassName() + (callerBreakerReg.matcher(trace[i].getClassName()).matches() ? "*" : "") + ")", trace[i], trace.length-1 - i);
				if(i>=traceStartI && i<= lastI-1){
					if(i==traceStartI && associatedText != null)msg += associatedText;
				}
				// Without the prefix, every frame is logged; the range only decides where
				// associatedText is attached.
				Log.v(TAG, msg);
			}
		}
		Log.v(TAG, "-------------------------");
		}
	}
	
/**********************************************************/
	
	public static void startBenchmarkSlow(String event){
		startBenchmark(event, false);
	}
	
	public static void startBenchmark(String event){
		startBenchmark(event, true);
	}
	
	/** starts a benchmark of code duration. Call endBenchmark afterwards */
	public static synchronized void startBenchmark(String event, boolean logStart){
		// The map is created on first use; endBenchmark checks it for null for the same reason.
		if(benchmarkStartMap == null)benchmarkStartMap = new HashMap<String, Long>();
		// A second start keeps the original start time and only warns, so endBenchmark measures
		// from the first start.
		if(benchmarkStartMap.containsKey(event)){
			w( "Error: benchmark " + event + " already started");
			return;
		}
		benchmarkStartMap.put(event, System.currentTimeMillis());
		if(logStart)i( "benchmark " + event + " started");
	}
	private static HashMap<String, Long> benchmarkStartMap;
	
	
	
	//===================================== HELPERS ===================================
	
	/**
	 * Pads a string with spaces on the right, or cuts it, to a fixed length
	 * @param s Base string
	 * @param as Result length
	 */
	private static String rpad(String s, int as){return String.format("%1$-"+as+"s", s).length() > as ? String.format("%1$-"+as+"s", s).substring(0, as) : String.format("%1$-"+as+"s", s);}
	
	public static String repeat(char s, int n){
		char[] result = new char[n];
		Arrays.fill(result, s);
		return new String(result);
	}
	
	public static String md5(String input){
	MessageDigest digest;
	try{
		digest = MessageDigest.getInstance("MD5");
	}catch(NoSuchAlgorithmException e){ e.printStackTrace(); return "";}
	 
	// Bytes come from the platform default charset.
	digest.update(input.getBytes());
	 
	//convert digest to lower case hex
	byte[] md5sum = digest.digest();
	StringBuffer sb = new StringBuffer();
	for (int i = 0; i < md5sum.length; i++) {
		// Masking with 0xff turns negative bytes into 0..255, so -1 becomes "ff". The next line
		// pads single digits, so 0x0A becomes "0a".
		String hex = Integer.toHexString(md5sum[i] & 0xff);
		while(hex.length() < 2)hex = "0" + hex;
		sb.append(hex);
	}
	return sb.toString();
	}
}
