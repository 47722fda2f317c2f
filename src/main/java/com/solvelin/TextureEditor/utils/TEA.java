/*
 * Central helper for analytics reporting in the editor: fixed screen names, event categories and
 * settings keys, plus thin wrappers that send each kind of screen, behavior or error event through
 * A. Each wrapper passes its own fixed boolean and float values. Error reports carry GPU data:
 * updateGpuInfo stores the renderer strings once TEgl has read them, and gpuInfo later reads them
 * back from the active activity's settings. So errorInfo, stdInfo and logEglBadMatch show real
 * values only after updateGpuInfo has run. The GPU-details and EGL_BAD_MATCH reports go out only
 * when AH.setOneTimeSetting returns true for their key. logCrashEvents adds excerpts of files
 * under /data/anr when the crash-alert setting is true.
 */
package com.solvelin.TextureEditor.utils;

import android.opengl.GLES20;

import com.solvelin.TextureEditor.activities.app.TEApplication;
import com.solvelin.TextureEditor.activities.editor.TEEditorActivity;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.IS;
import com.solvelin.tengine.context.TEgl;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stuff related to {@link A} (com.zalvotec.analytics package) usage, retrieving errors etc
 */
public class TEA {
    /**
     * Names are built from FP_SEP and the F_VERSION suffix. For example, ACTION_FILTER_SELECTED is
     * 'allFilters selected/0', and ACTION_SCREEN_OPTIONS is '/Options/', so
     * sendOptionsScreen("Text") sends '/Options/Text'. ACTION_FILTER_APPLICATION_CAT keeps a %1$s
     * slot that String.format fills.
     */
    public static final String
        F_VERSION = "0",
        FP_SEP = "/",
        F_VERSION_SUF = FP_SEP + F_VERSION,
    // SCREEN & ACTION DEFINITIONS
        ACTION_SCREEN_EDITOR = FP_SEP + "Editor",
        ACTION_SCREEN_OPTIONS = FP_SEP + "Options" + FP_SEP,
        ACTION_SCREEN_SUFFIX_ERR = "error",
        ACTION_SCREEN_SUFFIX_STATE = "state",
        ACTION_SCREEN_SUFFIX_EXC = "exception",
        ACTION_SCREEN_SUFFIX_DEBUG = "debug",
    // ACTIONS
        ACTION_FILTER_SELECTED = "allFilters selected" + F_VERSION_SUF,
        ACTION_FILTER_CHOSEN = "allFilters chosen" + F_VERSION_SUF,
        ACTION_FILTER_CATEGORY = "filter category selections" + F_VERSION_SUF,
        ACTION_FILTER_PRESET_SELECTED = "filter presets selected" + F_VERSION_SUF,
        ACTION_FILTER_APPLICATION_ALL = "filter applications" + F_VERSION_SUF,
        ACTION_FILTER_APPLICATION_CAT = ACTION_FILTER_APPLICATION_ALL + " [cat %1$s]",
        ACTION_FILTER_APPLICATION_SETTINGS = "filter applications settings" + F_VERSION_SUF,
        ACTION_FILTER_PRESET_APPLICATION = "filter preset applications" + F_VERSION_SUF,
        ACTION_EFFECTS = "Effects",
        ACTION_TEXT_FONT_SELECTIONS = "text font selections",
        ACTION_TEXT_APPLICATION_FONTS = "text application fonts",
    // MENUS
        ACTION_MAIN_MENU = "main menu",
        ACTION_LAYER_MENU = "layer menu",
        ACTION_OPTIONS_MENU = "options menu",
        ACTION_DRAWER = "drawer",
        DRAWER_ITEM_NO_ADS = "no-ads",
    // DIALOGS
        ACTION_ERROR_DIALOG_CHOICE = "error dialog choice",
        ACTION_ERROR_DIALOG_TYPE = ACTION_ERROR_DIALOG_CHOICE + " per type",
        ACTION_SAVE_DIALOGS = "save dialogs",
    // SEARCH
        ACTION_SEARCH = "search screen",
        ACTION_IMAGE_USER_SEARCH_SOURCE = "image user search source",
    // STATES
        ANALYTICS_STATE_RUNNING = "",
        ANALYTICS_STATE_STOPPED = "(stopped)",
        ANALYTICS_STATE_PAUSED = "(paused)",
    // OPTIONS
        OPTIONS_OPEN = "OpenOptions",
        OPTIONS_CLOSE_OK = "CloseOptionsOk",
        OPTIONS_PLACEHOLDER = "$labelOpt_",

