/*
 * Contract for a server reply: decode fills the object from the raw response bytes, and the header
 * accessors expose the MsgHead that CommonsMessageFilter inspects.
 */
package com.pelraria.dd.frame.msg;

import java.io.IOException;

import org.json.JSONException;

public interface ICodeable {
	
	public void decode(byte[] buffer) throws IOException, JSONException;
	
	public void setMsgHead(MsgHead msgHead);
	
	public MsgHead getMsgHead();
	
}
