/*
 * Carries one book's summary fields together with its journeys, so the whole book can be passed as
 * one Serializable object.
 */
package com.pelraria.dd.frame.msg.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A journey book (road book): its list row fields and the journeys it holds.
 */
public class JourneyBook implements Serializable {

	private static final long serialVersionUID = 1L;

	private int bookId;
	private String title;
	private String wayTo;
	private String mileage;
	private String content;
	private int isMicro;
	private String addtime;
	/**
	 * Starts as an empty list, so a new book never returns null here. getJourneyList hands out
	 * this same list, so adding to it changes the book.
	 */
	private List<Journey> journeyList = new ArrayList<Journey>();

	public int getBookId() {
		return bookId;
	}

	public void setBookId(int bookId) {
		this.bookId = bookId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getWayTo() {
		return wayTo;
	}

	public void setWayTo(String wayTo) {
		this.wayTo = wayTo;
	}

	public String getMileage() {
		return mileage;
	}

	public void setMileage(String mileage) {
		this.mileage = mileage;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getIsMicro() {
		return isMicro;
	}

	public void setIsMicro(int isMicro) {
		this.isMicro = isMicro;
	}

	public String getAddtime() {
		return addtime;
	}

	public void setAddtime(String addtime) {
		this.addtime = addtime;
	}

	public List<Journey> getJourneyList() {
		return journeyList;
	}

	public void setJourneyList(List<Journey> journeyList) {
		// Keeps the list it is given, not a copy, and accepts null, which replaces the empty
		// default.
		this.journeyList = journeyList;
	}
}
