/*
 * Keeps menu presets in the SQLite file presets.db across three tables: menus, presets that point
 * at a menu through menuId, and name/value options that point at a preset through presetId. A
 * caller gets or creates its menu with generateMenu, adds presets and their options, and reads
 * them back sorted by name. Name lookups use LIKE with an escaped pattern, so they match the text
 * literally but ignore ASCII case, as SQLite's LIKE does by default. Options are kept unique per
 * preset by name: addPresetOption refuses a duplicate, and getPresetOption throws if it finds more
 * than one.
 */
package com.solvelin.appsupport.components.menu.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solvelin.appsupport.db.DB;

import java.util.ArrayList;

public class MenuPresetsDB extends DB {
    public enum Tbl {
        menus, menuPresets, presetOptions
    }

    public static class Menu {
        public long id;
        public String name;

        public Menu(long id, String name) {
            this.id = id;
            this.name = name;
        }

        @Override
        public String toString() {
            return "Menu{" +
                    "id=" + id +
                    ", name='" + name + '\'' +
                    '}';
        }
    }

    public static class MenuPreset {
        public long id;
        public long menuId;
        public String name;

        public MenuPreset(long id, long menuId, String name) {
            this.id = id;
            this.menuId = menuId;
            this.name = name;
        }

        @Override
        public String toString() {
            return "MenuPreset{" +
                    "id=" + id +
                    ", menuId=" + menuId +
                    ", name='" + name + '\'' +
                    '}';
        }

        /**
         * Joins the preset's options, already sorted by name, as "name: value" lines. For options
         * a=1 and b=2 the result is "a: 1\nb: 2"; with no options it is null.
         */
        public CharSequence getDetails(MenuPresetsDB db) {
            CharSequence ret = null;
            ArrayList<PresetOption> options = db.getPresetOptions(id);
            for (PresetOption option : options) {
                // ret is null only before the first option, so no newline comes before the first
                // line.
                ret = (ret == null ? "" : ret + "\n") + option.name + ": " + option.value;
            }
            return ret;
        }
    }

    public static class PresetOption {
        public long id;
        public long presetId;
        public String name;
        public String value;

        public PresetOption(long id, long presetId, String name, String value) {
            this.id = id;
            this.presetId = presetId;
            this.name = name;
            this.value = value;
        }

        @Override
        public String toString() {
            return "PresetOption{" +
                    "id=" + id +
                    ", presetId=" + presetId +
                    ", name='" + name + '\'' +
                    ", value='" + value + '\'' +
                    '}';
        }
    }

