/*
 * Holds one bulletin entry for the list: a title, a date, a sort position and a link.
 */
package com.velreren.houdask.bean;

public class Bulletin {

	private String title;
	/**
	 * Epoch milliseconds, since the list adapter passes it straight to new Date.
	 */
	private long date;
	private int sort_order;
	private String url;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public int getSort_order() {
		return sort_order;
	}

	public void setSort_order(int sort_order) {
		this.sort_order = sort_order;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
