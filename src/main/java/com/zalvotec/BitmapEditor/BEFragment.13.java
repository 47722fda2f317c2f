package com.zalvotec.BitmapEditor;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import com.solvelin.appsupport.activity.ContentBaseActivity;
import com.solvelin.appsupport.activity.TabbedBaseContentFragment;
import com.solvelin.appsupport.components.TabsView;
import com.solvelin.appsupport.components.menu.ToolbarMenu;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.DH;
import com.solvelin.appsupport.helper.MH;
import com.zalvotec.BitmapEditor.commands.AlignCommand;
import com.zalvotec.BitmapEditor.tool.AlignTool;
import com.zalvotec.BitmapEditor.widgets.CategoryFragment;
import com.zalvotec.BitmapEditor.widgets.ThumbPreview;
import com.zalvotec.classes.java.awt.image.BufferedImage;
import com.zalvotec.debug.D;
import java.util.ArrayList;
import java.util.List;

/**
 * Abstract base fragment that fills the effect and tool lists, wires the numeric edit texts and
 * filter seek bars, and lays out collage layers row by row.
 */
public abstract class BEFragment extends TabbedBaseContentFragment<BEDocument, BEApplication, BEActivity<BEFragment, BEDrawerFragment<ContentBaseActivity<?, ?, ?, ?>>, BEState>> implements SeekBar.OnSeekBarChangeListener {
    public enum MenuType {
        MainMenu,
        LayerMenu,
        OptionsMenu,
    }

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
        Browser,
        Transform,
        Rotate,
        Resize,
    }

    public enum ToolAction {
        OpenOptions,
        CloseOptionsOk,
        CloseOptionsCancel,
        ResetOptions
    }

    protected AlignTool toolAlign;
    /**
     * Holds -1 while no filter is chosen for details; seek bar handlers stop on -1, so no other
     * value may mean "none".
     */
    public int chosen_details_filter_id = -1;
    protected int filterCategoriesStartId;
    public ArrayList<Filter> allFilters;
    public ViewPager effectsListPager;
    /**
     * Index into allFilters, not a tab position; -1 means nothing is selected.
     */
    public int selected_filter_id = -1;
    protected RelativeLayout toolbar_holder;
    /**
     * While true, focus changes on prepared edit texts are ignored.
     */
    boolean ignoreFocusChanges = false;

    public void populateCategoryFiltersButtons(int categoryId) {
        D.w("categoryId=" + categoryId);
        int tabId = 0;
        for(int filterId = 0; filterId < allFilters.size(); filterId++) {
            final Filter l_f = allFilters.get(filterId);
            // Captured before the increment, so the first included filter gets tab 0. For example,
            // if filters 0, 3 and 5 pass, they become tabs 0, 1 and 2.
            final int l_tabId = tabId;
            final int l_filterId = filterId;
            // speed 2 marks slow filters
            boolean include = l_f.category == categoryId
                    && !(l_f.advanced && ((BEApplication) app).settHideAdvancedEffects)
                    && !(l_f.speed == 2 && ((BEApplication) app).settHideSlowEffects)
                    ;

            if(include) {
                ++tabId;
                final ThumbPreview btn = _getThumbView(l_f, l_f.getTitle(), false);
                if(l_f.type == 3)
                    btn.setTextIcon(DH.getDrawable(getResources(), R.drawable.zoom_fit_dark));
                else if(l_f.type == 2)
                    btn.setTextIcon(DH.getDrawable(getResources(), R.drawable.zoom_100_dark));

                btn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        if(!noNewActionAllowed()) {
                            // A click on the already selected button closes the preset list
                            // instead of selecting the filter again.
                            if(btn.isSelected())
                                closeFilterPresetsList();
                            else
                                selectFilter(l_filterId, l_tabId);
                        }
                    }
                });
                TabsView<?> p = getPagerEffectsList(categoryId);
                p.addTab(btn);
                // A filter that was selected before the list was rebuilt is shown selected again.
                if(l_filterId == selected_filter_id)
                    p.selectTab(l_tabId, false);
                _filterQueueThumbPreview(btn, l_f.getDefaultPresetParams(), false);
            }
        }
    }


    protected void populateCategoryToolsButtons(final int categoryId, boolean load_external_tools) {
        effectsListPager.setVisibility(View.VISIBLE);
        toolbar_holder.setVisibility(View.GONE);

        // The visibility swap above runs even without external tools. The items are added only
        // once the category fragment reports it is initialised, and any category other than -2 or
        // -1 gets no items.
        if(load_external_tools) {
            final CategoryFragment cf = getCategoryFragment(categoryId);
            cf.runWhenInitialised(new Runnable() {
                public void run() {
                    TabsView<?> p = cf.effects_list;

                    // -2: insert/popups category, -1: layer tools category
                    if(categoryId == -2) {
                        _createEffectsListItem(p, t(R.string.Stickers), R.drawable.ic_favorite_black_24dp, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                doAction(ToolAction.OpenOptions, ToolType.Stickers, MenuType.MainMenu);
                            }
                        });
                        _createEffectsListItem(p, t(R.string.Frames), R.drawable.ic_filter_frames_black_24dp, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                doAction(ToolAction.OpenOptions, ToolType.Frames, MenuType.MainMenu);
                            }
                        });
                        _createEffectsListItem(p, t(R.string.Text), R.drawable.text_black_32dp, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                doAction(ToolAction.OpenOptions, ToolType.Text, MenuType.MainMenu);
                            }
                        });
                        _createEffectsListItem(p, t(R.string.Search), R.drawable.ic_search_black_24dp, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                openSearchImages();
                            }
                        });
                        _createEffectsListItem(p, t(R.string.Gallery), R.drawable.ic_photo_library_black_24dp, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                importFromGallery();
                            }
                        });
                        _createEffectsListItem(p, t(R.string.Shapes), R.drawable.ic_shapes_black_32dp, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                doAction(ToolAction.OpenOptions, ToolType.Shapes, MenuType.MainMenu);
                            }
                        });
                        _createEffectsListItem(p, t(R.string.Camera), R.drawable.ic_camera_alt_black_24dp, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                importFromCamera();
                            }
                        });
                        _createEffectsListItem(p, t(R.string.Web), R.drawable.ic_web_black_24dp, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                doAction(ToolAction.OpenOptions, ToolType.Browser, MenuType.MainMenu, new Object[]{false, null});
                            }
                        });
                        _createEffectsListItem(p, t(R.string.Paste), R.drawable.ic_content_paste_black_24dp, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                actionPasteLayer();
                            }
                        });
                        _createEffectsListItem(p, t(R.string.Empty_layer), R.drawable.ic_photo_add_black_24dp, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                actionNewLayer();
                            }
                        });

                    } else if(categoryId == -1) {
                        _createEffectsListItem(p, t(R.string.Transform), R.drawable.transform_rotate_and_scale_black_32dp, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                doAction(ToolAction.OpenOptions, ToolType.Transform, MenuType.LayerMenu);
                            }
                        });
                        _createEffectsListItem(p, t(R.string.Crop), R.drawable.ic_crop_black_24dp, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                doAction(ToolAction.OpenOptions, ToolType.Crop, MenuType.LayerMenu);
                            }
                        });
                        _createEffectsListItem(p, t(R.string.Select), R.drawable.ic_photo_size_select_large_black_24dp, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                doAction(ToolAction.OpenOptions, ToolType.Select, MenuType.LayerMenu);
                            }
                        });
                        _createEffectsListItem(p, t(R.string.Fill_Area), R.drawable.ic_format_color_fill_black_24dp, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                openFillArea();
                            }
                        });
                        _createEffectsListItem(p, t(R.string.Draw), R.drawable.ic_edit_black_24dp, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                doAction(ToolAction.OpenOptions, ToolType.Pencil, MenuType.LayerMenu);
                            }
                        });
                        _createEffectsListItem(p, t(R.string.Eraser), R.drawable.ic_eraser_black_32dp, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                openErase();
                            }
                        });
                        _createEffectsListItem(p, t(R.string.Erase_Area), R.drawable.ic_content_cut_black_24dp, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                openEraseArea();
                            }
                        });
                        _createEffectsListItem(p, t(R.string.Autocrop), R.drawable.ic_autocrop_black_24dp, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                actionAutocrop();
                            }
                        });
                    }
                }
            });
        }
    }


    public void populateDisplayedCategory(int displayedCategoryId) {
        D.w("categoryDisplayedId=" + displayedCategoryId);

        // Displayed ids are offset by filterCategoriesStartId. For example, start 3 and displayed
        // 5 give category 2.
        int categoryDbId = displayedCategoryId - filterCategoriesStartId;
        boolean keepSelection = true;
        populateCategory(categoryDbId, keepSelection);
    }

    protected void positionToolbar(ToolbarMenu toolbar) {
        toolbar.setPadding(0, AH.px(ct, 20), 0, 0);
    }

    public static interface OnEditTextChangedListener {
        void onTextChanged();
    }

    public static enum RefreshType {NONE, FAST, FULL}

    public void prepareEditText(EditText et) {
        prepareEditText(et, null, null);
    }

    /**
     * One timestamp is shared by every prepared edit text, so the one-second limit applies across
     * all fields, not per field.
     */
    long lastTimeShownNumpad = 0;

    /**
     * The touch listener always returns true, so the default touch handling of the field never
     * runs. Input goes through the numpad popup instead.
     */
    public void prepareEditText(EditText et, final RefreshType refreshNeeded, final OnEditTextChangedListener vcl) {
        hideKeyboard(et);
        final EditTextParams etp = new EditTextParams(et, refreshNeeded, vcl);

        et.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // show the numpad at most once per second
                if(System.nanoTime() - lastTimeShownNumpad > MH.nanoSec(1)) {
                    EditText et = (EditText) v;

                    // Set before the popup is built, so further touches within the next second do
                    // nothing. For example, touches at 0 s and 0.5 s open one popup.
                    lastTimeShownNumpad = System.nanoTime();

                    AH.requestFocusWithoutKeyboard(activity, v);

                    et.selectAll();
                    new NumpadPopupWindow(ct, null, ((BEApplication) app).settThemeResid, false, BEFragment.this).show(etp);

                }

                return true;
            }
        });

        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                D.w();
                if(initialised || ignoreFocusChanges) return;
                EditText et = (EditText) v;

                if(v.isFocused()) {
                    et.selectAll();
                    hideKeyboard(v);
                } else onEditTextChanged(etp);
            }
        });
    }


    public void prepareFilterSeek(final SeekBar seekBar, final int propId, final EditText editText) {
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar sb, int value, boolean fromUser) {
                // Changes made by code, or made before initialisation, must not rewrite the text
                // or apply effects.
                if(!(initialised && fromUser)) return;
                if(noNewActionAllowed()) return;

                if(chosen_details_filter_id == -1) return;

                try {
                    Filter f = allFilters.get(chosen_details_filter_id);
                    FilterProperty fp = f.properties[propId];

                    final String text;
                    if (fp.type == FilterProperty.Type.GEOM_PERC) {
                        // Maps the bar position to a 0..1 fraction, then mixes between min and max
                        // with F.gmix. The displayed text is that result times 100, rounded.
                        float perc = value / (float) sb.getMax();
                        text = "" + Math.round(F.gmix(fp.min, fp.max, perc) * 100.0);
                    } else if (fp.type == FilterProperty.Type.PERC)
                        text = "" + Math.round(100f * (value / (float) sb.getMax()));
                    else text = "" + ((int) fp.min + value);
                    editText.setText(text);

                    // speed 3 filters are applied live while dragging
                    if(f.speed == 3)
                        applyEffects();
                } catch (ArrayIndexOutOfBoundsException ex) {
                    handleProcessError(ex, "selected_filter:" + chosen_details_filter_id + ",seekBar.getId():" + sb.getId() + ",propId=" + propId);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                hideKeyboard();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if(noNewActionAllowed())
                    return;

                // Releasing a bar with no chosen filter only prompts the user to pick one first.
                if(chosen_details_filter_id == -1) {
                    msg(t(R.string.alert_select_desired_effect));
                    return;
                }

                // Effects are applied once on release. Only speed 3 filters also apply during the
                // drag.
                applyEffects();
            }
        });
    }

    public void previewAlign() {
        if(noNewActionAllowed()) return;

        final AlignCommand cmd = new AlignCommand(getCurTab(), toolAlign.horizontalAlign, toolAlign.verticalAlign);
        getCurTab().previewCommand(cmd, new Runnable() {
            @Override
            public void run() {
                // The message is shown only if the align changed nothing. The tab is refreshed in
                // both cases.
                if(!cmd.lastExecutionResults.moved)
                    msg(t(R.string.already_aligned));
                getCurTab().refreshFull();
            }
        });
    }

    // ###### Manage Collage
    int clgW = 0;
    int clgX = 0;
    int clgY = 0;
    int clgLineH = 0;

    /**
     * Places clgLayer in a row-based layout of width clgW. A layer that would pass the right edge
     * moves to x 0 of the next row. For example, with clgW 100 and widths 60 then 50, the second
     * layer wraps to (0, clgLineH).
     */
    protected void processNewCollageLayer() {
        BELayer layer = clgLayer;

        D.i("layer.name=" + layer.getName());
        D.i("layer.getW=" + layer.getWidth());
        D.i("layer.getH=" + layer.getHeight());

        if(clgX + layer.getWidth() > clgW) {
            clgX = 0;
            clgY += clgLineH;
        }
        layer.setX(clgX);
        layer.setY(clgY);
        clgX += layer.getWidth();
        // clgLineH keeps the tallest height of all layers placed so far, not only of the current
        // row, and it is never reset here.
        clgLineH = Math.max(clgLineH, layer.getHeight());

        // Append to clgAtlas for atlas txt
        if(clgAtlasPatternEntry != null) {
            BufferedImage bmp = layer.getBitmap();
            int lW = layer.getWidth();
            int lH = layer.getHeight();
            int X = layer.getX();
            int Y = layer.getY();

            // The pl values fill the $s placeholders and the fl values fill the $p placeholders of
            // the 9-patch pattern.
            int plL = getPadInfo(bmp, false, false, false);
            int plR = getPadInfo(bmp, false, false, true);
            int plT = getPadInfo(bmp, false, true, false);
            int plB = getPadInfo(bmp, false, true, true);
            int flL = getPadInfo(bmp, true, false, false);
            int flR = getPadInfo(bmp, true, false, true);
            int flT = getPadInfo(bmp, true, true, false);
            int flB = getPadInfo(bmp, true, true, true);

            String _9pinfo = "";

            // One pixel is trimmed from each side of a 9-patch layer in its entry. For example, a
            // 34x34 layer at (10, 20) is written as 32x32 at (11, 21).
            if(layer.is9patch) {
                _9pinfo = clgAtlasPatternEntry9P.replace("$sl", String.valueOf(plL)).replace("$sr", String.valueOf(plR)).replace("$st", String.valueOf(plT)).replace("$sb", String.valueOf(plB)).replace("$pl", String.valueOf(flL)).replace("$pr", String.valueOf(flR)).replace("$pt", String.valueOf(flT)).replace("$pb", String.valueOf(flB));
                X++;
                Y++;
                lW -= 2;
                lH -= 2;
            }

            // The 9-patch info goes in last, so its numbers are not touched by the other
            // placeholder replacements.
            String e = clgAtlasPatternEntry.replace("$name", String.valueOf(layer.getName())).replace("$w", String.valueOf(lW)).replace("$h", String.valueOf(lH)).replace("$x", String.valueOf(X)).replace("$y", String.valueOf(Y)).replace("$9patchinfo", _9pinfo);

            clgAtlasEntries.add(e);
        }

        // Each call places exactly one layer, then moves on to the next image.
        addNextImageToCollage();
    }

    List<String> clgAtlasEntries;
    String clgAtlasPatternEntry, clgAtlasPatternEntry9P;
    BELayer clgLayer = null;

    /**
     * Bundles what the numpad popup and onEditTextChanged need for one field. refreshType and the
     * listener are null when the field is prepared through prepareEditText(et).
     */
    public class EditTextParams {
        EditText et;
        OnEditTextChangedListener onEditTextChangedListener;
        RefreshType refreshType;

        public EditTextParams(EditText et, RefreshType refreshType, OnEditTextChangedListener onEditTextChangedListener) {
            this.et = et;
            this.refreshType = refreshType;
            this.onEditTextChangedListener = onEditTextChangedListener;
        }
    }
}
