/*
 * Builds a Presets submenu that saves and restores the values of a menu's items in a database. The
 * list always starts with the given reset item, followed by one submenu per stored preset with
 * Apply, Details, Rename, Replace and Delete actions, then Add. Saving and loading walk the
 * builder's database items recursively, matching them by dbName and passing values through
 * getDbValue and setDbValue. Each action that changes the database rebuilds the list and updates
 * the shown menu item. The database menu row is created only when the first preset is added.
 */
package com.solvelin.appsupport.components.menu;

import android.view.MenuItem;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.components.menu.database.MenuPresetsDB;
import com.solvelin.appsupport.dialogs.DialogConfirm;
import com.solvelin.appsupport.dialogs.DialogInfo;
import com.solvelin.appsupport.dialogs.DialogPrompt;
import com.zalvotec.debug.D;

public class PresetsSubMenu extends SubMenu {

    public interface OnPresetLoadedListener {
        void onPresetLoaded();
    }

    /**
     * Key under which the database menu row is looked up or created.
     */
    String menuName;
    /**
     * 0 means no database row is known yet; rebuildSubItems looks it up by name, and addPreset
     * creates it.
     */
    long menuId;
    /**
     * Source of the values saved into a preset and target of the values loaded from one.
     */
    MenuBuilder menuBuilder;
    /**
     * Always the first entry of the list.
     */
    ButtonMenu resetButtonMenu;
    MenuPresetsDB db;



    public PresetsSubMenu(MenuPresetsDB db, String menuName, MenuBuilder menuBuilder, ButtonMenu resetButtonMenu) {
        super("Presets", R.drawable.baseline_save_24);

        this.db = db;
        this.menuName = menuName;
        this.menuBuilder = menuBuilder;
        this.resetButtonMenu = resetButtonMenu;

        // Not expandable, so expandMenu in the toolbar never flattens it into the top level, and
        // its entries always stay inside this submenu.
        expandable = false;

        rebuildSubItems();
    }

    /**
     * Creates the menu row on first use, adds a preset row, then stores the current value of every
     * database item of menuBuilder under the new preset id.
     */
    private void addPreset(final String presetName) {
        D.w("menuName=" + menuName);
        if(menuId == 0)
            menuId = db.generateMenu(menuName).id;
        D.w("menuId=" + menuId);
        long presetId = db.addMenuPreset(menuId, presetName);
        D.w("presetId=" + presetId);

        saveOptions(presetId, menuBuilder);
    }

    /**
     * Only values with a stored option are loaded, so an item with no stored option keeps its
     * current value. Recurses into items that have database subitems, so nested menus are restored
     * too.
     */
    private void loadOptions(long presetId, ButtonMenu buttonMenu) {
        // load options from preset (only values, no labels)
        for(ButtonMenu buttonMenu1 : buttonMenu.getDbSubItems()) {

            if(buttonMenu1.dbName != null) {
                String optionName = buttonMenu1.dbName;
                D.w("optionName=" + optionName);
                // Empty option names are rejected with an Error rather than looked up.
                if(optionName.length() == 0)
                    throw new Error("Invalid optionName=" + optionName);
                MenuPresetsDB.PresetOption presetOption = db.getPresetOption(presetId, optionName);
                D.w("presetOption=" + presetOption);
                if(presetOption != null) {
                    String optionValue = presetOption.value;
                    D.w("optionValue=" + optionValue);
                    // A stored option with a null value stops loading with an Error, and items
                    // handled before it keep the values already loaded.
                    if(optionValue == null)
                        throw new Error("Invalid optionValue=" + optionValue + " for optionName=" + optionName);
                    buttonMenu1.setDbValue(optionValue);
                    D.w("buttonMenu.getDbValue()=" + buttonMenu1.getDbValue());
                }
            }

            if(buttonMenu1.hasDbSubItems()) {
                D.w("load subItems");
                loadOptions(presetId, buttonMenu1);
            }
        }
    }

