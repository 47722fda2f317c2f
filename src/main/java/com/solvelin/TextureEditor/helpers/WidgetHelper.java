/*
 * Builds the editor's dialogs for creating an image, showing document details and saving, plus the
 * layer list view placed in the layers drawer. quickSave picks one of three paths: a gallery save
 * for a never-saved tab, a direct overwrite of the tab's source file, or a confirmation dialog. An
 * overwrite that fails with EROFS leads to a read-only notice whose Save button opens
 * showSaveDialog. showSaveDialog either saves to the gallery or calls browseSaveLocation, which
 * launches the system create-document picker and saves to the Uri it returns. The save dialog's
 * remembered quality lives in a static field shared by its slider and radio-button listeners.
 */
package com.solvelin.TextureEditor.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.activities.app.TEApplication;
import com.solvelin.TextureEditor.activities.app.TEApplicationTab;
import com.solvelin.TextureEditor.activities.editor.TEEditorActivity;
import com.solvelin.TextureEditor.documents.Document;
import com.solvelin.TextureEditor.documents.SaveFormat;
import com.solvelin.TextureEditor.utils.TEA;
import com.solvelin.TextureEditor.widgets.LayerListView;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.components.colorpicker.ColorPickerView;
import com.solvelin.appsupport.dialogs.ColorPopupWindow;
import com.solvelin.appsupport.dialogs.DialogConfirm;
import com.solvelin.appsupport.dialogs.DialogInfo;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.DocumentHelper;
import com.solvelin.appsupport.helper.SaveLocationHelper;
import com.solvelin.appsupport.runnables.CompletionListener;
import com.solvelin.appsupport.runnables.Function;
import com.solvelin.appsupport.runnables.Runnable3;
import com.solvelin.appsupport.subclasses.StaticRequestCallback;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.zalvotec.debug.D;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.InputMismatchException;

public class WidgetHelper
{

	/**
	 * showNewImageDialog uses this both as the first preview color and as the first tag value, so
	 * a user who never opens the picker creates an image with this background.
	 */
	public static int DEFAULT_NEW_BACKGROUND_COLOR = 0xFFF3E4CE; // = Color.rgb(243, 228, 206)

	/** Without a source file it saves a new image to the gallery. If the source file is overridable it overwrites it,
	 *  otherwise it asks to confirm the replace. If the overwrite fails on a read-only file it offers a Save dialog. */
	public static void quickSave(final TEApplicationTab tab, CompletionListener completionListener)
	{
		// no Source file specified => exporting to Gallery dir
		if(tab.getSourceFile() == null) {
			// A null source file means the tab has never been saved, so the listener goes to the
			// gallery save and no overwrite checks run.
			tab.saveNewToGalleryAsync(completionListener);
			return;
		}

		// The confirm dialog's Replace button marks the file overridable, so later quick saves of
		// the same tab go straight to the overwrite below.
		if(!tab.isSourceFileOverridable()) {
			_showConfirmOverwriteDialog(tab, completionListener);
			return;
		}

		// quick save
		tab.saveToOverwriteAsync(tab.getSourceFile(), new CompletionListener()
		{
			// The caller's listener may be null, so every use of it is guarded.
			@Override protected void onSuccess()
			{
				if(completionListener != null)
					completionListener.onComplete(true);
			}

			@Override protected void onFailure(Throwable e)
			{
				// The caller learns of the failure right away, before any read-only dialog
				// appears, so a later Save from that dialog is not reported to this listener.
				if(completionListener != null) completionListener.onComplete(false);

				if(e != null) {
					// read-only file system
					String msg = e.getMessage();
					// EROFS must appear as a whole word anywhere in the message, so "open failed:
					// EROFS (Read-only file system)" matches while "EROFSX" does not; any other
					// failure is only logged.
					if(msg != null && msg.matches(".*\\b(EROFS)\\b.*"))
						TEApplication.getEditor().runOnUiThread(new Runnable() {
							@Override public void run() {
								_showReadOnlyQuickSaveDialog(tab);
							} });
					else
						D.w("quick save failed: " + e);
				}
			}
		});
	}

