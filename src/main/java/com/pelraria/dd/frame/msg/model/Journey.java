/*
 * Holds one journey entry and lets lists order it by time and treat it as unique by id.
 * getAttachementType classifies the attached file from its extension or URL. getAttachIcon picks
 * between an inline base64 thumbnail and one stored under the journey id.
 */
package com.pelraria.dd.frame.msg.model;

import android.graphics.Bitmap;

import com.pelraria.dd.commons.JourneyAttachSerialize;
import com.pelraria.dd.commons.Utils;

import java.io.Serializable;

/**
 * One journey. Journeys sort by waydate ("yyyy-MM-dd HH:mm:ss"), so a book runs from its first
 * journey to its last, and two journeys are equal when their ids are.
 */
public class Journey implements Serializable, Comparable<Journey> {

	private static final long serialVersionUID = 1L;

	private String id;
	private String uid;
	private String nickName;
	private String wayto;
	private String waydate;
	private String content;
	private String fileid;
	private String fileext;
	private String fileURL;
	private String iconBase64;
	private boolean hasIcon;

	/**
	 * @return -1 no file, 0 video, 1 sound, 2 any other file
	 */
	public int getAttachementType() {
		// The extension wins when set; otherwise the URL's ending is tested. For example, fileext
		// null and fileURL ending Trip.MP4 lower-cases to trip.mp4 and gives 0.
		String name = (fileext != null && !"".equals(fileext)) ? fileext : fileURL;
		if (name == null || "".equals(name)) {
			return -1;
		}
		name = name.toLowerCase();
		// The tests use endsWith without a dot, so both a bare extension such as 3gp and a full
		// name such as a.3gp match. mpg4 needs its own test because it does not end in mp4.
		if (name.endsWith("3gp") || name.endsWith("mp4") || name.endsWith("mpg4")) {
			return 0;
		} else if (name.endsWith("amr") || name.endsWith("wav") || name.endsWith("mp3")) {
			return 1;
		}
		return 2;
	}

	public Bitmap getAttachIcon() {
		if (iconBase64 != null && !"".equals(iconBase64)) {
			return Utils.getBitmapFromBase64(iconBase64);
		}
		// With no inline base64, the icon is decoded from what JourneyAttachSerialize keeps under
		// this id, and only when hasIcon was set.
		return hasIcon ? JourneyAttachSerialize.decode(id) : null;
	}

	@Override
	public int compareTo(Journey another) {
		// A null waydate counts as empty and sorts before every dated journey. The fixed-width
		// format puts its larger units first, so string order is time order.
		String mine = waydate == null ? "" : waydate;
		return mine.compareTo(another.waydate == null ? "" : another.waydate);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Journey)) {
			return false;
		}
		String otherId = ((Journey) o).id;
		// Two journeys without ids are equal only when they are the same object, which keeps
		// hashCode's 0 for null ids consistent.
		return id == null ? otherId == null && this == o : id.equals(otherId);
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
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

	public String getWayto() {
		return wayto;
	}

	public void setWayto(String wayto) {
		this.wayto = wayto;
	}

	public String getWaydate() {
		return waydate;
	}

	public void setWaydate(String waydate) {
		this.waydate = waydate;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getFileid() {
		return fileid;
	}

	public void setFileid(String fileid) {
		this.fileid = fileid;
	}

	public String getFileext() {
		return fileext;
	}

	public void setFileext(String fileext) {
		this.fileext = fileext;
	}

	public String getFileURL() {
		return fileURL;
	}

	public void setFileURL(String fileURL) {
		this.fileURL = fileURL;
	}

	public String getIconBase64() {
		return iconBase64;
	}

	public void setIconBase64(String iconBase64) {
		this.iconBase64 = iconBase64;
	}

	public void setHasIcon(boolean hasIcon) {
		this.hasIcon = hasIcon;
	}
}
