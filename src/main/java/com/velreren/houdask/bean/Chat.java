/*
 * Holds one chat message as drawn by the chat list: sender name, text, an optional local image
 * path, a type where 1 marks the user's own message, and a date.
 */
package com.velreren.houdask.bean;

public class Chat {

	private Integer _id;
	private String name;
	private String content;
	private String photo;
	private Integer type;
	/**
	 * Epoch milliseconds. The adapter unboxes it into a Date, so it must be set before the message
	 * is shown.
	 */
	private Long date;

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

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getPhoto() {
		return photo;
	}

	public void setPhoto(String photo) {
		this.photo = photo;
	}

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public Long getDate() {
		return date;
	}

	public void setDate(Long date) {
		this.date = date;
	}
}
