/*
 * Reads the course tree, where each course row points at its parent through parentid and a leaf
 * value of 1 marks a course whose children are lessons rather than courses. The "my course"
 * methods narrow that tree: getMyCourseIds gathers ids from the path of every course that owns a
 * lesson with type 1 and status 4, findMyCourseByPid keeps only children in that set, and
 * getMyCourseChildNum counts either those children or success rows. Each method opens and closes
 * its own database.
 */
package com.velreren.houdask.manager;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velreren.houdask.bean.Course;
import com.velreren.houdask.database.DBHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CourseManager {
	
	private DBHelper helper;
	
	public CourseManager(Context context){
		helper = new DBHelper(context);
	}
	
	private Course rowMapper(Cursor cursor) {
		Integer id = cursor.getInt(cursor.getColumnIndex("_id"));
		String name = cursor.getString(cursor.getColumnIndex("name"));
		Integer parentid = cursor.getInt(cursor.getColumnIndex("parentid"));
		Integer leaf = cursor.getInt(cursor.getColumnIndex("leaf"));
		Integer sort_order = cursor.getInt(cursor.getColumnIndex("sort_order"));
		String info = cursor.getString(cursor.getColumnIndex("info"));
		
		String teacherid =  cursor.getString(cursor.getColumnIndex("teacherid"));
		String path =  cursor.getString(cursor.getColumnIndex("path"));
		String weibo =   cursor.getString(cursor.getColumnIndex("weibo"));

		Course c = new Course();
		c.set_id(id);
		c.setInfo(info);
		c.setLeaf(leaf);
		c.setName(name);
		c.setParentid(parentid);
		c.setPath(path);
		c.setSort_order(sort_order);
		c.setTeacherid(teacherid);
		c.setWeibo(weibo);
		
		return c;
	}
	
	
	public List<Course> list() {
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT * FROM course", null);
		List<Course> courses = new ArrayList<Course>();
		while (cursor.moveToNext()) {
			Course c = rowMapper(cursor);
			courses.add(c);
		}
		cursor.close();
		db.close();
		return courses;
	}
	
	public List<Course> findByPid(Integer pid) {
		SQLiteDatabase db = helper.getReadableDatabase();
		
		Cursor cursor = db.rawQuery("SELECT * FROM course where parentid = ?", new String[]{""+pid});
		List<Course> courses = new ArrayList<Course>();
		while (cursor.moveToNext()) {
			Course c = rowMapper(cursor);
			courses.add(c);
		}
		cursor.close();
		db.close();
		return courses;
	}
	
	public List<Course> findMyCourseByPid(Integer pid) {
		// The id set is built first; getMyCourseIds opens and closes its own database before this
		// one is opened.
		Set<String> set = getMyCourseIds();
		SQLiteDatabase db = helper.getReadableDatabase();
		
		Cursor cursor = db.rawQuery("SELECT * FROM course where parentid = ?", new String[]{""+pid});
		List<Course> courses = new ArrayList<Course>();
		while (cursor.moveToNext()) {
			Course c = rowMapper(cursor);
			// Ids are compared as strings because the set holds path pieces; with path "1, 5,12"
			// the set is {"1","5","12"}, so a child with _id 5 is kept.
			if(set.contains(c.get_id().toString()))
				courses.add(c);
		}
		cursor.close();
		db.close();
		return courses;
	}
	
	
	public int findRootPid() {
		SQLiteDatabase db = helper.getReadableDatabase();
		
		// An aggregate always returns one row; the smallest parentid is taken as the parent id of
		// the top-level courses.
		Cursor cursor = db.rawQuery("SELECT min(parentid) FROM course  ", null);
		Integer id = null;
		while (cursor.moveToNext()) {
			id = cursor.getInt(0);
		}
		cursor.close();
		db.close();
		return id;
	}

	
	public Course get(Integer cid) {
		SQLiteDatabase db = helper.getReadableDatabase();

		Cursor cursor = db.rawQuery("SELECT * FROM course where _id = ?",
				new String[] { "" + cid });
		Course c = null;
		while (cursor.moveToNext()) {
			c = rowMapper(cursor);
		}
		cursor.close();
		db.close();
		return c;
	}
	
	/**
	 * Each path is split on commas and trimmed; the left join gives a null path for a lesson
	 * without a course, and such rows are skipped.
	 */
	public Set<String> getMyCourseIds(){
		SQLiteDatabase db = helper.getReadableDatabase();
		Set<String> set = new HashSet<String>();
		
		 // The unqualified status belongs to lesson, since course has no status column.
		 Cursor cursor = db.rawQuery(" SELECT  path  FROM  lesson l left join course  c on c._id =l.course_id where l.type=1 and status = 4", null);
		
	   while (cursor.moveToNext()) {
		   String idstr = cursor.getString(cursor.getColumnIndex("path"));
		   if(idstr != null) {
			   String[] ids = idstr.split(",");
			   for(String o : ids)
				   set.add(o.trim());
		   }
	   }
	   cursor.close();
	   db.close();
		
		return set;
	}
	
	public int getChildNum(Course c){
		int i = 0;
		try {
			SQLiteDatabase db = helper.getReadableDatabase();
			Cursor cursor ;
			// Non-leaf courses count child courses; leaf courses count their lessons.
			if(c.getLeaf() != 1)
				cursor = db.rawQuery("SELECT count(*) FROM course where parentid = ?", new String[] { "" + c.get_id() });
			else  
				cursor = db.rawQuery("SELECT count(*) FROM lesson where course_id = ?", new String[] { "" + c.get_id() });
			while (cursor.moveToNext()) {
				i = cursor.getInt(0);
			}
			cursor.close();
			db.close();
		}catch (Exception e) {
			e.printStackTrace();
		}
		return i;
	}
	
	
	public int getMyCourseChildNum(Course c){
		int i = 0;
		try {
			// For a leaf, the count is the rows in success with this course_id; otherwise it is
			// the number of child courses in the my-course id set.
			if(c.getLeaf() == 1) {
				SQLiteDatabase db = helper.getReadableDatabase();
				Cursor cursor ;
				cursor = db.rawQuery("SELECT count(*) FROM success where course_id = ?", new String[] { "" + c.get_id() });
				while (cursor.moveToNext()) {
					i = cursor.getInt(0);
				}
				cursor.close();
				db.close();
			} else {
				i = findMyCourseByPid(c.get_id()).size();
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return i;
	}
	
}
