/*
 * Holds one lesson row: its name, the owning course id, downloadcount, sort order, status, favor,
 * type, url, photo and encstat. It also has a public check field, which the clean list reads
 * directly to draw its tick.
 */
package com.velreren.houdask.bean;

public class Lesson {

	private Integer _id;
	private String name;
	private Integer course_id;
	private Integer downloadcount;
	private Integer sort_order;
	private Integer status;
	private Integer favor;
	/**
	 * The clean list treats type 3 as audio. Any other value, including null, is shown as video.
	 */
	private Integer type;
	private String url;
	private String photo;
	private Integer encstat;

	/** ticked on the clean screen */
	public boolean check;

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

	public Integer getCourse_id() {
		return course_id;
	}

	public void setCourse_id(Integer course_id) {
		this.course_id = course_id;
	}

	public void setDownloadcount(Integer downloadcount) {
		this.downloadcount = downloadcount;
	}

	public Integer getSort_order() {
		return sort_order;
	}

	public void setSort_order(Integer sort_order) {
		this.sort_order = sort_order;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public Integer getFavor() {
		return favor;
	}

	public void setFavor(Integer favor) {
		this.favor = favor;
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

	public String getPhoto() {
		return photo;
	}

	public void setPhoto(String photo) {
		this.photo = photo;
	}

	public Integer getEncstat() {
		return encstat;
	}

	public void setEncstat(Integer encstat) {
		this.encstat = encstat;
	}
}
