/*
 * Decodes the reply to a save request, taking data.url as bookUrl, but only when the header
 * reports no server error.
 */
package com.pelraria.dd.frame.msg.beans;

import com.pelraria.dd.frame.msg.ICodeable;
import com.pelraria.dd.frame.msg.MsgHead;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class SaveBookMessage implements ICodeable {

	private MsgHead msgHead = new MsgHead();
	
	private String  bookUrl;
	
	@Override
	public void decode(byte[] buffer) throws IOException, JSONException {
		msgHead.decode(buffer);
		
		if(!msgHead.isServerError()) {
			String msgStr = new String(buffer, "UTF-8");
			JSONObject msgObject = new JSONObject(msgStr);
			
			if(msgObject.has("data")) {
				JSONObject dataObj = msgObject.getJSONObject("data");
				// bookUrl stays null when the header flags an error, when there is no data object,
				// or when data has no url. Callers must therefore allow for null.
				if(dataObj.has("url")) {
					this.bookUrl = dataObj.getString("url");
				}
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

	public String getBookUrl() {
		return bookUrl;
	}

	public void setBookUrl(String bookUrl) {
		this.bookUrl = bookUrl;
	}
	
}
