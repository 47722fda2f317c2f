/*
 * Static Android helpers grouped in one class: storage access flows, media deletion, theme
 * lookups, view sizing, settings, strings, storage volumes, messages, URLs and file downloads.
 * Folder and file access flows open a system screen and pass the outcome back through serializable
 * request callbacks and listeners. Media deletion keeps the uri and listener of each delete that
 * waits on user consent in the static recoverableSecurityExceptionItemUris map, keyed by the
 * TMP_DELETE_ID counter; handleOnActivityResultRecoverableSecurityException clears that map again.
 * Theme selection reads the ThemeInfo statics, so initializeThemeInfo must run before getTheme,
 * setTheme or getThemeInfo. Settings setters all go through getSettings, and most theme attribute
 * readers fall back to 0 when a value is missing.
 */
package com.solvelin.appsupport.helper;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.RecoverableSecurityException;
import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.Settings;
import android.system.Os;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.TintableBackgroundView;
import androidx.core.view.ViewCompat;
import androidx.documentfile.provider.DocumentFile;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.activity.BaseApplication;
import com.solvelin.appsupport.adapter.item.ThemeInfo;
import com.solvelin.appsupport.dialogs.DialogConfirm;
import com.solvelin.appsupport.dialogs.DialogPrompt;
import com.solvelin.appsupport.graphics.Size;
import com.solvelin.appsupport.runnables.Function1;
import com.solvelin.appsupport.runnables.Function3;
import com.solvelin.appsupport.runnables.Runnable1;
import com.solvelin.appsupport.runnables.Runnable2;
import com.solvelin.appsupport.subclasses.StaticRequestCallback;
import com.solvelin.helpers.AMH;
import com.google.android.gms.tasks.Task;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.elevation.SurfaceColors;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.review.ReviewException;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.zalvotec.ads.LoadingDialog;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;
import com.zalvotec.debug.DIM;
import com.zalvotec.debug.Helper;
import com.zalvotec.debug.KB;
import com.zalvotec.helpers.Str;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.InputMismatchException;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipInputStream;

import org.xml.sax.Attributes;

public class AH
{
    public final static String SETT_SAVE_PATH_KEY = "sett_save_path";

    public static final String FILE_URI_PREFIX = "file://";
    public static final String CONTENT_URI_PREFIX = "content://";

    /**
     * Request code given to startIntentSenderForResult when a delete needs user consent.
     * handleOnActivityResultRecoverableSecurityException only reacts to this same value, so the
     * host activity must forward onActivityResult there. Changing this public, non-final field
     * while a consent screen is open would stop the result from matching.
     */
    public static int REQUEST_CODE_RecoverableSecurityException = 101;
    public static int REQUEST_CODE_IAU = 102;

    /**
     * Extends Serializable because BrowseWritableFolderStaticRequestCallback writes the listener
     * out in writeObject and reads it back in readObject. An implementation that holds fields
     * which cannot be serialized would make that step throw.
     */
    public interface OnBrowseWritableFolderFinishedListener
            extends Serializable
    {
        void onBrowseWritableFolderFinished(BaseActivity activity, Uri treeUri, String path);
    }

    /**
     * Shows a text prompt whose initial value is initialPath, with the external storage root path
     * passed as the third argument. The confirm handler checks the typed folder itself and calls
     * the listener only when it accepts. It returns true only after the listener has run and false
     * after each error message.
     */
    public static void promptUserForWritableFolder(final BaseActivity activity, final String initialPath, final boolean canBeEmpty, final OnBrowseWritableFolderFinishedListener onFinishRunnable)
    {
        DialogPrompt.show(
                activity,
                "Save location",
                Environment.getExternalStorageDirectory().getAbsolutePath(),
                initialPath,
                0,
                new DialogPrompt.OnConfirmListener()
                {
                    @Override
                    public boolean onConfirm(String text)
                    {
                        // An empty or null entry is accepted only when canBeEmpty is set; in that
                        // case the listener receives null for both the Uri and the path.
                        if (text == null || text.length() == 0)
                        {
                            if (canBeEmpty)
                            {
                                onFinishRunnable.onBrowseWritableFolderFinished(activity, null, null);
                                return true;
                            }
                            else
                            {
                                activity.showMessage("You must fill in a folder path");
                                return false;
                            }
                        }

                        // The checks run in a fixed order: exists, is a directory, readable,
                        // writable. Only the first failing check shows its message, so a path that
                        // names an existing plain file reports "Path is not a folder" and never
                        // reaches the permission checks.
                        File tmpFile = new File(text);
                        if (!tmpFile.exists())
                        {
                            activity.showMessage("Folder does not exist");
                            return false;
                        }
                        else if (!tmpFile.isDirectory())
                        {
                            activity.showMessage("Path is not a folder");
                            return false;
                        }
                        else if (!tmpFile.canRead())
                        {
                            activity.showMessage("Folder can not be accessed");
                            return false;
                        }
                        else if (!tmpFile.canWrite())
                        {
                            activity.showMessage("Can not write into this folder");
                            return false;
                        }
                        else
                        {
                            Uri uri = Uri.fromFile(new File(text));
                            onFinishRunnable.onBrowseWritableFolderFinished(activity, uri, uri.toString());
                            return true;
                        }
                    }
                });
    }