    // ANALYTICS INTERNAL PURPOSE SETTINGS
        SETT_CRASH_ALERT_KEY = "editor_crash_alert",
        SETT_CRASH_GPU_INFO_KEY = "editor_crash_gpu_info",
        SETT_ANALYTICS_GPU_INFO_SENT_KEY = "analytics_gpu_info_sent",
        SETT_ANALYTICS_EGL_BAD_MATCH_KEY = "analytics_EGL_BAD_MATCH_sent";

    public static void sendEditorScreen(){
        A.sendScreen(ACTION_SCREEN_EDITOR);
    }

    public static void sendOptionsScreen(String screen){
        A.sendScreen(ACTION_SCREEN_OPTIONS + screen);
    }
    /**
     * Unlike the other wrappers, the caller's tool string is used as the category and mode as the
     * action.
     */
    public static void sendToolOpenEvent(String tool, String mode){
        A.sendBehaviorEvent(tool, mode, true, 0.1f);
    }

    public static void sendFilterSelectedEvent(String filterName){
        A.sendBehaviorEvent(ACTION_FILTER_SELECTED, filterName, true,  0.05f);
    }
    public static void sendFilterChosenEvent(String label){
        A.sendBehaviorEvent(ACTION_FILTER_CHOSEN, label, true,  0.05f);
    }
    public static void sendFilterCategoryEvent(String catName){
        A.sendBehaviorEvent(ACTION_FILTER_CATEGORY, catName, false, 0.05f);
    }
    public static void sendFilterPresetSelectedEvent(String catName, String presetName){
        A.sendBehaviorEvent(ACTION_FILTER_PRESET_SELECTED, catName + FP_SEP + presetName, true, 0.05f);
    }
    /**
     * The action is prefixed with the version, so filterName 'Blur' is sent as '0/Blur' under
     * 'filter applications/0'.
     */
    public static void sendFilterAppliedEvent(String filterName){
        A.sendBehaviorEvent(ACTION_FILTER_APPLICATION_ALL, F_VERSION + FP_SEP + filterName, true, 0.25f);
    }
    /**
     * The category goes into the event name: category 'Color' gives 'filter applications/0 [cat
     * Color]', with the filter name as the action.
     */
    public static void sendFilterAppliedEvent(String filterName, String category){
        A.sendBehaviorEvent(String.format(ACTION_FILTER_APPLICATION_CAT, category), filterName, true, 0.025f);
    }
    /**
     * Width and height are joined as text, for example 'Blur Soft, size =512x512'.
     */
    public static void sendFilterPresetAppliedEvent(String filterName, String presetName, String width, String height){
        A.sendBehaviorEvent(ACTION_FILTER_APPLICATION_SETTINGS,
                filterName + " " + presetName + ", size =" + width + "x" + height, true, 0.25f);
    }
    /**
     * Has the same name as the four-argument overload but uses a different category. catName
     * 'Color' with filterName 'Sepia' gives '0/Color/Sepia'.
     */
    public static void sendFilterPresetAppliedEvent(String catName, String filterName){
        A.sendBehaviorEvent(ACTION_FILTER_PRESET_APPLICATION, F_VERSION + FP_SEP + catName + FP_SEP + filterName, true, 1f);
    }
    public static void sendMainMenuEvent(String action){
        A.sendBehaviorEvent(ACTION_MAIN_MENU, action, true, 0.01f);
    }
    public static void sendLayerMenuEvent(String action){
        A.sendBehaviorEvent(ACTION_LAYER_MENU, action, true, 0.01f);
    }
    public static void sendOptionsMenuEvent(String action){
        A.sendBehaviorEvent(ACTION_OPTIONS_MENU, action, true, 0.01f);
    }

    public static void sendDrawerEvent(String action){
        A.sendBehaviorEvent(ACTION_DRAWER, action, false, 0.1f);
    }
    public static void sendDrawerNoAdsEvent(String screen){ // second event is prefixed by the screen it was clicked from
        // With screen 'Editor', the second event goes under the category 'Editor drawer', so
        // totals and per-screen counts are kept apart.
        A.sendBehaviorEvent(ACTION_DRAWER, DRAWER_ITEM_NO_ADS, false, 0.1f);
        A.sendBehaviorEvent(screen + " " + ACTION_DRAWER, DRAWER_ITEM_NO_ADS, false, 0.1f);
    }

