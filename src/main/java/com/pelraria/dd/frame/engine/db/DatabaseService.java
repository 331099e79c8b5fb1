/*
 * Wraps an SQLite helper that defines the app's two tables and runs raw SQL against them. onCreate
 * builds journey_book and journey when the database is first created, and onUpgrade leaves an
 * existing schema as it is. Both query methods open the readable database and hand the live cursor
 * to the caller, who must close it. execute opens the writable database for statements that return
 * no rows.
 */
package com.pelraria.dd.frame.engine.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * 
 * Manage the database. include db open and sql execute.
 */
public final class DatabaseService extends CommonsSQLiteOpenHelper {

	/**
	 * Constructor: call its super & no more
	 */
	public DatabaseService(Context ctx, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(ctx, name, factory, version);
	}

	/*
	 * create table
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		//to create tables...
		StringBuffer journeyBook = new StringBuffer();
		// journey_book holds one row per book; _id is the key that isBookSavedAlready looks up,
		// and s_time is filled with the insert time when no value is given.
		journeyBook.append("CREATE TABLE ");
		journeyBook.append("journey_book");
		journeyBook.append("(");
		journeyBook.append("_id INTEGER PRIMARY KEY,");
		journeyBook.append("title TEXT NOT NULL,");
		journeyBook.append("uid INTEGER,");
		journeyBook.append("nickName TEXT NOT NULL,");
		journeyBook.append("path TEXT NOT NULL,");
		journeyBook.append("destination TEXT NOT NULL,");
		journeyBook.append("days INTEGER,");
		journeyBook.append("synopsis TEXT,");
		journeyBook.append("isMicro INTEGER,");
		journeyBook.append("bookURL TEXT,");
		journeyBook.append("createTime TIMESTAMP NOT NULL,");
		journeyBook.append("s_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP");
		journeyBook.append(")");
		// execSQL runs a single statement, so each table is created by its own call.
		db.execSQL(journeyBook.toString());
		
		// journey rows point to their book through bookId, but no foreign key is declared, so
		// SQLite does not check that the book exists.
		StringBuffer journey = new StringBuffer();
		journey.append("CREATE TABLE ");
		journey.append("journey");
		journey.append("(");
		journey.append("_id INTEGER PRIMARY KEY,");
		journey.append("bookId INTEGER NOT NULL,");
		journey.append("city TEXT NOT NULL,");
		journey.append("place TEXT NOT NULL,");
		journey.append("time TIMESTAMP NOT NULL,");
		journey.append("content TEXT NOT NULL,");
		journey.append("attachType INTEGER,");
		journey.append("icon TEXT,");
		journey.append("attachURL TEXT");
		journey.append(")");
		db.execSQL(journey.toString());
		
		Log.i("-DatabaseService-", "Create table: "+journeyBook.toString());
		Log.i("-DatabaseService-", "Create table: "+journey.toString());

	}

	/*
	 * upgrade, does nothing.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	/*
	 * query
	 */
	public Cursor query(String sql) throws Exception {
		// c stays null only if an exception is thrown, and that exception is rethrown, so a
		// returned cursor is never null from this path.
		Cursor c = null;
		try {
			SQLiteDatabase db = this.getReadableDatabase();
			//query
			c = db.rawQuery(sql, null);
		} catch (Exception ex) {
			// Rethrown unchanged, so a failure to open the database or an SQL syntax error reaches
			// the caller as is.
			throw ex;
		} 
		return c;
	};
	
	/*
	 * query with bound arguments
	 */
	public Cursor query(String sql, String[] selectionArgs) throws Exception {
		// Each ? in sql is bound in order to an entry of selectionArgs, so the values need no
		// quoting.
		Cursor c = null;
		try {
			SQLiteDatabase db = this.getReadableDatabase();
			//query
			c = db.rawQuery(sql, selectionArgs);
		} catch (Exception ex) {
			throw ex;
		} 
		return c;
	}
	
	/*
	 * execute
	 */
	public boolean execute(String sql) throws Exception {
		// isExe never turns false; a failure surfaces only as an exception, so true just means
		// execSQL did not throw.
		boolean isExe = true;
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			db.execSQL(sql);
		} catch (Exception ex) {
			throw ex;
		} 
		return isExe;
	}

}
