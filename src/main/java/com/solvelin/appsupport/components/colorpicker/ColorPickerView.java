/*
 * A color picker panel that holds one current color and shows one of several interchangeable
 * editors at a time in a frame: HSL grid, selector and sliders; HSV selector and sliders; RGB
 * sliders; hex entry; and an optional image sampler. Each editor reports user changes through
 * setColor, which stores the color, redraws the swatch, can push the color into the other editors
 * under the ignoreColorChange guard so their own callbacks don't loop back, and then tells the
 * client listener. Tapping the swatch drop-down builds a menu with copy, paste and panel choices,
 * shown as a popup menu on newer platforms or as nested list dialogs otherwise. The last shown
 * panel is kept in static fields, so a new picker opens on the same panel as the previous one.
 */
package com.solvelin.appsupport.components.colorpicker;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.components.colorpicker.tabs.HexEditView;
import com.solvelin.appsupport.components.colorpicker.tabs.HslGridView;
import com.solvelin.appsupport.components.colorpicker.tabs.HslSelectorView;
import com.solvelin.appsupport.components.colorpicker.tabs.HslSlidersView;
import com.solvelin.appsupport.components.colorpicker.tabs.HsvSelectorView;
import com.solvelin.appsupport.components.colorpicker.tabs.HsvSlidersView;
import com.solvelin.appsupport.components.colorpicker.tabs.ImgSelectorView;
import com.solvelin.appsupport.components.colorpicker.tabs.RgbSlidersView;
import com.solvelin.appsupport.components.colorpicker.tabs.SlidersView;
import com.solvelin.appsupport.components.menu.base.BaseMenuItem;
import com.solvelin.appsupport.components.menu.base.BaseSubMenu;
import com.solvelin.appsupport.helper.CH;
import com.solvelin.appsupport.helper.COL;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.zalvotec.debug.D;

/**
 * The inflated view_picker_color content fills this LinearLayout, and after showPanel its
 * contentFrameLayout holds only the chosen editor.
 */
public class ColorPickerView extends LinearLayout {

    /**
     * A callback interface that a client can implement to be notified when a color has changed.
     */
    public interface OnColorChangedListener {

        /**
         * Called when the color value has changed.
         *
         * @param color the new color value
         * @param changingTabs is the color changed by user interaction with tabs
         */
        void onColorChanged(int color, boolean changingTabs);

        /**
         * Called when the image panel is shown, or a listener is set while it is shown, and the
         * image editor still has no bitmap, so the client can supply one through setPickerBitmap.
         */
        void onImgTabCreated();
    }

    /**
     * Implemented by every editor that getView can return; showPanel casts the chosen view to this
     * type and seeds it with the current color.
     */
    public interface ColorSelector {
        void setColor(int color);

        int getColor();
    }

    protected String title;
    protected TextView titleTextView;

    /**
     * The current color as a packed ARGB int; it starts at 0, which is fully transparent, until
     * something sets it.
     */
    private int color;

    private OnColorChangedListener listener;

    /**
     * Static, so shared by every instance: showPanel records the last shown panel here and init
     * reopens it. formatPos picks the color model (0 HSL, 1 HSV, 2 RGB, 3 image) and viewPos the
     * editor within it, as mapped in getView.
     */
    private static int formatPos, viewPos;

    /**
     * ColorSelector view on the middle of this dialog, shows a color or a different picker.
     */
    FrameLayout contentFrameLayout;

    protected ImageView colorImageView;
    protected View colorDropDown;

    private HslGridView hslGridView;
    private HslSelectorView hslSelectorView;
    private HslSlidersView hslSlidersView;
    private HsvSelectorView hsvSelectorView;
    private HsvSlidersView hsvSlidersView;
    private RgbSlidersView rgbSlidersView;
    private HexEditView hexEditView;
    private ImgSelectorView imgSelectorView;
    /**
     * The editor currently shown, set by showPanel; updatePickerBmpIfNecessary compares it with
     * imgSelectorView to decide whether to ask for a bitmap.
     */
    ColorSelector selectedColorSelector;

    /**
     * When one of the ColorSelectors changes the color, set this to true,
     * so other ColorSelectors won't get called to update
     */
    boolean ignoreColorChange;