    public static void sendErrorDialogChoiceEvent(String dialogName){
        A.sendBehaviorEvent(ACTION_ERROR_DIALOG_CHOICE, dialogName, false, 1f);
    }

    public static void sendErrorDialogTypeEvent(String dialogName, String errorType){
        A.sendBehaviorEvent(ACTION_ERROR_DIALOG_TYPE, dialogName + " - " + errorType, false, 1f);
    }

    public static void sendSaveDialogEvent(String choice){
        A.sendBehaviorEvent(ACTION_SAVE_DIALOGS, choice, false, 0.1f);
    }

    public static void sendSearchEvent(String query){
        A.sendBehaviorEvent(ACTION_SEARCH, query, false, 0.1f);
    }

    public static void sendSearchUserSourceEvent(String imageSource){
        A.sendBehaviorEvent(ACTION_IMAGE_USER_SEARCH_SOURCE, imageSource, false, 0.1f);
    }
    public static void sendFontSelectionEvent(String fontName){
        A.sendBehaviorEvent(ACTION_TEXT_FONT_SELECTIONS, fontName, false, 0.1f);
    }
    public static void sendFontAppliedEvent(String fontName){
        A.sendBehaviorEvent(ACTION_TEXT_APPLICATION_FONTS, fontName, false, 0.1f);
    }

    /**
     * The extra text is the stored GPU string. It is 'gpu=Vendor|Renderer|Version|GLSL' after
     * updateGpuInfo, 'gpu=-' before it, and 'gpu=?' when no activity is active.
     */
    public static String errorInfo(Throwable e){
        String sss = "gpu=" + gpuInfo();
        return D.getExceptionInfo(e, sss);
    }

    /**
     * Same GPU suffix as errorInfo, added after the standard info with a ', gpu=' separator.
     */
    public static String stdInfo() {
        StringBuilder stdInfo = new StringBuilder();
        D.appendStandardInfo(stdInfo);
        stdInfo.append(", gpu=").append(gpuInfo());
        return stdInfo.toString();
    }

    /**
     * glGetString needs a GL context current on the calling thread, otherwise the values come back
     * null. Nothing is sent when there is no active activity, or when AH.setOneTimeSetting returns
     * false for the key.
     */
    public static void logGpu(){
        BaseActivity a = TEApplication.getActiveActivityIfAny();
        if (a != null && AH.setOneTimeSetting(a, SETT_ANALYTICS_GPU_INFO_SENT_KEY)) {
            int vendor = GLES20.GL_VENDOR, renderer = GLES20.GL_RENDERER, version = GLES20.GL_VERSION, glsl = GLES20.GL_SHADING_LANGUAGE_VERSION, ext = GLES20.GL_EXTENSIONS;
            A.sendNonFatalException("gpu, " + D.getStandardInfo() + " GL_VENDOR=" + GLES20.glGetString(vendor) +
                    "\nGL_RENDERER=" + GLES20.glGetString(renderer) +
                    "\nGL_VERSION=" + GLES20.glGetString(version) +
                    "\nGL_SHADING_LANGUAGE_VERSION=" + GLES20.glGetString(glsl) +
                    "\nGL_EXTENSIONS=" + GLES20.glGetString(ext) +
                    "\n;");
        }
    }

    /**
     * Checked the same way as logGpu, but the report uses the stored GPU string instead of
     * querying GL.
     */
    public static void logEglBadMatch(){
        BaseActivity a = TEApplication.getActiveActivityIfAny();
        if (a != null && AH.setOneTimeSetting(a, SETT_ANALYTICS_EGL_BAD_MATCH_KEY))
            A.sendNonFatalException("error EGL_BAD_MATCH, gpu=" + gpuInfo());
    }

    // ### ANALYTICS CRASH ALERTING ###

    /**
     * Stores the GPU info read by TEgl in the active activity's settings.
     */
    public static void updateGpuInfo(){
        // Does nothing until TEgl reports its capabilities as read. The fields are joined with '|'
        // in the order vendor, renderer, version, GLSL, and gpuInfo later returns that string.
        if(TEgl.CAPABILITIES_READ){
            String s = TEgl.GPU_VENDOR + "|" + TEgl.GPU_RENDERER + "|" + TEgl.GPU_VERSION + "|" + TEgl.GPU_SHADING_LANGUAGE_VERSION;
            TEApplication.getActiveActivity().getSettings().edit().putString(SETT_CRASH_GPU_INFO_KEY, s).apply();
        }
    }

