/*
 * Builds a Lesson from page JSON, copying id, name, course id, format type, path and photo, and
 * fixing the sort order at 0.
 */
package com.velreren.houdask.util;

import com.velreren.houdask.bean.Lesson;

import org.json.JSONObject;

public class BeanUtil {
	
	public static Lesson toLesson(JSONObject o){
		// Missing keys never throw: optInt yields 0 and optString an empty string. For example,
		// {"lid":7} gives id 7 and course id 0.
		Integer lid=o.optInt("lid");
		String name = o.optString("name");
		Integer courseid = o.optInt("courseid");
		Integer formattype = o.optInt("formattype");
		String path = o.optString("path");
		String photo = o.optString("photo");
		Lesson l = new Lesson();
		l.set_id(lid);
		l.setName(name);
		l.setCourse_id(courseid);
		l.setPhoto(photo);
		l.setUrl(path);
		l.setType(formattype);
		l.setSort_order(0);
		return l;
	}
	
}