    public MenuPresetsDB(Context context) {
        super(context, "presets.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Each table gets an autoincrement id, while the links menuId and presetId are plain
        // integer columns.
        db.execSQL("CREATE TABLE if not exists " + Tbl.menus + " (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT);");
        db.execSQL("CREATE TABLE if not exists " + Tbl.menuPresets + " (id INTEGER PRIMARY KEY AUTOINCREMENT, menuId INTEGER, name TEXT);");
        db.execSQL("CREATE TABLE if not exists " + Tbl.presetOptions + " (id INTEGER PRIMARY KEY AUTOINCREMENT, presetId INTEGER, name TEXT, value TEXT);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    // Escapes LIKE wildcards with a backslash, for a pattern bound as a parameter with ESCAPE '\'
    private static String escapeLike(String value) {
        // Backslashes are doubled first so that the escapes added for % and _ are not escaped
        // again; for example 50%_off becomes 50\%\_off.
        return value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }

    public Menu getMenu(String name) {
        Menu ret = null;
        // Because of LIKE, a menu stored as Colors is also found for colors, and the first
        // matching row wins.
        String sql = "SELECT id FROM " + Tbl.menus + " WHERE name like ? ESCAPE '\\'";
        Cursor row = getReadableDatabase().rawQuery(sql, new String[]{escapeLike(name)});
        if (row.moveToNext()) {
            int idIndex = row.getColumnIndex("id");
            long id = row.getLong(idIndex);
            // The returned Menu carries the name as passed in, not as stored.
            ret = new Menu(id, name);
        }
        row.close();
        return ret;
    }

    public long addMenu(String name) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        long id = insert(Tbl.menus.toString(), values);
        return id;
    }

    public Menu generateMenu(String name) {
        // Reuses an existing menu matched by name; a new row is inserted only when none matches.
        Menu menu = getMenu(name);
        if (menu != null) {
            return menu;
        }
        long menuId = addMenu(name);
        return new Menu(menuId, name);
    }

    public long addMenuPreset(long menuId, String name) {
        ContentValues values = new ContentValues();
        values.put("menuId", menuId);
        values.put("name", name);
        long id = insert(Tbl.menuPresets.toString(), values);
        return id;
    }
    
    public void deleteMenuPreset(long menuPresetId) {
    	// The preset's options are deleted before the preset itself, so none are left pointing at
    	// a removed id.
    	delete(Tbl.presetOptions.toString(), "presetId=" + menuPresetId);
    	delete(Tbl.menuPresets.toString(),"id=" + menuPresetId);
    }
    
    public void deletePresetOption(long presetOptionId) {
    	delete(Tbl.presetOptions.toString(),"id=" + presetOptionId);
    }
    
    public void updateMenuPreset(long menuPresetId, String name) {
    	ContentValues values = new ContentValues();
        values.put("name", name);
        // Only the name column of the preset with this id is changed.
        update(Tbl.menuPresets.toString(), menuPresetId, values);
    }


    public long addPresetOption(long presetId, String name, String value) {
        // An existing option with the same name, compared as in getPresetOption, makes this throw
        // an Error instead of inserting.
        PresetOption existingPresetOption = getPresetOption(presetId, name);
        if (existingPresetOption != null) {
            throw new Error("Invalid existingPresetOption=" + existingPresetOption);
        }

        ContentValues values = new ContentValues();
        values.put("presetId", presetId);
        values.put("name", name);
        values.put("value", value);
        long id = insert(Tbl.presetOptions.toString(), values);
        return id;
    }



    public PresetOption getPresetOption(long presetId, String name) {
        PresetOption ret = null;
        Cursor row = getReadableDatabase().rawQuery("SELECT id, value FROM " + Tbl.presetOptions + " WHERE presetId=? and name like ? ESCAPE '\\'", new String[]{String.valueOf(presetId), escapeLike(name)});
        // More than one match breaks the one-name-per-preset rule kept by addPresetOption. The
        // count is read before the cursor is closed so it can go into the Error message.
        if (row.getCount() > 1) {
            debug();
            int count = row.getCount();
            row.close();
            throw new Error("Invalid actionRow.getCount()=" + count);
        }
        // With no match the method returns null.
        if (row.moveToNext()) {
            long id = row.getLong(row.getColumnIndex("id"));
            String value = row.getString(row.getColumnIndex("value"));
            ret = new PresetOption(id, presetId, name, value);
        }
        row.close();
        return ret;
    }

    public ArrayList<MenuPreset> getMenuPresets(long menuId) {
        ArrayList<MenuPreset> ret = new ArrayList<>();
        // Presets of the menu come back sorted by name ascending, and an unknown menuId gives an
        // empty list.
        Cursor row = query("SELECT id, name FROM " + Tbl.menuPresets + " WHERE menuId = " + menuId + " ORDER BY name asc", false);
        while (row.moveToNext()) {
            long id = row.getLong(row.getColumnIndex("id"));
            String name = row.getString(row.getColumnIndex("name"));
            MenuPreset menuPreset = new MenuPreset(id, menuId, name);
            ret.add(menuPreset);
        }
        row.close();
        return ret;
    }

    public ArrayList<PresetOption> getPresetOptions(long presetId) {
        ArrayList<PresetOption> ret = new ArrayList<>();
        // Options of one preset come back sorted by name, which is the order getDetails prints
        // them in.
        Cursor row = query("SELECT id, name, value FROM " + Tbl.presetOptions + " WHERE presetId = " + presetId + " ORDER BY name asc", false);
        while (row.moveToNext()) {
            long id = row.getLong(row.getColumnIndex("id"));
            String name = row.getString(row.getColumnIndex("name"));
            String value = row.getString(row.getColumnIndex("value"));
            PresetOption presetOption = new PresetOption(id, presetId, name, value);
            ret.add(presetOption);
        }
        row.close();
        return ret;
    }
}