    /** If the crash alert flag is set, reports a crash alert with excerpts from the ANR files */
    public static void logCrashEvents(TEEditorActivity activity){
        // Does nothing unless the crash-alert setting is true. For each file in /data/anr it adds
        // the name, E/R flags for exists and readable, then every regex match, joined by ' --- ';
        // files are separated by ' --||-- '. A readable file 'traces.txt' starts as
        // 'traces.txt/ER: '. Errors are written into the text, '#' for one file and '##' overall,
        // and the report is still sent.
        if(activity.getSettings().getBoolean(SETT_CRASH_ALERT_KEY, false)){
            String anrFilesInfo = "";
            try{
                Pattern anrPattern = Pattern.compile("(TE\\w+|Base|Search)Activity.{0,600}", Pattern.DOTALL);
                File anrDir = new File("/data/anr/");
                File[] anrFiles = anrDir.listFiles();
                if(anrFiles != null) for(File anrFile : anrFiles){
                    if(anrFilesInfo.length() > 0) anrFilesInfo += " --||-- ";
                    anrFilesInfo += anrFile.getName() + "/" + (anrFile.exists() ? "E" : "-") + (anrFile.canRead() ? "R" : "-") + ": ";
                    try{
                        String anrFileContents = IS.getStringFromFile(anrFile.getAbsolutePath());
                        if(anrFileContents != null){
                            Matcher matcher = anrPattern.matcher(anrFileContents);
                            // With DOTALL, each match is an activity name plus up to 600 following
                            // characters across lines.
                            int matchInd = 0;
                            while(matcher.find()){
                                if(matchInd > 0) anrFilesInfo += " --- ";
                                anrFilesInfo += matcher.group().replaceAll("(?m)^[|].*", "|~"); // reduce vertical length by substituting lines beginning by | and having rest removed
                                matchInd++;
                            }
                        }
                    }catch(Throwable e){
                        anrFilesInfo += "#" + e.getMessage() + ", exists=" + anrFile.exists() + ", canRead=" + anrFile.canRead();
                    }
                }
            }catch(Throwable e){
                anrFilesInfo += "##" + e.getMessage();
            }
            // Sent even when anrFilesInfo is empty, for example when listFiles returns null for an
            // unreadable directory.
            String info = "crash alert, tool=" + activity.getToolchain().getCurrentTool() + ", info=" + stdInfo() + ", anrFilesInfo=[" + anrFilesInfo + "]";
            A.sendNonFatalException(info);
        }
    }

    /** Returns the stored GPU info, or "?" if there is no active activity */
    public static String gpuInfo(){
        // Returns '?' with no active activity and '-' if updateGpuInfo never stored a value.
        // Otherwise it returns the stored string with any 'gpu=' removed.
        BaseActivity activity = TEApplication.getActiveActivityIfAny();
        String a = "?";
        if(activity != null){
            String s = activity.getSettings().getString(SETT_CRASH_GPU_INFO_KEY, "-");
            a = s.replace("gpu=", "");
        }
        return a;
    }

    /**
     * The English locale keeps the output format the same whatever the device locale; Z adds the
     * numeric zone offset.
     */
    private static String getExceptionTime(){ return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.ENGLISH).format(new Date()); }

    /**
     * The error and exception suffixes both end with ' @' and the time, and the exception one also
     * starts with '   [error] '. The state suffix only adds a leading space and no time.
     */
    public static void sendErrorSuffixScreen(String errDetails){
        A.updateScreenSuffix(ACTION_SCREEN_SUFFIX_ERR, errDetails + " @" + getExceptionTime());
    }

    public static void sendExceptionSuffixScreen(String errDetails){
        A.updateScreenSuffix(ACTION_SCREEN_SUFFIX_EXC, "   [error] " + errDetails + " @" + getExceptionTime());
    }

    public static void sendStateSuffixScreen(String stateDetails){
        A.updateScreenSuffix(ACTION_SCREEN_SUFFIX_STATE, " " + stateDetails);
    }

    /**
     * The two-argument form passes straight through, while the three-argument form fixes the
     * boolean to false.
     */
    public static void sendBehaviorEvent(String category, String action){
        A.sendBehaviorEvent(category, action);
    }

    public static void sendBehaviorEvent(String category, String action, float weight){
        A.sendBehaviorEvent(category, action, false, weight);
    }
}
