/*
 * Reply that carries only the header. decode reads appid, errorcode and error, and
 * CommonsMessageFilter can then judge it like any other message.
 */
package com.pelraria.dd.frame.msg.beans;

import com.pelraria.dd.frame.msg.ICodeable;
import com.pelraria.dd.frame.msg.MsgHead;

import java.io.IOException;

import org.json.JSONException;

/**
 * @Description: 仅含消息头的通用消息体
 * 
 */
public class CommonsMessage implements ICodeable {

	/**
	 * Created eagerly, so getMsgHead is non-null before decode and after a setMsgHead with a
	 * non-null head.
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
