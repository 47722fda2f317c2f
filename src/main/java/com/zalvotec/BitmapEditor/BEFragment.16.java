package com.zalvotec.BitmapEditor;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.InflateException;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.solvelin.appsupport.activity.ContentBaseActivity;
import com.solvelin.appsupport.activity.TabbedBaseContentFragment;
import com.solvelin.appsupport.components.ListItem;
import com.solvelin.appsupport.components.TabsView;
import com.solvelin.appsupport.components.actionbar.ActionModeListener;
import com.solvelin.appsupport.components.menu.ToolbarMenu;
import com.solvelin.appsupport.dialogs.DialogBugReportFragment;
import com.solvelin.appsupport.dialogs.DialogConfirmBuilder;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.runnables.Function;
import com.solvelin.appsupport.runnables.Runnable1;
import com.solvelin.appsupport.runnables.Runnable2;
import com.zalvotec.BitmapEditor.utils.BEA;
import com.zalvotec.BitmapEditor.utils.ErrorDescriptor;
import com.zalvotec.analytics.A;
import com.zalvotec.appchooser.App;
import com.zalvotec.appchooser.AppChooser;
import com.zalvotec.debug.D;
import com.zalvotec.helpers.Str;
import java.util.List;
import java.util.Locale;

public abstract class BEFragment extends TabbedBaseContentFragment<BEDocument, BEApplication, BEActivity<BEFragment, BEDrawerFragment<ContentBaseActivity<?, ?, ?, ?>>, BEState>> implements SeekBar.OnSeekBarChangeListener {
        public enum ToolType {
                LayerProperties,
                Align,
                Zoom,
                Flip,
                Effects,
                Frames,
                Stickers,
                Crop,
                Pencil,
                Eraser,
                FillArea,
                EraseArea,
                Shapes,
                Text,
                Select,
                Actions,
                Browser, Transform, Rotate, Resize
        }

        public enum ToolAction {
                OpenOptions, CloseOptionsOk, CloseOptionsCancel, ResetOptions
        }

        public enum MenuType {
                MainMenu, LayerMenu, OptionsMenu
        }

        public enum Screen {
                Editor, Browser
        }

        //######################################################################################
        //########################### FIELDS ###################################################
        //######################################################################################
        public View no_tool_options;
        /**
         * Set to the requested type each time an action mode actually starts.
         */
        public ToolType curAType = null;

        public TabsView<ListItem> layersView;
        protected ActionModeListener optionsAM, layersAM;

        protected List<App> apps;

        protected Screen curScreen = Screen.Editor;
        protected boolean _ignoreActionbarTabEvents = false;
        protected boolean layersVisible = false;

        /**
         * Null means the user has not toggled the layers bar by hand. Once set, that choice
         * overrides the automatic layer-count rule.
         */
        protected Boolean userManualLayersShow = null;

        /**
         * The last quality the user dragged to in the save dialog. It is reset to the bar's max
         * whenever the dialog opens.
         */
        protected int saveDialogQualityValue;

        protected boolean isErrorDialogShown = false;

        protected String __startActionModeTrace;