    /**
     * When false, no image editor is built, imgSelectorView stays null and the menu has no image
     * entry.
     */
    private boolean pickerBmp;

    /**
     * pickerBmp must be stored before init runs, because init reads it to decide whether to build
     * the image editor; allowAlpha only reaches the hex editor.
     */
    public ColorPickerView(Context context, boolean pickerBmp, boolean allowAlpha) {
        super(context);

        this.pickerBmp = pickerBmp;

        init(allowAlpha);
    }

    /**
     * The XML form has no image editor, and its hex editor gets no alpha.
     */
    public ColorPickerView(Context context, AttributeSet set) {
        super(context, set);

        init(false);
    }

    // ========================================


    private void addSubMenu(Menu menu, String label, String[] format, final int formatPos) {
        // Adds a submenu for one color model; label i opens panel (formatPos, i).
        SubMenu sub = menu.addSubMenu(label);
        setMenuItems(sub, format, formatPos);
    }

    /**
     * Recursively copies a BaseSubMenu tree into a platform menu, carrying each item's title, icon
     * and click listener; submenus are recreated level by level. Every source item must be a
     * BaseMenuItem, or the cast fails.
     */
    private void copyMenu(SubMenu sourceMenu, Menu destMenu) {
        for (int i = 0; i < sourceMenu.size(); i++) {
            BaseMenuItem source = (BaseMenuItem)sourceMenu.getItem(i);
            if (source.hasSubMenu()) {
                SubMenu dest = destMenu.addSubMenu(source.getTitle());
                dest.setIcon(source.iconRes);
                copyMenu((BaseSubMenu)source.getSubMenu(), dest);
            }
            else {
                MenuItem dest = destMenu.add(source.getTitle());
                dest.setIcon(source.iconRes);
                dest.setOnMenuItemClickListener(source.menuItemClickListener);
            }
        }
    }

    /**
     * Runs once per instance: inflate the layout, wire the title, the none button and the swatch
     * drop-down, create each editor with a listener that forwards user changes, then show the
     * remembered panel. The editors must exist before showPanel, because it looks them up and
     * gives the chosen one the current color.
     */
    private void init(boolean allowAlpha) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View content = inflater.inflate(R.layout.view_picker_color, null);

        titleTextView = content.findViewById(R.id.title);
        updateTitle();

