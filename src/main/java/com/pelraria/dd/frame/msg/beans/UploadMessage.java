/*
 * Decodes an upload reply, taking data.fileid as fileId when the header reports no server error.
 */
package com.pelraria.dd.frame.msg.beans;

import com.pelraria.dd.frame.msg.ICodeable;
import com.pelraria.dd.frame.msg.MsgHead;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadMessage implements ICodeable {

	/**
	 * Starts non-null, so getFileId returns a non-null value even when the reply carried an error
	 * or no data.
	 */
	private String  fileId = "";
	
	private MsgHead msgHead = new MsgHead();
	
	@Override
	public void decode(byte[] buffer) throws IOException, JSONException {
		msgHead.decode(buffer);
		
		if(!msgHead.isServerError()) {
			String msgStr = new String(buffer, "UTF-8");
			
			JSONObject msgObject = new JSONObject(msgStr);
			
			if(msgObject.has("data")) {
				JSONObject dataObj = msgObject.getJSONObject("data");
				
				// Unlike the optional keys in the other messages, fileid is read without a has()
				// check. A data object lacking it makes getString throw JSONException out of
				// decode.
				fileId = dataObj.getString("fileid");
				
			}
		}

	}

	@Override
	public MsgHead getMsgHead() {
		return msgHead;
	}

	@Override
	public void setMsgHead(MsgHead msgHead) {
		this.msgHead = msgHead;
	}

	public String getFileId() {
		return fileId;
	}

	public void setFileId(String fileId) {
		this.fileId = fileId;
	}

	
}
