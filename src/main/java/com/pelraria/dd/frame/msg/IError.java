/*
 * Error codes compared against MsgHead.getErrorCode(). Of these, CommonsMessageFilter branches
 * only on ERROR_SESSION_TIME_OUT.
 */
package com.pelraria.dd.frame.msg;

public interface IError {

	public static final int ERROR_NO_NET_CONNECTION = 1000;
	
	//服务器端已经删除文件
	public static final int ERROR_SERVER_DELETED_FILE = 410;
	
	public static final int ERROR_SERVER_NOT_FIND_FILE = 404;
	
	public static final int ERROR_SERVER_ERROR = 500;
	
	public static final int ERROR_SERVER_TIME_OUT = 502;
	
	/**
	 * Triggers the login dialog in CommonsMessageFilter; every other code ends in a toast of the
	 * header's error text.
	 */
	public static final int ERROR_SESSION_TIME_OUT = 601;
	
	public static final int ERROR_LOGIN_FAILED	= 602;
	
	public static final int ERROR_REGISTER_FAILED	= 603;
	
	//无数据
	public static final int ERROR_NO_DATA	= 604;
	
}
