/*
 * Reply to a download request. decode parses only the header. fileDir is never filled from the
 * buffer: only setFileDir assigns it.
 */
package com.pelraria.dd.frame.msg.beans;

import com.pelraria.dd.frame.msg.ICodeable;
import com.pelraria.dd.frame.msg.MsgHead;

import java.io.IOException;

import org.json.JSONException;

public class DownloadMessage implements ICodeable {
	
	private MsgHead msgHead = new MsgHead();
	
	/**
	 * Stays null until setFileDir is called.
	 */
	private String fileDir;

	@Override
	public void decode(byte[] buffer) throws IOException, JSONException {
		msgHead.decode(buffer);
		if (!msgHead.isServerError()) {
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

	public String getFileDir() {
		return fileDir;
	}

	public void setFileDir(String fileDir) {
		this.fileDir = fileDir;
	}
}
