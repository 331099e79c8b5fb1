/*
 * Decodes a version-check reply. After the header shows no server error, up to six optional
 * strings are copied from the data object. An absent data object or key leaves the matching field
 * null, so callers must test for null before using, for example, downURL.
 */
package com.pelraria.dd.frame.msg.beans;

import com.pelraria.dd.frame.msg.ICodeable;
import com.pelraria.dd.frame.msg.MsgHead;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description: 版本检测消息体
 * 
 */
public class CheckVersionMessage implements ICodeable {

	private String updateType;

	private String clientType;

	private String clientVersion;

	private String updateTime;

	private String downURL;

	private String info;

	private MsgHead msgHead = new MsgHead();

	@Override
	public void decode(byte[] buffer) throws IOException, JSONException {
		msgHead.decode(buffer);
		// Stops after the header when errorcode is nonzero; the version fields then stay null.
		if (!msgHead.isServerError()) {
			String msgStr = new String(buffer, "UTF-8");
			JSONObject msgObject = new JSONObject(msgStr);

			if (msgObject.has("data")) {
				JSONObject dataObj = msgObject.getJSONObject("data");

				if (dataObj.has("updatetype")) {
					this.updateType = dataObj.getString("updatetype");
				}
				// Key lookups are case-sensitive: this one must arrive spelled exactly clientType,
				// unlike the all-lowercase keys around it.
				if (dataObj.has("clientType")) {
					this.clientType = dataObj.getString("clientType");
				}
				// Stored as the raw string, so any comparison with the installed version is left
				// to the caller.
				if (dataObj.has("clientverno")) {
					this.clientVersion = dataObj.getString("clientverno");
				}
				if (dataObj.has("updatetime")) {
					this.updateTime = dataObj.getString("updatetime");
				}
				if (dataObj.has("downurl")) {
					this.downURL = dataObj.getString("downurl");
				}
				if (dataObj.has("info")) {
					this.info = dataObj.getString("info");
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

	public String getUpdateType() {
		return updateType;
	}

	public void setUpdateType(String updateType) {
		this.updateType = updateType;
	}

	public String getClientType() {
		return clientType;
	}

	public void setClientType(String clientType) {
		this.clientType = clientType;
	}

	public String getClientVersion() {
		return clientVersion;
	}

	public void setClientVersion(String clientVersion) {
		this.clientVersion = clientVersion;
	}

	public String getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}

	public String getDownURL() {
		return downURL;
	}

	public void setDownURL(String downURL) {
		this.downURL = downURL;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

}