        protected void showErrorDialog(final Throwable exception){
                // Returns silently with no activity or while an error dialog is already up. The
                // flag is only set once show() succeeds on the UI thread.
                if(activity == null || isErrorDialogShown) return;
                ((BEActivity)activity).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                                try {
                                        // A null exception shows "[null]" as the name and an empty
                                        // message.
                                        final String exceptionName = exception != null ?
                                                exception.getClass().getSimpleName() : "[null]";
                                        String message = exception != null ? exception.getMessage() : "";
                                        new DialogConfirmBuilder(BEFragment.this.activity, "An error has occurred", Html.fromHtml(
                                                "<big><big><big><big>:(</big></big></big></big>&nbsp&nbsp; We recommend restarting the app to avoid further issues, but you will lose any unsaved work." +
                                                        "<br/><br/><font color=#888888><small>" + exceptionName + ": " + message + "</small></font>" +
                                                        "<br/><br/>Restart app now?")) {
                                                {
                                                        buttons("Restart", "Report Bug", "Keep working");
                                                }

                                                @Override
                                                public boolean onButtonClick(CharSequence btn) {
                                                        BEA.sendBehaviorEvent("error dialog choice", "" + btn);
                                                        // Two events are sent, the second keyed by exception
                                                        // type and button, e.g. "IOException - Restart".
                                                        BEA.sendBehaviorEvent("error dialog choice per type",
                                                                "" + exceptionName + " - " + btn);

                                                        if ("Restart".equals(btn)) {
                                                                ((BEActivity) BEFragment.this.activity).requestRestartActivityPermission(new Runnable1<Boolean>() {
                                                                        @Override
                                                                        public void run(Boolean p) {
                                                                                // The restart happens only if the permission
                                                                                // callback receives true.
                                                                                if (p) AH.restartActivity(BEFragment.this.activity);
                                                                        }
                                                                });
                                                        } else if ("Report Bug".equals(btn)) {
                                                                DialogBugReportFragment.show(BEFragment.this.activity);
                                                                return true;
                                                        }
                                                        // Restart and Keep working clear the flag so a later
                                                        // error can show a new dialog. Report Bug returns
                                                        // before this line.
                                                        isErrorDialogShown = false;
                                                        return false;
                                                }
                                        }.show();
                                        isErrorDialogShown = true;
                                }catch(Throwable e){
                                        // Missing resources and inflate failures of an unknown
                                        // class are not sent as debug events. Every failure still
                                        // falls through to the short message below.
                                        boolean ignore = e instanceof Resources.NotFoundException ||
                                                e instanceof InflateException && e.getMessage().contains("Error inflating class <unknown>");
                                        if(!ignore)
                                                BEA.sendDebugEvent("BEFragment.showErrorDialog() error",
                                                        "e="+ErrorDescriptor.getExceptionInfo(e));
                                        msg("Error: "+exception.getMessage());
                                        // Cleared so the next error can try the dialog again.
                                        isErrorDialogShown = false;
                                }
                        }
                });
        }


        protected void showToolbar(ToolbarMenu menu, RelativeLayout menuFrame, boolean animate, ToolbarMenu.MenuBuilderGetter mb, View.OnClickListener listener) {
                menu.showMenuAsync(mb, menuFrame, true, animate, listener);
                positionToolbar(menu);
        }


        //######################################################################################
        //########################### APP-RELATED ##############################################
        //######################################################################################

        protected void show_main_toolbars() {
                // curScreen is switched to Editor before the menu, back key and action bar are
                // refreshed.
                curScreen = Screen.Editor;
                updateMainMenuGroup();
                assignBackKey(false);

                hideAllOptions();

                hideKeyboard();

                showLayersBarsIfNecesary();
                recreateLayerThumbsList();

                updateActionBar();

                showDoc(false);
                getBottomBar().setVisibility(View.VISIBLE);

                // The screen view is reported only after initialisation.
                if (initialised) A.sendScreen("/Editor");
        }

        protected void showLayersBarsIfNecesary() {
                if (!layersVisible) {
                        // A manual choice wins. Without one, the bar is shown automatically only
                        // when the current tab has more than one layer. Nothing happens if the bar
                        // is already visible.
                        if (userManualLayersShow != null) {
                                toggleLayers(userManualLayersShow);
                        } else if (hasCurTab() && getCurTab().getLayers().size() > 1) {
                                toggleLayers(true);
                        }
                }
        }


        /**
         * trecere intre tipuri de actionbar, tabbed vs default
         */
        protected void toggleActionbarTabs(boolean tabbed) {
                if (tabbed && tabs.size() > 1) {
                        _ignoreActionbarTabEvents = true;
                        _ignoreActionbarTabEvents = false;
                        updateActionbarSelectedTab();
                }
                // The adapter is notified whether or not the bar is tabbed. The selected tab is
                // synced only with more than one tab.
                tabsAdapter.notifyDataSetChanged();
        }

        protected void startActionMode(final ToolType type, final ActionModeListener amListener) {
                // Does nothing when this listener is already the active one, unless it is an
                // options mode being switched to a different tool type.
                if (actionModeCompat.getActionModeListener() != amListener
                        || amListener instanceof OptionsActionMode && ((OptionsActionMode) amListener).type != type) {
                        // Records the caller's stack on every real start, so the last start can be
                        // traced later.
                        __startActionModeTrace = ErrorDescriptor.getTrace();
                        if (amListener instanceof OptionsActionMode) {
                                ((OptionsActionMode) amListener).type = type;
                        }
                        amListener.setOnStartedActionModeListener(new Runnable() {
                                @Override
                                public void run() {
                                        _updateLayout();
                                        updateActionBar();
                                }
                        });
                        amListener.setOnDoneActionModeListener(new Runnable() {
                                @Override
                                public void run() {
                                        // A null type means the layers mode, whose done action
                                        // returns selection to the canvas. An options mode closes
                                        // with OK instead.
                                        ToolType optionsType = null;
                                        if (amListener instanceof OptionsActionMode) {
                                                optionsType = ((OptionsActionMode) amListener).type;
                                        }
                                        if (optionsType == null) {
                                                D.w("closing layers AM and selecting canvas");
                                                getCurTab().selectCanvas(true);
                                        } else {
                                                doAction(ToolAction.CloseOptionsOk, optionsType,
                                                        actionModeCompat.getActionModeListener() == layersAM
                                                                ? MenuType.LayerMenu : MenuType.OptionsMenu);
                                        }
                                }
                        });
                        amListener.setOnClosedActionModeListener(new Runnable2<ActionModeListener, Boolean>() {
                                @Override
                                public void run(ActionModeListener listener, Boolean cancelled) {
                                        // the browser favorites action mode is handled on its own
                                        if (listener == null || !listener.getName().equals("browser favorites")) {
                                                ToolType optionsType = null;
                                                if (amListener instanceof OptionsActionMode) {
                                                        optionsType = ((OptionsActionMode) amListener).type;
                                                }
                                                // Only a cancel rolls back the options. It is
                                                // skipped while the layers mode is current. A cancel
                                                // with no listener and no options type selects the
                                                // canvas, if there is a tab.
                                                if (cancelled) {
                                                        if (optionsType != null) {
                                                                if (actionModeCompat.getActionModeListener() != layersAM) {
                                                                        doAction(ToolAction.CloseOptionsCancel, optionsType, null);
                                                                }
                                                        } else if (listener == null && hasCurTab()) {
                                                                getCurTab().selectCanvas(true);
                                                                D.w("canvas selected");
                                                        }
                                                }
                                                // onBeforeCloseActionMode runs on every close
                                                // handled here. onClosedActionMode runs only when
                                                // listener is null.
                                                onBeforeCloseActionMode();
                                                if (listener == null) {
                                                        onClosedActionMode();
                                                }
                                        }
                                }
                        });
                        boolean typeChanged = amListener instanceof OptionsActionMode ? ((OptionsActionMode) amListener).type != type : false;
                        curAType = type;
                        actionModeCompat.startActionMode(amListener, typeChanged, false);
                }
        }

        void startLayersActionMode() {
                // The layers mode carries no tool type, which the close callbacks read as "not an
                // options mode".
                startActionMode(null, layersAM);
        }

        protected void startOptionsActionMode(ToolType type) {
                startActionMode(type, optionsAM);
        }

        public void showQuickSaveDialog() {
        	BEA.sendBehaviorEvent("save dialogs", "quick save", 0.1f);

                AlertDialog.Builder bld = new AlertDialog.Builder(getActivity());
                bld.setTitle(t(R.string.Confirm_replace));
                bld.setMessage(t(R.string.Confirm_replace_message));
                bld.setNegativeButton(t(R.string.Cancel), null);
                bld.setPositiveButton(t(R.string.Replace_image), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
        			BEA.sendBehaviorEvent("save dialogs", "replace", 0.1f);

                		// Overwrite permission is granted on the tab before save() runs.
                		getCurTab().canOverwrite = true;
                                save();
                        }
                });
                bld.setCancelable(true);
                bld.create().show();
        }

        public void showReadOnlyQuickSaveDialog() {
        	BEA.sendBehaviorEvent("save dialogs", "read-only quick save", 0.1f);

                AlertDialog.Builder bld = new AlertDialog.Builder(getActivity());
                bld.setTitle(t(R.string.Read_only_image));
                bld.setMessage(t(R.string.Read_only_image_message));
                bld.setNegativeButton(t(R.string.Cancel), null);
                bld.setPositiveButton(t(R.string.Save), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                                BEA.sendBehaviorEvent("save dialogs", "read-only save", 0.1f);
                                // A read-only image cannot be replaced, so this falls through to
                                // the full save dialog.
                                showSaveDialog();
                        }
                });
                bld.setCancelable(true);
                bld.create().show();
        }

        public void showSaveDialog() {
                showSaveDialog(null);
        }

        public void showSaveDialog(final Runnable1<Boolean> onFinishListener) {
        	BEA.sendBehaviorEvent("save dialogs", "save", 0.1f);

                AlertDialog.Builder bld = new AlertDialog.Builder(getActivity());
                bld.setTitle(t(R.string.Save_location));

                View dv = getActivity().getLayoutInflater().inflate(R.layout.dialog_save, null);
                final CheckBox showQualityOptions = (CheckBox) dv.findViewById(R.id.show_quality_options);
                final RadioButton formatPng = (RadioButton) dv.findViewById(R.id.format_png);
                final RadioButton formatJpg = (RadioButton) dv.findViewById(R.id.format_jpg);
                final RadioButton formatWebp = (RadioButton) dv.findViewById(R.id.format_webp);
                final SeekBar formatQuality = (SeekBar) dv.findViewById(R.id.format_quality_bar);
                final LinearLayout qualityOptions = (LinearLayout) dv.findViewById(R.id.quality_options);

                final TextView formatQualityText = (TextView) dv.findViewById(R.id.format_quality_text);

                showQualityOptions.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                qualityOptions.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                        }
                });
                qualityOptions.setVisibility(showQualityOptions.isChecked() ? View.VISIBLE : View.GONE);

                CompoundButton.OnCheckedChangeListener list = new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                formatQuality.setEnabled(!formatPng.isChecked());
                                // PNG disables the bar and pins it to its max; switching to JPG or
                                // WebP restores saveDialogQualityValue, the last value the user
                                // dragged to.
                                formatQuality.setProgress(formatPng.isChecked() ? formatQuality.getMax() : saveDialogQualityValue);
                        }
                };
                formatPng.setOnCheckedChangeListener(list);
                formatJpg.setOnCheckedChangeListener(list);
                formatWebp.setOnCheckedChangeListener(list);
                formatQuality.setEnabled(!formatPng.isChecked());
                formatQuality.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                // Only drags by the user are stored, so the max forced on the bar
                                // while PNG is checked never overwrites the quality the user
                                // picked for JPG or WebP.
                                if (fromUser) saveDialogQualityValue = progress;
                                formatQualityText.setText(progress + "%");
                        }
                });
                // Each time the dialog opens, the quality starts at the bar's max and the stored
                // value resets to match. The label is set by hand because no setProgress call runs
                // here; with a max of 100 it reads "100%".
                saveDialogQualityValue = formatQuality.getMax();
                formatQualityText.setText(saveDialogQualityValue + "%");

                // WebP is offered only where the format reports support.
                formatWebp.setVisibility(BEWorker.SaveFormat.WEBP.isSupported() ? View.VISIBLE : View.GONE);

                final Function<BEWorker.SaveFormat> getSaveFormat = new Function<BEWorker.SaveFormat>() {
                        @Override
                        public BEWorker.SaveFormat run() {
                                // Returns null when the quality options are unchecked, so the save
                                // call receives no explicit format. Otherwise JPG is checked
                                // first, then WebP, and PNG is the fallback.
                                return showQualityOptions.isChecked() ?
                                        formatJpg.isChecked() ? BEWorker.SaveFormat.JPG :
                                                formatWebp.isChecked() ? BEWorker.SaveFormat.WEBP : BEWorker.SaveFormat.PNG
                                        : null;
                        }
                };

                bld.setView(dv);
                bld.setCancelable(true);
                bld.setNegativeButton(t(R.string.Cancel), null);
                bld.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface arg0) {
                                // The caller's listener is optional. It receives false when the
                                // dialog is cancelled.
                                if(onFinishListener != null) onFinishListener.run(false);
                        }
                });
                bld.setNeutralButton(t(R.string.Browse) + "...", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                                // The quality is read from the bar even when PNG is chosen or the
                                // options are hidden; in those cases the bar sits at its max.
                                showFileManagerSaveAsDialog(getSaveFormat.run(), formatQuality.getProgress(), onFinishListener);
                        }
                });
                bld.setPositiveButton(t(R.string.Gallery), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
        			BEA.sendBehaviorEvent("save dialogs", "to gallery", 0.1f);
        		
                                saveToGallery(getSaveFormat.run(), formatQuality.getProgress(), false, onFinishListener);
                        }
                });
                bld.create().show();
        }

        /**
         * These hold the format, quality and listener in fields, so they outlive the call that
         * starts the chooser.
         */
        BEWorker.SaveFormat browseSaveFormat;
        int browseSaveFormatQuality;
        Runnable1<Boolean> onSaveAsPictureRequestListener;

        public void showFileManagerSaveAsDialog(final BEWorker.SaveFormat saveFormat, final int quality,
                                       final Runnable1<Boolean> onFinishListener) {
        	BEA.sendBehaviorEvent("save dialogs", "file-manager", 0.1f);
        

                browseSaveFormat = saveFormat;
                browseSaveFormatQuality = quality;
                onSaveAsPictureRequestListener = onFinishListener;

                // With no file path, the name falls back to "untitled." plus the default format's
                // extension. An explicit format then corrects the extension.
                String r = !Str.isEmpty(getCurTab().filepath) ? getCurTab().filepath : "untitled." + BEWorker.SaveFormat.DEFAULT.getDefaultExtension();
                if (saveFormat != null) r = saveFormat.fixExtension(r);

                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction("android.intent.action.POST_CONTENT");

                intent.putExtra("operation", 2);
                intent.putExtra("filepath", r);

                AppChooser.startActivity(activity, apps, intent, 2, false, false);
        }


        public int stickerR(String stickerName) {
                // Locale.US keeps the lowercasing independent of the device locale; "Heart" always
                // maps to "sticker_heart".
                return app.getDrawableId("sticker_" + stickerName.toLowerCase(Locale.US));
        }

        public String t(int id, String... params) {
                return t(ct, id, params);
        }

        public String t(Context ctx, int id, String... params) {
                return t(ctx.getResources().getString(id), params);
        }


        /**
         * Replaces $1..$n with the params in order; t("$1 of $2", "3", "5") gives "3 of 5". With
         * no params the string is returned unchanged.
         */
        public String t(String s, String... params) {
                if (params.length > 0)
                        for (int i = 0; i < params.length; i++)
                                s = s.replace("$" + (i + 1), params[i]);
                return s;
        }

        protected void takePic(boolean frontCam) {
                try {
                        // With no camera app installed, the user gets a message. Any other failure
                        // goes to handleProcessError.
                        showImageCaptureActivity(activity, frontCam);
                } catch (ActivityNotFoundException anfe) {
                        msg(t(R.string.no_camera_app));
                } catch (Throwable e) {
                        handleProcessError(e);
                }
        }


        protected Drawable themeDrw(int drawableId, int tintAttrId){
                return ((BEActivity)activity).getDrawable(drawableId, tintAttrId);
        }

        protected Drawable themeToggle(int toggleOnDrawableId, int toggleOffDrawableId, boolean toggleOn){
                // Tinted with R.attr.drawableTint unless a tint attribute is given.
                return themeToggle(toggleOnDrawableId, toggleOffDrawableId, toggleOn, R.attr.drawableTint);
        }

        protected Drawable themeToggle(int toggleOnDrawableId, int toggleOffDrawableId, boolean toggleOn, int tintAttrId){
                return ((BEActivity)activity).getDrawable(toggleOn ?
                        toggleOnDrawableId : toggleOffDrawableId, tintAttrId);
        }

        protected void toggleFooterOptions(ToolType atype) {
                toggleFooterOptions(atype, true);
        }

        protected void toggleFooterOptions(ToolType atype, boolean clearAll) {
                boolean cv = getMoreOptionsVisibility(atype);

                // These tools always build their panel, with clearAll passed through, and always
                // show the toolbar, whatever getMoreOptionsVisibility returned.
                if (atype == ToolType.Text ||
                        atype == ToolType.Shapes ||
                        isTransformToolType(atype) ||
                        isSelectionToolType(atype) ||
                        isFillAreaTool(atype) ||
                        isPencilTool(atype) ||
                        atype == ToolType.Align ||
                        atype == ToolType.Zoom ||
                        atype == ToolType.LayerProperties

                        ) {
                        cv = true;
                        _buildToolPanel(atype, clearAll);
                }

                if (cv) {
                        updateMoreOptionsVisibility(atype);
                }

                // Effects becomes prevAType only when reopenEffectsActionMode() returns true.
                if (atype == ToolType.Effects && reopenEffectsActionMode()) {
                        prevAType = ToolType.Effects;
                        D.w("prevAType=" + prevAType);
                }

                // The layers bar is always hidden when tool options open.
                toggleLayers(false);
                updateActionBar();
                // The tool toolbar and no_tool_options are shown exclusively: exactly one of them
                // is visible.
                getToolbarView(atype).setVisibility(cv ? View.VISIBLE : View.GONE);
                no_tool_options.setVisibility(!cv ? View.VISIBLE : View.GONE);
        }

        protected void toggleLayerSelect(BELayer layer) {
                // Ignored while noNewActionAllowed() holds.
                if (noNewActionAllowed()) return;

                boolean b = !layer.isSelected();
                // Toggles the selection. A selected layer is deselected by passing null, and only
                // a newly selected layer is highlighted in layersView.
                getCurTab().selectLayer(b ? layer : null);

                if (b) layersView.selectTab(layer.listItem);
        }

        ToolType prevAType = null;
}
