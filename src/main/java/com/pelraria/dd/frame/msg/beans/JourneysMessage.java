/*
 * Decodes a server reply into a list of Journey objects plus a total count. decode first lets
 * MsgHead parse the same buffer. Only when the header reports no server error is the whole buffer
 * read as UTF-8 JSON, taking data.count and each object in data.table. Entries are appended to
 * journeyList and never replace it, so decoding twice into one instance keeps the earlier journeys
 * too. A key missing from an entry means its setter is simply not called.
 */
package com.pelraria.dd.frame.msg.beans;

import com.pelraria.dd.commons.JourneyAttachSerialize;
import com.pelraria.dd.frame.msg.ICodeable;
import com.pelraria.dd.frame.msg.MsgHead;
import com.pelraria.dd.frame.msg.model.Journey;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JourneysMessage implements ICodeable {

	private List<Journey> journeyList = new ArrayList<Journey>();
	
	private int count;
	
	private MsgHead msgHead = new MsgHead();

	@Override
	public void decode(byte[] buffer) throws IOException, JSONException {
		System.gc();
		
		msgHead.decode(buffer);
		
		if(!msgHead.isServerError()) {
			String msgStr = new String(buffer, "UTF-8");
			
			JSONObject msgObject = new JSONObject(msgStr);
			
			if(msgObject.has("data")) {
				JSONObject dataObject = msgObject.getJSONObject("data");
				if(dataObject.has("count")) {
					// Without a "count" key the field keeps its previous value, 0 for a fresh
					// instance.
					this.count = dataObject.getInt("count");
				}
				
				if(dataObject.has("table")) {
					JSONArray journeyArray = dataObject.getJSONArray("table");
					
					// Each table element must be a JSON object, or getJSONObject throws
					// JSONException. decode then stops, and the journeys added before that element
					// stay in the list.
					for(int i = 0; i < journeyArray.length(); i++) {
						JSONObject journeyObj = journeyArray.getJSONObject(i);
						
						Journey journey = new Journey();
						
						if(journeyObj.has("id")) {
							journey.setId(journeyObj.getString("id"));
						}
						
						if(journeyObj.has("uid")) {
							journey.setUid(journeyObj.getString("uid"));
						}
						
						if(journeyObj.has("nickname")) {
							journey.setNickName(journeyObj.getString("nickname"));
						}
						
						if(journeyObj.has("wayto")) {
							journey.setWayto(journeyObj.getString("wayto"));
						}
						
						if(journeyObj.has("waydate")) {
							journey.setWaydate(journeyObj.getString("waydate"));
						}
						
						if(journeyObj.has("fileurl")) {
							journey.setFileURL(journeyObj.getString("fileurl"));
						}
						
						if(journeyObj.has("contents")) {
							journey.setContent(journeyObj.getString("contents"));
						}
						
						if(journeyObj.has("fileid")) {
							journey.setFileid(journeyObj.getString("fileid"));
						}
						
						if(journeyObj.has("fileext")) {
							journey.setFileext(journeyObj.getString("fileext"));
						}
						
						// "id" is read earlier in this loop, so the attachment encoder receives
						// the journey's id when the entry has one. An empty pic string leaves
						// hasIcon untouched.
						if(journeyObj.has("pic")) {
							String picString = journeyObj.getString("pic");
							
							if(picString != null && !"".equals(picString)) {
								JourneyAttachSerialize.encode(journey.getId(), picString);
								journey.setHasIcon(true);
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

	/**
	 * Returns the live list that decode fills, not a copy.
	 */
	public List<Journey> getJourneyList() {
		return journeyList;
	}

	public void setJourneyList(List<Journey> journeyList) {
		this.journeyList = journeyList;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
	
}
