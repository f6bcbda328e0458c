/*
 * Holds one listen record as boxed fields with a getter and setter each: record id, name, the id
 * of the lesson it refers to, a date, a time, a total, a type and a url. Because the fields are
 * boxed, each stays null until set.
 */
package com.velreren.houdask.bean;

public class Record {

	private Integer _id;
	private String name;
	private Integer lesson_id;
	/**
	 * Boxed, so a record built without a date returns null here rather than 0.
	 */
	private Long date;
	private Integer time;
	private Integer total;
	private Integer type;
	private String url;

	public Integer get_id() {
		return _id;
	}

	public void set_id(Integer _id) {
		this._id = _id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Integer getLesson_id() {
		return lesson_id;
	}

	public void setLesson_id(Integer lesson_id) {
		this.lesson_id = lesson_id;
	}

	public Long getDate() {
		return date;
	}

	public void setDate(Long date) {
		this.date = date;
	}

	public Integer getTime() {
		return time;
	}

	public void setTime(Integer time) {
		this.time = time;
	}

	public Integer getTotal() {
		return total;
	}

	public void setTotal(Integer total) {
		this.total = total;
	}

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
