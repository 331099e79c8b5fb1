/*
 * Header shared by every reply. decode reads appid, errorcode and error from the top level of the
 * UTF-8 JSON body and flags a server error for any nonzero errorcode. The two-argument constructor
 * builds a client-side error without parsing and leaves errorCode at 0, so CommonsMessageFilter
 * toasts its text instead of starting login.
 */
package com.pelraria.dd.frame.msg;

import android.util.Log;

import java.io.IOException;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class MsgHead implements ICodeable, Serializable{

	private static final long serialVersionUID = 8863950860282746178L;
	private int appId;
	private int errorCode;
	private String errorInfo;
	/**
	 * Both flags start false; decode only ever raises isServerError, and only the constructor and
	 * setters touch isClientError.
	 */
	private boolean isClientError = false;
	private boolean isServerError = false;
	
	public MsgHead(){
		
	}
	
	public MsgHead(boolean isClientError, String errorInfo){
		this.isClientError = isClientError;
		this.errorInfo = errorInfo;
	}

	@Override
	public void decode(byte[] buffer) throws IOException, JSONException {
		// A null buffer fails here with NullPointerException before any decoding.
		if (buffer == null) throw new NullPointerException();
		String msg = new String(buffer, "UTF-8");
		Log.i("MsgHead", msg);
		JSONObject msgJSON = new JSONObject(msg);
		// getInt and getString throw JSONException when a key is absent, so all three header keys
		// must be present even in a successful reply.
		appId = msgJSON.getInt("appid");
		errorCode = msgJSON.getInt("errorcode");
		errorInfo = msgJSON.getString("error");

		// This only sets the flag: a zero code never clears it, so a head decoded twice stays in
		// error once set. Example: errorcode 601 gives errorCode 601 and isServerError true.
		if (errorCode != 0)
			isServerError = true;
		
	}

	@Override
	public void setMsgHead(MsgHead msgHead) {
	}

	@Override
	public MsgHead getMsgHead() {
		return null;
	}

	public String getErrorInfo() {
		return errorInfo;
	}

	public void setErrorInfo(String errorInfo) {
		this.errorInfo = errorInfo;
	}

	public boolean isClientError() {
		return isClientError;
	}

	public void setClientError(boolean isClientError) {
		this.isClientError = isClientError;
	}

	public boolean isServerError() {
		return isServerError;
	}

	public void setServerError(boolean isServerError) {
		this.isServerError = isServerError;
	}

	public int getAppId() {
		return appId;
	}

	public void setAppId(int appId) {
		this.appId = appId;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}
	
	
}
