/*
 * Decodes a login reply. When the header reports no server error, sessioncode, logintype and
 * nickname are read from the data object. Each is stored both on this object and in a static field
 * of Constants, so later code can read them without holding this message. A key that is absent
 * leaves both the field and its Constants value unchanged.
 */
package com.pelraria.dd.frame.msg.beans;

import com.pelraria.dd.commons.Constants;
import com.pelraria.dd.frame.msg.ICodeable;
import com.pelraria.dd.frame.msg.MsgHead;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginMessage implements ICodeable {
	
	private String sessioncode;
	private String nickname;
	private String userId;
	
	private MsgHead msgHead = new MsgHead();

	@Override
	public void decode(byte[] buffer) throws IOException, JSONException {

		msgHead.decode(buffer);
		
		if(!msgHead.isServerError()) {
			String msgStr = new String(buffer, "UTF-8");
			
			/*
			1. sessioncode
			2. logintype
			3. nickname
			*/
			JSONObject msgObject = new JSONObject(msgStr);
			
			if(msgObject.has("data")) {
				
				JSONObject dataObj = msgObject.getJSONObject("data");
			
				if(dataObj.has("sessioncode")) {
					this.sessioncode = dataObj.getString("sessioncode");
					// Each decode that carries a sessioncode overwrites the globally held session
					// value.
					Constants.CLIENT_SESSION_VALUE = this.sessioncode;
				}
				
				if(dataObj.has("logintype")) {
					// The "logintype" value is what is kept as the user id, both here and in
					// Constants.USER_ID.
					this.userId = dataObj.getString("logintype");
					Constants.USER_ID = this.userId;
				}
				
				if(dataObj.has("nickname")) {
					this.nickname = dataObj.getString("nickname");
					Constants.NICK_NAME = this.nickname;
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

	public String getSessioncode() {
		return sessioncode;
	}

	public void setSessioncode(String sessioncode) {
		this.sessioncode = sessioncode;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	
}
