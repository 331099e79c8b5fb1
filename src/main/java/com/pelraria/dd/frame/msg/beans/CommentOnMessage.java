/*
 * Reply to posting a comment. Only the header is decoded, so callers learn success or failure
 * through getMsgHead() and its error code.
 */
package com.pelraria.dd.frame.msg.beans;

import com.pelraria.dd.frame.msg.ICodeable;
import com.pelraria.dd.frame.msg.MsgHead;

import java.io.IOException;

import org.json.JSONException;

/**
 * @Description: 日志点评消息体
 * 
 */
public class CommentOnMessage implements ICodeable {

	/**
	 * Created eagerly so getMsgHead is non-null even before decode.
	 */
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
