package com.zalvotec.ImageEditor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.zalvotec.appchooser.App;
import com.zalvotec.appchooser.AppChooser;
import com.zalvotec.appchooser.IFilter;
import com.zalvotec.debug.D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ImageEditor_Activity extends Activity{
    private Context mContext;
    private View splash_options;
    private AdView adView;
    private LinearLayout ad_holder;
    private IEView ie;
    public TextView status_text;
    public ProgressBar status_progress;
    public boolean inProgress;
    private ArrayList<IEView> ies;
    private boolean longPressed;
    List<App> apps;
    AlertDialog progress_dialog;
    String dlg_info_message;

    AlertDialog whatsnew_dialog;
    SQLoh db;
    CheckButton renameActionBtn;



    boolean exiting;
    protected void scrollToLayerTools(){
        HorizontalScrollView v = (HorizontalScrollView) findViewById(R.id.tools_scroller);
        // Given in dp and converted to pixels so the scroll lands at the same place at every
        // screen density.
        v.smoothScrollTo((int)this.dpToPx(520.0f),0);
    }

    private void toggleSplash(){
        if (splash_options.getVisibility() != View.VISIBLE){
            showSplash();
        }else{
            hideSplash();
        }
    }

    /**
     * An absent or empty project list counts as saved, and null entries are skipped, so only a
     * present view with saved false blocks the exit.
     */
    public boolean allProjectsAreSaved(){
        boolean result = ies != null && ies.size() > 0;
        if (!result) return true;
        for (IEView v: ies){
            if (v == null || v.saved){}
            else {result = false; break;}
        }
        return result;
    }
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        D.i("onKeyLongPress");
        switch(keyCode){
            // Long-pressing Back runs the guarded exit, and returning true consumes the event so
            // the default long-press handling does not run.
            case KeyEvent.KEYCODE_BACK :
                longPressed = true;
                safelyExit();
                return true;
        }
        return super.onKeyLongPress(keyCode, event);
    }
    /**
     * Exits at once when nothing is unsaved; otherwise dialog 0 asks first, and its Yes button
     * calls exit().
     */
    public void safelyExit(){
        if (allProjectsAreSaved()){
            exit();
        }else{
            // ask for confirmation before exiting with unsaved projects
            showDialog(0);
        }
    }
    public void exit(){
        // Set before finish() so other code can tell a deliberate exit from other ways the
        // activity ends.
        exiting = true;
        this.finish();
    }
    /**
     * The banner is created and loaded only once. Hiding it only detaches the view, so showing it
     * again reattaches the same view without a new request.
     */
    private void toggle_ad(boolean visible){
        if (visible){
            boolean loadAd = false;
            if (adView == null){
                adView = new AdView(this, AdSize.BANNER, getResources().getString(R.string.ad_code));
                loadAd = true;
            }
            if (adView != null){

                // A view can have only one parent; adding it again while it is still attached
                // would throw.
                if (adView.getParent() == null){
                    ad_holder.addView(adView, 0);
                }
                if (loadAd){
                    adView.loadAd(new AdRequest());
                }
            }else{
                msg("Error: ads could not be loaded");
            }
            ad_holder.setVisibility(View.VISIBLE);
        }else{
            if (adView != null)
                ad_holder.removeView(adView);
            ad_holder.setVisibility(View.GONE);
        }
    }
    /**
     * Clears each background's callback so drawables stop referring to their views, then empties
     * every group.
     */
    private void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        // AdapterView is skipped because its removeAllViews() throws; its children belong to its
        // adapter.
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            // Children are visited before removeAllViews(), since after it getChildCount() is 0.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }
    /**
     * All three overloads write to the default shared preferences and use commit(), which writes
     * synchronously on the calling thread.
     */
    private void saveSetting(String property, int newValue){
        D.i("()");
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = settings.edit();
        edit.putInt( property, newValue);
        edit.commit();
    }
    private void saveSetting(String property, boolean newValue){
        D.i("()");
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = settings.edit();
        edit.putBoolean( property, newValue);
        edit.commit();
    }
    private void saveSetting(String property, String newValue){
        D.i("()");
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = settings.edit();
        edit.putString( property, newValue);
        edit.commit();
    }
    /**
     * An empty status text falls back to the app name. Progress starts at 1, not 0.
     */
    public void onStartProgress(String newStatusText, int newMaxProgress){
        inProgress = true;
        if ("".equals(newStatusText))
            newStatusText = this.getResources().getString(R.string.app_name);
        status_text.setText(newStatusText);
        status_text.invalidate();
        status_progress.setMax(newMaxProgress);
        status_progress.setProgress(1);
        status_progress.invalidate();
        if (status_progress.getVisibility() != View.VISIBLE)
            status_progress.setVisibility(View.VISIBLE);
    }
    public void onProgress(int newProgress){
        status_progress.setProgress(newProgress);
        status_progress.invalidate();
        if (status_progress.getVisibility() != View.VISIBLE)
            status_progress.setVisibility(View.VISIBLE);
    }
    /**
     * Null-checks the views so it can run even if they were never bound. INVISIBLE keeps the bar's
     * space in the layout, so the status line does not shift.
     */
    public void onEndProgress(){
        if (status_text != null){
            status_text.setText(this.getResources().getString(R.string.app_name));
        }
        if (status_progress != null){
            status_progress.setProgress(0);
            if (status_progress.getVisibility() != View.INVISIBLE)
                status_progress.setVisibility(View.INVISIBLE);
        }
        inProgress = false;
    }
    /**
     * Null shows just the app name, and a non-empty text is appended after a colon: "Saving" gives
     * "<app name>: Saving".
     */
    public void setStatus(String str) {
        if (str == null){
            str = "";
        }else{
            if (str.length() > 0){
                str = ": "+str;
            }
        }
        status_text.setText(this.getResources().getString(R.string.app_name)+str );
    }

    /**
     * Rebuilds the list on every call. Each entry has a label, a key, a package, an activity class
     * and the intent filters it answers; all sticker sets answer GET_BITMAP, and the frames set
     * answers GET_FRAME.
     */
    private void init_integrated_apps(){
        D.i("()");
        apps = new ArrayList<App>();
        apps.add(new App("Computer", "app_computer", "com.zalvotec.Computer", "com.zalvotec.Apps.Computer_Activity", new IFilter[]{
                new IFilter("android.intent.action.GET_CONTENT", "android.intent.category.DEFAULT", "*/*"),
                new IFilter("android.intent.action.POST_CONTENT", "android.intent.category.DEFAULT", "*/*")
        }));
        apps.add(new App("Masks Stickers", "app_stickers_masks", "com.zalvotec.ImageEditor.stickers.masks", "com.zalvotec.collections.MainActivity", new IFilter[]{
                new IFilter("imageeditor.intent.action.GET_BITMAP", "android.intent.category.DEFAULT", "*/*")
        }));
        apps.add(new App("Scarves Stickers", "app_stickers_scarves", "com.zalvotec.ImageEditor.stickers.scarves", "com.zalvotec.collections.MainActivity", new IFilter[]{
                new IFilter("imageeditor.intent.action.GET_BITMAP", "android.intent.category.DEFAULT", "*/*")
        }));
        apps.add(new App("Job Hats Stickers", "app_stickers_job_hats", "com.zalvotec.ImageEditor.stickers.jobhats", "com.zalvotec.collections.MainActivity", new IFilter[]{
                new IFilter("imageeditor.intent.action.GET_BITMAP", "android.intent.category.DEFAULT", "*/*")
        }));
        apps.add(new App("Girl Hats Stickers", "app_stickers_girl_hats", "com.zalvotec.ImageEditor.stickers.girlhats", "com.zalvotec.collections.MainActivity", new IFilter[]{
                new IFilter("imageeditor.intent.action.GET_BITMAP", "android.intent.category.DEFAULT", "*/*")
        }));
        apps.add(new App("Baby Hats Stickers", "app_stickers_baby_hats", "com.zalvotec.ImageEditor.stickers.babyhats", "com.zalvotec.collections.MainActivity", new IFilter[]{
                new IFilter("imageeditor.intent.action.GET_BITMAP", "android.intent.category.DEFAULT", "*/*")
        }));
        apps.add(new App("Boy Hats Stickers", "app_stickers_boy_hats", "com.zalvotec.ImageEditor.stickers.boyhats", "com.zalvotec.collections.MainActivity", new IFilter[]{
                new IFilter("imageeditor.intent.action.GET_BITMAP", "android.intent.category.DEFAULT", "*/*")
        }));
        apps.add(new App("Flowers Frames", "app_frames_flowers", "com.zalvotec.ImageEditor.frames.flowers", "com.zalvotec.collections.MainActivity", new IFilter[]{
                new IFilter("imageeditor.intent.action.GET_FRAME", "android.intent.category.DEFAULT", "*/*")
        }));
    }
    @Override
    protected Dialog onCreateDialog(int id) {
        D.i("onCreateDialog");
        Dialog dialog = null;
        switch(id) {
            case 1 : // what's new
                D.w("#DLG_WHATSNEW#");
                AlertDialog.Builder dlg = new AlertDialog.Builder(this);
                dlg.setTitle(t(R.string.what_s_new));
                ScrollView dlgScroll = new ScrollView(mContext);
                LinearLayout dlgView = new LinearLayout(mContext);
                dlgView.setOrientation(LinearLayout.VERTICAL);
                dlgView.setPadding(20, 20, 20, 20);
                dlgScroll.addView(dlgView);
                //adding what's new text to the alert dialog
                try{
                    // If the package info cannot be read, the error is handled and the dialog is
                    // still built, just without the version line.
                    PackageInfo pi=getPackageManager().getPackageInfo(getApplicationInfo().packageName, 0);
                    TextView txt = new TextView(mContext);
                    txt.setText(t(R.string.app_name)+" "+t(R.string.has_been_updated_to_version)+" "+pi.versionName);
                    txt.setTextColor(Color.WHITE);
                    txt.setPadding(0,15,0,0);
                    dlgView.addView(txt);
                }catch (Throwable e) {
                    handle_process_error(e);
                }

                dlg.setView(dlgScroll);
                //buttons
                dlg.setPositiveButton(R.string.button_text_close,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialoginterface, int i) {
                                        dialoginterface.cancel();
                                    }
                                });
                whatsnew_dialog = dlg.create();
                dialog = whatsnew_dialog;
                break;
            case 0 : // exit confirmation
                AlertDialog.Builder mexitDialog = new AlertDialog.Builder(this);
                mexitDialog.setIcon(android.R.drawable.ic_dialog_alert);
                mexitDialog.setTitle(R.string.dialog_exit_app_title);
                mexitDialog.setMessage(R.string.dialog_exit_app_message);
                mexitDialog.setPositiveButton(R.string.button_text_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        exit();
                    }
                });
                mexitDialog.setNegativeButton(R.string.button_text_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                dialog = mexitDialog.create();
                break;
            case 2: // rename action
                // With no rename button selected, this returns a null dialog.
                if (renameActionBtn == null) break;

                dlg = new AlertDialog.Builder(this);
                View renamelayout = LayoutInflater.from(this).inflate(R.layout.dlg_rename, null);

                final EditText renametext = (EditText) renamelayout.findViewById(R.id.file_name);
                renametext.setText(renameActionBtn.getText());
                dlg.setTitle(R.string.dlg_action_rename);
                dlg.setView(renamelayout);

                dlg.setPositiveButton(R.string.button_text_yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialoginterface, int i) {
                                // The button's tag must hold the Integer row id; it is passed as a
                                // string along with the new name.
                                String id = String.valueOf((Integer) renameActionBtn.getTag());
                                String newName = renametext.getText().toString();
                                ContentValues cv = new ContentValues();
                                cv.put("name", newName);
                                db.update("actions", id, cv);
                                // The button label is changed only after the database update call
                                // returns.
                                renameActionBtn.setText(newName);
                            }
                        }
                ).setNegativeButton(R.string.button_text_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                dialog = dlg.create();
                break;
            case 3: // info / progress
                dlg = new AlertDialog.Builder(this);
                View detaillayout = LayoutInflater.from(this).inflate(R.layout.dlg_info, null);
                TextView info_text = (TextView) detaillayout.findViewById(R.id.info_text);
                // The message is used once and then cleared, so it has to be set before the first
                // showDialog(3).
                info_text.setText(dlg_info_message);
                dlg_info_message = "";
                dlg.setTitle("Please wait");
                dlg.setView(detaillayout);
                progress_dialog = dlg.create();
                dialog = progress_dialog;
                break;
            // Ids 1001 to 1003 leave the dialogs to AppChooser; unknown ids go to the default
            // handler.
            case 1001 : // open with
                D.w("#OPEN_WITH#");
                dialog = AppChooser.getOpenWithDialog(this);
                break;
            case 1002 : // install extension
                D.w("#INSTALL_EXTENSION#");
                dialog = AppChooser.getInstallExtentionDialog(this);
                break;
            case 1003 : // list extensions
                D.w("#LIST_EXTENTIONS#");
                dialog = AppChooser.getExtentionsListDialog(this);
                break;
            default :
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Brings the home screen to the front without finishing this activity, so open projects stay
     * in memory.
     */
    public void minimizeToDesktop() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        this.startActivity(intent);
    }

}
