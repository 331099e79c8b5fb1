/*
 * Decodes a comment-list reply. The header is parsed first, and only when it shows no server error
 * is the same buffer parsed again to read data.table. Each array element becomes one
 * JourneyBookComment. A missing data or table leaves the list empty, and a missing key in an
 * element leaves that setter uncalled.
 */
package com.pelraria.dd.frame.msg.beans;

import com.pelraria.dd.frame.msg.ICodeable;
import com.pelraria.dd.frame.msg.MsgHead;
import com.pelraria.dd.frame.msg.model.JourneyBookComment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description: 日志点评列表
 * 
 */
public class BookCommentsMessage implements ICodeable {

	/**
	 * Starts empty so getCommentList never returns null after construction, even when the reply
	 * had an error.
	 */
	private List<JourneyBookComment> commentList = new ArrayList<JourneyBookComment>();

	private MsgHead msgHead = new MsgHead();

	@Override
	public void decode(byte[] buffer) throws IOException, JSONException {
		msgHead.decode(buffer);
		// A reply with a nonzero errorcode is not searched for data, so the list stays as it was.
		if (!msgHead.isServerError()) {
			String msgStr = new String(buffer, "UTF-8");
			JSONObject msgObject = new JSONObject(msgStr);

			if (msgObject.has("data")) {
				JSONObject dataObject = msgObject.getJSONObject("data");

				if (dataObject.has("table")) {

					JSONArray dataArray = dataObject.getJSONArray("table");
					// Entries are appended to the existing list, so decoding twice into one
					// instance repeats them.
					for (int i = 0; i < dataArray.length(); i++) {
						JSONObject commentObj = dataArray.getJSONObject(i);
						JourneyBookComment comment = new JourneyBookComment();
						if (commentObj.has("roadid")) {
							// The server's roadid key is stored as the comment's book id.
							comment.setBookId(commentObj.getString("roadid"));
						}
						if (commentObj.has("id")) {
							comment.setId(commentObj.getString("id"));
						}
						if (commentObj.has("uid")) {
							comment.setUid(commentObj.getString("uid"));
						}
						if (commentObj.has("nickname")) {
							comment.setNickName(commentObj
									.getString("nickname"));
						}
						if (commentObj.has("comment")) {
							comment.setComment(commentObj.getString("comment"));
						}
						if (commentObj.has("addtime")) {
							comment.setAddtime(commentObj.getString("addtime"));
						}

						commentList.add(comment);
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

	public List<JourneyBookComment> getCommentList() {
		return commentList;
	}

	public void setCommentList(List<JourneyBookComment> commentList) {
		this.commentList = commentList;
	}

}