    /**
     * Rebuilds from scratch each time: clearing first means repeated calls never duplicate the
     * reset item, the presets or Add.
     */
    private void rebuildSubItems() {
        subitems.clear();
        add(resetButtonMenu);

        // presets menu
        if(menuId == 0) {
            // load saved presets from db, if any
            MenuPresetsDB.Menu dbMenu = db.getMenu(menuName);
            // When no row exists yet, menuId stays 0, and the lookup is repeated on the next
            // rebuild.
            if(dbMenu != null)
                menuId = dbMenu.id;
        }
        // get all presets
        if(menuId > 0) {
            // Reached only with a known row; otherwise the list holds just the reset item and Add.
            for (final MenuPresetsDB.MenuPreset menuPreset : db.getMenuPresets(menuId)) {
                SubMenu presetMenu = new SubMenu(menuPreset.name, R.drawable.baseline_save_24);
                // apply preset menuItem
                presetMenu.add(new ButtonMenu(
                        "Apply",
                        R.drawable.baseline_check_24,
                        new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                // The flag is set only around the loadOptions call and is cleared
                                // before the message is shown.
                                menuBuilder.isApplyingPreset = true;
                                loadOptions(menuPreset.id, menuBuilder);
                                menuBuilder.isApplyingPreset = false;
                                showMessage("Preset was applied");
                                return false;
                            }
                        }, null));

                // details
                presetMenu.add(new ButtonMenu(
                        "Details",
                        R.drawable.baseline_info_24,
                        new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                // Details text is read from the database when clicked, not when
                                // the list is built.
                                DialogInfo.show(getActivity(), menuPreset.name, menuPreset.getDetails(db));
                                return false;
                            }
                        }, null));

                // rename
                presetMenu.add(new ButtonMenu(
                        "Rename",
                        R.drawable.baseline_drive_file_rename_outline_24,
                        new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                // The current name is offered as the default text.
                                DialogPrompt.showCapitalised(
                                        context,
                                        "Preset name",
                                        menuPreset.name,
                                        new DialogPrompt.OnConfirmListener() {
                                            @Override
                                            public boolean onConfirm(String presetName) {
                                                // An empty name is refused: false is returned and
                                                // nothing is written.
                                                if (presetName.length() == 0) {
                                                    return false;
                                                }
                                                db.updateMenuPreset(menuPreset.id, presetName);
                                                rebuildSubItemsAndSubMenuItem();
                                                showMessage("Preset was renamed");
                                                return true;
                                            }
                                        });
                                return false;
                            }
                        }, null));

                // replace
                presetMenu.add(new ButtonMenu(
                        "Replace",
                        R.drawable.baseline_save_as_24,
                        new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                // Replacing deletes the old row and saves the current values as a
                                // new preset with the same name, so the preset gets a new id.
                                db.deleteMenuPreset(menuPreset.id);
                                addPreset(menuPreset.name);
                                rebuildSubItemsAndSubMenuItem();
                                showMessage("Preset was replaced");
                                return false;
                            }
                        }, null));

                // delete
                presetMenu.add(new ButtonMenu(
                        "Delete",
                        R.drawable.baseline_delete_24,
                        new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                // The Runnable passed with the Delete action does the deletion, so
                                // the row stays until it runs.
                                DialogConfirm.showActionAndCancel(
                                        context,
                                        "Delete " + menuPreset.name + "?",
                                        "Delete",
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                db.deleteMenuPreset(menuPreset.id);
                                                rebuildSubItemsAndSubMenuItem();
                                                showMessage("Preset was deleted");
                                            }
                                        });
                                return false;
                            }
                        }, null));

                add(presetMenu);
            }
        }


        // add preset menuItem
        add(new ButtonMenu(
                "Add",
                R.drawable.baseline_add_24,
                new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Offers "New preset" as the default name.
                DialogPrompt.show(
                        context,
                        "Preset name",
                        "New preset",
                        false,
                        new DialogPrompt.OnConfirmListener() {
                            @Override
                            public boolean onConfirm(String presetName) {
                                // An empty name is refused and no preset is created.
                                if(presetName.length() == 0)
                                    return false;

                                addPreset(presetName);
                                rebuildSubItemsAndSubMenuItem();
                                showMessage("Preset was added");
                                return true;
                            }
                        });
                return true;
            }
        }, null));

    }

    /**
     * Every action that writes to the database ends here, so the list and the shown submenu item
     * follow the new rows. Apply and Details change no rows and skip it.
     */
    private void rebuildSubItemsAndSubMenuItem() {
        rebuildSubItems();
        updateSubMenuItem();
    }

    /**
     * Mirrors loadOptions: walks the same items recursively and writes one option row per item
     * with a dbName. Rows are written one at a time, so an Error thrown partway leaves the rows
     * already written in the preset.
     */
    private void saveOptions(long presetId, ButtonMenu buttonMenu) {
        // save options to preset (only values, no labels)
        for(ButtonMenu buttonMenu1 : buttonMenu.getDbSubItems()) {
            if(buttonMenu1.dbName != null) {

                String optionName = buttonMenu1.dbName;
                D.w("optionName=" + optionName);
                if(optionName.length() == 0)
                    throw new Error("Invalid optionName=" + optionName);
                String optionValue = buttonMenu1.getDbValue();
                D.w("optionValue=" + optionValue);
                // Every saved option must have a value, since loadOptions refuses null values too.
                if(optionValue == null)
                    throw new Error("Invalid optionValue=" + optionValue + " for optionName=" + optionName);

                long optionId = db.addPresetOption(presetId, optionName, optionValue);
                D.w("presetOptionId=" + optionId);
            }

            if(buttonMenu1.hasDbSubItems()) {
                D.w("save subItems");
                saveOptions(presetId, buttonMenu1);
            }
        }
    }

    /**
     * When this menu is met in the recursive save or load walk, false keeps the walk out of the
     * preset entries and their actions.
     */
    @Override
    protected boolean hasDbSubItems() {
        return false;
    }
}
