package com.zalvotec.BitmapEditor;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import com.solvelin.appsupport.activity.ContentBaseActivity;
import com.solvelin.appsupport.activity.TabbedBaseContentFragment;
import com.solvelin.appsupport.components.ListItem;
import com.solvelin.appsupport.components.TabsView;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.runnables.Runnable1;
import com.zalvotec.BitmapEditor.commands.AbstractCommand;
import com.zalvotec.BitmapEditor.commands.CropCommand;
import com.zalvotec.BitmapEditor.commands.DrawPathCommand;
import com.zalvotec.BitmapEditor.commands.ResizeCommand;
import com.zalvotec.BitmapEditor.dialogs.DialogCloseFragment;
import com.zalvotec.BitmapEditor.dialogs.DialogExitConfirmationFragment;
import com.zalvotec.BitmapEditor.dialogs.DialogExitFragment;
import com.zalvotec.BitmapEditor.exceptions.BEFragmentRecycledError;
import com.zalvotec.BitmapEditor.tool.AlignTool;
import com.zalvotec.BitmapEditor.tool.FillTool;
import com.zalvotec.BitmapEditor.tool.LayerPropertiesTool;
import com.zalvotec.BitmapEditor.tool.PencilTool;
import com.zalvotec.BitmapEditor.tool.Tool;
import com.zalvotec.BitmapEditor.tool.TransformTool;
import com.zalvotec.BitmapEditor.tool.ZoomTool;
import com.zalvotec.BitmapEditor.tool.select.CropTool;
import com.zalvotec.BitmapEditor.tool.select.ShapeTool;
import com.zalvotec.BitmapEditor.tool.select.TextTool;
import com.zalvotec.BitmapEditor.utils.BEAction;
import com.zalvotec.BitmapEditor.utils.LogBitmap;
import com.zalvotec.BitmapEditor.widgets.CategoryFSPagerAdapter;
import com.zalvotec.BitmapEditor.widgets.CategoryFragment;
import com.zalvotec.classes.java.awt.image.BufferedImage;
import com.zalvotec.debug.D;
import com.zalvotec.helpers.Str;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class BEFragment extends TabbedBaseContentFragment<BEDocument, BEApplication, BEActivity<BEFragment, BEDrawerFragment<ContentBaseActivity<?, ?, ?, ?>>, BEState>> implements SeekBar.OnSeekBarChangeListener
{

	// Variables
	protected TabsView< ? > actions;
	protected TabsView< ? > saved_actions;
	
	public TabsView<ListItem> layersView;


	public int selected_filter_id = -1;// -1 = no filter selected
	public int selected_filter_preset_id = -1;
	public int chosen_details_filter_id = -1;// -1 = no details chosen
    protected int filterCategoriesStartId;
	protected boolean new_transparent = false;
	protected int selected_filter_cat = 0;
    protected EditText new_width, new_height;
	protected PencilTool toolPencil;
	protected FillTool toolFill;
	public TextTool toolText;
	protected ShapeTool toolShape;
	protected ZoomTool toolZoom;
	protected TransformTool toolTransform;
	protected AlignTool toolAlign;
	protected CropTool toolCrop;
	protected LayerPropertiesTool toolLayerProperties;

	protected SQLoh db = null;
	protected Cursor row = null;

	// Saved actions
	int curr_action = 0;// 0 = none selected
	View undo_history = null;
	View curr_action_btn = null;
	CategoryFSPagerAdapter categoryFSPagerAdapter;




    // --- new collage layer
    int clgW = 0;
    int clgH = 0;
    int clgWLMax = 0;
    int clgHLMax = 0;
    float clgImagesSize = 1.0F;
    BELayer clgLayer = null;

    protected void processNewCollageLayerResize() throws IOException {
        // clgLayer must be set before this runs; a null layer throws at the first log line.
        final BELayer layer = clgLayer;
        D.i("layer.name=" + layer.getName());
        D.i("layer.getW=" + layer.getWidth());
        D.i("layer.getH=" + layer.getHeight());
        int w = layer.getWidth();
        int h = layer.getHeight();
        // Only an unscaled layer that fits the clgW x clgH area skips resizing. Any other layer is
        // cropped, resized or bordered first, and then handed on.
        if (clgImagesSize == 1.0F && w <= clgW && h <= clgH)
            processNewCollageLayer();
        else {
            ArrayList<AbstractCommand> cmds = new ArrayList<>();
            int max_w = clgWLMax;
            int max_h = clgHLMax;
            // A 9-patch keeps a 1 px marker border on every side, so the room left for content is
            // 2 px smaller in each direction.
            if (layer.is9patch) {
                max_w -= 2;
                max_h -= 2;
            }

            // Work on the content size only. For example, a 50x40 9-patch becomes 48x38 and is
            // cropped with Rect(1, 1, 49, 39).
            if (layer.is9patch) {
                w -= 2;
                h -= 2;
                D.i("w=" + w);
                D.i("h=" + h);

                // strip the 9-patch border
                getCurTab().layersHistory.executeNewCommand(new CropCommand(getCurTab(), new Rect(1, 1, w + 1, h + 1), false));
            }

            // Scale the content. For example, 48x38 at 0.5 becomes 24x19.
            if (clgImagesSize != 1.0F) {
                w = Math.round(w * clgImagesSize);
                h = Math.round(h * clgImagesSize);
                D.i("w=" + w);
                D.i("h=" + h);
            }

            // Shrink to the limits, keeping the aspect ratio. The int cast truncates toward zero.
            if (w > max_w || h > max_h) {
                float zoom = BEPainter.getZoomFit(w, h, max_w, max_h);
                w = (int) (w * zoom);
                h = (int) (h * zoom);
            }

            // Resize the layer to the content size computed above, without the 9-patch border.
            getCurTab().layersHistory.executeNewCommand(new ResizeCommand(getCurTab(), new Rect(0, 0, w, h), false));
            // Grow back by 2 px. A crop starting at -1 adds a 1 px empty margin on each side. For
            // example, 24x19 becomes 26x21 with Rect(-1, -1, 25, 20).
            if (layer.is9patch) {
                w += 2;
                h += 2;
                D.i("w=" + w);
                D.i("h=" + h);

                // add the 9-patch border back
                getCurTab().layersHistory.executeNewCommand(new CropCommand(getCurTab(), new Rect(-1, -1, w - 1, h - 1), false));

                BufferedImage bmp = layer.getBitmap();
                // By how the results are named, the first flag selects p over s, the second
                // selects top/bottom over left/right, and the third selects the right or bottom
                // end.
                int sl, sr, st, sb, pl, pr, pt, pb;
                sl = getPadInfo(bmp, false, false, false);
                sr = getPadInfo(bmp, false, false, true);
                st = getPadInfo(bmp, false, true, false);
                sb = getPadInfo(bmp, false, true, true);

                pl = getPadInfo(bmp, true, false, false);
                pr = getPadInfo(bmp, true, false, true);
                pt = getPadInfo(bmp, true, true, false);
                pb = getPadInfo(bmp, true, true, true);

                D.i("sl=" + sl);
                D.i("sr=" + sr);
                D.i("st=" + st);
                D.i("sb=" + sb);

                D.i("pl=" + pl);
                D.i("pr=" + pr);
                D.i("pt=" + pt);
                D.i("pb=" + pb);

                // The insets are scaled by clgImagesSize only, not by the fit zoom from above.
                sl = Math.round(sl * clgImagesSize);
                sr = Math.round(sr * clgImagesSize);
                st = Math.round(st * clgImagesSize);
                sb = Math.round(sb * clgImagesSize);

                pl = Math.round(pl * clgImagesSize);
                pr = Math.round(pr * clgImagesSize);
                pt = Math.round(pt * clgImagesSize);
                pb = Math.round(pb * clgImagesSize);

                D.i("sl=" + sl);
                D.i("sr=" + sr);
                D.i("st=" + st);
                D.i("sb=" + sb);

                D.i("pl=" + pl);
                D.i("pr=" + pr);
                D.i("pt=" + pt);
                D.i("pb=" + pb);

                ArrayList<PathProp> drawCmds = new ArrayList<>();
                SerializablePath path = new SerializablePath();
                // Redraw the markers. Stretch lines go along row 0 and column 0, and padding lines
                // go along row h-1 and column w-1. Each line runs from inset+1 to size-1-inset.
                // For example, with w=26, sl=2 and sr=3, the line covers 3..22.
                drawLine(path, sl + 1, w - 1 - sr, 0, false);
                drawLine(path, st + 1, h - 1 - sb, 0, true);
                drawLine(path, pl + 1, w - 1 - pr, h - 1, false);
                drawLine(path, pt + 1, h - 1 - pb, w - 1, true);
                // The markers are drawn 1 px wide in opaque black.
                drawCmds.add(new PathProp(path, 1.0F, 0xFF000000, false, false));

                getCurTab().layersHistory.executeNewCommand(new DrawPathCommand(getCurTab(), drawCmds));
            }

            // cmds is always empty here, because every command above already ran through
            // layersHistory. runActions only triggers processNewCollageLayer through the callback.
            getCurTab().runActions(cmds, new BEAction()
            {

                @Override
                public void run(Object[] param)
                {
                    processNewCollageLayer();
                }
            });
        }
    }

	public int pxFromDp(final float dp) {
		// Throws once the fragment is exiting or detached, so no conversion uses a missing
		// activity.
		if((exiting) || (activity == null))
			throw new BEFragmentRecycledError();
		return AH.pxFromDp(activity, dp);
	}

	protected void quickSave() {
        // With no path, save() generates a filename. An overwritable path saves at once. An
        // unwritable file gets the read-only dialog, and any other case asks for confirmation.
        if (getCurTab().filepath == null)
            save();
        else if (getCurTab().canOverwrite)
			save();
            else if (! (new File(getCurTab().filepath)).canWrite())
                showReadOnlyQuickSaveDialog();
            else
                showQuickSaveDialog();
	}

	/**
	 * Returns null for an empty string or the literal "null". Entries that fail to parse are
	 * reported and skipped, so "3,x,5" gives [3, 5].
	 */
	protected List<Integer> readLayers(final String layers) {
		List<Integer> layers_list = null;
		if (!Str.isEmpty(layers) && !layers.equals("null")) {
			layers_list = new ArrayList<Integer>();
			String[] layers2 = layers.split(",");
			for (final String layerId2 : layers2) {
				try {
					layers_list.add(Integer.parseInt(layerId2));
				} catch (Throwable e) {
					handleProcessError(e);
				}
			}
		}
		return layers_list;
	}



	public void recreateLayerThumbsList() {
		// Does nothing when there is no tab or its document is recycled.
		if (hasCurTab() && !getCurTab().recycled) {
			layersView.removeAllTabs();
			for (BELayer layer : getCurTab().getLayers())
				appendLayerThumb(layer);
		}
	}

	protected void refreshEffectsList() {
		D.w();
		clearEffectsPager();
		final int categoryId = selected_filter_cat;
		D.w("categoryId=" + categoryId);
		if(categoryId > -1) {
			final CategoryFragment cf = getCategoryFragment(categoryId);
			D.w("cf.initialised=" + cf.initialised);
			// Categories whose fragment is not initialised are left cleared and are not populated
			// here.
			if(cf.initialised)
				populateCategory(categoryId, false);
		}
	}

	public void refreshHistoryCommands() {
		actions.removeAllTabs();
		AbstractCommand[] cmds = getCurTab().layersHistory.getAllRunCommands();
		for (int i = 0; i < cmds.length; i++) {
			addAction(cmds[i], false);
		}
	}

	@SuppressWarnings("deprecation")
	protected void refresh_action_commands(final int action_id) {
		actions.removeAllTabs();
		// The commands table layout is: column 0 is the id, 2 the command name, 4 the class name,
		// and property blobs start at column 5.
		row = db.query("SELECT * FROM " + SQLoh.Tbl.commands + " WHERE action_id=" + action_id + " ORDER BY id asc");
		row.moveToFirst();
		if (row.getCount() > 0) {
			do {
				final int id = Integer.parseInt(row.getString(0));
				final String cmdName = row.getString(2);
				final String className = row.getString(4);
				final byte[] data[] = new byte[17][];
				for (int i = 0; i < Math.min(17, row.getColumnCount()); i++) {
					try {
						// A failed read leaves this slot null, and the remaining properties are
						// still read.
						data[i] = row.getBlob(i + 5);// Offset = first 5 predefined columns
					} catch(Throwable e) {
						msg("Error reading property no. " + i +". " + e.getMessage());
						data[i] = null;
						handleProcessError(e);
					}
				}
				final AbstractCommand cmd = getCommandByName(cmdName, className, data);
				// Rows whose name and class give no command are skipped.
				if (cmd != null) {
					cmd.id = id;
					addAction(cmd, true);
				}
			} while (row.moveToNext());
		}
	}

	protected void refresh_commands()
	{
		// curr_action 0 means the undo history. Any other value is a saved action id.
		if (curr_action > 0)
			refresh_action_commands(curr_action);
		else
			refreshHistoryCommands();
	}

	protected void refresh_saved_actions()
	{
		saved_actions.removeAllTabs();
		ListItem btn = new ListItem(ct, t(R.string.Undo_history));
		// Tag 0 marks the undo history, matching curr_action 0. Saved actions are tagged with
		// their database id.
		btn.setTag(0);
		btn.setSelected(true);
		btn.setBackgroundResource(getThemeAttr(R.attr.selectableItemBackground));
		btn.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				select_action(v);
			}

		});
		saved_actions.addTab(btn);
		undo_history = btn;
		// The selected button is reset to the undo history. curr_action is left unchanged, so
		// refresh_commands below still shows whatever was selected.
		curr_action_btn = undo_history;

		row = db.query("SELECT id, name FROM actions ORDER BY name");
		row.moveToFirst();
		if (row.getCount() > 0) {
			do {
				final int id = Integer.parseInt(row.getString(0));
				final String name = row.getString(1);
				ListItem btn2 = new ListItem(ct, name);
				btn2.setTag(id);
				btn2.setFocusable(true);
				btn2.setBackgroundResource(getThemeAttr(R.attr.selectableItemBackground));
				btn2.setOnClickListener(new View.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						select_action(v);
					}

				});
				saved_actions.addTab(btn2);
				// Only saved actions get a context menu. The undo history entry does not.
				registerForContextMenu(btn2);
			} while (row.moveToNext());
		}
		refresh_commands();
	}

	@Override
	protected void registerForDrag(final View view) {
		// ClipData and startDrag need API 11, so on older versions the view gets no long-click
		// drag.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			view.setOnLongClickListener(new View.OnLongClickListener()
			{
				@Override
				@SuppressLint("NewApi")
				public boolean onLongClick(View v)
				{
					String[] mimeTypes =
					{
							"text/plain", "text/uri-list"
					};
					ClipData.Item item = new ClipData.Item("Drag & Drop");
					ClipData data = new ClipData(((BEActivity) activity).getLocalClassName(), mimeTypes, item);
					data.addItem(new ClipData.Item(Uri.parse("http://www.samsung.net/")));
					View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder();
					return v.startDrag(data, shadowBuilder, null, 0);
				}
			});
	}

	protected void removeActionbarTab(BEDocument doc)
    {
		tabsAdapter.notifyDataSetChanged();
	}

	protected boolean reopenEffectsActionMode() {
		boolean reopen = false;
		D.w("selected_filter_preset_id=" + selected_filter_preset_id);
		// When the effects bar is always visible, only a chosen details filter reopens the mode.
		// Otherwise, a selected filter with a selected preset reopens it as well.
		if (isEffectsBarAlwaysVisible())
			reopen = chosen_details_filter_id != -1;
		else
			reopen = (chosen_details_filter_id != -1) || (selected_filter_id != -1 && selected_filter_preset_id != -1);
		return reopen;
	}

	@SuppressWarnings("deprecation")
	protected void reset(final String action)
    {
		D.w("action=" + action);
		try
        {
			// A null action throws here and goes to handleProcessError. Unknown actions do
			// nothing.
			if (action.equals("new"))
            {
				DisplayMetrics dm = AH.getDefaultDisplayMetrics(activity);
                // A new image defaults to the display size, opaque.
                new_width.setText(String.valueOf(dm.widthPixels));
				new_height.setText(String.valueOf(dm.heightPixels));
				new_transparent = false;
			}
            else if (action.equals("zoom"))
            {
				toolZoom.reset(getCurTab());
			}
            else if (action.equals("layer_properties"))
				toolLayerProperties.reset(getCurTab());
			else if (action.equals("align"))
				toolAlign.reset(getCurTab());
			else if (action.equals("transform"))
				toolTransform.reset(getCurTab());
			else if (action.equals("crop"))
				toolCrop.reset(getCurTab());
			else if (action.equals("select"))
				toolCrop.reset(getCurTab());// the select action uses the crop tool
			else if (action.equals("pencil"))
				toolPencil.reset(getCurTab());
			else if (action.equals("fill"))
			{
				toolFill.fill_preserve = false;
				toolFill.reset(getCurTab());
			}
            else if (action.equals("text"))
            {
				// The text and shape tools may not be created yet, so they are checked for null.
				if (toolText != null)
					toolText.reset(this, getCurTab());
			}
            else if (action.equals("shape"))
            {
				if (toolShape != null)
					toolShape.reset(getCurTab());
			}
            else if (action.equals("effects"))
            {
				updateFilterInputs(true);
				applyEffects();
			}
		}
        catch (Throwable e)
        {
			handleProcessError(e);
		}
	}

	protected void resetFilters(int categoryId, boolean empty_categories)
    {
		// Reset filters
		D.w("categoryId=" + categoryId);
		if (empty_categories)
        {
			// The category id is offset by filterCategoriesStartId to index the cached pages. Ids
			// past the cache are ignored.
			categoryId+= this.filterCategoriesStartId;
			D.w("displayCatId=" + categoryId);
			if (categoryId < categoryFSPagerAdapter.cachedItems.size())
			{
				CategoryFragment cf = categoryFSPagerAdapter.cachedItems.get(categoryId);
				if((cf != null) && cf.initialised)
				{
					TabsView< ? > el = cf.effects_list;
					D.w("#el.removeAllTabs()");
					el.removeAllTabs();
					el.scrollTo(0, 0);
				}
			}
		}
	}

	/**
	 * Create a drawable with a given width and height, with the source drawable scaled to fit and centered in it
	 * 
	 * @param sourcedr
	 *            The source drawable which will be used to create the thumbnail
	 * @param w
	 *            The width of the generated thumbnail
	 * @param h
	 *            The height of the generated thumbnail
	 * @param sizeDr
	 *            An optional drawable, scaled by the screen density and drawn in the thumbnail's bottom right corner
	 * @return The resized drawable, or null if the source is null
	 */
	public Drawable resizedDrawable(final Drawable sourcedr, final int w, final int h, final Drawable sizeDr)
    {
		// The source and sizeDr must be BitmapDrawables, or the casts below throw
		// ClassCastException.
		if (sourcedr == null) {
			msg("Error: thumbnail source is null");
			return null;
		}
		LogBitmap bitmap = LogBitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = LogBitmap.createCanvas(bitmap);
		LogBitmap bitmapOrg_free = LogBitmap.wrap(((BitmapDrawable) sourcedr).getBitmap(), "Fdi");
		final int originalWidth = bitmapOrg_free.getWidth();
		final int originalHeight = bitmapOrg_free.getHeight();
		// The source is centred. For example, if fitZoom gives 0.32 for a 200x100 source in a
		// 64x64 thumbnail, it is drawn 64x32 at y offset 16.
		float newscale = fitZoom(originalWidth, originalHeight, w, h);
		final float x = (w - originalWidth * newscale) / 2f;
		final float y = (h - originalHeight * newscale) / 2f;
		Matrix matrix = new Matrix();
		matrix.setScale(newscale, newscale);
		matrix.postTranslate(x, y);
		canvas.drawBitmap(LogBitmap.getBitmap(bitmapOrg_free), matrix, Tool.EMPTY_PAINT);

		if (sizeDr != null) {
			LogBitmap sizeBitmap = LogBitmap.wrap(((BitmapDrawable) sizeDr).getBitmap(), "Fds");
			final int sizeWidth = sizeBitmap.getWidth();
			final int sizeHeight = sizeBitmap.getHeight();
			final float density = ((BEActivity) activity).getResources().getDisplayMetrics().density;
			matrix.reset();
			matrix.setScale(density, density);
			// The badge is drawn at bottom right, scaled by density. For example, a 12x12 badge at
			// density 2 covers 24x24, starting at (w-24, h-24).
			matrix.postTranslate(w - sizeWidth * density, h - sizeHeight * density);
			canvas.drawBitmap(LogBitmap.getBitmap(sizeBitmap), matrix, Tool.EMPTY_PAINT);
		}

		BitmapDrawable result = new BitmapDrawable(((BEActivity) activity).getResources(), LogBitmap.getBitmap(bitmap, "Fd"));
		return result;
	}

	public void restartActivity()
    {
		// exiting is set first so pxFromDp refuses to run during the restart.
		exiting = true;
		AH.restartActivity(activity);
	}

	void restartLayersActionModeIfLayerSelected()
    {
		if (hasCurTab() && (getCurTab().getSelectedLayer() != null))
        {
            startLayersActionMode();
        }
	}

	protected void safelyCloseActiveDoc()
    {
        // Dialog
        if (hasCurTab())
        {
            // An unsaved document asks first. Without a tab, closeActiveDoc is still called.
            if (! getCurTab().saved) {
                new DialogCloseFragment().show(((BEActivity) activity).getSupportFragmentManager(), null);
            } else
                closeActiveDoc();
        } else
            closeActiveDoc();
	}

    public void safelyExit()
    {
        if (allProjectsAreSaved())
        {
			// Running progress is interrupted before exit(), and only when every project is saved.
			// Otherwise the dialog decides.
			interruptCurrentProgress();
			exit();
		}
        else
        {
            new DialogExitFragment().show(((BEActivity) activity).getSupportFragmentManager(), null);
        }
    }

	public void safelyThemeRestartApp(final Runnable action_after)
    {
		if (allProjectsAreSaved()) {
			// action_after runs at once only when everything is saved. Otherwise it runs only if
			// the dialog's positive action is chosen.
			action_after.run();
		}
        else
        {
            new DialogExitConfirmationFragment().setPositiveAction(action_after)
                    .show(((BEActivity) activity).getSupportFragmentManager(), null);
        }
	}

	public void save() {
		// Quality -1, no progress and no callback. The format comes from the file extension.
		save(null, -1, false, null);
	}

	public void save(BEWorker.SaveFormat format, final int quality, final boolean showProgress, Runnable1<Boolean> onFinished)
    {
		if (!hasCurTab() || getCurTab().worker == null)
        {
            msg("Error: can not save file. No image opened.");
            return;
        }

		// A document without a path gets a generated name under BESettings.STORAGE_PATH, so
		// filepath is non-null below.
		if (getCurTab().filepath == null) {
			getCurTab().generateFilename(BESettings.STORAGE_PATH, null);
        }

        String filepath = getCurTab().filepath;
		updateTitle();
        final File f = new File(filepath);
		String fileName = f.getName();
		if (fileName.length() == 0)
        {
            msg(t(R.string.alert_invalid_file_path));
		}
        else if (!f.getParentFile().exists())// No folder
        {
            msg(t(R.string.alert_no_folder));
		}
        else
        {
            if (format == null)
            {
                String formatStr = BEWorker.SaveFormat.getExtension(filepath);
                // An unknown extension stops the save with a dialog. No extension falls back to
                // the default format.
                if (formatStr != null)
                {
                    format = BEWorker.SaveFormat.getByExtension(formatStr);
                    if (format == null)
                    {
                        dialog("Unsupported saving format: " + formatStr + "\n\n" +
                            "Supported formats are: png, jpg" + (BEWorker.SaveFormat.WEBP.isSupported() ? ", webp" : ""), "Unsuppported format");
                        return;
                    }
                } else
                    format = BEWorker.SaveFormat.DEFAULT;
            }
			// The written path may differ from the tab's filepath once the extension is fixed to
			// match the format.
			filepath = format.fixExtension(filepath);
			msg(t("Saving image to $1", filepath));
			getCurTab().save(filepath, format, quality, showProgress, onFinished);
		}
	}

}
