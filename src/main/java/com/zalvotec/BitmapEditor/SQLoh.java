package com.zalvotec.BitmapEditor;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.solvelin.appsupport.db.DB;

/**
 * The saved actions database: actions(id, name) and their commands(id, action_id, name,
 * all_canvas, layers, prop0..prop16). Commands are read with "SELECT *" and their properties from
 * column 5 on, so the columns keep this order.
 */
public class SQLoh extends DB {
	public enum Tbl { actions, commands }

	/** Property columns of a command: prop0..prop16 */
	static final int PROPS_COUNT = 17;

	public SQLoh(Context context) {
		super(context, "actions.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + Tbl.actions + " (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)");
		StringBuilder props = new StringBuilder();
		for (int i = 0; i < PROPS_COUNT; i++)
			props.append(", prop").append(i).append(" BLOB");
		db.execSQL("CREATE TABLE " + Tbl.commands + " (id INTEGER PRIMARY KEY AUTOINCREMENT, action_id INTEGER, name TEXT,"
				+ " all_canvas INTEGER, layers TEXT" + props + ")");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