        Button noneButton = content.findViewById(R.id.noneButton);
        noneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setColor(int, boolean) with false reaches the core setter with changingTabs
                // false, dragging true and active true, so every editor is updated and the
                // listener is told.
                setColor(Color.TRANSPARENT, false);
            }
        });

        // Dropdown Panel / MenuItems
        colorImageView = content.findViewById(R.id.colorImageView);
        colorDropDown = content.findViewById(R.id.colorDropDown);
        colorDropDown.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showColorMenu();
            }
        });

        addView(content, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // ================================================================================

        hsvSelectorView = new HsvSelectorView(getContext());
        hsvSelectorView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        hsvSelectorView.setOnColorChangedListener(new HsvSelectorView.OnColorChangedListener() {
            @Override
            public void onColorChanged(int color, boolean changingTabs) {
                // Changes are dropped while setColor is pushing a color into the editors.
                // Otherwise they go through the public three-argument setColor with active false,
                // so the stored color, the swatch and the client listener change, but the other
                // editors do not.
                if (!ignoreColorChange)
                    setColor(color, changingTabs, false);
            }
        });

        hslSelectorView = new HslSelectorView(getContext());
        hslSelectorView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        hslSelectorView.setOnColorChangedListener(new HslSelectorView.OnColorChangedListener() {
            @Override
            public void onColorChanged(int color, boolean changingTabs) {
                if (!ignoreColorChange)
                    setColor(color, changingTabs, false);
            }
        });

        hsvSlidersView = new HsvSlidersView(getContext());
        hsvSlidersView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        hsvSlidersView.setOnColorChangedListener(new SlidersView.OnColorChangedListener() {
            @Override
            public void onColorChanged(int color, boolean changingTabs) {
                if (!ignoreColorChange)
                    setColor(color, changingTabs, false);
            }
        });

        hslSlidersView = new HslSlidersView(getContext());
        hslSlidersView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        hslSlidersView.setOnColorChangedListener(new SlidersView.OnColorChangedListener() {
            @Override
            public void onColorChanged(int color, boolean changingTabs) {
                if (!ignoreColorChange)
                    setColor(color, changingTabs, false);
            }
        });

        // The image editor exists only for pickerBmp pickers, so later uses of imgSelectorView
        // must allow for null.
        if (pickerBmp) {
            imgSelectorView = new ImgSelectorView(getContext());
            imgSelectorView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            imgSelectorView.setOnColorChangedListener(new ImgSelectorView.OnColorChangedListener() {
                @Override
                public void onColorChanged(int color, boolean changingTabs) {
                    if (!ignoreColorChange)
                        setColor(color, changingTabs, false);
                }
            });
        }

        rgbSlidersView = new RgbSlidersView(getContext());
        rgbSlidersView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        rgbSlidersView.setOnColorChangedListener(new SlidersView.OnColorChangedListener() {
            @Override
            public void onColorChanged(int color, boolean changingTabs) {
                if (!ignoreColorChange)
                    setColor(color, changingTabs, false);
            }
        });

        hexEditView = new HexEditView(getContext(), allowAlpha);
        hexEditView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        hexEditView.setOnColorChangedListener(new HexEditView.OnColorChangedListener() {
            @Override
            public void onColorChanged(int color, boolean changingTabs) {
                if (!ignoreColorChange)
                    setColor(color, changingTabs, false);
            }
        });

        hslGridView = new HslGridView(getContext());
        hslGridView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        hslGridView.setOnColorChangedListener(new HslGridView.OnColorChangedListener() {
            @Override
            public void onColorChanged(int color, boolean changingTabs) {
                if (!ignoreColorChange)
                    setColor(color, changingTabs, false);
            }
        });

        contentFrameLayout = content.findViewById(R.id.contentFrameLayout);
        // the image panel remembered from another picker doesn't exist without a picker bitmap
        if (formatPos == 3 && !pickerBmp)
            showPanel(0, 0);
        else
            showPanel(formatPos, viewPos);
    }

    /**
     * Called when the color of the current ColorSelector changed or when this is set to another color by a method call
     */
    private void onColorChanged(boolean changingTabs) {
        // The listener is optional; with none set, the color is still stored but nobody is told.
        if (listener != null)
            listener.onColorChanged(getColor(), changingTabs);
    }

    /**
     * Used by setColor(int); active is true, so the other editors are refreshed too.
     */
    private void setColor(int color, View callerColorSelector, boolean changingTabs, boolean dragging) {
        setColor(color, callerColorSelector, changingTabs, dragging, true);
    }

    /**
     * If changingTabs is true and the color is unchanged, it returns at once and does nothing.
     * Otherwise it stores the color and redraws the swatch. With active true, it pushes the color
     * into each editor except callerColorSelector, with ignoreColorChange held true so their
     * callbacks are dropped. The listener is called only when dragging is true. Example:
     * setColor(int) passes changingTabs true and dragging false, so it updates the editors without
     * telling the listener and does nothing for the same color.
     */
    private void setColor(int color, View callerColorSelector, boolean changingTabs, boolean dragging, boolean active) {
        if (this.color == color && changingTabs)
            return;

        this.color = color;
        updateColorImageView();

        // Tell the other ColorSelectors to setColor
        if (active) {
            // Set before any editor is touched, because an editor's setColor may fire its change
            // callback, which must not re-enter this method.
            ignoreColorChange = true;

            if (callerColorSelector != hsvSelectorView)
                hsvSelectorView.setColor(color);

            if (callerColorSelector != hslSelectorView)
                hslSelectorView.setColor(color);

            if (callerColorSelector != hsvSlidersView)
                hsvSlidersView.setColor(color);

            if (callerColorSelector != hslSlidersView)
                hslSlidersView.setColor(color);

            // imgSelectorView is null for pickers built without pickerBmp, so it is checked before
            // use.
            if (callerColorSelector != imgSelectorView && imgSelectorView != null)
                imgSelectorView.setColor(color);

            if (callerColorSelector != rgbSlidersView)
                rgbSlidersView.setColor(color);

            if (callerColorSelector != hexEditView)
                hexEditView.setColor(color);

            if (callerColorSelector != hslGridView)
                hslGridView.setColor(color);

            // Cleared only after the last editor, so user changes from the editors are forwarded
            // again.
            ignoreColorChange = false;
        }

        // dragging alone decides whether the client hears about the change; active and
        // changingTabs don't affect this.
        if (dragging)
            onColorChanged(changingTabs);
    }


    /**
     * Open the pop up menu over the color image view
     */
    private void showColorMenu() {
        D.e("getContext()=" + getContext());

        // create the menu
        final BaseSubMenu menu = new BaseSubMenu();

        // The menu is built once into a BaseSubMenu, so the same items serve both the popup and
        // the dialog fallback.
        populateMenu(menu);

        // On API 26 (Android O) and later, the items are copied into the popup's real menu;
        // earlier versions get list dialogs instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            CH.showPopupMenu(colorImageView, new CH.OnCreateMenuListener() {
                @Override
                public void onCreateMenu(Menu realMenu) {
                    copyMenu(menu, realMenu);
                }
            });
        else
            showPopupMenuOverPopupMenuCompat(menu);
    }

    /**
     * Shows one menu level as a list dialog of item titles only, without icons. Picking an item
     * with a submenu opens a new dialog for that submenu; picking any other item runs its click
     * listener.
     */
    private void showPopupMenuOverPopupMenuCompat(BaseSubMenu menu) {
        D.w();
        MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(getContext());
        CharSequence[] items = new CharSequence[menu.size()];
        for(int i = 0; i < menu.size() ; i++)
            items[i] = menu.getItem(i).getTitle();
        dialogBuilder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                BaseMenuItem mi = (BaseMenuItem)menu.getItem(which);
                if (mi.hasSubMenu())
                    showPopupMenuOverPopupMenuCompat((BaseSubMenu)mi.getSubMenu());
                else
                    mi.menuItemClickListener.onMenuItemClick(mi);

                // The current dialog is dismissed in both cases, after any nested dialog has been
                // opened.
                dialog.dismiss();
            }
        });
        dialogBuilder.show();
    }

    private void updateColorImageView() {
        int color = getColor();

        // A one-pixel ARGB_8888 bitmap holding the color is the swatch image.
        Bitmap b = ColorSelectorMemoryHandler.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        b.setPixel(0, 0, color);
        colorImageView.setImageBitmap(b);
    }

    private void updatePickerBmpIfNecessary() {
        // Asks the client for a bitmap only when the image editor is shown, a listener exists and
        // the editor has no bitmap yet. It is called from both showPanel and
        // setOnColorChangedListener, because either may happen first.
        if (selectedColorSelector == imgSelectorView && listener != null && imgSelectorView.pickerBmp == null)
            listener.onImgTabCreated();
    }

    // -------------------------------------------------

    /**
     * Get the color currently selected
     *
     * @return the currently selected color
     */
    public int getColor() {
        return color;
    }

    /**
     * Maps a panel position to its editor in the same order as the menu labels: for example (0, 1)
     * is HSL "Pick", which is hslSelectorView, and (2, 1) is RGB "Hex value", which is
     * hexEditView. Any other pair throws an Error, and (3, 0) gives null when there is no image
     * editor.
     */
    View getView(int formatPos, int viewPos) {
        if (formatPos == 0 && viewPos == 0) return hslGridView;
        else if (formatPos == 0 && viewPos == 1) return hslSelectorView;
        else if (formatPos == 0 && viewPos == 2) return hslSlidersView;
        else if (formatPos == 1 && viewPos == 0) return hsvSelectorView;
        else if (formatPos == 1 && viewPos == 1) return hsvSlidersView;
        else if (formatPos == 2 && viewPos == 0) return rgbSlidersView;
        else if (formatPos == 2 && viewPos == 1) return hexEditView;
        else if (formatPos == 3 && viewPos == 0) return imgSelectorView;
        else throw new Error("Invalid formatPos=" + formatPos + ", viewPos=" + viewPos);
    }

    /**
     * Fills a menu with Copy, Paste, one submenu per color model and, only for pickerBmp pickers,
     * an Image color item that opens panel (3, 0).
     */
    void populateMenu(Menu menu) {
        MenuItem i;

        i = menu.add("Copy");
        i.setIcon(R.drawable.baseline_content_copy_24);
        i.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                COL.copy(colorImageView, getColor());
                return true;
            }
        });

        i = menu.add("Paste");
        i.setIcon(R.drawable.baseline_content_paste_24);
        i.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Integer color = COL.paste(colorImageView);
                D.w("color=" + color);
                // When paste gives null, the color stays as it is. Otherwise the pasted color goes
                // through setColor(int, boolean), which updates every editor and tells the
                // listener.
                if (color != null)
                    setColor(color, false);
                return true;
            }
        });

        // Each formatPos here must match getView (0 HSL, 1 HSV, 2 RGB), and each label's array
        // index becomes its viewPos.
        addSubMenu(menu, "HSL color", new String[] {"Presets", "Pick", "Values"}, 0);
        addSubMenu(menu, "HSV color", new String[] {"Pick", "Values"}, 1);
        addSubMenu(menu, "RGB color", new String[] {"Values", "Hex value"}, 2);

        if (pickerBmp) {
            i = menu.add("Image color");
            i.setIcon(R.drawable.baseline_colorize_24);
            i.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    ColorPickerView.this.showPanel(3, 0);
                    return true;
                }
            });
        }
    }

    /**
     * Set the color the color picker view should use.
     *
     * @param color the new color value
     */
    public void setColor(int color) {
        // Quiet update: changingTabs and active are true and dragging is false, so the editors are
        // refreshed, the listener is not called and an unchanged color is ignored.
        setColor(color, null, true, false);
    }

    public void setColor(int color, boolean dragging) {
        // The boolean is passed on as changingTabs, with active true. The resulting call tells the
        // listener unless it returned early for an unchanged color with true.
        setColor(color, dragging, true);
    }

    /** @param active whether the other ColorSelectors are updated too */
    public void setColor(int color, boolean changingTabs, boolean active) {
        // Always passes dragging true, so any call that gets past the unchanged-color check
        // reaches the listener. callerColorSelector is null, so with active true every editor is
        // updated.
        setColor(color, null, changingTabs, true, active);
    }

    void setMenuItems(final SubMenu sub, int itemsRes, final int formatPos) {
        Resources res = getContext().getResources();
        // itemsRes must name a string-array resource; its entries become the item labels.
        String[] labels = res.getStringArray(itemsRes);

        setMenuItems(sub, labels, formatPos);
    }

    void setMenuItems(SubMenu sub, String[] labels, final int formatPos) {
        for (int i = 0; i < labels.length; i++) {
            // A separate final copy for each item, so each click listener opens its own viewPos.
            final int viewPos = i;

            MenuItem item = sub.add(labels[i]);
            item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    ColorPickerView.this.showPanel(formatPos, viewPos);

                    // Returning false leaves the click unconsumed by this listener, so the menu's
                    // normal handling still runs.
                    return false;
                }
            });
        }
    }

    /**
     * Set a OnColorChangedListener to call when the color is changed by the user.
     *
     * @param listener a OnColorChangedListener
     */
    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.listener = listener;
        // Setting the listener may call onImgTabCreated at once if the image panel is already
        // shown without a bitmap.
        updatePickerBmpIfNecessary();
    }

    public void setPickerBitmap(Bitmap bmp) {
        // Valid only for pickers built with pickerBmp true; otherwise imgSelectorView is null.
        imgSelectorView.setPickerBitmap(bmp);
    }

    public void setTitle(String title) {
        this.title = title;
        updateTitle();
    }

    void showPanel(int formatPos, int viewPos) {
        // These assignments go to the static fields, so the choice carries over to pickers created
        // later.
        this.formatPos = formatPos;
        this.viewPos = viewPos;

        View view = getView(formatPos, viewPos);
        // The editor becomes the selected one and gets the current color before it replaces
        // whatever the frame held.
        selectedColorSelector = (ColorSelector)view;

        ((ColorSelector)view).setColor(color);

        // This check must come after selectedColorSelector is updated, because it compares that
        // field with imgSelectorView.
        updatePickerBmpIfNecessary();

        contentFrameLayout.removeAllViews();
        contentFrameLayout.addView(view);
    }

    protected void updateTitle() {
        // A null title hides the title view with GONE, so it takes no space.
        if (title != null) {
            titleTextView.setText(title);
            titleTextView.setVisibility(VISIBLE);
        } else
            titleTextView.setVisibility(GONE);
    }


}
