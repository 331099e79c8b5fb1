/*
 * Decodes only the message header; no body field is kept, so callers judge the registration
 * outcome through getMsgHead.
 */
package com.pelraria.dd.frame.msg.beans;

import com.pelraria.dd.frame.msg.ICodeable;
import com.pelraria.dd.frame.msg.MsgHead;

import java.io.IOException;

import org.json.JSONException;

public class RegisterMessage implements ICodeable {

	private MsgHead msgHead = new MsgHead();
	
	@Override
	public void decode(byte[] buffer) throws IOException, JSONException {
		msgHead.decode(buffer);
	}

	@Override
	public void setMsgHead(MsgHead msgHead) {
		this.msgHead = msgHead;
	}

	@Override
	public MsgHead getMsgHead() {
		return msgHead;
	}

}
