/*
 * Decodes the header and, when it reports no server error, parses the buffer as JSON, which throws
 * JSONException on malformed text. Nothing is read from the data object, so the outcome is known
 * only through getMsgHead.
 */
package com.pelraria.dd.frame.msg.beans;

import com.pelraria.dd.frame.msg.ICodeable;
import com.pelraria.dd.frame.msg.MsgHead;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class SaveJourneyMessage implements ICodeable {

	/**
	 * Holds only what setJourneyId stores and is null until then.
	 */
	private String journeyId;
	
	private MsgHead msgHead = new MsgHead();
	
	@Override
	public void decode(byte[] buffer) throws IOException, JSONException {
		msgHead.decode(buffer);
		
		if(!msgHead.isServerError()) {
			String msgStr = new String(buffer, "UTF-8");
			JSONObject msgObject = new JSONObject(msgStr);
			
			if(msgObject.has("data")) {
			}
		}
	}

	@Override
	public void setMsgHead(MsgHead msgHead) {
		this.msgHead = msgHead;
	}

	@Override
	public MsgHead getMsgHead() {
		return msgHead;
	}

	public String getJourneyId() {
		return journeyId;
	}

	public void setJourneyId(String journeyId) {
		this.journeyId = journeyId;
	}
}
