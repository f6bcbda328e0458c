/*
 * Holds one course row. Its fields match the nine attribute names that the catalogue upgrade
 * copies into the course table: id, name, parentid, leaf, sort_order, info, teacherid, path and
 * weibo. parentid, info and weibo can be set but have no getter here, so they are only written,
 * never read back through this class.
 */
package com.velreren.houdask.bean;

public class Course {

	private Integer _id;
	private String name;
	private Integer parentid;
	private Integer leaf;
	private Integer sort_order;
	private String info;
	private String teacherid;
	private String path;
	private String weibo;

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

	public void setParentid(Integer parentid) {
		this.parentid = parentid;
	}

	public Integer getLeaf() {
		return leaf;
	}

	public void setLeaf(Integer leaf) {
		this.leaf = leaf;
	}

	public Integer getSort_order() {
		return sort_order;
	}

	public void setSort_order(Integer sort_order) {
		this.sort_order = sort_order;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public String getTeacherid() {
		return teacherid;
	}

	public void setTeacherid(String teacherid) {
		this.teacherid = teacherid;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setWeibo(String weibo) {
		this.weibo = weibo;
	}
}
