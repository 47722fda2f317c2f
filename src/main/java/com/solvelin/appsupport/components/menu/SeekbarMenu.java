/*
 * Wraps a SeekEdit as a toolbar item. A click opens a SeekbarsPopupWindow holding only this item,
 * anchored under the toolbar item that shows it. For presets, the numeric value is stored under
 * dbName as the text form of a double and parsed back on load. The many constructors only fill in
 * defaults, and all of them end in the first one.
 */
package com.solvelin.appsupport.components.menu;

import android.app.Activity;
import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupWindow;

import androidx.core.widget.PopupWindowCompat;

import com.solvelin.appsupport.components.SeekEdit;
import com.solvelin.appsupport.dialogs.SeekbarsPopupWindow;

import java.util.ArrayList;

public class SeekbarMenu extends ButtonMenu {
    public interface OnChangedListener extends SeekEdit.OnChangedListener {
        @Override
        void onChanged(double value);
    }

    /**
     * Passed to the SeekEdit when it is created, so changing it later has no effect on the
     * existing editor.
     */
    public boolean big;
    private SeekEdit seekEdit;
    /**
     * Attached to each popup opened after it is set.
     */
    private PopupWindow.OnDismissListener onPopupDismissListener;

    /**
     * big is stored before getNewSeekEdit runs, since the editor is built with it. A null label
     * falls back to the string resource labelRes.
     */
    public SeekbarMenu(final String dbName, final boolean big, String label, int icon, int tint, final Activity activity, double value, double minValue, double maxValue, boolean showAsPercent, int decimals, final String unit, boolean showLabel, boolean showEdit, final OnChangedListener listener) {
        super(label, icon, null, null);

        this.dbName = dbName;
        this.tint = tint;
        this.big = big;

        seekEdit = getNewSeekEdit(activity);
        seekEdit.setShowAsPercent(showAsPercent);
        seekEdit.setMinValue(minValue);
        seekEdit.setMaxValue(maxValue);
        setOnChangedListener(listener);
        seekEdit.setData(label != null ? label : activity.getString(labelRes), icon, value, decimals, unit, showLabel, showEdit);

        // Each click builds a new popup; none is kept between clicks.
        onMenuItemClickListener = new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                // track new changes
                seekEdit.resetValueChangedCount();

                ArrayList<SeekbarMenu> seekbarMenus = new ArrayList<>();
                seekbarMenus.add(SeekbarMenu.this);
                final SeekbarsPopupWindow seekbarsPopupWindow = new SeekbarsPopupWindow(activity, seekbarMenus);
                // Anchored to the view with topMenuItemId inside toolbar, with no offset.
                PopupWindowCompat.showAsDropDown(
                        seekbarsPopupWindow,
                        toolbar.findViewById(topMenuItemId), 0, 0, 0);
                // The dismiss listener is attached after showing, and only when one was given.
                if(onPopupDismissListener != null)
                    seekbarsPopupWindow.setOnDismissListener(onPopupDismissListener);
                return true;
            }
        };
    }

    /** The seek editor of this item; subclasses may give one that reacts to changes. */
    public SeekEdit getNewSeekEdit(Activity activity) {
        return new SeekEdit(activity, big);
    }

    public SeekbarMenu(String dbName, boolean big, String label, int icon, int tint, Activity activity, double value, double minValue, double maxValue, boolean showAsPercent, int decimals, String unit, boolean showEdit, final OnChangedListener listener) {
        // showLabel follows showEdit here.
        this(dbName, big, label, icon, tint, activity, value, minValue, maxValue, showAsPercent, decimals, unit, showEdit, showEdit, listener);
    }

    public SeekbarMenu(String dbName, boolean big, String label, int icon, int tint, Activity activity, double value, double minValue, double maxValue, boolean showAsPercent, int decimals, String unit, final OnChangedListener listener) {
        // The edit field is shown by default.
        this(dbName, big, label, icon, tint, activity, value, minValue, maxValue, showAsPercent, decimals, unit, true, listener);
    }

    public SeekbarMenu(String dbName, String label, int icon, int tint, Activity activity, double value, double minValue, double maxValue, boolean showAsPercent, int decimals, String unit, final OnChangedListener listener) {
        // big defaults to true.
        this(dbName, true, label, icon, tint, activity, value, minValue, maxValue, showAsPercent, decimals, unit, listener);
    }

    public SeekbarMenu(String dbName, String label, int icon, int tint, Activity activity, double value, double minValue, double maxValue, boolean showAsPercent, int decimals, String unit, boolean showEdit, final OnChangedListener listener) {
        this(dbName, true, label, icon, tint, activity, value, minValue, maxValue, showAsPercent, decimals, unit, showEdit, listener);
    }

    public SeekbarMenu(String dbName, boolean big, String label, int icon, Activity activity, double value, double minValue, double maxValue, boolean showAsPercent, int decimals, String unit, final OnChangedListener listener) {
        // tint defaults to 0.
        this(dbName, big, label, icon, 0, activity, value, minValue, maxValue, showAsPercent, decimals, unit, listener);
    }

    public SeekbarMenu(String dbName, String label, int icon, Activity activity, double value, double minValue, double maxValue, boolean showAsPercent, int decimals, String unit, final OnChangedListener listener) {
        this(dbName, label, icon, 0, activity, value, minValue, maxValue, showAsPercent, decimals, unit, listener);
    }

    public SeekbarMenu(String dbName, String label, int icon, Activity activity, double value, double minValue, double maxValue, boolean showAsPercent, int decimals, String unit, boolean showEdit, final OnChangedListener listener) {
        this(dbName, label, icon, 0, activity, value, minValue, maxValue, showAsPercent, decimals, unit, showEdit, listener);
    }

    /**
     * Adds only a plain menu item with this item's icon to the submenu; the other arguments are
     * not used.
     */
    @Override
    public void addToSubMenu(Context context, MenuBuilder mb, Menu topMenu, MenuToolbar toolbar, int topMenuItemId, Menu subMenu) {
        addMenuItem(context, subMenu, iconRes);
    }

    @Override
    protected String getDbValue() {
        // String.valueOf gives forms such as 0.5 or 3.0, which Double.parseDouble in setDbValue
        // reads back to the same double.
        return String.valueOf(getValue());
    }

    public double getMaxValue() {
        return seekEdit.getMaxValue();
    }

    public double getMinValue() {
        return seekEdit.getMinValue();
    }

    public double getValue() {
        return seekEdit.getValue();
    }

    @Override
    public View getView() {
        // Always returns the same editor created in the constructor.
        return seekEdit;
    }

    public boolean isFirstChange() {
        return seekEdit.isFirstChange();
    }

    @Override
    protected void setDbValue(String dbValue) {
        // Text that is not a number makes Double.parseDouble throw NumberFormatException before
        // the value or the editor changes.
        setValue(Double.parseDouble(dbValue));
        seekEdit.onValueChanged();
    }

    public SeekbarMenu setGeometricSeekbar(boolean geometricSeekbar) {
        // Returns this so the call can be chained after a constructor.
        this.seekEdit.setGeometricSeekbar(geometricSeekbar);
        return this;
    }

    public void setOnChangedListener(SeekEdit.OnChangedListener listener) {
        seekEdit.setOnChangedListener(listener);
    }

    public void setOnPopupDismissListener(PopupWindow.OnDismissListener onPopupDismissListener) {
        this.onPopupDismissListener = onPopupDismissListener;
    }

    public void setValue(double value) {
        seekEdit.setValue(value, true);
    }
}
