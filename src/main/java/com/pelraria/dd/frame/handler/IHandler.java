package com.pelraria.dd.frame.handler;

import android.content.Context;

import com.pelraria.dd.frame.msg.ICodeable;

import java.util.List;

import org.apache.http.NameValuePair;

/**
 * handler the http request task. 
 */
public interface IHandler {
	
	/*
	 * submit data to remote server
	 */
	public void submitData(List<NameValuePair> params, ICodeable msg, String func, Context context);
	
	/*
	 * abort a http connection
	 */
	public void abort();
}
