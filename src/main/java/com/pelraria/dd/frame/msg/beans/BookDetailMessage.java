/*
 * Decodes the detail reply for one book. The header is parsed first; when it has no server error,
 * the buffer is parsed again, and scalar fields are copied from data while data.table becomes a
 * list of Journey entries. Every field is optional: an absent key leaves the String field null,
 * except content, which starts as an empty string. All values are read with getString, so numbers
 * such as count or days are kept in their string form.
 */
package com.pelraria.dd.frame.msg.beans;

import com.pelraria.dd.frame.msg.ICodeable;
import com.pelraria.dd.frame.msg.MsgHead;
import com.pelraria.dd.frame.msg.model.Journey;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookDetailMessage implements ICodeable {

	/**
	 * ismicro is kept as the raw string from the server, so it has to be compared with these codes
	 * as a string, not an integer.
	 */
	public static final String BOOK_TYPE_MICRO = "1";

	public static final String BOOK_TYPE_WEB = "0";

	private String destination;

	private String id;

	private String uid;

	private String nickname;

	private String title;

	private String wayto;

	private String addtime;

	/**
	 * Filled from the data key count, not from the length of the table array.
	 */
	private String commentCount;

	private String ismicro;

	/**
	 * Filled from the data key url.
	 */
	private String webURL;

	private String attachType;

	private String attachURL;

	private String days;

	/**
	 * Initialised to an empty string, so getContent returns "" rather than null when the contents
	 * key is missing.
	 */
	private String content = "";

	/**
	 * Appended to by decode, so a second decode into the same instance adds the journeys again.
	 */
	private List<Journey> journeyList = new ArrayList<Journey>();

	private MsgHead msgHead = new MsgHead();

	@Override
	public void decode(byte[] buffer) throws IOException, JSONException {
		msgHead.decode(buffer);
		// Stops after the header when errorcode is nonzero; every field then keeps its initial
		// value.
		if (!msgHead.isServerError()) {
			String msgStr = new String(buffer, "UTF-8");
			JSONObject msgObject = new JSONObject(msgStr);

			if (msgObject.has("data")) {
				JSONObject dataObj = msgObject.getJSONObject("data");

				if (dataObj.has("id")) {
					this.id = dataObj.getString("id");
				}
				if (dataObj.has("uid")) {
					this.uid = dataObj.getString("uid");
				}
				if (dataObj.has("nickname")) {
					this.nickname = dataObj.getString("nickname");
				}
				if (dataObj.has("title")) {
					this.title = dataObj.getString("title");
				}
				if (dataObj.has("destination")) {
					this.destination = dataObj.getString("destination");
				}
				if (dataObj.has("wayto")) {
					this.wayto = dataObj.getString("wayto");
				}
				// The server key is contents (plural); it maps to content here and in each Journey
				// below.
				if (dataObj.has("contents")) {
					this.content = dataObj.getString("contents");
				}
				if (dataObj.has("days")) {
					this.days = dataObj.getString("days");
				}
				if (dataObj.has("addtime")) {
					this.addtime = dataObj.getString("addtime");
				}
				if (dataObj.has("count")) {
					this.commentCount = dataObj.getString("count");
				}
				if (dataObj.has("ismicro")) {
					this.ismicro = dataObj.getString("ismicro");
				}
				if (dataObj.has("url")) {
					this.webURL = dataObj.getString("url");
				}
				if (dataObj.has("attachtype")) {
					this.attachType = dataObj.getString("attachtype");
				}
				if (dataObj.has("attachurl")) {
					this.attachURL = dataObj.getString("attachurl");
				}
				// Each table element gives one Journey, added in array order whatever keys it
				// holds.
				if (dataObj.has("table")) {
					JSONArray journeyArray = dataObj.getJSONArray("table");
					for (int i = 0; i < journeyArray.length(); i++) {
						JSONObject journeyObj = journeyArray.getJSONObject(i);
						Journey journey = new Journey();
						if (journeyObj.has("id")) {
							journey.setId(journeyObj.getString("id"));
						}
						if (journeyObj.has("uid")) {
							journey.setUid(journeyObj.getString("uid"));
						}
						if (journeyObj.has("nickname")) {
							journey.setNickName(journeyObj
									.getString("nickname"));
						}
						if (journeyObj.has("wayto")) {
							journey.setWayto(journeyObj.getString("wayto"));
						}
						if (journeyObj.has("waydate")) {
							journey.setWaydate(journeyObj.getString("waydate"));
						}
						if (journeyObj.has("contents")) {
							journey.setContent(journeyObj.getString("contents"));
						}
						if (journeyObj.has("fileid")) {
							journey.setFileid(journeyObj.getString("fileid"));
						}
						if (journeyObj.has("fileext")) {
							journey.setFileext(journeyObj.getString("fileext"));
						}
						if (journeyObj.has("fileurl")) {
							journey.setFileURL(journeyObj.getString("fileurl"));
						}
						// A null or empty pic leaves the icon unset instead of storing an empty
						// Base64 string.
						if (journeyObj.has("pic")) {
							String picString = journeyObj.getString("pic");
							if (picString != null && !"".equals(picString)) {
								journey.setIconBase64(picString);
							}

						}
						journeyList.add(journey);
					}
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

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getWayto() {
		return wayto;
	}

	public void setWayto(String wayto) {
		this.wayto = wayto;
	}

	public String getAddtime() {
		return addtime;
	}

	public void setAddtime(String addtime) {
		this.addtime = addtime;
	}

	public String getCommentCount() {
		return commentCount;
	}

	public void setCommentCount(String commentCount) {
		this.commentCount = commentCount;
	}

	public String getIsmicro() {
		return ismicro;
	}

	public void setIsmicro(String ismicro) {
		this.ismicro = ismicro;
	}

	public String getWebURL() {
		return webURL;
	}

	public void setWebURL(String webURL) {
		this.webURL = webURL;
	}

	public String getAttachType() {
		return attachType;
	}

	public void setAttachType(String attachType) {
		this.attachType = attachType;
	}

	public String getAttachURL() {
		return attachURL;
	}

	public void setAttachURL(String attachURL) {
		this.attachURL = attachURL;
	}

	public List<Journey> getJourneyList() {
		return journeyList;
	}

	public void setJourneyList(List<Journey> journeyList) {
		this.journeyList = journeyList;
	}

	public String getDays() {
		return days;
	}

	public void setDays(String days) {
		this.days = days;
	}

	public String getDestination() {
		return destination;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

}
