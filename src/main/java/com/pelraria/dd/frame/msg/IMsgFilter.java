/*
 * Hook run on each decoded reply: doFilter returns true to let the message pass and false when it
 * was handled as an error.
 */
package com.pelraria.dd.frame.msg;

import android.content.Context;
import android.os.Bundle;

public interface IMsgFilter {

	boolean doFilter(Context context, ICodeable msg);
	
	void setHandler(IErrorHandler handler);
	
	public static interface IErrorHandler{
		public void handle(Bundle bundler);
	}
	
	/**
	 * Request code for the login activity; it has the same value, 601, as ERROR_SESSION_TIME_OUT.
	 */
	public static final int RESULT_CODE_LOGIN = 601;
	
}
