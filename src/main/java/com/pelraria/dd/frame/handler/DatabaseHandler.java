/*
 * Keeps key/value properties and answers record lookups using one DatabaseService that is created
 * lazily. Every method that touches the database creates the service from its context if the field
 * is still null, so the first caller's context is the one kept. The property methods build SQL
 * strings and pass their values through escapeSql; isBookSavedAlready binds its id as an argument
 * instead. Methods that read a cursor close it themselves, while query returns its cursor to the
 * caller.
 */
package com.pelraria.dd.frame.handler;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.pelraria.dd.commons.Constants;
import com.pelraria.dd.frame.engine.db.DatabaseService;

/**
 * handle data 
 */
public class DatabaseHandler implements IDatabaseHandler {
	
	/**
	 * Stays null until first use; close leaves it set, so later calls reuse the same helper.
	 */
	private DatabaseService dbService;
	
	/*
	 * double single quotes so a value can't break out of its SQL string literal
	 */
	private static String escapeSql(String value) {
		// O'Brien becomes O''Brien, which SQLite reads back as O'Brien; null stays null and then
		// concatenates into the SQL as the text null.
		return value == null ? null : value.replace("'", "''");
	}
	
	/*
	 * execute a sql
	 */
	@Override
	public boolean execute(String sql, Context context) throws Exception {
		if (dbService == null) {
			dbService = new DatabaseService(context, Constants.DATA_BASE_DANDAN, null,
					Constants.DATA_BASE_VERSION);
		}
		return dbService.execute(sql);
	}
	
	/*
	 * query data from database
	 */
	@Override
	public Cursor query(String sql, Context context) throws Exception {
		if (dbService == null) {
			dbService = new DatabaseService(context, Constants.DATA_BASE_DANDAN, null,
					Constants.DATA_BASE_VERSION);
		}
		return dbService.query(sql);
	}
	
	/*
	 * close the db
	 */
	@Override
	public boolean close(){
		if (dbService != null) {
			dbService.close();
		}
		return true;
	}
	
	/*
	 * judge whether a record exist or not in a table
	 */
	@Override
	public boolean isPropExist(String prop, Context context) throws Exception {
		boolean isExist = false;
		if (dbService == null) {
			dbService = new DatabaseService(context, Constants.DATA_BASE_DANDAN, null,
					Constants.DATA_BASE_VERSION);
		}
		String sql = "select count(*) from "+"xxtable"+" where key='"+escapeSql(prop)+"'";
		Log.i("-DatabaseHandler-", sql);
		Cursor cur = dbService.query(sql);
		// count(*) always yields exactly one row, so the loop runs once and sets isExist when the
		// count is above zero.
		if(cur!=null && cur.moveToFirst()){
			do{
		    	  int recordCount = cur.getInt(0);
		    	  Log.i("-DatabaseHandler-", "recordCount:"+recordCount);
		    	  if(recordCount>0){
		    		  isExist = true;
		    	  }
		    } while(cur.moveToNext());
		}
		 cur.close();
		return isExist;
	}
	
	/*
	 * 插入属性
	 */
	public boolean insertProp(Context context, String key, String value)throws Exception{
		// The values are positional, key then value, so they must follow the column order of the
		// table.
		String sql = "insert into "+"xxtable"+" values('"+escapeSql(key)+"','"+escapeSql(value)+"')";
		Log.i("-DatabaseHandler-", sql);
		return execute(sql, context);
	}
	
	/**
	 * update prop value
	 */
	public boolean updateProp(Context context, String key, String value)throws Exception{
		// Updates every row that has this key; if the key is absent nothing changes and execute
		// still returns true.
		String sql = "update "+"xxtable"+" set value='"+escapeSql(value)+"' where key='"+escapeSql(key)+"'";
		Log.i("-DatabaseHandler-", sql);
		return execute(sql, context);
	}
	
	/*
	 * get prop value
	 */
	public String getPropValue(Context context, String key) throws Exception{
		String value = "";
		String sql = "select * from "+"xxtable"+" where key='"+escapeSql(key)+"'";
		Log.i("-DatabaseHandler-", sql);
		Cursor cur = query(sql, context);
		if(cur!=null && cur.moveToFirst()){
		    	  // Column 1 is the second column, where insertProp puts the value; when the key
		    	  // is absent the empty string is returned.
		    	  value = cur.getString(1);
		    	  Log.i("-DatabaseHandler-", value);
		}
		cur.close();
		return value;
	}
	
	/*
	 * judge weather it's been saved
	 */
	@Override
	public boolean isBookSavedAlready(Context context, String id)throws Exception{
		
		boolean isContains = false;
		StringBuffer sql = new StringBuffer();
		sql.append("select * from ");
		sql.append("journey_book ");
		// The id is bound through selectionArgs rather than concatenated into the string.
		sql.append(" where _id=?");
		sql.append("");
		Log.i("-DatabaseHandler-", sql.toString());
		if (dbService == null) {
			dbService = new DatabaseService(context, Constants.DATA_BASE_DANDAN, null,
					Constants.DATA_BASE_VERSION);
		}
		Cursor cur = dbService.query(sql.toString(), new String[] { String.valueOf(id) });
		if(cur!=null){
			// Finding any row with this _id counts as saved.
			if(cur.moveToFirst()){
				isContains = true;
			}
			cur.close();
		}
		return isContains;
	}
	
	/*
	 * get table record count
	 */
	@Override
	public int getTableRecordCountByName(Context context, String name)throws Exception{
		
		int recordCount = 0;
		StringBuffer sql = new StringBuffer();
		sql.append("select count(*) from ");
		// The table name is inserted as is, because SQL arguments can bind values but not
		// identifiers.
		sql.append(name);
		Log.i("-DatabaseHandler-", sql.toString());
		Cursor cur = query(sql.toString(), context);
		if(cur!=null){
			if(cur.moveToFirst()){
				recordCount = cur.getInt(0);
			}
			cur.close();
		}
		return recordCount;
	}
}
