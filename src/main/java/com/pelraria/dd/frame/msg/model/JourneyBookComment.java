/*
 * Plain holder for one comment's fields, all kept as strings as received; unlike JourneyBook it is
 * not Serializable.
 */
package com.pelraria.dd.frame.msg.model;

/**
 * One comment on a journey book, as the comment list reply gives it.
 */
public class JourneyBookComment {

	/**
	 * A string here while JourneyBook.bookId is an int, so matching a comment to its book needs a
	 * conversion.
	 */
	private String bookId;
	private String id;
	private String uid;
	private String nickName;
	private String comment;
	private String addtime;

	public String getBookId() {
		return bookId;
	}

	public void setBookId(String bookId) {
		this.bookId = bookId;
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

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getAddtime() {
		return addtime;
	}

	public void setAddtime(String addtime) {
		this.addtime = addtime;
	}
}