    /**
     * Below Lollipop only the typed-path prompt is used. On later versions the document-tree
     * picker opens, and its result arrives later in
     * BrowseWritableFolderStaticRequestCallback.onComplete. If no app handles the picker intent, a
     * message is shown and the typed-path prompt is used instead, with the same listener.
     */
    public static void browseWritableFolder(final BaseActivity activity, final String initialPath, final boolean canBeEmpty, final OnBrowseWritableFolderFinishedListener onFinishRunnable)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)// advise user for writable location
        {
            promptUserForWritableFolder(activity, initialPath, canBeEmpty, onFinishRunnable);
        }
        else
        {
            try
            {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                // The callback object carries the listener through to the result. The listener is
                // its only state, so nothing else about this call is available when the result
                // comes back.
                activity.startActivityForResult(intent, new BrowseWritableFolderStaticRequestCallback(onFinishRunnable));
            }
            catch (ActivityNotFoundException ex)
            {
                activity.showMessage("No folder picker. Please fill the path");
                promptUserForWritableFolder(activity, initialPath, canBeEmpty, onFinishRunnable);
            }
        }
    }

    /**
     * Handles the document-tree picker result. Its custom readObject and writeObject store only
     * the listener field, so that field is the only state the callback has after being written out
     * and read back.
     */
    private static class BrowseWritableFolderStaticRequestCallback
            extends StaticRequestCallback<BaseActivity>
    {
        private static final long serialVersionUID = 8664680960000476234L;

        OnBrowseWritableFolderFinishedListener onFinishRunnable;

        public BrowseWritableFolderStaticRequestCallback(OnBrowseWritableFolderFinishedListener onFinishRunnable)
        { this.onFinishRunnable = onFinishRunnable; }

        /**
         * Must read exactly what writeObject writes, in the same order: a single object, the
         * listener.
         */
        private void readObject(ObjectInputStream in)
                throws IOException, ClassNotFoundException
        { onFinishRunnable = (OnBrowseWritableFolderFinishedListener) in.readObject(); }

        private void writeObject(ObjectOutputStream out)
                throws IOException
        { out.writeObject(onFinishRunnable); }

        @Override
        public void onComplete(BaseActivity activity, int resultCode, Intent data)
        {
            // On RESULT_OK with a Uri, takes persistable read and write access to the tree, so the
            // grant survives app and device restarts. The listener is then called with the tree
            // Uri. OK with no Uri, or any other result code, gives the listener null for both
            // values, the same as a cancel.
            if (resultCode == Activity.RESULT_OK)// OK
            {
                Uri treeUri = data.getData();
                if (treeUri != null)
                {
                    final int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                    activity.getContentResolver().takePersistableUriPermission(treeUri, takeFlags);
                    DocumentFile.fromTreeUri(activity, treeUri);
                }

                onFinishRunnable.onBrowseWritableFolderFinished(activity, treeUri, treeUri != null ? treeUri.toString() : null);
            }
            else// user cancelled
            {
                onFinishRunnable.onBrowseWritableFolderFinished(activity, null, null);
            }
        }
    }

    /**
     * Asks for confirmation with the t_Clear_data strings and wipes the app's data only after the
     * user confirms.
     */
    public static void promptUserToClearAppData(final Activity activity)
    {
        DialogConfirm.showOkCancel(activity, activity.getString(R.string.t_Clear_data), activity.getString(R.string.t_Clear_data_info), new Runnable()
        {
            @Override
            public void run()
            { clearAppData(activity); }
        });
    }

    /**
     * ActivityManager.clearApplicationUserData erases all of the app's data and stops the app. Its
     * boolean result is returned, but the only caller shown ignores it.
     */
    private static boolean clearAppData(Activity mActivity)
    {
        A.sendBehaviorEvent("settings", "clear_data");
        ActivityManager am = (ActivityManager) mActivity.getSystemService(Context.ACTIVITY_SERVICE);
        return am.clearApplicationUserData();
    }

    /**
     * Asks the review service for a ReviewInfo asynchronously and, if that succeeds, launches the
     * in-app review flow with it. The launch outcome is only written to debug output. If the
     * request fails, an error text is built from the exception, with the review error code added
     * when it is a ReviewException.
     */
    @Deprecated
    public static void promptUserToReviewApp(Activity activity)
    {
        final ReviewManager manager = ReviewManagerFactory.create(activity);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(task ->
        {
            if (task.isSuccessful())
            {
                ReviewInfo reviewInfo = task.getResult();
                Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
                flow.addOnCompleteListener(task2 ->
                {
                    D.w("task2=" + task2);
                    D.w("task2.getResult()=" + task2.getResult());
                    D.w("task2.isSuccessful()=" + task2.isSuccessful());
                });
            }
            else
            {
                Exception ex = task.getException();
                String err = "requestReviewFlow exception=" + ex;
                if (ex instanceof ReviewException)
                { err += " reviewErrorCode=" + ((ReviewException) ex).getErrorCode(); }

                D.e(err);
                A.sendNonFatalException(new Error(err, ex));
            }
        });
    }

    /**
     * Pairs the media Uri of a delete that is waiting on user consent with the listener that must
     * hear its final result.
     */
    public static class RecoverableSecurityExceptionItemData
    {
        public RecoverableSecurityExceptionItemData(Uri uri, DeleteFromMediaProviderListener onDeletedRunnable)
        {
            this.uri = uri;
            this.onDeletedRunnable = onDeletedRunnable;
        }

        Uri uri;
        DeleteFromMediaProviderListener onDeletedRunnable;
    }

    /**
     * Pending consent deletes, keyed by delete id. An entry is added only just before the consent
     * screen launches. Every other outcome, including a retry, removes the entry for that id. The
     * map is public and static, so all activities share it.
     */
    public static HashMap<Integer, RecoverableSecurityExceptionItemData> recoverableSecurityExceptionItemUris = new HashMap<>();

    /**
     * Source of delete ids. It grows by one on each public deleteFromMediaProvider call, so ids
     * stay distinct within one process until the int wraps around.
     */
    private static int TMP_DELETE_ID = 0;

    /**
     * Tries ContentResolver.delete and reports to the listener exactly once per attempt. A count
     * above 0 means success and a count of 0 means failure; in both cases the pending entry is
     * removed. The one exception is the consent path on Android 10 and later: the entry stays in
     * the map and the callback is deferred to the activity result handler, which retries or fails
     * it.
     */
    private static void deleteFromMediaProvider(Activity activity, int id, Uri uri, DeleteFromMediaProviderListener onFinishRunnable)
    {
        try
        {
            ContentResolver resolver = activity.getContentResolver();
            int count = resolver.delete(uri, null, null);
            D.w("deletedCount=" + count + ", uri=" + uri);
            if(count > 0)
            {
                recoverableSecurityExceptionItemUris.remove(id);
                onFinishRunnable.onFinish(true);
            }
            else
            {
                recoverableSecurityExceptionItemUris.remove(id);
                onFinishRunnable.onFinish(false);
            }
        }
        catch (SecurityException ex)
        {
            // Only Android 10 and later can recover, because RecoverableSecurityException supplies
            // an IntentSender that asks the user to allow the change. Any other SecurityException,
            // or any SecurityException on older versions, shows the error text and reports false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                if (ex instanceof RecoverableSecurityException)
                {
                    RecoverableSecurityException recoverableSecurityException = (RecoverableSecurityException) ex;
                    IntentSender intentSender = recoverableSecurityException.getUserAction().getActionIntent().getIntentSender();
                    try
                    {
                        // The entry is stored before the consent screen launches so that it is
                        // there when the result arrives. If the launch throws, the entry is
                        // removed again and the listener gets false right away.
                        recoverableSecurityExceptionItemUris.put(id, new RecoverableSecurityExceptionItemData(uri, onFinishRunnable));
                        activity.startIntentSenderForResult(intentSender, REQUEST_CODE_RecoverableSecurityException, null, 0, 0, 0, null);
                    }
                    catch (Throwable e)
                    {
                        recoverableSecurityExceptionItemUris.remove(id);
                        basicHandleError(activity, e);
                        onFinishRunnable.onFinish(false);
                    }
                }
                else
                {
                    recoverableSecurityExceptionItemUris.remove(id);
                    basicHandleError(activity, ex);
                    onFinishRunnable.onFinish(false);
                }
            }
            else
            {
                recoverableSecurityExceptionItemUris.remove(id);
                basicHandleError(activity, ex);
                onFinishRunnable.onFinish(false);
            }
        }
    }

    /**
     * Assigns the next id through a post-increment: the first call uses id 0 and the next call
     * uses id 1.
     */
    public static void deleteFromMediaProvider(Activity activity, Uri itemToDeleteUri, DeleteFromMediaProviderListener onDeletedRunnable)
    { deleteFromMediaProvider(activity, TMP_DELETE_ID++, itemToDeleteUri, onDeletedRunnable); }

    /**
     * Must be called from the host activity's onActivityResult. On RESULT_OK it retries every
     * pending delete, not only the one that raised the consent screen; a retry that needs consent
     * again is re-queued. On any other result, every pending entry is removed and each listener
     * gets false. For example, with ids 3 and 4 pending and a cancel, both are dropped and
     * onFinish(false) runs twice.
     */
    @SuppressWarnings("unchecked")
    public static void handleOnActivityResultRecoverableSecurityException(Activity activity, int requestCode, int resultCode)
    {
        if (requestCode == REQUEST_CODE_RecoverableSecurityException)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                // Retry the delete operation for the granted items.
                if (recoverableSecurityExceptionItemUris.size() > 0)
                {
                    // Iterates over a clone because each retry removes or re-puts its own key, and
                    // changing the live map during iteration would throw
                    // ConcurrentModificationException.
                    HashMap<Integer, RecoverableSecurityExceptionItemData> tmp = (HashMap<Integer, RecoverableSecurityExceptionItemData>) recoverableSecurityExceptionItemUris.clone();
                    for (Integer id : tmp.keySet())
                    {
                        // Reads from the live map. This still finds the entry, because a retry for
                        // an earlier id only touches its own key.
                        RecoverableSecurityExceptionItemData rseid = recoverableSecurityExceptionItemUris.get(id);
                        deleteFromMediaProvider(activity, id, rseid.uri, rseid.onDeletedRunnable);
                    }
                }
            }
            else
            {
                // The call canceled.
                HashMap<Integer, RecoverableSecurityExceptionItemData> tmp = (HashMap<Integer, RecoverableSecurityExceptionItemData>) recoverableSecurityExceptionItemUris.clone();
                for (Integer id : tmp.keySet())
                {
                    RecoverableSecurityExceptionItemData rseid = recoverableSecurityExceptionItemUris.get(id);
                    recoverableSecurityExceptionItemUris.remove(id);
                    rseid.onDeletedRunnable.onFinish(false);
                }
            }
        }
    }

    public interface DeleteFromMediaProviderListener
    {
        /**
         * Called once delete operation has ended, successfully or failed.
         *
         * @param success Whether the operation was success or not
         */
        void onFinish(boolean success);
    }

    /**
     * Returns false if either class is null; otherwise uses isAssignableFrom. That is true for the
     * same class and for interfaces too, so (ArrayList, List) gives true.
     */
    public static boolean isSubClassOfSuperClass(Class<?> subClass, Class<?> superClass)
    {
        if (subClass == null || superClass == null)
        { return false; }

        return superClass.isAssignableFrom(subClass);
    }

    public static int getColorFromThemeAttr(Context context, int colorAttributeResourceId)
    { return getCurrentThemeAttrColor(context, colorAttributeResourceId); }

    /**
     * Builds two state sets, enabled+checked and enabled. Both carry the same color, so an enabled
     * view shows it whether or not it is checked.
     */
    public static ColorStateList getColorStateList(int color)
    {
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_enabled, android.R.attr.state_checked}, // enabled and checked
                new int[]{android.R.attr.state_enabled}, // enabled
        };
        int[] colors = new int[]{
                color, // enabled and checked
                color // enabled
        };
        return new ColorStateList(states, colors);
    }

    /**
     * Resolves the attribute against the context's current theme. The result is 0 (fully
     * transparent) when the attribute is missing or holds no color. recycle returns the pooled
     * TypedArray, so it must run after the read.
     */
    public static int getCurrentThemeAttrColor(Context context, int attrResid)
    {
        TypedArray a = (context.getTheme()).obtainStyledAttributes(new int[]{attrResid});

        int color = a.getColor(0, 0);
        a.recycle();

        return color;
    }

    /**
     * Reads the attribute from the given style resource rather than from the theme's own values.
     * The result is 0 if the style does not define it.
     */
    public static int getCurrentThemeStyleAttrColor(Context context, int themeResId, int attrRId)
    {
        int[] attrs = {attrRId};
        TypedArray a = (context.getTheme()).obtainStyledAttributes(themeResId, attrs);

        int textColor = a.getColor(0, 0);
        a.recycle();

        return textColor;
    }

    /**
     * Returns whatever getColorStateList yields for the theme attribute, which is null when the
     * attribute has no value.
     */
    public static ColorStateList getCurrentThemeAttrColorStateList(Context context, int attrResid)
    {
        TypedArray a = (context.getTheme()).obtainStyledAttributes(new int[]{attrResid});

        ColorStateList textColor = a.getColorStateList(0);
        a.recycle();

        return textColor;
    }

    /**
     * Only the getColorStateList lookup decides the result. The getIndex and getValue calls only
     * feed debug output.
     */
    public static ColorStateList getCurrentThemeStyleAttrColorStateList(Context context, int themeResId, int attrResid)
    {
        TypedArray a = (context.getTheme()).obtainStyledAttributes(themeResId, new int[]{attrResid});

        int attr = a.getIndex(0);
        D.w("attr=" + attr);

        TypedValue tVal = new TypedValue();
        boolean retrieved = a.getValue(attr, tVal);
        D.w("retrieved=" + retrieved);
        D.w("tVal=" + tVal);
        D.w("tVal.type=" + tVal.type);

        ColorStateList csl = a.getColorStateList(0);
        D.w("csl=" + csl);

        a.recycle();

        return csl;
    }

    /**
     * Converts the theme dimension to whole pixels; the result is 0 when the attribute is not set.
     */
    public static int getCurrentThemeAttrDimensionPixelSize(Context context, int attrResid)
    {
        TypedArray a = (context.getTheme()).obtainStyledAttributes(new int[]{attrResid});

        int dimensionPixelSize = a.getDimensionPixelSize(0, 0);
        a.recycle();

        return dimensionPixelSize;
    }

    /**
     * Returns the resource id that the theme attribute points to, or 0 if the attribute is not a
     * reference or is absent.
     */
    public static int getCurrentThemeAttrRid(Context context, int rIdAttr)
    {
        TypedArray a = (context.getTheme()).obtainStyledAttributes(new int[]{rIdAttr});
        int rId = a.getResourceId(0, 0);
        a.recycle();

        return rId;
    }

    /**
     * Reads the resource id from the given style resource instead of the theme, or 0 if the style
     * does not define the attribute.
     */
    public static int getCurrentThemeStyleAttrRid(Context context, int themeResId, int attrRId)
    {
        int[] attrs = {attrRId};
        TypedArray a = (context.getTheme()).obtainStyledAttributes(themeResId, attrs);

        int rIdStyle = a.getResourceId(0, 0);
        a.recycle();

        return rIdStyle;
    }

    /**
     * Before Android 11 this always returns true, so callers treat older versions as already
     * having full file access and never ask for it.
     */
    public static boolean isExternalStorageManager()
    {
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) { return Environment.isExternalStorageManager(); }
        else { return true; }
    }

    /**
     * Serializable because the request callback created in getExternalStorageManagerPermission
     * captures the listener.
     */
    public interface GetExternalStorageManagerPermissionListener
            extends Serializable
    {
        long serialVersionUID = 722216091062189291L;

        /**
         * Called for pre-Android 11 as well
         */
        public void onGetExternalStorageManagerPermission(BaseActivity activity, boolean success);
    }

    /**
     * When all-files access is missing, opens the system settings page for this package, and on
     * return checks access again. resultCode is ignored, so only the live state decides success.
     * That branch is only reached on Android 11 and later, because isExternalStorageManager
     * returns true below that. When access is already present, the listener is called at once with
     * true.
     */
    public static void getExternalStorageManagerPermission(BaseActivity activity, final GetExternalStorageManagerPermissionListener onFinishedListener)
    {
        if (!isExternalStorageManager())
        {
            // If you don't have access, launch a new activity to show the user the system's dialog
            // to allow access to the external storage for Android 11
            final String packageName = activity.getPackageName();
            D.w("packageName=" + packageName);
            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
            final Uri uri = Uri.fromParts("package", packageName, null);
            AH.deb("uri", uri);
            intent.setData(uri);
            AH.deb("intent", intent);
            activity.startActivityForResult(intent, new StaticRequestCallback<BaseActivity>()
            {
                private static final long serialVersionUID = -444096016809065277L;

                @Override
                public void onComplete(BaseActivity activity, final int resultCode, final Intent result)
                {
                    D.w("resultCode=" + resultCode + ", result=" + result);
                    onFinishedListener.onGetExternalStorageManagerPermission(activity, Environment.isExternalStorageManager());
                }
            });
        }
        else { onFinishedListener.onGetExternalStorageManagerPermission(activity, true);}
    }

    /**
     * On Android 11 and later, with all-files access, wraps the raw File in a DocumentFile;
     * without access, asks for it first and passes null to the callback if the user does not grant
     * it. Older versions go through document-tree permissions instead.
     */
    public static void getDocumentFile(BaseActivity activity, final File requestedFile, boolean read, boolean write, final Runnable1<DocumentFile> callback)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            if (Environment.isExternalStorageManager())
            { callback.run(DocumentFile.fromFile(requestedFile)); }
            else
            {
                getExternalStorageManagerPermission(activity, new GetExternalStorageManagerPermissionListener()
                {
                    @Override
                    public void onGetExternalStorageManagerPermission(BaseActivity activity, boolean success)
                    {
                        if (success)
                        { callback.run(DocumentFile.fromFile(requestedFile)); }
                        else
                        { callback.run(null); }
                    }
                });
            }
        }
        else
        { getDocumentFileA29Legacy(activity, requestedFile, read, write, callback); }
    }

    /**
     * First tries every tree permission already persisted. Only when none of them covers the file
     * does it explain which choice to make and open the tree picker. The picked tree is then
     * mapped back to the file. If no picker app exists, the callback gets DocumentFile.fromFile,
     * the same as on devices without the storage access framework.
     */
    public static void getDocumentFileA29Legacy(BaseActivity activity, final File requestedFile, final boolean read, final boolean write, final Runnable1<DocumentFile> callback)
    {
        D.w("requestedFile=" + requestedFile);
        DocumentFile permissionDocument = getPermissionDocument(activity, requestedFile, read, write);
        if (permissionDocument != null)
        {
            callback.run(permissionDocument);
            return;
        }

        activity.showMessage("To grant permission for " + requestedFile + ", select the SD card then at the bottom click: SELECT \"SD card\"");
        try
        {
            activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), new StaticRequestCallback<BaseActivity>()
            {
                @Override
                public void onSuccess(BaseActivity activity, Intent data)
                {
                    Uri treeUri = data.getData();
                    // Takes only the access the caller asked for: read alone gives
                    // FLAG_GRANT_READ_URI_PERMISSION, and read plus write gives both flags.
                    int takeFlags = (read ? Intent.FLAG_GRANT_READ_URI_PERMISSION : 0) | (write ? Intent.FLAG_GRANT_WRITE_URI_PERMISSION : 0);
                    activity.getContentResolver().takePersistableUriPermission(treeUri, takeFlags);

                    DocumentFile df;
                    // Any failure while mapping the tree to the file becomes a null result, so the
                    // callback always runs once the picker returns successfully.
                    try
                    { df = AH._tryGetDocumentFileFromPermission(activity, requestedFile, treeUri); }
                    catch (Throwable t)
                    {
                        t.printStackTrace();
                        df = null;
                    }

                    if (callback != null)
                    { callback.run(df); }
                }
            });
        }
        catch (ActivityNotFoundException ex)
        {
            D.w("for pre-Lollipop, we return DocumentFile.fromFile(requestedFile), because of anfe=" + ex);
            DocumentFile df = DocumentFile.fromFile(requestedFile);
            D.w("df=" + df);
            if (callback != null)
            { callback.run(df); }
        }
    }

    /**
     * Returns null for a null file. On Android 11 and later it returns null without all-files
     * access and never consults persisted grants. On older versions it tries, in list order, each
     * persisted grant that has the needed read and write rights, and returns the first tree that
     * resolves the file.
     */
    public static DocumentFile getPermissionDocument(Context context, File requestedFile, boolean hasToRead, boolean hasToWrite)
    {
        if (requestedFile != null)
        {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            {
                if (Environment.isExternalStorageManager())
                { return DocumentFile.fromFile(requestedFile); }
            }
            else
            {
                List<UriPermission> uris = context.getContentResolver().getPersistedUriPermissions();
                for (int i = 0; i < uris.size(); i++)
                {
                    UriPermission uriPermission = uris.get(i);
                    if (uriPermission != null
                            && (!hasToRead || uriPermission.isReadPermission())
                            && (!hasToWrite || uriPermission.isWritePermission()))
                    {
                        DocumentFile df = _tryGetDocumentFileFromPermission(context, requestedFile, uriPermission.getUri());
                        if (df != null)
                        { return df; }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Maps a file to a DocumentFile inside a granted tree. It finds where the tree lives on disk
     * by creating a temporary folder through the tree and then searching the file's path for it.
     * Every failure, including the Error and RuntimeException thrown below, ends up in the catch
     * and returns null. The finally block deletes the temporary folder on every exit.
     */
    protected static DocumentFile _tryGetDocumentFileFromPermission(Context context, File requestedFile, Uri uri)
    {
        D.w("file=" + requestedFile);

        DocumentFile tmpDf = null;

        try
        {
            String fileCanonicalPath = requestedFile.getCanonicalPath();
            D.w("fileCanonicalPath=" + fileCanonicalPath);

            // Accepts only external-storage provider tree Uris and captures the folder part after
            // the volume id, whether the colon is encoded as %3A or not. For example,
            // ".../tree/1234-ABCD%3ADCIM%2FCamera" captures "DCIM%2FCamera", which becomes
            // "DCIM/Camera".
            String rx = "^content://com[.]android[.]externalstorage[.]documents/tree/[^/]+(?:%3A|:)(.*)$";
            Pattern p = Pattern.compile(rx);
            Matcher m = p.matcher(uri.toString());
            if (m.matches())
            {
                String permissionRelativePath = m.group(1).replaceAll("%2[Ff]", "/");
                D.w("permissionRelativePath=" + permissionRelativePath);

                DocumentFile permissionDocumentFile = DocumentFile.fromTreeUri(context, uri);

                // The random suffix keeps the probe folder from clashing with a real folder or
                // with an earlier probe.
                String tmpFolderName = "__tmp__x8f3jy" + new Random().nextDouble();
                tmpDf = permissionDocumentFile.createDirectory(tmpFolderName);
                D.w("-----------------------------created temporary folder: " + tmpDf);

                // walk the file path from the root and search the folder that contains the tmp-folder:
                String secondaryStorage = "" ;
                // Walks the file's canonical path from the root, one component at a time. The loop
                // stops at the first directory that contains the probe folder; that directory is
                // the granted folder as seen on the filesystem.
                String parts[] = fileCanonicalPath.split("[/\\\\]");
                boolean tmpDirFound = false;
                for (int i = 0; i < parts.length; i++)
                {
                    String part = parts[i];
                    D.w("part=" + part);

                    // get storage root
                    secondaryStorage = Str.getPath(secondaryStorage, part);
                    D.w("secondaryStorage=" + secondaryStorage);

                    // then calculate tmp-dir path
                    String tmpDirPath = Str.getPath(secondaryStorage, tmpFolderName);
                    D.w("tmpDirPath=" + tmpDirPath);

                    // check tmp-dir found
                    tmpDirFound = new File(tmpDirPath).exists();
                    D.w("tmpDirFound=" + tmpDirFound);
                    if (tmpDirFound)
                    { break; }
                }
                if (!tmpDirFound)
                {
                    D.w("returning null: tmpDirFound=" + tmpDirFound);
                    return null;
                }

                // if there is a permission-folder on path, cut it, because we need only the storage-root
                if(permissionRelativePath.length() > 0)
                {
                    if(secondaryStorage.endsWith(permissionRelativePath))
                    { secondaryStorage = secondaryStorage.substring(0, secondaryStorage.length() - permissionRelativePath.length()); }
                    else
                    { throw new Error("invalid state: secondaryStorage=" + secondaryStorage + " does not end with permissionRelativePath=" + permissionRelativePath); }
                    D.w("secondaryStorage=" + secondaryStorage);
                }

                // an empty storage root is not usable
                D.w("secondaryStorage=" + secondaryStorage);
                if (Str.isEmpty(secondaryStorage))
                {
                    D.w("returning null: invalid secondaryStorage=" + secondaryStorage);
                    return null;
                }

                // The file must lie under both the volume root and the granted folder; otherwise
                // this tree cannot reach it and the result is null.
                if(fileCanonicalPath.startsWith(secondaryStorage))
                {/* file under storage - ok */}
                else
                {
                    D.w("returning null: invalid fileCanonicalPath=" + fileCanonicalPath + ", does not start with secondaryStorage=" + secondaryStorage);
                    return null;
                }

                // validate file under permission (if permission-folder is specified):
                File permissionFolder = new File(secondaryStorage, permissionRelativePath);
                String permissionCanonicalPath = permissionFolder.getCanonicalPath();
                if(fileCanonicalPath.startsWith(permissionCanonicalPath))
                {/* file under folder - ok */}
                else
                {
                    D.w("returning null: invalid fileCanonicalPath=" + fileCanonicalPath + ", does not start with permissionCanonicalPath=" + permissionCanonicalPath);
                    return null;
                }

                // the permission-folder is valid if the tmp-folder was created inside it:
                File tmpDirFile =  new File(permissionFolder, tmpFolderName);
                boolean tmpDirExists = tmpDirFile.exists();
                D.w("tmpDirExists=" + tmpDirExists + ", tmpDirFile=" + tmpDirFile.getAbsolutePath());
                // The probe must exist at the expected folder path, which confirms the tree and
                // the filesystem location are the same place. After that, each component of the
                // remaining path is looked up by name with listFiles, one level at a time.
                if (tmpDirExists)
                {
                    // the file path relative to the permission folder:
                    String relativeFilePath = fileCanonicalPath.substring(permissionCanonicalPath.length());
                    // Splitting a relative path that starts with a slash gives an empty first
                    // part; the isEmpty check below skips it. For example, "/a.jpg" splits into ""
                    // and "a.jpg".
                    parts = relativeFilePath.split("[/\\\\]");
                    DocumentFile df = permissionDocumentFile;
                    for (int i = 0; i < parts.length; i++)
                    {
                        D.w("checking folder exists: filePathParts[" + i + "]=" + parts[i]);
                        if(!Str.isEmpty(parts[i]))
                        {
                            // search for the folder:
                            DocumentFile[] subFiles = df.listFiles();
                            boolean found = false;
                            for (int j = 0; j < subFiles.length; j++)
                            {
                                String name = subFiles[j].getName();
                                D.w("name=" + name + ", subFiles[" + j + "]=" + subFiles[j]);
                                if(name != null && name.equals(parts[i]))
                                {
                                    // found:
                                    found = true;
                                    D.w("subdir found: " + name);
                                    df = subFiles[j];
                                    break;
                                }
                            }

                            if(!found)
                            { throw new RuntimeException("Could not find file-path-part: " + parts[i]); }
                        }
                    }
                    if (df != null)
                    {
                        // validated / found!
                        return df;
                    }
                }
            }
            else
            {
                D.w("returning null: invalid m=" + m);
                return null;
            }

            // Reached when the probe is not inside the expected permission folder: the tree does
            // not match this path.
            return null;
        }
        catch (Throwable e)
        {
            A.sendNonFatalException(e);
            e.printStackTrace();
            return null;
        }
        finally
        {
            if(tmpDf != null)
            { tmpDf.delete(); }
        }
    }

    /**
     * Detaches the view from any current parent first, because addView throws
     * IllegalStateException for a view that already has one. Index 0 puts the view before the
     * existing children; otherwise it goes last.
     */
    public static void addViewToParent(View view, ViewGroup parent, boolean addToBeginning, ViewGroup.LayoutParams layoutParams)
    {
        removeFromParent(view);

        if (addToBeginning)
        {
            if(layoutParams != null)
            { parent.addView(view, 0, layoutParams); }
            else
            { parent.addView(view, 0); }
        }
        else
        {
            if(layoutParams != null)
            { parent.addView(view, layoutParams); }
            else
            { parent.addView(view); }
        }
    }

    /**
     * Inflates with a null root, so the XML root's layout_ attributes are not turned into params.
     * Pass layoutParams to size the view.
     */
    public static View addLayout(int layoutResourceId, ViewGroup parent, boolean addToBeginning, ViewGroup.LayoutParams layoutParams)
    {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(layoutResourceId, null);

        addViewToParent(view, parent, addToBeginning, layoutParams);

        return view;
    }

    /**
     * The parent is cast to ViewGroup; this works for parents that are view groups.
     */
    public static void removeFromParent(View view)
    {
        ViewParent ep = view.getParent();
        if (ep != null)
        {
            ViewGroup emptyParent = (ViewGroup) ep;
            emptyParent.removeView(view);
        }
    }

    public static void setKeepScreenOn(Activity activity, boolean keepOn)
    {
        if (keepOn)
        {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            D.w("keep screen on");
        }
        else
        {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            D.w("keep screen off");
        }
    }

    /**
     * Converts the screen width to dp as pixels divided by density and compares it with 400. For
     * example, 1080 px at density 2.625 is about 411 dp, which gives true.
     */
    public static boolean isDeviceWidthBig(Context mContext)
    {
        DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
        float pxW = displayMetrics.widthPixels;
        float dpW = pxW / displayMetrics.density;

        if (dpW > 400)
        { return true; }
        else
        { return false; }
    }

    /**
     * Looks up the platform's status_bar_height dimension by name and returns 0 when the platform
     * has no such resource.
     */
    public static int getStatusBarHeight(Context context)
    {
        int height = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0)
        { height = context.getResources().getDimensionPixelSize(resourceId); }
        return height;
    }

    public static DisplayMetrics getDefaultDisplayMetrics(Activity activity)
    {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }

    /**
     * Exact, case-sensitive name checks; calling equals on a null theme throws
     * NullPointerException.
     */
    public static boolean isStyledTheme(String theme)
    { return theme.equals("DarkStyled") || theme.equals("LightStyled") || theme.equals("DarkBarStyled"); }

    public static boolean isLightActionBar(String theme)
    { return theme.equals("Light") || theme.equals("LightStyled"); }

    public static boolean isLandscapeOrientation(Context activity)
    { return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE; }

    /**
     * Pre-order depth-first walk: the runnable sees a parent before any of its children, and
     * children in index order.
     */
    public static void mapViewsRecursively(View root, Runnable1<View> runnable)
    {
        runnable.run(root);

        if (root instanceof ViewGroup)
        {
            ViewGroup group = (ViewGroup) root;
            group.getChildCount();
            for (int i = 0; i < group.getChildCount(); i++)
            { mapViewsRecursively(group.getChildAt(i), runnable); }
        }
    }

    /**
     * Returns null for views without a positive id, such as View.NO_ID (-1). Ids made at runtime
     * that have no resource entry make getResourceEntryName throw.
     */
    public static String getIdName(View view)
    {
        int id = view.getId();
        if (id > 0)
        {
            Resources resources = view.getContext().getResources();
            return resources.getResourceEntryName(id);
        }
        else
        { return null; }
    }

    /**
     * Runs immediately on the UI thread. From any other thread it goes through an AsyncTask whose
     * empty background step returns at once, so the action runs in onPostExecute on the main
     * thread.
     */
    @Deprecated
    public static void runOnUiThread(final Runnable action)
    {
        if (isUiThread())
        { action.run(); }
        else
        {
            new AsyncTask<Void, Void, Void>()
            {
                @Override
                protected Void doInBackground(Void... unused)
                { return null; }

                @Override
                protected void onPostExecute(Void unused)
                { action.run(); }
            }.execute();
        }

    }

    @Deprecated
    public static void runOnNonUiThread(Runnable action)
    { runOnNonUiThread(action, 0); }

    /**
     * Runs inline only when already off the UI thread and no delay is asked for. Otherwise
     * doInBackground sleeps for the delay and then runs the action. An interrupt cuts the sleep
     * short but the action still runs. execute uses AsyncTask's serial executor, so a long delay
     * holds up other AsyncTasks that use it.
     */
    @Deprecated
    public static void runOnNonUiThread(final Runnable action, final int delayMs)
    {
        if (!isUiThread() && delayMs <= 0)
        { action.run(); }
        else
        {
            new AsyncTask<Void, Void, Void>()
            {
                @Override
                protected Void doInBackground(Void... unused)
                {
                    if (delayMs > 0)
                    {
                        try
                        { Thread.sleep(delayMs); }
                        catch (InterruptedException ignored)
                        { }
                    }
                    action.run();
                    return null;
                }

                @Override
                protected void onPostExecute(Void unused)
                { }
            }.execute();
        }
    }

    /**
     * False for a null intent; a null action argument with a non-null intent throws
     * NullPointerException.
     */
    public static boolean isAction(Intent intent, String action)
    { return (intent != null && action.equals(intent.getAction())); }

    /**
     * On the UI thread the toast is shown directly, and a null activity returns quietly. From
     * other threads the toast is posted to the activity's UI thread.
     */
    @Deprecated
    public static void msg(final Activity activity, final String message)
    {
        D.c(2, "message=" + message);

        if (AH.isUiThread())
        {
            if (activity == null)
            { return; }
            Toast toast = Toast.makeText(activity, message, Toast.LENGTH_LONG);
            if (toast != null)
            { toast.show(); }
        }
        else
        {
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Toast toast = Toast.makeText(activity, message, Toast.LENGTH_LONG);
                    if (toast != null)
                    { toast.show(); }
                }
            });
        }
    }

    /**
     * A null context throws Error before anything is shown; otherwise the toast is handed to the
     * deprecated runOnUiThread.
     */
    @Deprecated
    public static void msg(final Context context, final String message)
    {
        if (context == null)
        { throw new Error("Invalid context=" + context); }

        D.c(2, "message=" + message);

        AH.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
                if (toast != null)
                { toast.show(); }
            }
        });
    }

    public static void showMessage(final View rootView, String message)
    { showMessage(rootView, message, false); }

    public static void showMessage(final View rootView, String message, boolean longMessage)
    { snackbar(rootView, message, longMessage); }

    /**
     * Activities get a snackbar on their window's decor view; any other context falls back to a
     * toast.
     */
    public static void showMessage(final Context context, String message)
    {
        if (context instanceof Activity)
        { showMessage(((Activity) context).getWindow().getDecorView(), message, false); }
        else
        { toast(context, message); }
    }

    /**
     * Uses the non-short-circuit &, so every permission is checked, and printed in debug mode,
     * even after one fails. An empty array returns true.
     */
    public static boolean hasPermissions(Context activity, String[] perms)
    {
        boolean hasAllPerms = true;
        for (String perm : perms)
        {
            int res = ContextCompat.checkSelfPermission(activity, perm);
            if (BaseApplication.DEBUG_REQUEST_PERMISSIONS)
            { D.i(perm + "=" + res); }
            hasAllPerms = hasAllPerms & (res == PackageManager.PERMISSION_GRANTED);
        }
        if (BaseApplication.DEBUG_REQUEST_PERMISSIONS)
        { D.i("hasPermissions=" + hasAllPerms); }

        return hasAllPerms;
    }

    /**
     * Reopens the activity with its own intent, adding "applying_skin" = true and no animation.
     * overridePendingTransition(0, 0) suppresses the transition for finish; the intent flag covers
     * the new start.
     */
    @Deprecated
    public static void restartActivity(Activity mActivity)
    {
        D.printCallers();

        final Intent mIntent = mActivity.getIntent();
        mIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        mIntent.putExtra("applying_skin", true);
        mActivity.overridePendingTransition(0, 0);
        mActivity.finish();
        mActivity.startActivity(mIntent);
    }

    /**
     * Same restart as restartActivity but with a caller-supplied intent and no extra.
     */
    public static void restartActivityQuick(Activity activity, Intent i)
    {
        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.overridePendingTransition(0, 0);
        activity.finish();
        activity.startActivity(i);
    }

    /**
     * Returns null, rather than throwing, when the package cannot be found.
     */
    public static PackageInfo getPackageInfo(Context context)
    {
        try
        { return context.getPackageManager().getPackageInfo(context.getApplicationInfo().packageName, 0); }
        catch (PackageManager.NameNotFoundException ex)
        {
            ex.printStackTrace();
            A.sendNonFatalException(ex);
            return null;
        }
    }

    /**
     * Divides elapsed milliseconds by 86,400,000 and truncates. For example, 129,600,000 ms (1.5
     * days) gives 1; a -1 input stays -1.
     */
    public static long getLastAppUpdateElapsedDays(Context context)
    {
        long ms = getLastAppUpdateElapsedMs(context);// elapsed ms
        return ms > -1 ? ms / (24 * 3600 * 1000) : -1;// to elapsed days
    }

    /**
     * Any failure, including a thrown exception, results in -1.
     */
    public static long getLastAppUpdateElapsedMs(Context context)
    {
        try
        { return System.currentTimeMillis() - getLastAppUpdateMs(context); }
        catch (Throwable ex)
        {
            ex.printStackTrace();
            A.sendNonFatalException(ex);

            return -1;
        }
    }

    public static long getLastAppUpdateMs(Context context)
            throws PackageManager.NameNotFoundException
    {
        PackageInfo pi = getPackageInfo(context);
        if (pi == null)
        { return -1; }
        return pi.lastUpdateTime;
    }

    /**
     * Returns the package's firstInstallTime in milliseconds, which stays the same across app
     * updates, or 0 if the lookup fails.
     */
    public static long getInstallId(Context ctx)
    {
        try
        {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            return pi.firstInstallTime;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * True when firstInstallTime equals lastUpdateTime, meaning no update since install. A failed
     * lookup is also treated as a first install.
     */
    public static boolean isFirstInstall(Context ctx)
    {
        try
        {
            PackageInfo myPackageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            long installed = myPackageInfo.firstInstallTime;
            long updated = myPackageInfo.lastUpdateTime;
            if (installed != updated)
            { return false; }
            else
            { return true; }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
            return true;
        }
    }

    /**
     * Opens the system app-details screen for the given package. No FLAG_ACTIVITY_NEW_TASK is
     * added, so a caller with a non-Activity context must provide a context that can start
     * activities.
     */
    public static void showAppInfo(Context ctx, String app_package)
    {
        Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", app_package, null);
        intent.setData(uri);
        ctx.startActivity(intent);
    }

    public static void showCurrentAppInfo(Context context)
    { showAppInfo(context, context.getPackageName()); }

    /**
     * Asks for read and write access; a grant ends the flow silently. After a denial, a dialog
     * offers to retry (which calls this method again), to open the app's system settings, or to
     * reset the app's data. The flow repeats until access is granted or the user leaves through
     * the other buttons.
     */
    public static void requireReadWritePermissionsFromUserToUseApp(final BaseActivity mActivity)
    {
        mActivity.runWithReadWritePermissions(new BaseActivity.OnPermissionsGrantedListener()
        {
            @Override
            public void onPermissionsGranted(boolean success, int[] result)
            {
                if (!success)
                {
                    mActivity.showMessage("Permission denied");

                    MaterialAlertDialogBuilder alert = new MaterialAlertDialogBuilder(mActivity)
                            .setTitle("Permission required")
                            .setMessage("In order for the app to work, you must give it access.")
                            .setPositiveButton("Try again", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    requireReadWritePermissionsFromUserToUseApp(mActivity);
                                }
                            })
                            .setNeutralButton("Open app permissions", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    showCurrentAppInfo(mActivity);
                                }
                            })
                            .setNegativeButton("Reset app", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    promptUserToClearAppData(mActivity);
                                }
                            });
                    alert.show();
                }
            }
        });
    }

    public static void requestFocusWithoutKeyboard(Context context, View view)
    {
        D.wc("");
        view.requestFocus();
        KB.hideKeyboard(context, view);
    }

    /**
     * Follows getCause until it returns null and returns the deepest throwable; a throwable with
     * no cause is returned unchanged.
     */
    public static Throwable getRootError(Throwable t)
    {
        while (t.getCause() != null)
        { t = t.getCause(); }

        return t;
    }

    /**
     * Joins the simple class name and the message, for example "IOException: disk full". A missing
     * message prints as "null".
     */
    public static String getErrorFullMessage(Throwable t)
    { return t.getClass().getSimpleName() + ": " + t.getMessage(); }

    /**
     * Replaces the card's click listener so that taps reach the enclosing AdapterView's item-click
     * listener. The call passes null as the parent, the given position, and the id from
     * getItemIdAtPosition. Parents that are not AdapterViews make the click do nothing.
     */
    public static void fixAdapterOnClick(final MaterialCardView card, final int position, final ViewGroup parent)
    {
        card.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (parent instanceof AdapterView)
                {
                    AdapterView av = (AdapterView) parent;
                    AdapterView.OnItemClickListener oicl = av.getOnItemClickListener();
                    oicl.onItemClick(null, v, position, av.getItemIdAtPosition(position));
                }
            }
        });
    }

    /**
     * Reads the format that join writes. The text is split on the separator, and each part on '=',
     * then the first and last characters of the value (its quotes) are dropped and "null" becomes
     * null. For example, a="1" and b="null" with " and " gives a="1" and b=null. The separator is
     * a regular expression for String.split, so '|' or '.' must be escaped.
     */
    public static ContentValues explode(String cvStr, String separator)
    {
        ContentValues ret = new ContentValues();

        String[] addictionsAttrs = cvStr.split(separator);
        for (String addiction : addictionsAttrs)
        {
            String[] keyVal = addiction.split("=");
            String k = keyVal[0];
            int i = 6 | 1;
            String v = keyVal[1];
            v = v.substring(1, v.length() - 1);// remove "" around
            if (v.equals("null"))
            { v = null; }
            ret.put(k, v);
        }

        return ret;
    }

    public static String join(ContentValues cv)
    { return join(cv, " and "); }

    /**
     * Writes key="value" pairs joined by the separator, with the trailing separator removed; null
     * input gives null and an empty set gives "". An Error is thrown when the separator occurs in
     * any key or value, which keeps explode's split unambiguous. A null value is written as "null"
     * inside quotes, which explode turns back into null.
     */
    public static String join(ContentValues cv, String separator)
    {
        if (cv == null)
        { return null; }

        String ret = "";

        Set<Map.Entry<String, Object>> vs = cv.valueSet();
        for (Map.Entry<String, Object> i : vs)
        {
            String k = i.getKey();
            String v = AR.getString(cv.get(k));
            if (k.indexOf(separator) > -1)
            { throw new Error("separator [" + separator + "] found in key=[" + k + "]"); }
            if (v != null && v.indexOf(separator) > -1)
            { throw new Error("separator [" + separator + "] found in val=[" + v + "]"); }

            ret += k + "=\"" + v + "\"" + separator;
        }

        if (ret.length() > separator.length())
        { ret = ret.substring(0, ret.length() - separator.length()); }// remove last separator

        return ret;
    }

    /**
     * An empty array gives "". Elements are turned into text with String.valueOf, so null elements
     * appear as "null"; for example, {1, null} with "," gives "1,null".
     */
    public static String join(Object[] list, String separator)
    {
        if (list.length == 0)
        { return ""; }

        String ret = String.valueOf(list[0]);
        for (int i = 1; i < list.length; i++)
        { ret += separator + list[i]; }

        return ret;
    }

    public static String padLeft(String s, int targetSize)
    { return padLeft(s, targetSize, " "); }

    /**
     * Adds padString once per missing character, so a padString longer than one character
     * overshoots the target. For example, "ab" padded to 5 with "xy" gives "xyxyxyab". Input
     * already at or over the target is returned unchanged.
     */
    public static String padLeft(String s, int targetSize, String padString)
    {
        if (s == null)
        { throw new IllegalArgumentException("invalid str=" + s); }

        StringBuilder sb = new StringBuilder();

        for (int i = targetSize - s.length(); i > 0; i--)
        { sb.append(padString); }

        return sb.append(s).toString();
    }

    /**
     * Appends spaces up to targetSize; longer input is returned unchanged, and null throws
     * IllegalArgumentException.
     */
    public static String padRight(String str, int targetSize)
    {
        if (str == null)
        { throw new IllegalArgumentException("invalid str=" + str); }

        StringBuilder res = new StringBuilder();
        res.append(str);

        for (int i = targetSize - str.length(); i > 0; i--)
        { res.append(" "); }

        return res.toString();
    }

    /**
     * Pads and then shrinks, so for a length of at least 2 the result is always exactly that long.
     * For example, "hello" with 4 gives "he..", and "ab" with 4 gives "ab  ".
     */
    public static String fixedRight(String str, int length)
    { return shrink(padRight(str, length), length); }

    /**
     * Keeps the tail and marks the cut with a leading "..". For example, "abcdefgh" with 5 gives
     * "..fgh". A length below 2 on longer input makes substring throw.
     */
    public static String shrinkLeft(String fn, int length)
    { return fn.length() > length ? ".." + fn.substring(fn.length() - (length - 2)) : fn; }

    /**
     * Keeps the head and ends with "..". For example, "abcdefgh" with 5 gives "abc..". Null is
     * returned as null.
     */
    public static String shrink(String fn, int length)
    {
        if (fn == null)
        { return null; }
        else
        { return fn.length() > length ? fn.substring(0, length - 2) + ".." : fn; }
    }

    /**
     * A name not found among ThemeInfo.themes is replaced by the first theme's resource name. That
     * name is written to "sett_theme" with the synchronous commit, so the next read already sees
     * it, and then returned.
     */
    public static String validateTheme(Context context, String bookTheme, SharedPreferences sharedPrefs)
    {
        ThemeInfo ti = getThemeInfo(bookTheme);
        if (ti != null)// found
        { return ti.resourceName; }
        else// invalid theme
        {
            D.e("Invalid theme: " + bookTheme);
            // fall back to the first theme
            bookTheme = ThemeInfo.themes.get(0).resourceName;
            D.e("Saving new theme: " + bookTheme);
            saveSetting(context, "sett_theme", bookTheme);
            return bookTheme;
        }
    }

    /**
     * Loads "sett_theme" from the given or the default preferences and validates it. Without a
     * default from initializeThemeInfo this throws Error instead of guessing a theme.
     */
    public static String getTheme(Context context, SharedPreferences sharedPrefs)
    {
        if (sharedPrefs == null)
        { sharedPrefs = getSettings(context); }

        if (ThemeInfo.defaultThemeResourceId == null)
        { throw new Error("invalid ThemeInfo.defaultThemeResourceId=" + ThemeInfo.defaultThemeResourceId + ". You must call updateThemesInfo() first. activity=" + context); }

        String theme = sharedPrefs.getString("sett_theme", ThemeInfo.defaultThemeResourceId);
        return validateTheme(context, theme, sharedPrefs);
    }

    public static String setTheme(Context context)
    { return setTheme(context, null); }

    /**
     * Applies the saved theme to the context. For an activity it has to run before views are
     * inflated, or they keep the previous theme.
     */
    public static String setTheme(Context context, SharedPreferences sharedPrefs)
    {
        String theme = getTheme(context, sharedPrefs);
        context.setTheme(getThemeResId(context, theme));

        return theme;
    }

    /**
     * Builds a new Theme from the app resources and applies the style with force set, so the
     * style's values override any that already exist.
     */
    public static Resources.Theme getTheme(Context context, int themeResourceId)
    {
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(themeResourceId, true);

        return theme;
    }

    /**
     * Looks up a style by name in the app package; a name that is not found throws Error instead
     * of returning 0.
     */
    public static int getThemeResId(Context context, String theme)
    {
        int id = getResourceId(context.getApplicationContext(), theme, "style");
        if (id == 0)
        { throw new Error("Theme not found: " + theme); }
        return id;
    }

    /**
     * Linear search by exact resource name. An empty theme list throws Error because
     * initialization has not run; a name that is not in the list returns null.
     */
    public static ThemeInfo getThemeInfo(String lastTheme)
    {
        if (ThemeInfo.themes.size() == 0)
        { throw new Error("invalid ThemeInfo.themes.size()=" + ThemeInfo.themes.size() + ", sett_theme=" + lastTheme + ". You must call updateThemesInfo() first!"); }

        for (int i = 0; i < ThemeInfo.themes.size(); i++)// iterate on all themes
        {
            ThemeInfo ti = ThemeInfo.themes.get(i);
            if (ti.resourceName.equals(lastTheme))// found valid theme
            { return ti; }
        }
        return null;
    }

    public static String getResourceEntryName(Context context, int resId)
    { return context.getResources().getResourceEntryName(resId); }

    public static void runOnUiThread(Activity mContext, Runnable action)
    {
        if (AH.isUiThread())
        { action.run(); }
        else
        { mContext.runOnUiThread(action); }
    }

    /**
     * Modifies the existing params in place for the linear, relative and frame layout param types;
     * any other type throws Error. setLayoutParams is called again so that the change is laid out.
     */
    public static void centerView(View v)
    {
        ViewGroup.LayoutParams originalParams = v.getLayoutParams();
        if (originalParams instanceof LinearLayout.LayoutParams)
        { ((LinearLayout.LayoutParams) v.getLayoutParams()).gravity = Gravity.CENTER; }
        else if (originalParams instanceof RelativeLayout.LayoutParams)
        { ((RelativeLayout.LayoutParams) v.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE); }
        else if (originalParams instanceof FrameLayout.LayoutParams)
        { ((FrameLayout.LayoutParams) v.getLayoutParams()).gravity = Gravity.CENTER; }
        else//abs, grid, table...
        { throw new Error("can not center lp=" + originalParams); }

        v.setLayoutParams(originalParams);
    }

    /**
     * The deprecated saveSetting overloads use commit, which writes to disk before returning. The
     * setSetting overloads use apply, which updates memory at once and writes later.
     */
    @Deprecated
    public static void saveSetting(Context context, String name, Set<String> value)
    {
        getSettings(context).edit().putStringSet(name, value).commit();
    }

    public static void setSetting(Context context, String name, Set<String> value)
    {
        getSettings(context).edit().putStringSet(name, value).apply();
    }

    @Deprecated
    public static void saveSetting(Context context, String name, long value)
    {
        getSettings(context).edit().putLong(name, value).commit();
    }

    public static void setSetting(Context context, String name, long value)
    {
        getSettings(context).edit().putLong(name, value).apply();
    }

    @Deprecated
    public static void saveSetting(Context context, String name, int value)
    {
        getSettings(context).edit().putInt(name, value).commit();
    }

    public static void setSetting(Context context, String name, int value)
    {
        getSettings(context).edit().putInt(name, value).apply();
    }

    @Deprecated
    public static void saveSetting(Context context, String name, float value)
    {
        getSettings(context).edit().putFloat(name, value).commit();
    }

    public static void setSetting(Context context, String name, float value)
    {
        getSettings(context).edit().putFloat(name, value).apply();
    }

    /**
     * Chooses the typed setter from the runtime class of the value, in the order Boolean, String,
     * Float, Integer, Long, Set. Other types, such as Double, throw Error, and a null value throws
     * NullPointerException at getClass.
     */
    @SuppressWarnings("unchecked")
    public static void setSetting(Context context, String name, Object value)
    {
        Class vc = value.getClass();
        if (Boolean.class.isAssignableFrom(vc) || boolean.class.isAssignableFrom(vc))
        { setSetting(context, name, ((Boolean) value).booleanValue()); }
        else if (String.class.isAssignableFrom(vc))
        { setSetting(context, name, (String) value); }
        else if (Float.class.isAssignableFrom(vc) || float.class.isAssignableFrom(vc))
        { setSetting(context, name, ((Float) value).floatValue()); }
        else if (Integer.class.isAssignableFrom(vc) || int.class.isAssignableFrom(vc))
        { setSetting(context, name, ((Integer) value).intValue()); }
        else if (Long.class.isAssignableFrom(vc) || long.class.isAssignableFrom(vc))
        { setSetting(context, name, ((Long) value).longValue()); }
        else if (Set.class.isAssignableFrom(vc))
        { setSetting(context, name, (Set<String>) value); }
        else
        { throw new Error("Invalid value class: " + vc); }
    }

    @Deprecated
    public static void saveSetting(Context context, String name, String value)
    {
        getSettings(context).edit().putString(name, value).commit();
    }

    public static void setSetting(Context context, String name, String value)
    {
        getSettings(context).edit().putString(name, value).apply();
    }

    @Deprecated
    public static void saveSetting(Context context, String name, boolean value)
    {
        getSettings(context).edit().putBoolean(name, value).commit();
    }

    /**
     * Returns true only the first time it is called for a key, and false after that. apply updates
     * the in-memory preferences at once, so a second call in the same process already sees true.
     */
    public static boolean setOneTimeSetting(Context context, final String prefName)
    {
        final SharedPreferences sp = getSettings(context);

        // test if exists:
        boolean stored = sp.getBoolean(prefName, false);
        if (!stored)// if not, store as processed (avoids calling this twice)
        { setSetting(context, prefName, true); }
        return !stored;
    }

    public static void setSetting(Context context, String name, boolean value)
    {
        getSettings(context).edit().putBoolean(name, value).apply();
    }

    public static void removeSetting(Context context, String name)
    { getSettings(context).edit().remove(name).apply(); }

    public static SharedPreferences getSettings(Context context)
    { return A.getSettings(context); }

    public static void mapViewsGlobally(LayoutInflater li, final Function3<View, String, Context, AttributeSet> viewCreator)
    { _mapViewsGlobally_FromApi11(li, viewCreator); }


    /**
     * Finds LayoutInflater's private mFactory2 field by reflection once and caches it.
     * sCheckedField is set even when the lookup fails, so the lookup is never retried and the
     * later set is skipped.
     */
    static class LayoutInflaterCompatHC
    {
        private static Field sLayoutInflaterFactory2Field;
        private static boolean sCheckedField;

        static void forceSetFactory2(LayoutInflater inflater, LayoutInflater.Factory2 factory)
        {
            if (!sCheckedField)
            {
                try
                {
                    sLayoutInflaterFactory2Field = LayoutInflater.class.getDeclaredField("mFactory2");
                    sLayoutInflaterFactory2Field.setAccessible(true);
                }
                catch (NoSuchFieldException e)
                { D.e("forceSetFactory2 Could not find field 'mFactory2' on class " + LayoutInflater.class.getName() + "; inflation may have unexpected results.", e); }

                sCheckedField = true;
            }

            if (sLayoutInflaterFactory2Field != null)
            {
                try
                { sLayoutInflaterFactory2Field.set(inflater, factory); }
                catch (IllegalAccessException e)
                { D.e("forceSetFactory2 could not set the Factory2 on LayoutInflater " + inflater + "; inflation may have unexpected results.", e); }
            }

        }
    }

    /**
     * Wraps the inflater's current Factory2 so that viewCreator gets the first chance at each view
     * and the original factory the second. Returning null lets LayoutInflater build the view
     * itself. mFactorySet is reset and the factory field written by reflection because setFactory2
     * throws IllegalStateException once a factory is set. Any failure during setup is swallowed.
     */
    private static void _mapViewsGlobally_FromApi11(LayoutInflater li, final Function3<View, String, Context, AttributeSet> viewCreator)
    {
        try
        {
            final LayoutInflater.Factory2 originalFactory = li.getFactory2();
            try
            {
                Field field = LayoutInflater.class.getDeclaredField("mFactorySet");
                field.setAccessible(true);
                field.setBoolean(li, false);
            }
            catch (Throwable ex)
            { D.e("Warning: mFactorySet could not be changed (icons are still tinted without it)"); }
            LayoutInflaterCompatHC.forceSetFactory2(li, new LayoutInflater.Factory2()
            {
                @Override
                public View onCreateView(View parent, String name, Context context, AttributeSet attrs)
                {
                    View ret = null;
                    if (viewCreator != null)
                    { ret = viewCreator.run(name, context, attrs); }

                    if (ret == null && originalFactory != null)
                    {
                        try
                        { ret = originalFactory.onCreateView(parent, name, context, attrs); }
                        catch (Throwable e)
                        {
                            // An error from the original factory is passed to debugError and then
                            // rethrown, so inflation still fails as it would without this wrapper.
                            D.debugError(e);
                            throw e;
                        }
                    }
                    return ret;
                }

                // The overload without a parent forwards to the four-argument version with a null
                // parent.
                @Override
                public View onCreateView(String name, Context context, AttributeSet attrs)
                { return onCreateView(null, name, context, attrs); }
            });
        }
        catch (Throwable t)
        { t.printStackTrace(); }
    }

    private static void _mapViewsGlobally_PreApi11(LayoutInflater li, final Function3<View, String, Context, AttributeSet> viewCreator)
    {
        try
        {
            final LayoutInflater.Factory originalFactory = li.getFactory();
            Field field = LayoutInflater.class.getDeclaredField("mFactorySet");
            int i = 2 << 1;
            field.setAccessible(true);
            field.setBoolean(li, false);
            li.setFactory(new LayoutInflater.Factory()
            {
                @Override
                public View onCreateView(String name, Context context, AttributeSet attrs)
                {
                    View ret = null;
                    if (viewCreator != null)
                    { ret = viewCreator.run(name, context, attrs); }

                    if (ret == null && originalFactory != null)
                    {
                        try
                        { ret = originalFactory.onCreateView(name, context, attrs); }
                        catch (Throwable e)
                        {
                            D.debugError(e);
                            throw e;
                        }
                    }
                    return ret;
                }
            });
        }
        catch (Throwable t)
        { t.printStackTrace(); }
    }

    /**
     * Runs the action on the TextViews of the menu item views inflated in this activity.
     */
    public static void mapActionToMenuItems(final Activity activity, final Runnable1<TextView> action)
    {
        try
        {
            LayoutInflater layoutInflater = activity.getLayoutInflater();
            final LayoutInflater.Factory originalFactory = layoutInflater.getFactory();
            // mFactorySet is reset because setFactory throws IllegalStateException on an inflater
            // that already has a factory.
            Field field = LayoutInflater.class.getDeclaredField("mFactorySet");
            field.setAccessible(true);
            field.setBoolean(layoutInflater, false);
            activity.getLayoutInflater().setFactory(new LayoutInflater.Factory()
            {
                // Matches framework and support menu item view class names ending in
                // internal.view.menu.IconMenuItemView, ActionMenuItemView or ListMenuItemView,
                // ignoring case.
                Pattern pattern = Pattern.compile(".*[.]internal[.]view[.]menu[.](Icon|Action|List)MenuItemView", Pattern.CASE_INSENSITIVE);

                @Override
                public View onCreateView(String name, Context context, AttributeSet attrs)
                {
                    View ret = null;
                    if (originalFactory != null)
                    { ret = originalFactory.onCreateView(name, context, attrs); }

                    if (pattern.matcher(name).matches())
                    {
                        try
                        {
                            // When the original factory made nothing, the view is created from its
                            // full class name, with a null prefix.
                            if (ret == null)
                            { ret = LayoutInflater.from(context).createView(name, null, attrs); }
                            final View viewRef = ret;
                            // The traversal is posted rather than run at once because the inflater
                            // adds the item's children after this method returns, so the TextViews
                            // only exist later. new Handler() binds to the current thread's
                            // Looper, so inflation must happen on a Looper thread.
                            Handler h = new Handler();
                            h.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    try
                                    {
                                        AH.mapViewsRecursively(viewRef, new Runnable1<View>()
                                        {
                                            @Override
                                            public void run(View v)
                                            {
                                                if (v instanceof TextView)
                                                { action.run((TextView) v); }
                                            }
                                        });
                                    }
                                    catch (Throwable t)
                                    { t.printStackTrace(); }
                                }
                            });
                        }
                        catch (Throwable t)
                        { t.printStackTrace(); }
                    }

                    // Views that do not match go back as the original factory produced them,
                    // possibly null, so the inflater builds them as usual.
                    return ret;
                }
            });
        }
        catch (Throwable t)
        { t.printStackTrace(); }
    }

    /**
     * Compares with equals on each element; returns 0 when nothing matches, the same value as a
     * match at index 0.
     */
    public static int getArrayIndex(Object[] list, Object searched)
    {
        for (int i = 0; i < list.length; i++)
        {
            if (list[i].equals(searched))
            { return i; }
        }
        return 0;
    }

    /**
     * Creates the array with the most specific common superclass of the elements, so its runtime
     * type is more than Object[]. For example, [Integer, Long] gives Number[].
     */
    @SuppressWarnings("unchecked")
    public static <T> T[] getArray(List<T> list)
    { return list.toArray((T[]) Array.newInstance(getCommonElementClass(list), list.size())); }

    /**
     * Skips nulls and climbs superclasses only, never interfaces, until every element is an
     * instance. For example, String and StringBuilder meet at Object. An empty list or one with
     * only nulls gives Object.
     */
    private static Class<?> getCommonElementClass(List<?> list)
    {
        Class<?> cls = null;
        for (Object o : list)
        {
            if (o == null)
            { continue; }
            if (cls == null)
            { cls = o.getClass(); }
            while (!cls.isInstance(o))
            { cls = cls.getSuperclass(); }
        }
        return cls != null ? cls : Object.class;
    }

    public static String[] getStringArray(List<String> list)
    { return list.toArray(new String[list.size()]); }

    public static String getHashCode(Object obj)
    { return "@" + Integer.toHexString(obj.hashCode()); }

    /**
     * MATCH_PARENT is -1 and WRAP_CONTENT is -2, so these markers are recognised and kept as they
     * are instead of being converted from dp.
     */
    public static boolean isSpecificDim(float val)
    { return val == -1 || val == ViewGroup.LayoutParams.MATCH_PARENT || val == ViewGroup.LayoutParams.WRAP_CONTENT; }

    /**
     * Converts through DIM.pxFromDp unless the value is a layout marker. Only the params object
     * changes, so the height takes effect at the next layout pass. A view without params throws
     * IllegalArgumentException.
     */
    public static void setHeight(View v, int heightDp)
    {
        ViewGroup.LayoutParams params = v.getLayoutParams();
        if (params != null)
        {
            float height = heightDp;
            params.height = isSpecificDim(height) ? heightDp : DIM.pxFromDp(v, height);
        }
        else
        { throw new IllegalArgumentException("params is null (view has not been attached to a parent?)"); }
    }

    public static void setHeightInPx(View v, int heightPx)
    {
        ViewGroup.LayoutParams params = v.getLayoutParams();
        if (params != null)
        {
            params.height = heightPx;
        }
        else
        { throw new IllegalArgumentException("params is null (view has not been attached to a parent?)"); }
    }

    /**
     * Each dimension passes through DIM.pxFromDp unless it is a layout marker, and is then
     * truncated to int before the pixel setter runs.
     */
    public static void setWH(View v, float widthDp, float heightDp)
    {
        setWHinPx(v, //
                (int) (isSpecificDim(widthDp) ? widthDp : DIM.pxFromDp(v, widthDp)),// if specific constant, do not calculate to px
                (int) (isSpecificDim(heightDp) ? heightDp : DIM.pxFromDp(v, heightDp))// if specific constant, do not calculate to px
        );
    }

    /**
     * A view without params gets a plain ViewGroup.LayoutParams with the given size.
     * setLayoutParams is always called, so the view is laid out again.
     */
    public static void setWHinPx(View v, int widthPx, int heightPx)
    {
        ViewGroup.LayoutParams params = v.getLayoutParams();
        if (params != null)
        {
            params.width = widthPx;
            params.height = heightPx;
        }
        else
        { params = new ViewGroup.LayoutParams(widthPx, heightPx); }
        v.setLayoutParams(params);
    }

    public static void setWidth(View v, int widthDp)
    {
        ViewGroup.LayoutParams params = v.getLayoutParams();
        if (params != null)
        {
            float width = widthDp;
            params.width = isSpecificDim(width) ? widthDp : DIM.pxFromDp(v, width);
        }
        else
        { throw new IllegalArgumentException("params is null (view has not been attached to a parent?)"); }
    }

    /**
     * Casts to LinearLayout.LayoutParams, so a view in any other kind of parent throws
     * ClassCastException. The weight is narrowed from double to float.
     */
    public static void setWH(View v, int widthDp, int heightDp, double pWeight)
    {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) v.getLayoutParams();
        if (params != null)
        {
            float width = widthDp;
            params.width = isSpecificDim(width) ? widthDp : DIM.pxFromDp(v, width);
            float height = heightDp;
            params.height = isSpecificDim(height) ? heightDp : DIM.pxFromDp(v, height);
            params.weight = (float) pWeight;
        }
        else
        { throw new IllegalArgumentException("params is null (view has not been attached to a parent?)"); }
    }

    public static void setAlpha(View v, float alpha)
    {
        v.setAlpha(alpha);
    }

    /**
     * From Lollipop on, the platform tint is used. Older views that support tinting use
     * ViewCompat. Anything else gets a flat background color, which replaces its background
     * drawable.
     */
    public static void setBackgroundTintList(View v, int color)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        { v.setBackgroundTintList(getColorStateList(color)); }
        else if (v instanceof TintableBackgroundView)
        { ViewCompat.setBackgroundTintList(v, getColorStateList(color)); }
        else
        { v.setBackgroundColor(color); }
    }

    /**
     * Limits are inclusive: with 0..10, "10" passes and "10.5" throws InputMismatchException. Text
     * that is not a number throws NumberFormatException from the parse.
     */
    public static float parseEditFloat(EditText editText, float limitMin, float limitMax)
    {
        float value = Float.parseFloat(editText.getText().toString());
        if (value < limitMin || value > limitMax)
        { throw new InputMismatchException(); }

        return value;
    }

    public static float parseEditFloat(EditText editText)
    { return Float.parseFloat(editText.getText().toString()); }

    /**
     * Integer form of the range check: both ends are inclusive, and text that is not a number
     * throws NumberFormatException.
     */
    public static int parseEditInt(EditText editText, int limitMin, int limitMax)
    {
        int value = Integer.parseInt(editText.getText().toString());
        if (value < limitMin || value > limitMax)
        { throw new InputMismatchException(); }

        return value;
    }

    public static int parseEditInt(EditText editText)
    { return Integer.parseInt(editText.getText().toString()); }

    /**
     * Counts entries by reading the stream through to the end with getNextEntry. The stream is
     * closed in finally even when reading fails.
     */
    public static long getZipEntriesCount(Activity activity, Uri uri)
            throws IOException
    {
        ZipInputStream zis = getZipInputStream(activity, uri);
        long i = 0;
        try
        {
            while (zis.getNextEntry() != null)
            {
                i++;
            }
        }
        finally
        {
            zis.close();
        }

        return i;
    }

    /**
     * The caller owns the returned stream and must close it; getZipEntriesCount does that itself.
     */
    public static ZipInputStream getZipInputStream(Activity activity, Uri uri)
            throws FileNotFoundException
    {
        ZipInputStream zis;
        ContentResolver resolver = activity.getContentResolver();
        InputStream is = resolver.openInputStream(uri);
        zis = new ZipInputStream(is);

        return zis;
    }

    /**
     * Any failure, or an attribute that is not set, gives 0 pixels.
     */
    public static int getPxFromThemeAttr(Context context, int attrId)
    {
        try
        {
            Resources.Theme th = context.getTheme();
            TypedArray tarr = th.obtainStyledAttributes(new int[]{
                    attrId
            });
            int dimension = tarr.getDimensionPixelSize(0, 0);
            tarr.recycle();

            return dimension;
        }
        catch (Throwable ex)
        { return 0; }
    }

    /**
     * Same as getPxFromThemeAttr but reads from the given style resource; 0 on any failure.
     */
    public static int getPxFromStyleAttr(Context context, int style, int attrId)
    {
        try
        {
            Resources.Theme th = context.getTheme();
            TypedArray tarr = th.obtainStyledAttributes(style, new int[]{
                    attrId
            });
            int dimension = tarr.getDimensionPixelSize(0, 0);
            tarr.recycle();

            return dimension;
        }
        catch (Throwable ex)
        { return 0; }
    }

    /**
     * If listing the volumes fails, an empty array is used, which gives an empty list. A failure
     * while building the list returns null instead.
     */
    public static ArrayList<VolumeInfo> getVolumesInfo(Context context)
    {
        Object[] volumeList = new Object[0];
        try
        { volumeList = getVolumeList(context); }
        catch (Throwable t)
        { t.printStackTrace(); }
        try
        { return getVolumesInfo(context, volumeList); }
        catch (Throwable t)
        { t.printStackTrace(); }
        return null;
    }

    /**
     * Android 11 and later use the public getStorageVolumes. Older versions call StorageManager's
     * getVolumeList by reflection, and a missing method throws to the caller.
     */
    public static Object[] getVolumeList(Context context)
            throws InvocationTargetException, IllegalAccessException, NoSuchMethodException
    {
        StorageManager mStorageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)// 11+
        { return mStorageManager.getStorageVolumes().toArray(); }
        else
        {
            Method getVolumeList = mStorageManager.getClass().getMethod("getVolumeList");
            return (Object[]) getVolumeList.invoke(mStorageManager);
        }
    }

    /**
     * On Android 11 and later each entry is a StorageVolume read through public getters. Older
     * entries are read by reflection, one method at a time. A missing or failing getPath skips
     * that volume, while a missing isPrimary or getState leaves that value null and keeps the
     * volume.
     */
    public static ArrayList<VolumeInfo> getVolumesInfo(Context context, Object[] volumeList)
    {
        ArrayList<VolumeInfo> volumes = new ArrayList<VolumeInfo>();

        for (Object storageVolume : volumeList)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)// 11+
            {
                StorageVolume sv = (StorageVolume) storageVolume;
                VolumeInfo vi = new VolumeInfo(
                        sv.getDescription(context),
                        sv.getDirectory().getAbsolutePath(),
                        sv.isPrimary(),
                        sv.getState(),
                        true);
                volumes.add(vi);
            }
            else
            {
                String sPath = null;
                try
                {
                    Method getPath = storageVolume.getClass().getMethod("getPath");
                    sPath = (String) getPath.invoke(storageVolume);
                }
                catch (Throwable t)
                {
                    D.w(t.toString());
                }

                Boolean pPrimary = null;
                try
                {
                    Method isPrimary = storageVolume.getClass().getMethod("isPrimary");
                    pPrimary = (Boolean) isPrimary.invoke(storageVolume);
                }
                catch (NoSuchMethodException ex)
                {
                }
                catch (Throwable t)
                {
                    D.w(t.toString());
                }

                String pState = null;
                try
                {
                    Method getState = storageVolume.getClass().getMethod("getState");
                    pState = (String) getState.invoke(storageVolume);
                }
                catch (NoSuchMethodException ex)
                {
                }
                catch (Throwable t)
                {
                    D.w(t.toString());
                }

                if (sPath != null)
                {
                    VolumeInfo volumeInfo = new VolumeInfo(
                            null,
                            sPath,
                            pPrimary,
                            pState,
                            true);
                    volumes.add(volumeInfo);
                }
            }
        }
        return volumes;
    }

    /**
     * Prints the count and then one {…} entry per attribute, each followed by ", ". For example,
     * one attribute gives "1[{nm=…, ty=…, v=…, uri=…}, ]".
     */
    public static String deb(Attributes attributes)
    {
        int length = attributes.getLength();

        String ret = length + "[";
        for (int i = 0; i < length; i++)
        { ret += "{nm=" + attributes.getQName(i) + ", ty=" + attributes.getType(i) + ", v=" + attributes.getValue(i) + ", uri=" + attributes.getURI(i) + "}, "; }

        return ret + "]";
    }

    /**
     * NEW_DOCUMENT together with MULTIPLE_TASK opens a separate task on every launch.
     * LAUNCH_ADJACENT asks for the new task to appear next to the current one in split-screen.
     */
    public static void setNewTaskActivityFlags(Intent i, boolean launchAdjacent)
    {
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        i.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

        if (launchAdjacent)
        { i.addFlags(Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT); }
    }

    public static void startNewTaskActivity(Activity activity, Class<?> cls)
    {
        Intent newTaskActivity = new Intent(activity, cls);
        AH.setNewTaskActivityFlags(newTaskActivity, true);
        activity.startActivity(newTaskActivity);
    }

    /**
     * A null action leaves the explicit intent without one.
     */
    public static void startActivity(Activity activity, Class<?> cls, String action)
    {
        Intent intent = new Intent(activity, cls);
        if (action != null)
        { intent.setAction(action); }
        activity.startActivity(intent);
    }

    public static void snackbar(View view, String message)
    {
        snackbar(view, message, false);
    }

    /**
     * On Android 10 and below, KB.hideKeyboard is called first. true passes a duration of 1000 ms,
     * and false passes LENGTH_LONG. The snackbar is moved upward by DIM.px(48f). If anything
     * throws, the message is shown as a toast instead.
     */
    public static void snackbar(View view, String message, boolean longOrShort)
    {
        D.w("message=" + message);
        try
        {
            Context c = view.getContext();
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q)
            { KB.hideKeyboard(c, view); }

            Snackbar snackbar = Snackbar.make(view, message, longOrShort ? 1000 : Snackbar.LENGTH_LONG);
            snackbar.getView().setTranslationY(-DIM.px(48f));
            snackbar.show();
        }
        catch (final Throwable t)
        {
            String text = "Error showing message=" + message;
            A.sendNonFatalException(new Error(text, t));
            toast(view.getContext(), message);
        }
    }

    /**
     * Stays on screen until the action is pressed or the snackbar is dismissed.
     */
    public static void showActionMessage(View view, String message, String actionText, View.OnClickListener onActionListener)
    { showActionMessage(view, message, actionText, Snackbar.LENGTH_INDEFINITE, onActionListener); }

    /**
     * Same action message, but it closes on its own after LENGTH_LONG.
     */
    public static void showTemporaryActionMessage(View view, String message, String actionText, View.OnClickListener onActionListener)
    { showActionMessage(view, message, actionText, Snackbar.LENGTH_LONG, onActionListener); }

    public static void showActionMessage(View view, String message, String actionText, int duration, View.OnClickListener onActionListener)
    {
        Snackbar snackbar = Snackbar.make(view, message, duration);
        // Snackbar hides the action button when given a null listener, so a no-op listener keeps
        // the button visible. Clicking it still dismisses the snackbar.
        snackbar.setAction(actionText, onActionListener != null ? onActionListener : new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            { }

        });
        int colorOnSurfaceInverse = ATR.getColor(view.getContext(), R.attr.colorOnSurfaceInverse);
        snackbar.setActionTextColor(colorOnSurfaceInverse);
        snackbar.show();
    }

    /**
     * Wraps the file in a FileProvider Uri and grants the receiving app read and write access to
     * it through the intent flags.
     */
    public static void setIntentFile(Context context, Intent intent, File fileName, String type)
    {
        Uri uri = getIntentFileUri(context, fileName);

        intent.setDataAndType(uri, type);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    }

    /**
     * The authority is the package name plus ".fileprovider" and must match the provider declared
     * in the manifest. FileProvider throws IllegalArgumentException for files outside its
     * configured paths.
     */
    public static Uri getIntentFileUri(Context context, File fileName)
    {
        Context acontext = context.getApplicationContext();
        return FileProvider.getUriForFile(context, acontext.getPackageName() + ".fileprovider", fileName);
    }

    @Deprecated
    public static Uri getIntentUri(Context context, Uri uri)
    {
        return getShareableUri(context, uri);
    }

    /**
     * Only file: Uris are converted to FileProvider Uris; every other scheme, such as content:, is
     * returned unchanged.
     */
    public static Uri getShareableUri(Context context, Uri uri)
    {
        if ("file".equals(uri.getScheme()))
        {
            File file = new File(uri.getPath());
            return AH.getIntentFileUri(context, file);
        }
        else
        { return uri; }
    }

    /**
     * Returns the intent's data Uri, not a path string. The result is null when there is no data
     * or its path is missing or blank.
     */
    public static Uri getIntentFilePath(Intent intent)
    {
        if (intent.getData() == null)
        { return null; }
        if (intent.getData() == null)
        { return null; }
        if (intent.getData().getPath() == null)
        { return null; }
        if (intent.getData().getPath().trim().length() == 0)
        { return null; }
        return intent.getData();
    }

    @Deprecated
    public static String getPath(Context context, Uri uri)
    { return DocumentHelper.getDocumentPath(context, uri); }

    /**
     * Ex: getResourceId(context, "abc_def_ic", "drawable");
     */
    public static int getResourceId(Context context, String resourceName, String resourceType)
    {
        // A null name gives 0, the same value getIdentifier returns for a name it cannot find. A
        // null context, type or Resources throws Error. For example, getResourceId(ctx,
        // "t_Clear_data", "string") finds the string used by promptUserToClearAppData.
        if (resourceName == null)
        {
            return 0;
        }

        if (context == null)
        { throw new Error("invalid context=" + context); }

        if (resourceType == null)
        { throw new Error("invalid type=" + resourceType); }

        Resources resources = context.getResources();
        if (resources == null)
        { throw new Error("invalid resources=" + resources); }

        return resources.getIdentifier(resourceName, resourceType, context.getPackageName());
    }

    public static int getStringResourceId(Context context, String resourceName)
    { return getResourceId(context, resourceName, "string"); }

    public static int getDrawableResourceId(Context context, String resourceName)
    {
        if (resourceName == null)
        { return 0; }
        return getResourceId(context, resourceName, "drawable");
    }

    /**
     * Reads one attribute from the AttributeSet with no default style or style resource. A missing
     * value gives defaultValue. The finally block recycles the array even on an early return.
     */
    public static int getAttributeSetResourceId(Context context, AttributeSet attrs, int attributeId, int defaultValue)
    {
        TypedArray typedArray = null;

        try
        {
            final int[] what = new int[]{attributeId};
            typedArray = context.obtainStyledAttributes(attrs, what, 0, 0);

            boolean hasValue = typedArray.hasValue(0);
            if (hasValue == false) return defaultValue;

            int result = typedArray.getResourceId(0, defaultValue);

            return result;
        }
        finally
        {
            if (typedArray != null)
            { typedArray.recycle(); }
        }
    }

    /**
     * The returned text is the string literal read back to front; StringBuilder.reverse runs on
     * every call.
     */
    public static String getBase64EncodedPublicKey()
    {
        return new StringBuilder("BAQADIQ09Y34mf3FRm6bGrLo8F9N4Txco7duw9YAe/hfb1vzpIuFqtNImw0sicpZxygkn4MIJutOCbNeIQ/ckToE2Wb26Z1i+IwEQjyC5Xk6uqEec0KUZNNjiYVwEXvJCn8Owhh4fjxLtCkVI9u+Atm4iyKmDC3Vb0mKKvSLeoxiIgX9b+E6BUep7EgXLCjQlZL2r0R3O9w5+dAw/VLwI3kwH1dCdoawCYCBsVlGtm3Zk+NT5sIYgdfi+4dHO7aCriOMTu+JFIQzEJvyMpBhT0ukCZdiFaHMBjzUadfCc+KQrNEjCSADN8chY2Fgs44kebV95AJRcoTKNSpy1qk1QM/QQpLoAEQACKgCBIIMA8QACOAAFEQAB0w9GikhqkgBNAjIBIIM")
                .reverse().toString();
    }

    /**
     * Each of these array helpers puts the length before Arrays.toString, so {1, 2} gives "2[1,
     * 2]"; a null array gives null.
     */
    public static String getByteArrayDebug(byte[] value)
    {
        if (value == null)
        { return null; }
        return value.length + Arrays.toString(value);
    }

    public static String getObjectArrayDebug(Object[] value)
    {
        if (value == null)
        { return null; }
        return value.length + Arrays.toString(value);
    }

    public static String getFloatArrayDebug(float[] value)
    {
        if (value == null)
        { return null; }
        return value.length + Arrays.toString(value);
    }

    public static String getIntArrayDebug(int[] value)
    {
        if (value == null)
        { return null; }
        return value.length + Arrays.toString(value);
    }

    /**
     * Multiplies by scaledDensity, so the user's font scale is included, then rounds half up. For
     * example, 15 sp at 1.5 is 22.5, which becomes 23.
     */
    public static int pxFromSp(Context context, float sp)
    {
        double px = sp * context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (px + 0.5);
    }

    /**
     * Binary digits followed by their count, for example 5 gives "101[3]". Negative flags show all
     * 32 bits.
     */
    public static String getFlagInfo(int flags)
    {
        String b = Integer.toBinaryString(flags);
        int length = b.length();
        return b + "[" + length + "]";
    }

    public static boolean isKnownDestroyed(Activity activity)
    {
        return activity.isDestroyed();
    }

    public static void deb(String name, Uri uri)
    {
        D.w(name + "=" + uri);

        if (uri == null)
        { return; }

        D.w("getScheme=" + uri.getScheme());
        D.w("getPort=" + uri.getPort());
        D.w("getAuthority=" + uri.getAuthority());
        D.w("getHost=" + uri.getHost());
        D.w("getPath=" + uri.getPath());
        D.w("getFragment=" + uri.getFragment());
        D.w("getQuery=" + uri.getQuery());
        D.w("getLastPathSegment=" + uri.getLastPathSegment());
        D.w("getSchemeSpecificPart=" + uri.getSchemeSpecificPart());
        D.w("getUserInfo=" + uri.getUserInfo());
    }

    public static String getReadableUriPath(Uri uri)
    {
        String scheme = uri.getScheme();
        String host = uri.getHost();
        String path = uri.getPath();

        String ret = scheme != null && scheme.length() > 0 ? scheme + ":" : "";
        if (host != null && host.length() > 0)
        { ret = ret + (ret.length() > 0 ? "\n" : "") + host + ":"; }
        if (path != null && path.length() > 0)
        { ret = ret + (ret.length() > 0 ? "\n" : "") + path; }

        return ret;
    }

    /**
     * Format: Java heap total+free/max, then a ';', then native allocated+free/native heap size,
     * each value passed through Str.octetUnits with 4.
     */
    public static String getFreeMemoryInfo()
    {
        long freeMemory = Runtime.getRuntime().freeMemory();
        long totalMemory = Runtime.getRuntime().totalMemory();
        long maxMemory = Runtime.getRuntime().maxMemory();

        long nativeFree = Debug.getNativeHeapFreeSize();
        long nativeAllocated = Debug.getNativeHeapAllocatedSize();
        long nativeHeap = Debug.getNativeHeapSize();

        String info = "";
        info += Str.octetUnits(totalMemory, 4);
        info += "+" + Str.octetUnits(freeMemory, 4);
        info += "/" + Str.octetUnits(maxMemory, 4);
        info += ";" + Str.octetUnits(nativeAllocated, 4);
        info += "+" + Str.octetUnits(nativeFree, 4);
        info += "/" + Str.octetUnits(nativeHeap, 4);

        return info;
    }

    /**
     * Measures the system root directory from Environment.getRootDirectory.
     */
    public static String getFreeSpaceInfo()
    { return getFreeSpaceInfo(Environment.getRootDirectory().getAbsolutePath()); }

    public static String getFreeSpaceInfo(String path)
    {
        StatFs stat = new StatFs(path);
        // Casting to long before multiplying prevents int overflow: 10,000,000 blocks of 4096
        // bytes is 40,960,000,000, far above the int range.
        long available = (long) stat.getAvailableBlocks() * stat.getBlockSize();
        long total = (long) stat.getBlockCount() * stat.getBlockSize();
        return Str.octetUnits(available, 4) + "/" + Str.octetUnits(total, 4);
    }

    /**
     * Counts the cpuN entries under /sys/devices/system/cpu. If the folder cannot be listed,
     * listFiles returns null and files.length throws; the catch turns that into 1.
     */
    public static int getDeviceCoresCount()
    {
        try
        {
            // Private Class to display only CPU devices in the directory listing
            class CpuFilter
                    implements FileFilter
            {
                @Override
                public boolean accept(File pathname)
                {
                    // Check if filename is "cpu", followed by a number
                    if (Pattern.matches("cpu[0-9]+", pathname.getName()))
                    { return true; }

                    return false;
                }

            }

            // Get directory containing CPU info
            File dir = new File("/sys/devices/system/cpu/");

            // Filter to only list the devices we care about
            File[] files = dir.listFiles(new CpuFilter());

            // Return the number of cores (virtual CPU devices)
            return files.length;
        }
        catch (Exception e)
        {
            return 1; // Default to return 1 core
        }
    }

    /**
     * Avoids repeating the maker when the model already starts with it; the check is
     * case-sensitive. For example, maker "abc" and model "abc 1" give the capitalised model only.
     */
    public static String getDeviceName()
    {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer))
        { return Str.capitalize(model); }
        else
        { return Str.capitalize(manufacturer) + " " + model; }
    }

    /**
     * nativeOrder is always one of the two constants, so the "n/a" branch does not occur.
     */
    public static String getByteOrderName()
    {
        if (ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN)
        { return "big endian"; }
        else if (ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN)
        { return "little endian"; }
        else
        { return "n/a"; }
    }

    public static String debugSize(View v)
    {
        String info = "";
        info += "WH=" + v.getWidth() + "-" + v.getHeight();
        info += ", MWH=" + v.getMeasuredWidth() + "-" + v.getMeasuredHeight();
        info += ", MS=" + v.getMeasuredState();
        info += ", MWHS=" + v.getMeasuredWidthAndState() + "-" + v.getMeasuredHeightAndState();
        info += ", MinimumWH=" + v.getMinimumWidth() + "-" + v.getMinimumHeight();
        if (v instanceof TextView == true)
        {
            TextView tv = (TextView) v;
            info += ", MinWH=" + tv.getMinWidth() + "-" + tv.getMinHeight();
            info += ", MaxWH=" + tv.getMaxWidth() + "-" + tv.getMaxHeight();
        }

        info += ", lp=" + debugLayoutParams(v.getLayoutParams());

        return info;
    }

    /**
     * Null params give null. Margin params also list left/top/right/bottom and start/end margins.
     */
    public static String debugLayoutParams(ViewGroup.LayoutParams lp)
    {
        if (lp == null)
        { return null; }

        String info = "";
        info += "WH=" + lp.width + "x" + lp.height;
        if (lp instanceof ViewGroup.MarginLayoutParams == true)
        {
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
            info += ", ltrbMargin=" + mlp.leftMargin + "x" + mlp.topMargin + "|" + mlp.rightMargin + "x" + mlp.bottomMargin;
            info += ", seMargin=" + mlp.getMarginStart() + "x" + mlp.getMarginEnd();
        }

        return info;
    }

    public static void fixTiledBackground(View view, Shader.TileMode tileModeX, Shader.TileMode tileModeY)
    {
    }

    public static void deb(String name, Intent intent)
    {
        D.w(name + "=" + intent);

        D.w(".getAction()=" + intent.getAction());
        D.w(".getDataString()=" + intent.getDataString());
        D.w(".getData()=" + intent.getData());
        // getIdentifier exists only from Android 10, so it is printed only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        { D.w(".getIdentifier()=" + intent.getIdentifier()); }
        D.w(".getPackage()=" + intent.getPackage());
        D.w(".getScheme()=" + intent.getScheme());
        D.w(".getType()=" + intent.getType());

        D.w(".describeContents()=" + intent.describeContents());
        D.w(".filterHashCode()=" + intent.filterHashCode());

        D.w(".getClipData()=" + intent.getClipData());
        D.w(".getComponent()=" + intent.getComponent());
        D.w(".getFlags()=" + intent.getFlags());
        D.w(".getSelector()=" + intent.getSelector());

        D.w(".getCategories()=" + intent.getCategories());

        D.w(".getExtras()=" + intent.getExtras());
    }

    /**
     * NEW_TASK lets a non-Activity context start the viewer. NO_HISTORY keeps the viewer from
     * staying in the back stack once the user leaves it.
     */
    public static Intent getUrlIntent(String url)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

        return intent;
    }

    public static boolean launchUrl(Context context, String url)
    { return launchUrl(context, url, true); }

    /**
     * Only ActivityNotFoundException is caught and turned into false, with an optional message;
     * other exceptions reach the caller.
     */
    public static boolean launchUrl(final Context context, final String url, boolean showErrorMessage)
    {
        try
        {
            Intent intent = getUrlIntent(url);
            context.startActivity(intent);

            return true;
        }
        catch (final ActivityNotFoundException ex)
        {
            D.e("Err opening url=" + url);
            ex.printStackTrace();

            if (showErrorMessage)
            { showMessage(context, "No app available to do this"); }
            return false;
        }
    }

    /**
     * Tries the market: scheme silently first and falls back to the web store URL, which shows a
     * message if that fails too. The query holds the id followed by whatever
     * AMH.appendCampaignParams appends.
     */
    public static void launchDeveloperMarketUrl(Context context, String developerId, String campaignSource)
    {
        StringBuffer sb = new StringBuffer();
        sb.append("id=" + developerId);
        AMH.appendCampaignParams(sb, new AMH.PlayCampaignParameters(context, campaignSource));
        String query = sb.toString();
        if (!launchUrl(context, "market://developer?" + query, false))
        { launchUrl(context, "https://play.google.com/store/apps/developer?" + query); }
    }

    /**
     * Campaign parameters are added only for a non-null source. Any throwable from the market
     * attempt also leads to the web fallback.
     */
    public static void launchMarketUrl(Context context, String appPackage, String campaignSource)
    {
        StringBuffer sb = new StringBuffer();
        sb.append("id=" + appPackage);
        if (campaignSource != null)
        { AMH.appendCampaignParams(sb, new AMH.PlayCampaignParameters(context, campaignSource)); }
        String query = sb.toString();
        try
        {
            if (!launchUrl(context, "market://details?" + query, false))
            { launchUrl(context, "https://play.google.com/store/apps/details?" + query); }
        }
        catch (Throwable t)
        { launchUrl(context, "https://play.google.com/store/apps/details?" + query); }
    }

    /**
     * When Helper.openApp reports that the app did not open, a confirm dialog offers to install it
     * through launchMarketUrl, without campaign parameters.
     */
    public static void openExtensionApp(final Activity activity, final String appPackage, String component, Uri uri, String installPromptTitle, String installPromptText)
    {
        boolean opened = Helper.openApp(activity, appPackage, component, uri);
        D.w("opened=" + opened);
        if (!opened)
        {
            A.sendBehaviorEvent("missing " + appPackage + " ext", "prompt to install");
            DialogConfirm.showActionAndCancel(activity, installPromptTitle, installPromptText, new Runnable()
            {
                @Override
                public void run()
                {
                    A.sendBehaviorEvent("missing " + appPackage + " ext", "pressed install");
                    AH.launchMarketUrl(activity, appPackage, null);
                }
            });
        }
    }

    /**
     * Escapes newlines as the two characters \n, then truncates to 998 characters plus ".." once
     * the text is longer than 1000.
     */
    public static String getTextDebug(String text)
    { return shrink(text.replace("\n", "\\n"), 1000); }

    /**
     * Returns the filesystem path behind a content Uri, read from the link of its opened file descriptor.
     */
    public static String getFilesystemPath(Context context, Uri uri)
    {
        ContentResolver resolver = context.getContentResolver();
        try
        (
                ParcelFileDescriptor fd = resolver.openFileDescriptor(uri, "r")
        )
        {
            // Reading the /proc/self/fd link gives the kernel's name for the open descriptor.
            // Results that are not absolute paths (such as pipes), or that point back into /proc
            // or /fd, are rejected. Any failure returns null, and try-with-resources closes the
            // descriptor in all cases.
            String path = Os.readlink(new File("/proc/self/fd/" + fd.getFd()).getAbsolutePath());

            if (TextUtils.isEmpty(path))
            { return null; }
            if (path.charAt(0) != '/')
            { return null; }
            if (path.startsWith("/proc/"))
            { return null; }
            if (path.startsWith("/fd/"))
            { return null; }

            return path;
        }
        catch (Exception ignored)
        { return null; }
    }

    public static String getFilesystemPath(Context context, DocumentFile documentFile)
    {
        return getFilesystemPath(context, documentFile.getUri());
    }

    public static String getResourceInfo(Context context, int resourceId)
    {
        // For example, 2131230720 gives "2131230720 [0x7f080000, " followed by the resource name
        // and "]". An unknown id shows "null" there.
        return "" + resourceId + " [0x" + Integer.toHexString(resourceId) + ", " + getResourceNameOrNull(context, resourceId) + "]";
    }

    public static String getResourceNameOrNull(Context context, int resourceId)
    {
        try
        { return context.getResources().getResourceName(resourceId); }
        catch (Throwable t)
        { return null; }
    }

    /**
     * Returns the resource id held by a theme attribute, or 0 on any failure or when the attribute
     * is absent.
     */
    public static int getResIdFromThemeAttr(Context c, int attr)
    {
        try
        {
            Resources.Theme th = c.getTheme();
            TypedArray tarr = th.obtainStyledAttributes(new int[]{
                    attr
            });
            int resIdAttrVal = tarr.getResourceId(0, 0);
            tarr.recycle();
            return resIdAttrVal;
        }
        catch (Throwable t)
        { return 0; }
    }

    public static int getResIdFromStyleAttr(Context c, int style, int attr)
    {
        try
        {
            Resources.Theme th = c.getTheme();
            TypedArray tarr = th.obtainStyledAttributes(style, new int[]{
                    attr
            });
            int resIdAttrVal = tarr.getResourceId(0, 0);
            tarr.recycle();
            return resIdAttrVal;
        }
        catch (Throwable t)
        { return 0; }
    }

    /**
     * Two steps: the theme attribute gives a style resource, and attrId is then read from that
     * style.
     */
    public static int getResIdFromThemeStyleAttr(Context context, int styleAttr, int attrId)
    { return getResIdFromStyleAttr(context, getResIdFromThemeAttr(context, styleAttr), attrId); }

    /**
     * Pads the hex form to eight digits with zeros; for example, 0x1 gives "0x00000001".
     */
    public static String getResIdHex(int resId)
    { return "0x" + AH.padLeft(Integer.toHexString(resId), 8, "0"); }

    @Deprecated
    public static Handler runOnUIDelayed(Context context, int ms, final Runnable action)
    {
        Handler h = new Handler(context.getMainLooper());
        h.postDelayed(action, ms);

        return h;
    }

    @Deprecated
    public static void runOnUI(Context context, Runnable work)
    {
        new Handler(context.getMainLooper()).post(work);
    }

    /**
     * Always posts to the main Looper, even when called on the main thread, so the runnable runs
     * after the current message finishes.
     */
    public static void runOnUI(Runnable runnable)
    {
        Handler h = new Handler(Looper.getMainLooper());
        h.post(runnable);
    }

    public static void runOnUIDelayed(int ms, Runnable work)
    {
        Handler h = new Handler(Looper.getMainLooper());
        h.postDelayed(work, ms);
    }

    public static boolean isUiThread()
    { return D.isUiThread(); }

    /**
     * Finds a string resource by name and throws Error when it does not exist, rather than
     * returning a placeholder.
     */
    public static String getTranslatedString(Context context, String mecName)
    {
        if (context == null)
        { throw new Error("invalid context=" + context); }

        int res = getStringResourceId(context, mecName);
        if (res == 0)
        { throw new Error("String resource not found for key=" + mecName); }
        String name = context.getResources().getString(res);

        return name;
    }

    /**
     * Adds the "t_" prefix on request: "Clear_data" becomes "t_Clear_data".
     */
    public static String getTranslatedString(Context context, String text, boolean toStringConstant)
    { return getTranslatedString(context, (toStringConstant ? "t_" : "") + text); }

    public static String string(Context context, int resId)
    { return context.getResources().getString(resId); }

    public static String string(Context context, int resId, Object... formatArgs)
    { return context.getResources().getString(resId, formatArgs); }

    @Deprecated
    public static void toast(Context context, int resId)
    { Toast.makeText(context, resId, Toast.LENGTH_LONG).show(); }

    /**
     * A null context throws Error naming the message instead of failing inside Toast.
     */
    @Deprecated
    public static void toast(Context context, String message)
    {
        if (context == null)
        { throw new Error("Invalid context=" + context + " for message=" + message); }

        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Reports false whenever getPackageInfo throws NameNotFoundException. On Android 11 and later
     * this includes packages that the app's package-visibility rules hide.
     */
    public static boolean isAppInstalled(Context c, String packageName)
    {
        try
        {
            c.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        }
        catch (PackageManager.NameNotFoundException e)
        { return false; }
    }

    /**
     * getResourceTypeName throws NotFoundException for ids that do not exist. Otherwise only the
     * type name "attr" returns true.
     */
    public static boolean isAttr(Context c, int attrOrResId)
    {
        String attrTypeName = c.getResources().getResourceTypeName(attrOrResId);
        if (attrTypeName == null)
        { throw new Error("Invalid attrOrResId=" + attrOrResId + ", attrTypeName=" + attrTypeName); }

        return "attr".equals(attrTypeName);
    }

    public static boolean isDarkTheme(Context context)
    {
        // Keeps only the night bits of uiMode and compares them with UI_MODE_NIGHT_YES.
        int nightModeFlags = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return nightModeFlags == Configuration.UI_MODE_NIGHT_YES;
    }

    public static boolean isAndroidTV(Context context)
    { return ((UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE)).getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION; }

    /**
     * Rebuilds theme data only when it has never been built or the night mode has changed since.
     * isDarkTheme is stored first, so a repeat call in the same mode does nothing. The default
     * theme comes from the callback, then R.string.default_theme, then the first entry of
     * themesResourceIds. updateThemesInfo runs before the default is set.
     */
    public static void initializeThemeInfo(Context context, Function1<String, Context> onInitializeThemeInfo)
    {
        boolean isDarkTheme = isDarkTheme(context);
        if (ThemeInfo.themes == null || ThemeInfo.isDarkTheme != isDarkTheme)
        {
            ThemeInfo.isDarkTheme = isDarkTheme;

            String sysThemeToggleThemeResourceId = onInitializeThemeInfo.run(context);
            ThemeInfo.updateThemesInfo(context);
            ThemeInfo.defaultThemeResourceId = sysThemeToggleThemeResourceId;
            if (ThemeInfo.defaultThemeResourceId == null || ThemeInfo.defaultThemeResourceId.length() == 0)
            {
                ThemeInfo.defaultThemeResourceId = context.getString(R.string.default_theme);
            }
            if (ThemeInfo.defaultThemeResourceId == null || ThemeInfo.defaultThemeResourceId.length() == 0)
            {
                ThemeInfo.defaultThemeResourceId = ThemeInfo.themesResourceIds[0];
            }
        }
    }

    /**
     * SURFACE_2 and SURFACE_3 are different Material elevation tones, so dialogs get a slightly
     * different surface color from containers.
     */
    public static int getSurfaceContainerColor(Context context)
    { return SurfaceColors.SURFACE_2.getColor(context); }

    public static int getDialogContainerColor(Context context)
    { return SurfaceColors.SURFACE_3.getColor(context); }

    public static Drawable getProgressIndicatorDrawable(Context context)
    { return LoadingDialog.getProgressIndicatorDrawable(context); }

    /**
     * Starts the home screen with the HOME category while this app stays in the background.
     */
    public static void minimizeToDesktop(Context context)
    {
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);
        context.startActivity(i);
    }

    /**
     * Opens the system picker for openable documents; the chosen Uri arrives in onActivityResult
     * with the given requestCode. A null mimeType leaves the type unset.
     */
    public static void showNativeOpenFileDialog(Activity activity, String mimeType, int requestCode)
    {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        if (mimeType != null)
        { intent.setType(mimeType); }
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * EXTRA_TITLE suggests the file name in the system save screen; the created document's Uri
     * comes back in onActivityResult.
     */
    public static void showNativeSaveAsFileDialog(Activity activity, String mimeType, String fileName, int requestCode)
    {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        if (mimeType != null)
        { intent.setType(mimeType); }
        if (fileName != null)
        { intent.putExtra(Intent.EXTRA_TITLE, fileName); }
        activity.startActivityForResult(intent, requestCode);
    }

    public static void copyFile(String srcPath, String dstPath)
            throws MalformedURLException, FileNotFoundException, IOException
    { downloadFile("file://" + srcPath, dstPath); }

    /**
     * Both streams are closed: the output is closed in an inner finally, so it is closed even if
     * closing the input throws.
     */
    public static void downloadFile(InputStream in, FileOutputStream out)
            throws IOException
    {
        try
        { SH.pipeStream(in, out); }
        finally
        {
            try
            { in.close(); }
            finally
            { out.close(); }
        }
    }

    /**
     * Java evaluates arguments left to right, so the source is opened before the destination file
     * is created or truncated.
     */
    public static void downloadFile(String url, String dstPath)
            throws MalformedURLException, FileNotFoundException, IOException
    { downloadFile((InputStream) new URL(url).getContent(), new FileOutputStream(dstPath)); }

    /**
     * Runs on a new thread and reports on the UI thread: (path, null) on success, (null, error) on
     * failure. The query is stripped and the extension of the last path segment is kept only if it
     * is exactly png, jpg, gif or bmp, otherwise jpg. For example, ".../photo.png?x=1" becomes
     * "<millis>.png" in Downloads, while "photo.PNG" becomes a .jpg name.
     */
    public static void downloadFileToDownloadsFolderAsync(final Activity activity, final String urlPath, final Runnable2<String, Throwable> onFinished)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    String path = urlPath;
                    int queryIndex = path.indexOf("?");
                    if (queryIndex > -1)
                    { path = path.substring(0, queryIndex); }

                    int slashIndex = path.lastIndexOf("/");
                    String extension = "jpg";
                    if (slashIndex > -1 && slashIndex < path.length() - 1)
                    {
                        String fileName = path.substring(slashIndex + 1);
                        if (slashIndex > -1)
                        {
                            String fileExtension = fileName.substring(fileName.lastIndexOf(".") + 1);
                            if (fileExtension.equals("png") || fileExtension.equals("jpg") || fileExtension.equals("gif") || fileExtension.equals("bmp"))
                            { extension = fileExtension; }
                        }
                    }

                    final String dstPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsoluteFile() + "/" + System.currentTimeMillis() + "." + extension;
                    AH.downloadFile(urlPath, dstPath);
                    activity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        { onFinished.run(dstPath, null); }
                    });
                }
                catch (final Throwable t)
                {
                    t.printStackTrace();
                    activity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        { onFinished.run(null, t); }
                    });
                }
            }
        }).start();
    }

    /**
     * Shows the throwable's toString text through the deprecated msg helper.
     */
    static void basicHandleError(Activity activity, Throwable ex)
    { msg(activity, ex.toString()); }

    /**
     * True when the activity has no intent, no action, or the MAIN action, meaning a normal
     * launcher start.
     */
    public static boolean appStartedStandard(Activity activity)
    {
        Intent intent = activity.getIntent();
        String action = null;
        if (intent != null)
        { action = intent.getAction(); }

        return action == null || action.equals("android.intent.action.MAIN");
    }

    /**
     * Divides pixels by density and truncates. For example, 1080 px at 2.625 is 411.43 dp, which
     * becomes 411.
     */
    public static Size getDeviceDPSize(Context context)
    {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int width = (int) ((float) displayMetrics.widthPixels / displayMetrics.density);
        int height = (int) ((float) displayMetrics.heightPixels / displayMetrics.density);

        return new Size(width, height);
    }

    public static Size getDeviceSize(Context context)
    {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;

        return new Size(width, height);
    }
}