	/**
	 * Width and height start at the display's pixel size and the background at the default color.
	 * The chosen color is kept in the background button's tag, which both the popup and the New
	 * button read. On New, the values are checked and (width, height, color) is passed to
	 * onCreateNew. An invalid entry only shows a toast and skips the callback.
	 */
	public static void showNewImageDialog(final Activity activity, final boolean useNumpadPopup,
	                                      final Runnable3<Integer, Integer, Integer> onCreateNew)
	{
		final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
		DisplayMetrics dm = AH.getDefaultDisplayMetrics(activity);
		LayoutInflater inflater = activity.getLayoutInflater();
		View dg_view = inflater.inflate(R.layout.dialog_new, null);

		final EditText widthEdit = (EditText)dg_view.findViewById(R.id.width);
		widthEdit.setText(String.valueOf(dm.widthPixels));

		final EditText heightEdit = (EditText)dg_view.findViewById(R.id.height);
		heightEdit.setText(String.valueOf(dm.heightPixels));

		final View backgroundBtn = dg_view.findViewById(R.id.background);
		backgroundBtn.setBackgroundResource(R.drawable.color_preview_background);
		setColorPreviewBackground(backgroundBtn, DEFAULT_NEW_BACKGROUND_COLOR);
		backgroundBtn.setTag(DEFAULT_NEW_BACKGROUND_COLOR);
		backgroundBtn.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				ColorPopupWindow popup = new ColorPopupWindow(activity, "Color",
						(Integer)backgroundBtn.getTag(), false, useNumpadPopup, new ColorPickerView.OnColorChangedListener()
				{
					@Override public void onColorChanged(int color, boolean fromUser) {
						D.w("color=" + color);
						setColorPreviewBackground(backgroundBtn, color);
						backgroundBtn.setTag(color);
					}

					@Override public void onImgTabCreated()
					{
					}
				});
				// show the popup aligned to the button's on-screen rectangle
				Rect location = new Rect();
				backgroundBtn.getGlobalVisibleRect(location);
				// Setting x to the button's right edge minus the popup width lines up the two
				// right edges, for example 900 - 600 = 300; using the button's bottom as y places
				// the popup just below it.
				popup.showAtLocation(backgroundBtn, Gravity.NO_GRAVITY, location.right - popup.getWidth(), location.bottom);
			}
		});

		builder.setView(dg_view);
		builder.setPositiveButton(R.string.t_New, new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
				int width, height, color;

				try {
					// Per the toast texts, NumberFormatException covers input that is not a number
					// and InputMismatchException covers a number outside 1..50000; either one
					// returns before height is read.
					width = AH.parseEditInt(widthEdit, 1, 50000);
				} catch(NumberFormatException e) {
					AH.toast(activity, "Invalid width value, please enter a number value");
					return;
				}
				catch(InputMismatchException e) {
					AH.toast(activity, "Invalid width value, please enter a value between 1 and 50000");
					return;
				}

				try {
					height = AH.parseEditInt(heightEdit, 1, 50000);
				} catch(NumberFormatException e) {
					AH.toast(activity, "Invalid height value, please enter a number value");
					return;
				}
				catch(InputMismatchException e) {
					AH.toast(activity, "Invalid height value, please enter a value between 1 and 50000");
					return;
				}

				// This runs only after both sizes pass, so the color read here is whatever the
				// popup last stored, or the default.
				color = (int)backgroundBtn.getTag();
				D.w("color=" + color);

				// A null onCreateNew lets the dialog validate the input and then do nothing with
				// it.
				if(onCreateNew != null) onCreateNew.run(width, height, color);
			} });
		builder.setNegativeButton(R.string.t_Cancel, null);
		builder.setCancelable(true);
		builder.show();
	}

	/**
	 * setBackgroundColor replaces the view's background with a solid color, and invalidate asks
	 * for a redraw; the log lines record the view and its background before the change.
	 */
	public static void setColorPreviewBackground(View v, int color)
	{
		D.w("color=" + color);
		D.w("view=" + v);
		D.w("view.getBackground()=" + v.getBackground());

		v.setBackgroundColor(color);
		v.invalidate();
	}

	public static void showDetailsDialog(final TEApplicationTab tab)
	{
		TEEditorActivity editor = TEApplication.getEditor();
		Document doc = tab.getDocument();
		Uri sourceFile = tab.getSourceFile();

		// The body is plain text made of canvas size, tab name, MIME type and the resolved path,
		// or "not saved" when the tab has no source file.
		String body = "Canvas size: " + doc.getCanvasWidth() + " x " + doc.getCanvasHeight() + " pixels";
		body += "\n\nName: " + tab.name;
		body += "\n\nFormat: " + tab.saveFormat.mimeType;
		body += "\n\nPath: " + (sourceFile != null ? DocumentHelper.getContentResolverUriPath(editor, sourceFile, false) : "not saved");
		DialogInfo.show(editor, editor.getString(R.string.t_Details), body, editor.getString(R.string.t_Close), null);
	}

	/**
	 * Each way out reports to the listener: Cancel, dismissal by cancel, and Replace. Replace
	 * reports false if the source file has become null by then. Otherwise it marks the file
	 * overridable and hands the listener to the overwrite save.
	 */
	static private void _showConfirmOverwriteDialog(final TEApplicationTab tab, final CompletionListener completionListener)
	{
		TEA.sendBehaviorEvent("save dialogs", "quick save", 0.1f);
		final Activity activity = TEApplication.getActiveActivity();
		final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
		builder.setTitle(R.string.t_image_overwrite_confirm_replace_title);
		String msg = activity.getString(R.string.t_image_overwrite_confirm_replace_message);
		// The source Uri is added only when the tab has no name, so the message always points to
		// some file.
		msg += "\n\n" + tab.name + (tab.name == null ? "\n" + tab.getSourceFile() : "") + "\n" + tab.saveFormat.mimeType;
		builder.setMessage(msg);
		builder.setNegativeButton(R.string.t_Cancel, new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
				if(completionListener != null)
					completionListener.onComplete(false);
			} });
		builder.setPositiveButton(R.string.t_Replace_image, new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
				TEA.sendBehaviorEvent("save dialogs", "replace", 0.1f);
				if(tab.getSourceFile() != null) {
					tab.setSourceFileOverridable(true);
					tab.saveToOverwriteAsync(tab.getSourceFile(), completionListener);
				}
				else if(completionListener != null)
					completionListener.onComplete(false);
			} });
		builder.setCancelable(true);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override public void onCancel(DialogInterface dialog) {
				if(completionListener != null)
					completionListener.onComplete(false);
			} });
		builder.create().show();
	}

	/**
	 * Save here opens showSaveDialog with a null listener, because quickSave has already reported
	 * false to its own caller.
	 */
	static private void _showReadOnlyQuickSaveDialog(final TEApplicationTab tab)
	{
		TEA.sendBehaviorEvent("save dialogs", "read-only quick save", 0.1f);
		AlertDialog.Builder dialog_builder = new AlertDialog.Builder(TEApplication.getActiveActivity());
		dialog_builder.setTitle(R.string.t_image_overwrite_read_only_title);
		dialog_builder.setMessage(R.string.t_image_overwrite_read_only_message);
		dialog_builder.setNegativeButton(R.string.t_Cancel, null);
		dialog_builder.setPositiveButton(R.string.t_Save, new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
				TEA.sendBehaviorEvent("save dialogs", "read-only save", 0.1f);
				showSaveDialog(tab, null);
			} });
		dialog_builder.setCancelable(true);
		dialog_builder.create().show();
	}

	static private void _showSystemOrFileManagerSaveAsDialog(final TEApplicationTab tab, final SaveFormat saveFormat,
			StaticRequestCallback onActivityResultListener)
	{
		_showSystemOrFileManagerSaveAsDialog(tab, "*/*", saveFormat, onActivityResultListener);
	}

	static private void _showSystemOrFileManagerSaveAsDialog(final TEApplicationTab tab, String mimeType,
			final SaveFormat saveFormat, StaticRequestCallback onActivityResultListener)
	{
		TEEditorActivity editor = TEApplication.getEditor();

		// The suggested name is the source file's display name with its extension corrected by
		// saveFormat, or "untitled." plus the format's default extension when there is no source
		// file or no name could be read.
		final String srcFileDisplayName = tab.getSourceFile() == null ? null :
				DocumentHelper.getContentResolverUriDisplayName(TEApplication.getEditor(), tab.getSourceFile());

		final String srcFileNameFixed = srcFileDisplayName != null ? saveFormat.fixExtension(srcFileDisplayName) :
				"untitled." + saveFormat.getDefaultExtension();

		Intent saveFileIntent = new Intent();
		saveFileIntent.setAction(Intent.ACTION_CREATE_DOCUMENT); // open the system picker to choose where to create the file
		saveFileIntent.addCategory(Intent.CATEGORY_OPENABLE);
		saveFileIntent.setType(mimeType);
		saveFileIntent.putExtra(Intent.EXTRA_TITLE, srcFileNameFixed);
		// These flags ask for read, write and persistable grants on the Uri the picker returns.
		saveFileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		saveFileIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

		saveFileIntent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);

		// The callback goes to the editor's startActivityForResult overload; browseSaveLocation's
		// onComplete then receives the picked Uri.
		editor.startActivityForResult(saveFileIntent, onActivityResultListener);
	}

	/**
	 * Each call adds another LayerListView to layers_drawer, with wrapped width and the drawer's
	 * full height, and returns it for the caller to keep.
	 */
	public static LayerListView createLayersView(TEEditorActivity activity)
	{
		ViewGroup layersDrawer = (ViewGroup)activity.findViewById(R.id.layers_drawer);
		LayerListView layerList = new LayerListView(activity);
		layersDrawer.addView(layerList, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return layerList;
	}

	/**
	 * Holds the last quality the user dragged to in the save dialog. It is reset to the bar's
	 * maximum each time the dialog opens, and the radio listener restores it when JPG or WEBP is
	 * chosen.
	 */
	private static int saveDialogQualityValue;

	private static void browseSaveLocation(final TEApplicationTab tab, final Function<SaveFormat> getSaveFormat, final SeekBar formatQuality,
	                                        final CompletionListener onComplete)
	{
		if(tab == null) throw new Error("Invalid tab=" + tab);

		// The format is read now only to build the picker's suggested file name; the result
		// callback reads it again.
		final SaveFormat saveFormat = getSaveFormat.run();

		_showSystemOrFileManagerSaveAsDialog(tab, saveFormat, new StaticRequestCallback() {
			private static final long serialVersionUID = 4618932210982047194L;

			// Because these empty methods replace default serialization, a copy rebuilt from
			// serialized form has its captured tab, format function, seek bar and listener left
			// null; the tab == null check in onComplete handles that case.
			private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException { }

			private void writeObject(ObjectOutputStream stream) throws IOException { }

			@Override public void onComplete(BaseActivity activity, int requestCode, Intent data)
			{
				// A null intent or Uri means the picker returned nothing, so the save is reported
				// as not done.
				Uri dataUri = data == null ? null : data.getData();
				if(data == null || dataUri == null) {
					if(onComplete != null) onComplete.onComplete(false);
					return;
				}
				if(tab == null) {
					activity.showMessage("App was restarted by Android system. Operation was canceled.");
					if(onComplete != null) onComplete.onComplete(false);

					// we have no tab to save nor file nor format nor quality
					return;
				}

				// The picked Uri's display name is looked up only when the tab already has a
				// source file. If getFromFilePath maps that name to a format, the file's extension
				// decides the format, so picking "scan.jpg" can save JPG even with PNG selected.
				// Otherwise the dialog's choice is used.
				String fileName = tab.getSourceFile() == null ? null : DocumentHelper.getContentResolverUriDisplayName(activity, dataUri);
				SaveFormat saveFmt = fileName == null ? null : SaveFormat.getFromFilePath(fileName);
				if(saveFmt == null)
					saveFmt = getSaveFormat.run();
				// Quality is read from the seek bar at result time, not at the moment the picker
				// was opened.
				tab.saveAsync(saveFmt, formatQuality.getProgress(), dataUri, onComplete);
			} });
	}

	/**
	 * Show a dialog with a checkbox, in which you choose if you want to see all the possible save formats and the JPG/WEBP quality bar<br/>
	 * Save formats: PNG, JPG, WEBP, IEF, LIM<br/>
	 * Buttons: Gallery (saves to gallery), "Choose location" (opens the system picker to choose a location)
	 */
	public static void showSaveDialog(final TEApplicationTab tab, final CompletionListener onComplete)
	{
		final TEEditorActivity editor = TEApplication.getEditor();
		TEA.sendSaveDialogEvent("save");
		MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(editor);
		builder.setTitle("Save");
		LayoutInflater inflater = editor.getLayoutInflater();
		final View dg_view = inflater.inflate(R.layout.dialog_save, null);
		// When this box is unchecked, the format radios are ignored and getSaveFormat returns
		// SaveFormat.DEFAULT.
		CheckBox showQualityOptions = (CheckBox)dg_view.findViewById(R.id.show_quality_options);

		final RadioButton formatPng = (RadioButton)dg_view.findViewById(R.id.format_png);
		final RadioButton formatJpg = (RadioButton)dg_view.findViewById(R.id.format_jpg);
		final RadioButton formatWebp = (RadioButton)dg_view.findViewById(R.id.format_webp);
		final RadioButton formatIef = (RadioButton)dg_view.findViewById(R.id.format_ief);
		final RadioButton formatLim = (RadioButton)dg_view.findViewById(R.id.format_lim);
		final SeekBar formatQuality = (SeekBar)dg_view.findViewById(R.id.format_quality_bar);

		dg_view.findViewById(R.id.iefButton).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				String msg = "The IEF (Image Editor Format) format is a zip file containing:\n"
						+ "• thumb.png (export of all layers merged)\n"
						+ "• document.iet (layers info in serialized Java objects, can be read only by our app)\n"
						+ "• *.png for each image layer\n"
						+ "\nThe file saved on this device can only be transferred and opened on devices with similar hardware architecture.\n"
						+ "\nFor instance, the Pixel phone has different architecture (little-endian byte order) than most devices (big-endian byte order), " +
							"and files saved on it can only be opened on other Pixel phones " +
							"(also it can not open files saved on other devices with different architecture)."
						+ "\n\nIn case you can not open the IEF file, you can rename it to *.zip and extract its contents to a folder. " +
							"Use the thumb.png and the texture layers *.png images to reconstruct your project in our " +
							(editor.getString(R.string.t_app_title)) + " app or other photo editor.";
				DialogInfo.show(editor, "Warning", msg, null);
			} });
		dg_view.findViewById(R.id.limButton).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				String msg = "The LIM (Layered Image) format is a zip file containing:\n"
						+ "• thumb.png (export of all layers merged)\n"
						+ "• document.json (layers info in JSON plain text format)\n"
						+ "• *.png for each image layer\n"
						+ "\nThe file saved on this device can be transferred and opened on devices with any hardware architecture.\n"
						+ "\nIn case you can not open the LIM file, you can rename it to *.zip and extract its contents to a folder. " +
							"Use the thumb.png, the texture layers *.png images and document.json to reconstruct your project in our " +
							(editor.getString(R.string.t_app_title)) + " app or other photo editor.";
				DialogInfo.show(editor, "Recommended format", msg, null);
			} });

		final LinearLayout qualityOptions = (LinearLayout)dg_view.findViewById(R.id.quality_options);
		final TextView formatQualityText = (TextView)dg_view.findViewById(R.id.format_quality_text);
		showQualityOptions.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				qualityOptions.setVisibility(isChecked ? View.VISIBLE : View.GONE);
			}
		});
		// The listener fires only on changes, so the options' first visibility is set here from
		// the box's inflated state.
		qualityOptions.setVisibility(showQualityOptions.isChecked() ? View.VISIBLE : View.GONE);

		CompoundButton.OnCheckedChangeListener qualityChangeListener = new CompoundButton.OnCheckedChangeListener()
		{
			@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// All five radios share this listener; it reads only the current checked state, so
				// running for both the button being unchecked and the one being checked gives the
				// same result. Example: drag to 70 under JPG and switch to PNG, and the bar shows
				// the maximum while the field keeps 70; switching to WEBP restores 70.
				boolean needsQuality = formatJpg.isChecked() || formatWebp.isChecked();
				formatQuality.setEnabled(needsQuality);
				formatQuality.setProgress(!needsQuality ? formatQuality.getMax() : WidgetHelper.saveDialogQualityValue);
			}
		};
		formatPng.setOnCheckedChangeListener(qualityChangeListener);
		formatJpg.setOnCheckedChangeListener(qualityChangeListener);
		formatWebp.setOnCheckedChangeListener(qualityChangeListener);
		formatIef.setOnCheckedChangeListener(qualityChangeListener);
		formatLim.setOnCheckedChangeListener(qualityChangeListener);
		// At first the bar is disabled only when PNG is checked; the shared listener updates it on
		// later changes.
		formatQuality.setEnabled(!formatPng.isChecked());

		formatQuality.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override public void onStopTrackingTouch(SeekBar seekBar) { }
			@Override public void onStartTrackingTouch(SeekBar seekBar) { }
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// Only drags update the remembered value, so the radio listener's own setProgress
				// calls change just the label and never overwrite it.
				if(fromUser) WidgetHelper.saveDialogQualityValue = progress;
				formatQualityText.setText(progress + "%");
			}
		});
		// Each opening starts at full quality, so a value left over from an earlier dialog is not
		// reused.
		saveDialogQualityValue = formatQuality.getMax();
		formatQualityText.setText(saveDialogQualityValue + "%");

		// WEBP is hidden when SaveFormat reports it as unsupported.
		formatWebp.setVisibility(!SaveFormat.WEBP.isSupported() ? View.GONE : View.VISIBLE);

		final Function<SaveFormat> getSaveFormat;
		// Read each time a button is pressed, so it reflects the radios at that moment; the checks
		// run in order JPG, WEBP, IEF, LIM, and anything else means PNG.
		getSaveFormat = new Function<SaveFormat>()
		{
			@Override public SaveFormat run()
			{
				if(showQualityOptions.isChecked()) {
					if(formatJpg.isChecked()) return SaveFormat.JPG;
					if(formatWebp.isChecked()) return SaveFormat.WEBP;
					if(formatIef.isChecked()) return SaveFormat.IEF;
					if(formatLim.isChecked()) return SaveFormat.LIM;
					return SaveFormat.PNG;
				}
				else
					return SaveFormat.DEFAULT;
			}
		};

		builder.setView(dg_view);
		builder.setCancelable(true);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override public void onCancel(DialogInterface dialog) {
				if(onComplete != null) onComplete.onComplete(false);
			} });
		builder.setNeutralButton("Choose location", new DialogInterface.OnClickListener()
		{
			@Override public void onClick(DialogInterface dialog, int which)
			{
				TEA.sendSaveDialogEvent("file-manager");
				// The picker save uses the same format function, seek bar and listener as the
				// gallery save.
				browseSaveLocation(tab, getSaveFormat, formatQuality, onComplete);
			}
		});

		builder.setPositiveButton(R.string.t_Gallery, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				TEA.sendSaveDialogEvent("to gallery");
				// A null target Uri makes saveAsync write to the gallery, the Gallery choice
				// described above.
				tab.saveAsync(getSaveFormat.run(), formatQuality.getProgress(), null, new CompletionListener()
				{
					@Override protected void onFailure(Throwable error)
					{
						// A gallery file-create failure offers the picker with the same settings
						// instead of reporting; any other error is passed on with the error
						// attached.
						if(error instanceof SaveLocationHelper.FileCreateFailedError) {
							DialogConfirm.showActionAndCancel(editor, "Cannot create this type of file in Gallery.\n\nSave somewhere else?",
									"Choose location", new Runnable()
							{
								@Override public void run()
								{
									browseSaveLocation(tab, getSaveFormat, formatQuality, onComplete);
								} });
						}
						else if(onComplete != null)
							onComplete.onComplete(false, error);
					}

					@Override protected void onSuccess()
					{
						if(onComplete != null) onComplete.onComplete(true);
					}
				});
			} });
		builder.create().show();
	}
}
