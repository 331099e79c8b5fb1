package com.pelraria.dd.frame.handler;

import android.content.Context;
import android.database.Cursor;

/**
 * handler the database task. 
 */
public interface IDatabaseHandler {
	
	/*
	 * execute a sql
	 */
	public boolean execute(String sql, Context context) throws Exception;
	
	
	/*
	 * query data from database
	 */
	public Cursor query(String sql, Context context) throws Exception;
	
	
	/*
	 * close the db
	 */
	public boolean close();
	
	/*
	 * judge whether a record exist or not in a table
	 */
	public boolean isPropExist(String prop, Context context) throws Exception;
	
	/*
	 * insert sys property
	 */
	public boolean insertProp(Context context, String key, String value)throws Exception;
	
	/**
	 * update prop value
	 */
	public boolean updateProp(Context context, String key, String value)throws Exception;
	
	/*
	 * get prop value
	 */
	public String getPropValue(Context context, String key) throws Exception;
	
	/*
	 * judge weather it's been saved
	 */
	public boolean isBookSavedAlready(Context context, String id) throws Exception;
	
	/*
	 * get table record count
	 */
	public int getTableRecordCountByName(Context context, String name) throws Exception;
}
