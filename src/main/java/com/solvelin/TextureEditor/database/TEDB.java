/*
 * SQLite storage for named, user-saved actions, where each action owns an ordered list of
 * commands. Commands are stored in `action_commands` as Java-serialized blobs: `addActionCommand`
 * serializes them and `getActionCommands` turns them back into `Command` objects. Rows are linked
 * to their action through `action_id` and come back in ascending id order. When the database is
 * first created, the same `onCreate` also builds a `favorites` table and inserts its starting
 * rows. The schema is version 1, and `onUpgrade` changes nothing.
 */
package com.solvelin.TextureEditor.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solvelin.TextureEditor.commands.abstracts.Command;
import com.solvelin.appsupport.db.DB;
import com.solvelin.appsupport.helper.SerializableHelper;

import java.util.ArrayList;

public class TEDB extends DB
    {
    /**
     * The constant names are used directly as table names by concatenating them into SQL and
     * passing them to the inherited helpers.
     */
    public static enum Tbl
        {
        actions,
        action_commands
        }

    public TEDB(Context context)
        {
        // Version 1 with no custom cursor factory. Raising the version would call the empty
        // `onUpgrade`.
        super(context, "texture_editor_actions.db", null, 1);
        }

    @Override
    public void onCreate(SQLiteDatabase db)
        {
        // `if not exists` makes these statements harmless if a table is already present.
        db.execSQL("CREATE TABLE if not exists " + Tbl.actions +
                " (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT);");
        db.execSQL("CREATE TABLE if not exists " + Tbl.action_commands +
                " (id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "action_id INT, " +
                "command_raw BLOB);");
        // The favorites table is built in the same creation pass as the action tables.
        createBrowserTables(db);
        }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {

        }

    private void createBrowserTables(SQLiteDatabase db)
        {
    	/* Table: Favorites */
        db.execSQL("CREATE TABLE if not exists favorites " +
                "(id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "name TEXT, " +
                "url TEXT);");
            // These five rows are inserted only from `onCreate`, so they appear once when a new
            // database file is created.
            db.execSQL("INSERT INTO favorites (name,url) VALUES('Google Images Search', 'http://www.google.com/search?tbm=isch&as_q=nature&tbs=sur:fc,imgo:1') ");
    	    db.execSQL("INSERT INTO favorites (name,url) VALUES('Bing Images Search', 'http://www.bing.com/images/search?q=nature&view=medium') ");
    	    db.execSQL("INSERT INTO favorites (name,url) VALUES('Flickr Photos Search', 'http://www.flickr.com/search/?q=nature&l=comm') ");
    	    db.execSQL("INSERT INTO favorites (name,url) VALUES('Google Search: Icons', 'https://www.google.com/search?tbm=isch&q=icon&tbs=ift:png,sur:fc,isz:i,imgo:1') ");
    	    db.execSQL("INSERT INTO favorites (name,url) VALUES('Icon Finder', 'http://www.iconfinder.com/search/?q=flower') ");
        }

    public static class Action
        {
        public long id;
        public String name;

        public Action(long id, String name)
            {
            this.id = id;
            this.name = name;
            }
        }

    /**
     * One stored command together with its row id and owning action id.
     */
    public static class ActionCommand
        {
        public long id;
        public long actionId;
        public Command command;

        public ActionCommand(long id, long actionId, Command command)
            {
            this.id = id;
            this.actionId = actionId;
            this.command = command;
            }
        }

    public Iterable<? extends Action> getActions()
        {
        ArrayList<Action> actions = new ArrayList<Action>();
        // Ids are autoincremented, so ascending id order is the order in which actions were added.
        Cursor cursor = query(" SELECT id, name FROM " + Tbl.actions + " ORDER BY id asc");
        while (cursor.moveToNext())
            {
            int actionId = cursor.getInt(cursor.getColumnIndex("id"));
            String actionName = cursor.getString(cursor.getColumnIndex("name"));
            Action action = new Action(actionId, actionName);
            actions.add(action);
            }
        cursor.close();
        return actions;
        }

    public Iterable<? extends ActionCommand> getActionCommands(long actionId)
        {
        ArrayList<ActionCommand> actionCommands = new ArrayList<ActionCommand>();
        // Filters by the owning action and orders by id, so commands replay in the order they were
        // stored.
        Cursor cursor =
                query(" SELECT id, command_raw FROM " +
                        Tbl.action_commands + " WHERE action_id = " +
                        actionId + " ORDER BY id asc");
        // The `finally` block closes the cursor even if reading a blob or deserializing it throws.
        try
            {
            while (cursor.moveToNext())
                {
                long actionCommandId = cursor.getLong(cursor.getColumnIndex("id"));
                // The blob must deserialize into a `Command`, so stored commands depend on the
                // command classes staying serialization-compatible.
                Command command = (Command) SerializableHelper.toObject(cursor.getBlob(cursor.getColumnIndex("command_raw")));
                ActionCommand actionCommand = new ActionCommand(actionCommandId, actionId, command);
                actionCommands.add(actionCommand);
                }
            }
        finally
            {
            cursor.close();
            }
        return actionCommands;
        }

    /**
     * Returns the value produced by the inherited `insert` for the new actions row.
     */
    public long addAction(String name)
        {
        ContentValues values = new ContentValues();
        values.put("name", name);
        long ret = insert(Tbl.actions + "", values);
        return ret;
        }

    public long addActionCommand(long actionId, Command<?> command)
        {
        ContentValues values = new ContentValues();
        values.put("action_id", actionId);
        // The whole command object is serialized, so every non-transient field it reaches must be
        // serializable.
        values.put("command_raw", SerializableHelper.toByteArray(command));
        long ret = insert(Tbl.action_commands.toString(), values);
        return ret;
        }

    public void updateAction(long actionId, String name)
        {
        ContentValues values = new ContentValues();
        values.put("name", name);
        // Changes only the name of the row with the given id.
        update(Tbl.actions + "", actionId, values);
        }

    public void deleteAction(long actionId)
        {
        // This statement touches only the actions table; command rows with this `action_id` are
        // handled by `deleteActionCommand`.
        delete(Tbl.actions + "", "id=" + actionId);
        }

    public void deleteActionCommand(long actionCommandId)
        {
        delete(Tbl.action_commands + "", "id=" + actionCommandId);
        }
    }
