/*
 * Gives the app's database helpers one base that chooses the file's location, so subclasses supply
 * only the schema hooks.
 */
package com.pelraria.dd.frame.engine.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelraria.dd.commons.Constants;

/**
 * Opens the database file under Constants.DATA_BASE_DIR (on the SD card) instead of the
 * application's private database folder.
 */
public abstract class CommonsSQLiteOpenHelper extends SQLiteOpenHelper {

	public CommonsSQLiteOpenHelper(Context ctx, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		// The name is joined to DATA_BASE_DIR by plain concatenation, so any path separator must
		// already end that constant.
		super(ctx, Constants.DATA_BASE_DIR + name, factory, version);
	}
}
