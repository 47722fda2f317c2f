package com.zalvotec.ImageEditor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import com.zalvotec.ImageEditor.commands.Command;
import com.zalvotec.ImageEditor.commands.StickersCommand;
import com.zalvotec.ImageEditor.tool.FramesTool;
import com.zalvotec.ImageEditor.tool.MoveTool;
import com.zalvotec.ImageEditor.tool.StickersTool;
import com.zalvotec.appchooser.App;
import com.zalvotec.appchooser.AppChooser;
import com.zalvotec.classes.java.awt.image.BufferedImage;
import com.zalvotec.debug.D;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ImageEditor_Activity extends Activity {
    
    private View main_options, zoom_options, actions_options, move_options, stickers_options;
    private LinearLayout layers_list;
    private RelativeLayout body;
    CheckButton undo_history;
    View curr_action_btn;
    
    /**
     * list of currently opened IE
     */
    private ArrayList<IEView> ies;
    private IEView ie;
    private LinearLayout files_list;
    private HorizontalScrollView layers;
    private HorizontalScrollView effects_list_cat;
    private LinearLayout effects_holder_cat;
    private String[] frames;
    private LinearLayout frames_holder;
    private boolean filters_initilised;
    private boolean frames_initilised;
    
    private boolean stickers_initilised;
    
    private int currColor;
    
    public boolean staticView;
    
    public boolean autorun_set_wallpaper;
    
    private EditText zoom_edit;
    private SeekBar zoom_seek;

    private String[] frames_names;

    private int selected_frame;
    
    private String[] stickers;
    private LinearLayout stickers_holder;

    private String[] stickers_names;

    private int selected_sticker;
    
    List<App> apps;

    private StickersTool stickersT;
    private FramesTool framesT;
    
    /**
     * Adds new IEView
     * @return the new IEView object
     */
    private IEView addIE(final String name, String filePath) {
        
        final IEView iev = new IEView(getApplicationContext(), null, filePath, this);
        
        // Only a non-empty path counts as already saved. A new, unnamed image stays unsaved.
        if (filePath != null && filePath.length() > 0) {
            iev.saved = true;
        }
        
        body.addView(iev);
        
        // The id is taken before the add, so ids are 0-based in creation order.
        iev.ie.id = ies.size();
        iev.ie.name = name;
        ies.add(iev);

        final Button btn = new CheckButton(getApplicationContext());
        D.w("btn=" + btn);

        // The newest file's button goes first. For example, the third file has id 2, ies.size() is
        // then 3, so its index is 3 - 2 - 1 = 0.
        int btns_index = ies.size() - iev.ie.id - 1;
        files_list.addView(btn, btns_index);
        btn.setText(iev.ie.name);
        btn.setTag(iev);
        setBtnProps(btn);


        btn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                selectIE((IEView) v.getTag());
            }
        });

        iev.ie.setEvents(new IEViewEvents(btn) {
            
            @Override
            public void onZoom(float newZoom) {
                
                // Zoom widgets are synced only while the zoom panel is shown and the seek bar
                // isn't being dragged, so a programmatic update can't fight the user's drag.
                if (zoom_options.getVisibility() == View.VISIBLE && !zoom_seek.isPressed()) {
                    
                    int n = Math.round(zoomToEdit(newZoom));
                    zoom_edit.setText(String.valueOf(n));
                    // The seek bar is offset by one from the edit value. An edit value of 100 maps
                    // to progress 99.
                    zoom_seek.setProgress(n - 1);
                }

                updateTitle();
            }
            
            @Override
            public void onColorChange(int newColor) {
                D.i("(newColor=" + newColor + ")");
                currColor = newColor;
                D.w("currColor=" + currColor);
                D.w("Color.TRANSPARENT=" + Color.TRANSPARENT);
                // Transparent gets a word instead of a hex value. Other colors print as ARGB hex,
                // e.g. opaque red becomes #FFFF0000. Locale.US keeps the letter casing independent
                // of the device locale.
                if (currColor == Color.TRANSPARENT) {
                    msg(t(R.string.Color_changed_to) + " " + t(R.string.transparent));
                } else {
                    msg(t(R.string.Color_changed_to) + " #"
                        + Integer.toHexString(currColor).toUpperCase(Locale.US));
                }
                
            }
            
            @Override
            public void onAddLayer(final Layer layer) {
                
                if (layer == null || ie == null || ie.ie == null) return;
                
                final Button btn = new CheckButton(getApplicationContext());

                // Layer buttons are listed top layer first. With 3 layers, order 2 goes to index 0
                // and order 0 to index 2.
                int btns_index = ie.ie.layers.size() - layer.order - 1;
                
                // A layer of a non-selected IE only keeps its button in event.tag. selectIE adds
                // it to the list when that IE is shown.
                if (layer.ie == ie.ie) {
                    layers_list.addView(btn, btns_index);
                }
                
                btn.setText(layer.name);
                // The tag holds the layer order as a string. It is parsed back in the click
                // handler and in check_swap.
                btn.setTag(String.valueOf(layer.order));
                setBtnProps(btn);

                btn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (!noNewActionAllowed()) {
                            int id = Integer.parseInt((String) v.getTag());
                            // Passing the inverse of the button's state makes a click toggle the
                            // layer's selection.
                            ie.selectLayer(id, !v.isSelected());
                        }
                    }
                });

                layer.event.tag = btn;

                registerForContextMenu(btn);
                
                layer.event.onBitmapChanged();
                
                if (autorun_set_wallpaper) {
                    // The flag is cleared before the call, so the wallpaper is set only once, on
                    // the first layer added.
                    autorun_set_wallpaper = false;
                    ie.setAsWallpaper();
                }
            }
            
            @Override
            public void onDeleteLayer(Layer layer) {
                
                if (layers_list != null && layer != null && layer.event != null) {
                    layers_list.removeView((Button) layer.event.tag);
                }
                
                updateLayerOrder();
            }
            
            @Override
            public void onSwapLayer(Layer layer) {
                D.i("onSwapLayer(" + layer.order + ")");
                updateLayerOrder();
            }
            
            @Override
            void onAddAction(final Command action) {
                // History rows are appended live only while the actions panel is open and
                // curr_action is 0.
                if (actions_options.getVisibility() == View.VISIBLE && curr_action == 0) {
                    add_action(action, false);
                }
            }
            
            @Override
            void onLayerBitmapChanged(Layer layer) {
                if (main_options.getVisibility() == View.GONE) { // we're in a tool
                    // While a tool is active, thumbnail redraws are deferred. Each layer is queued
                    // at most once, and redrawLayerThumbs flushes the queue.
                    if (redrawnLayers.indexOf(layer) == -1) {
                        redrawnLayers.add(layer);
                    }
                } else {
                    redrawLayerThumb(layer);
                }
            }
            
            @Override
            void onLayerFocusChanged(final Layer layer) {
                
                try {
                    if (layer != null && layer.event != null && layer.event.tag != null) {
                        ((Button) layer.event.tag).setSelected(layer.selected);
                    }
                    
                    if (move_options.getVisibility() == View.VISIBLE && layer.selected) {
                        backupLayerState();
                    }
                } catch (Throwable e) {
                    handle_process_error(e);
                }

            }
            
            @Override
            void onUndo() {
                // The history list is rebuilt only if the undo-history panel is the one currently
                // shown.
                if (actions_options.getVisibility() == View.VISIBLE && curr_action_btn == undo_history) {
                    refresh_history_commands();
                }
            }
            
            @Override
            void onInfoChanged() {
                updateTitle();
            }

            
        });

        registerForContextMenu(btn);

        selectIE(iev);
        
        return iev;
    }
    
    protected void updateLayerOrder() {
        
        // A recycled IE has no usable layers, so the order is left as is.
        if (ie == null || ie.recycled) return;
        
        for (Layer l:ie.ie.layers) {
            
            if (l.deleted) continue;
            
            if (l == null || l.event == null) continue;
            
            Button btn = (Button) l.event.tag;
            
            // The button is removed and reinserted at the position its current order implies.
            layers_list.removeView(btn);
            
            btn.setTag(String.valueOf(l.order));
            
            int index = ie.ie.layers.size() - l.order - 1;
            
            // Deleted layers have no button in the list, so the computed index can exceed the
            // child count. It is clamped to keep addView in range. When the list is empty,
            // maxIndex is -1, which addView treats as append.
            int maxIndex = layers_list.getChildCount() - 1;
            
            if (index > maxIndex) {
                index = maxIndex;
            }
            
            layers_list.addView(btn, index);
        }
        
        check_swap();
    }
    
    /**
     * This is a diagnostic only. It reports buttons whose stored order is past the layer count but
     * changes nothing. A non-numeric tag would make parseInt throw.
     */
    protected void check_swap() {
        
        for (int i=0; i < layers_list.getChildCount(); i++) {
            
            final View el = layers_list.getChildAt(i);
            
            int id = Integer.parseInt(String.valueOf(el.getTag()));
            
            if (id >= ie.ie.layers.size()) {
                msg("ERROR: layer button swap order exceeds layers count");
            }
            
        }
        
        
    }

    public void assignBackKey(View.OnClickListener v) {
        
        // Only one back shortcut is held at a time. A later call replaces the earlier one.
        back_shortcut_for_btn = v;
        
    }

    int curr_action;

    /**
     * tells which tool button's onclick should act as back key
     */
    View.OnClickListener back_shortcut_for_btn;
    
    /**
     * Layers that were redrawn during an Action and wait thumb update.
     */
    ArrayList<Layer> redrawnLayers;

    /**
     * redraws specified layer thumbnails (if any)
     */
    public void redrawLayerThumbs() {
        
        for (Layer layer:redrawnLayers) {
            redrawLayerThumb(layer);
        }
        
        // The queue is emptied after the flush, so every deferred layer is redrawn once.
        redrawnLayers.clear();
    }
    
    /**
     * redraws specified layer thumbnail
     */
    public void redrawLayerThumb(final Layer layer) {
        
        if (layer.event == null || layer.event.tag == null) return;
        
        BufferedImage src = layer.getBitmap();
        
        if (src == null) return;
        
        // Thumbnails are fitted into 44x24 dp with the aspect ratio kept.
        int thbW = (int) dpToPx(44); // layer thumbnail width
        int thbH = (int) dpToPx(24); // layer thumbnail height
        
        Point nsize = thumbScale(src.getWidth(), src.getHeight(), thbW, thbH);
        D.w("nsize.x=" + nsize.x);
        D.w("nsize.y=" + nsize.y);

        // A recycled buffer can't be scaled, so the old thumbnail is left in place.
        if (src.getBuffer().recycled) {
            return;
        }
        try {
            BufferedImage dst = src.scale(nsize.x, nsize.y);
            Bitmap bmp = dst.getBitmap();
            
            dst.recycle();
            
            // a new BitmapDrawable per layer, so buttons don't share one drawable
            Drawable d = new BitmapDrawable(getResources(), bmp);
            
            ((Button) layer.event.tag).setCompoundDrawablesWithIntrinsicBounds(null, d, null, null);
            
        } catch (Throwable e) {
            handle_process_error(e);
        }
    }
    
    public void selectIE(IEView newIE) {
        
        D.i("(" + newIE + ")");
        
        if (newIE == null) {
            msg("Error: null ie can not be selected");
            return;
        }
        
        // Visibility and layer buttons are rebuilt only when the selected IE actually changes.
        if (ie == null || ie != newIE) {
            
            ie = newIE;
            
            for (IEView iev:ies) {
                iev.setSelected(iev == ie);
                // Only the selected IE stays laid out. All others are GONE.
                iev.setVisibility(iev == ie ? View.VISIBLE : View.GONE);
                
                if (iev.ie.event.tag != null)
                    ((Button) iev.ie.event.tag).setSelected(iev == ie);
                
            }
            
            layers_list.removeAllViews();
            
            // Walking from the highest index down puts the top layer first, the same order addIE's
            // index formula produces.
            for (int i=ie.ie.layers.size() - 1; i >= 0; --i) {
                
                IEThread iet = ie.ie;
                
                Layer layer = iet.layers.get(i);
                
                LayerEvents le = layer.event;
                
                if (le != null && le.tag != null) {
                    View btn = (View) ((View) le.tag);
                    layers_list.addView(btn);
                    setBtnProps((Button) btn);
                }
            }
            
        } else if (ie != null && ie.ie.event.tag != null) {
            // the current IE's button must stay selected
            ((Button) ie.ie.event.tag).setSelected(true);
        }
        
        // A refresh runs even when the same IE is selected again.
        ie.refresh(false);
        ie.invalidate();

        
        
    }

    
    /**
     * Both sides are scaled by the smaller ratio and truncated. For example, 1000x500 into 88x48
     * uses p = min(0.088, 0.096) = 0.088, giving 88x44.
     */
    public Point thumbScale(int w, int h, int tw, int th) {
        
        D.i ("thumbScale(w=" + w + ",h=" + h + ",tw=" + tw + ",th=" + th + ")");
        
        float p = Math.min((float) tw / w, (float) th / h);
        
        return new Point((int) (w * p), (int) (h * p));
    }
    
    public View findViewByName(String name) {

        // getIdentifier returns 0 when no view id of that name exists.
        int id = getResources().getIdentifier(name, "id",
            getApplicationContext().getPackageName());

        return findViewById(id);
    }
    
    
    private void init_frames() {

        D.i("()");

        frames_initilised = true;

        int i = -1;

        // frames and frames_names are parallel arrays. The button tag is the index into both.
        for (final String frame : frames) {

            D.w("frame=" + frame);

            i++;

            Button btn = new CheckButton(getApplicationContext());
            D.w("btn=" + btn);
            frames_holder.addView(btn);
            btn.setText(frames_names[i]);
            btn.setTag(String.valueOf(i));

            D.w("resDrw(frameR(frame))=" + resDrw(bigFrameR(frame)));

            btn.setCompoundDrawablesWithIntrinsicBounds(null,
                resizedDrawable(resDrw(bigFrameR(frame)), (int) dpToPx(dpToPx(80)), (int) dpToPx(dpToPx(80))),
                null, null);
            btn.setTextSize(9.0f);

            btn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    int id = Integer.parseInt((String) v.getTag());
                    select_frame(id);
                    v.setSelected(true);
                }
            });
        }

        Button btn = new Button(getApplicationContext());
        D.w("btn=" + btn);
        frames_holder.addView(btn);
        setThumbBtnProps(btn);
        // The "Collections" entry is appended last. It isn't a frame, so its tag is never parsed.
        btn.setText("Collections");
        btn.setTag("0");

        Drawable d = resDrw(R.drawable.frames_collections_128);
        btn.setCompoundDrawablesWithIntrinsicBounds(null, d, null, null);

        btn.setTextSize(9.0f);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The list is torn down and the flag cleared, so the next visit rebuilds it.
                // Request code 5 marks a frame pick. Stickers use 4.
                frames_holder.removeAllViews();
                frames_initilised = false;
                show_main_toolbars();
                ie.changeTool(new MoveTool()); // reset frames effects
                
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction("imageeditor.intent.action.GET_FRAME");
                
                AppChooser.startActivity(ImageEditor_Activity.this, apps, intent, 5, false, false);
            }
        });

    }

    private void deselectAllFrames() {

        for (int i = 0; i < frames_holder.getChildCount(); i++) {
            View child = frames_holder.getChildAt(i);
            child.setSelected(false);
        }
    }
    
    private void select_frame(int id) {
        D.i("()");
        
        // Clicks are ignored while another action is running or before the list is built.
        if (noNewActionAllowed() || !frames_initilised) return;

        // All buttons are cleared here. The click handler marks the clicked one selected after
        // this returns.
        deselectAllFrames();

        staticView = true;
        selected_frame = id;
        D.w("selected_frame=" + selected_frame);
        
        ie.ie.selectLayer(-1, false, false);
        
        try {
            ie.ie.zoomToFit(true, false);
        } catch (Throwable e) {
            handle_process_error(e);
        }
        
        ie.ie.refreshBeforeLastAction = true;
        
        applyFrame();
    }
    
    private void applyFrame() {
        
        if (!frames_initilised) return;
        
        // fastFilter stays on while previewing. Committing a sticker turns it off.
        ie.ie.fastFilter = true;
        
        framesT.setValues(ie, frames[selected_frame]);
    }

    /**
     * shrinks an imagedrawable to fit dstW x dstH
     */
    private Drawable resizedDrawable(Drawable image, int dstW, int dstH) {

        D.i("(image, " + dstW + ", " + dstH + ")");

        if (image == null) {
            msg("Error: thumbnail source is null!");
            return null;
        }

        // The source must be a BitmapDrawable, or the cast throws.
        Bitmap bmpOrig = ((BitmapDrawable) image).getBitmap();

        int srcW = bmpOrig.getWidth();
        int srcH = bmpOrig.getHeight();

        float p = fitZoom(srcW, srcH, dstW, dstH);

        Bitmap bmpScaled = Bitmap.createBitmap(dstW, dstH, Bitmap.Config.ARGB_8888);

        Canvas c = new Canvas(bmpScaled);

        Matrix trans = new Matrix();
        trans.setScale(p, p);
        // The scaled image is centered with transparent borders. For example, 200x100 into 80x80
        // gives p = 0.4, a 80x40 image, offset 20 px down.
        trans.postTranslate((dstW - srcW * p) / 2, (dstH - srcH * p) / 2);

        c.drawBitmap(bmpOrig, trans, new Paint());

        // The source bitmap is recycled, so the drawable passed in can't be drawn afterward.
        bmpOrig.recycle();

        return new BitmapDrawable(bmpScaled);
    }

    public float fitZoom(int srcW, int srcH, int dstW, int dstH) {
        return Math.min((float) dstW / srcW, (float) dstH / srcH);
    }


    private void init_stickers() {

        D.i("()");

        stickers_initilised = true;

        int i = -1;

        for (final String sticker : stickers) {

            D.w("sticker=" + sticker);

            i++;

            Button btn = new Button(getApplicationContext());
            D.w("btn=" + btn);
            stickers_holder.addView(btn);
            setThumbBtnProps(btn);
            btn.setText(stickers_names[i]);
            btn.setTag(String.valueOf(i));

            D.w("resDrw(frameR(frame))=" + resDrw(stickerR(sticker)));

            Drawable d = resizedDrawable(resDrw(stickerR(sticker)), (int) dpToPx(dpToPx(80)), (int) dpToPx(dpToPx(80)));
            
            btn.setCompoundDrawablesWithIntrinsicBounds(null, d, null, null);
            btn.setTextSize(9.0f);

            btn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    int id = Integer.parseInt((String) v.getTag());
                    select_sticker(id);
                }
            });
        }

        Button btn = new Button(getApplicationContext());
        D.w("btn=" + btn);
        stickers_holder.addView(btn);
        setThumbBtnProps(btn);
        btn.setText("Collections");
        btn.setTag("0");
        Drawable d = getResources().getDrawable(R.drawable.stickers_collections_128);
        btn.setCompoundDrawablesWithIntrinsicBounds(null, d, null, null);
        btn.setTextSize(9.0f);

        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                stickers_holder.removeAllViews();
                stickers_initilised = false;
                show_main_toolbars();
                ie.changeTool(new MoveTool()); // reset stickers effects
                
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction("imageeditor.intent.action.GET_BITMAP");
                
                AppChooser.startActivity(ImageEditor_Activity.this, apps, intent, 4, false, false);
            }
        });
    }
    
    private void select_sticker(int id) {
        D.i("()");
        
        if (!stickers_initilised) return;
        
        staticView = true;
        selected_sticker = id;
        D.w("selected_sticker=" + selected_sticker);
        
        try {
            ie.ie.zoomToFit(true, false);
        } catch (Throwable e) {
            handle_process_error(e);
        }
        
        ie.ie.refreshBeforeLastAction = true;
        
        // applySticker must run first. The no-arg select_sticker clears stickers_initilised, and
        // applySticker returns early once that flag is false.
        applySticker();
        select_sticker();
    }
    
    private void select_sticker() {

        // -1 means no sticker is chosen, so only an alert is shown.
        if (selected_sticker == -1) {
            msg(t(R.string.alert_select_desired_effect));
        } else {

            stickers_holder.removeAllViews();
            stickers_initilised = false;
            staticView = false;
            ie.ie.fastFilter = false;

            // The sticker is committed as an undoable command on the current layers, placed within
            // the visible canvas bounds.
            ie.ie.addCommand(new StickersCommand(ie, ie.getCurrLayers(), ie.isCanvasSelected(), "sticker",
                stickers[selected_sticker], ie.ie.getVisibleCanvasBounds()));

            ie.refresh(true, false);

            scrollToLayerTools();
            ie.changeTool(new MoveTool()); // reset apply effect
            
            show_main_toolbars();

            stickers_options.setVisibility(View.GONE);
        }

    }

    
    private void applySticker() {
        
        if (!stickers_initilised) return;
        
        ie.ie.fastFilter = true;
        
        stickersT.setValues(ie, stickers[selected_sticker]);
    }
    
    private void init_filters_cotagories() {

        D.i("()");

        // Category buttons are built only once per activity instance.
        if (filters_initilised) return;

        filters_initilised = true;

        int[] catNames = Filter.getCategories();

        for (int i = 0; i < catNames.length; i++) {

            final int id = i;
            
            CheckButton btn = new CheckButton(getApplicationContext());
            
            btn.setText(t(catNames[i]));
            // This tag is an Integer, not a String like the other lists, so the click handler
            // casts rather than parses.
            btn.setTag(id);
            btn.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    int id = (Integer) v.getTag();
                    select_filters_category(id);
                }
            });
            
            effects_holder_cat.addView(btn);
            setBtnProps(btn);
            
            registerForContextMenu(btn);
            
        }
    }
    
    private void init_filters() {
        
        D.i("()");
        
        int autoSelectId = 0;
        
        // The category strip is reset to its start, and the first category is opened by default.
        effects_list_cat.scrollTo(0, 0);
        
        select_filters_category(autoSelectId);
    }


}
