/*
 * Decodes a paged book-list reply. After the header shows no server error, data.count is read and
 * each element of data.table becomes a JourneyBook. Two fields, id and ismicro, arrive as strings
 * and are converted with Integer.valueOf.
 */
package com.pelraria.dd.frame.msg.beans;

import com.pelraria.dd.frame.msg.ICodeable;
import com.pelraria.dd.frame.msg.MsgHead;
import com.pelraria.dd.frame.msg.model.JourneyBook;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description: 游记列表消息体
 * 
 */
public class BookListMessage implements ICodeable {

	/**
	 * The total reported by the server. It is independent of bookList.size(), which counts only
	 * the rows in this reply.
	 */
	private int count;

	private List<JourneyBook> bookList = new ArrayList<JourneyBook>();

	private MsgHead msgHead = new MsgHead();

	@Override
	public void decode(byte[] buffer) throws IOException, JSONException {
		msgHead.decode(buffer);
		if (!msgHead.isServerError()) {
			String msgStr = new String(buffer, "UTF-8");
			JSONObject msgObject = new JSONObject(msgStr);

			if (msgObject.has("data")) {
				JSONObject dataObj = msgObject.getJSONObject("data");
				// Unlike the other keys, count is required whenever data exists: a missing count
				// throws JSONException before the table is read. getInt also accepts a numeric
				// string such as "12".
				this.count = dataObj.getInt("count");

				if (dataObj.has("table")) {

					JSONArray bookArray = dataObj.getJSONArray("table");
					for (int i = 0; i < bookArray.length(); i++) {
						JSONObject bookObj = bookArray.getJSONObject(i);

						JourneyBook journeyBook = new JourneyBook();

						if (bookObj.has("id")) {
							String id = bookObj.getString("id");
							// Example: "42" becomes book id 42. A non-numeric id throws
							// NumberFormatException, which escapes decode unchecked and leaves
							// only the earlier rows in bookList.
							journeyBook.setBookId(Integer.valueOf(id));
						}
						if (bookObj.has("title")) {
							String title = bookObj.getString("title");
							journeyBook.setTitle(title);
						}
						if (bookObj.has("wayto")) {
							String wayto = bookObj.getString("wayto");
							journeyBook.setWayTo(wayto);
						}
						if (bookObj.has("mileage")) {
							String mileage = bookObj.getString("mileage");
							journeyBook.setMileage(mileage);
						}
						if (bookObj.has("contents")) {
							String content = bookObj.getString("contents");
							journeyBook.setContent(content);
						}
						if (bookObj.has("ismicro")) {
							String isMicro = bookObj.getString("ismicro");
							// Parsed the same way as id, so "1" becomes 1 and a non-numeric value
							// throws NumberFormatException.
							journeyBook.setIsMicro(Integer.valueOf(isMicro));
						}
						if (bookObj.has("addtime")) {
							String addtime = bookObj.getString("addtime");
							journeyBook.setAddtime(addtime);
						}
						// Rows are appended, so decoding twice into one instance duplicates them.
						bookList.add(journeyBook);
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

	public List<JourneyBook> getBookList() {
		return bookList;
	}

	public void setBookList(List<JourneyBook> bookList) {
		this.bookList = bookList;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

}
