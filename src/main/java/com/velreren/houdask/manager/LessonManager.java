/*
 * Reads and writes the lesson table of the app's SQLite database through DBHelper, and also looks
 * up related rows in the success, downloads, course and execute tables. Methods get a database
 * handle from the helper on each call, run one query or update, and close the cursor and handle
 * before returning, so no handle is kept between calls. Where whole Lesson objects are needed,
 * rowMapper turns each row into one. Lesson rows are created or refreshed from an XML Document by
 * updateLessonTable and from a single Lesson by add, both doing update-if-present, else insert,
 * inside a transaction. The only state shared between calls is the les field, filled by id() and
 * read back by lesList().
 */
package com.velreren.houdask.manager;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velreren.houdask.bean.Downloads;
import com.velreren.houdask.bean.Lesson;
import com.velreren.houdask.database.DBHelper;
import com.velreren.houdask.ui.download.oldLessonURL;
import com.velreren.houdask.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class LessonManager {

	/**
	 * Source of a fresh database handle on every call; each method closes the handle it got.
	 */
	private DBHelper helper;
	
	/**
	 * Used only by delete(int), to remove the success entry through Downloads.Success.CONTENT_URI.
	 */
	private ContentResolver resolver;
	/**
	 * List built by the last id() call; it is null before id() runs, and stays null after id()
	 * when the lesson table is empty, because it is only assigned inside that loop.
	 */
	List<Lesson> les = null;

	public LessonManager(Context context) {
		this.helper = new DBHelper(context);
		this.resolver = context.getContentResolver();
	}

	/**
	 * Copies the row at the cursor's current position into a new Lesson, so the query must include
	 * every one of the eleven columns read here; this is why the joined queries select l.* rather
	 * than a subset.
	 */
	private Lesson rowMapper(Cursor cursor) {
		Integer id = cursor.getInt(cursor.getColumnIndex("_id"));
		String name = cursor.getString(cursor.getColumnIndex("name"));
		Integer course_id = cursor.getInt(cursor.getColumnIndex("course_id"));
		Integer downloadcount = cursor.getInt(cursor.getColumnIndex("downloadcount"));
		Integer sort_order = cursor.getInt(cursor.getColumnIndex("sort_order"));
		Integer type = cursor.getInt(cursor.getColumnIndex("type"));
		Integer status = cursor.getInt(cursor.getColumnIndex("status"));
		Integer favor = cursor.getInt(cursor.getColumnIndex("favor"));
		String photo = cursor.getString(cursor.getColumnIndex("photo"));
		String url = cursor.getString(cursor.getColumnIndex("url"));
		Integer encstats = cursor.getInt(cursor.getColumnIndex("encstat"));

		Lesson l = new Lesson();
		l.set_id(id);
		l.setCourse_id(course_id);
		l.setDownloadcount(downloadcount);
		l.setName(name);
		l.setPhoto(photo);
		l.setSort_order(sort_order);
		l.setStatus(status);
		l.setFavor(favor);
		l.setType(type);
		l.setUrl(url);
		l.setEncstat(encstats);

		return l;
	}

	/**
	 * Every lesson row in table order, or an empty list when the table is empty.
	 */
	public List<Lesson> list() {
		SQLiteDatabase db = helper.getReadableDatabase();
		String sql = "SELECT * FROM lesson";
		Cursor cursor = db.rawQuery(sql, null);

		List<Lesson> courses = new ArrayList<Lesson>();
		while (cursor.moveToNext()) {
			Lesson l = rowMapper(cursor);
			courses.add(l);
		}
		cursor.close();
		db.close();
		return courses;
	}
	/**
	 * Loads every lesson and replaces each one's course_id in memory only with the integer
	 * returned by oldLessonURL.posturl for its _id; the database is not updated.
	 */
	public List<Lesson> id() {
		// Cleared first, so after this call les holds either this call's list or null when no row
		// was read.
		les = null;
		SQLiteDatabase db = helper.getReadableDatabase();
		String sql = "SELECT * FROM lesson";
		Cursor cursor = db.rawQuery(sql, null);

		List<Lesson> courses = new ArrayList<Lesson>();
		while (cursor.moveToNext()) {
			Lesson l = rowMapper(cursor);
			int id = l.get_id();
			// The int id becomes its decimal string, for example 12 gives "12", because posturl
			// takes a String.
			String lid = new StringBuilder().append(id).toString();
			String ci = oldLessonURL.posturl(lid);
			// Integer.parseInt throws NumberFormatException if the returned string is not a
			// decimal integer, and that exception ends the whole call.
			int parseInt = Integer.parseInt(ci);
			l.setCourse_id(parseInt);
			
			courses.add(l);
			// The same list object is assigned on every pass, so the net effect is that les points
			// to courses once at least one row exists.
			les = courses;
		}
		cursor.close();
		db.close();
		return les;
	}
	
	/**
	 * Returns the list from the most recent id() call without touching the database; null if id()
	 * has not run or read no rows.
	 */
	public List<Lesson> lesList(){
		return les;
	}
	
	/**
	 * Returns true when no lesson row has this _id and false when at least one does; notFound only
	 * carries the value being returned.
	 */
	public boolean checkType(int _id){
		boolean notFound = false;
		SQLiteDatabase db = helper.getReadableDatabase();
		String sql = "SELECT * FROM lesson where _id = ?";
		Cursor cursor = db.rawQuery(sql, new String[] { _id + "" });
		if(!cursor.moveToNext()){
			cursor.close();
			db.close();
			return notFound = true;
		}else{
			cursor.close();
			db.close();
			return notFound = false;
		}
	}
	
	/**
	 * Builds a comma-terminated string of the _id values of lessons whose course_id is outside 1
	 * through 10; ids 14 and 20 give "14,20,", and no match gives "". Rows with a NULL course_id
	 * are also left out, because NOT IN yields NULL for them.
	 */
	public String getUnCatoryLessonIds(){
		SQLiteDatabase db = helper.getReadableDatabase();
		String sql = "SELECT * FROM lesson where course_id not in(1,2,3,4,5,6,7,8,9,10)";
		Cursor cursor = db.rawQuery(sql, null);
		StringBuilder lids = new StringBuilder();
		while (cursor.moveToNext()) {
			Lesson l = rowMapper(cursor);
			int id = l.get_id();
			lids.append(id);
			lids.append(",");
		}
		cursor.close();
		db.close();
		return lids.toString();
	}

	
	
	/**
	 * Deletes the lesson row with this _id; the statement touches only the lesson table, and an
	 * _id with no row changes nothing.
	 */
	public void dlt(long id){
		SQLiteDatabase db = helper.getReadableDatabase();
		String sql = "DELETE  FROM lesson where _id="+id;
		db.execSQL(sql);
		db.close();
	}

	
	/**
	 * Returns [_id, name, type] string arrays for lessons with course_id 1 and status 4; _id and
	 * type are read as ints and converted to decimal strings.
	 */
	public List<String[]> xf() {
		SQLiteDatabase db = helper.getReadableDatabase();
		String sql = "SELECT * FROM lesson where course_id=1 and status=4 ";
		Cursor cursor = db.rawQuery(sql, null);

		List<String[]> xflist = new ArrayList<String[]>();
		while (cursor.moveToNext()) {
			
			// Positional layout shared by all nine course methods: index 0 is _id, 1 is name, 2 is
			// type.
			String s[] = new String[]{
				new StringBuilder().append(cursor.getInt(cursor.getColumnIndex("_id"))).toString(),
				cursor.getString(cursor.getColumnIndex("name")),
				new StringBuilder().append(cursor.getInt(cursor.getColumnIndex("type"))).toString(),
			};
			xflist.add(s);
		}
		cursor.close();
		db.close();
		return xflist;
	}
	/**
	 * Same array format as xf, for course_id 2 with status 4.
	 */
	public List<String[]> mf() {
		SQLiteDatabase db = helper.getReadableDatabase();
		String sql = "SELECT * FROM lesson where course_id=2 and status=4  ";
		Cursor cursor = db.rawQuery(sql, null);

		List<String[]> mflist = new ArrayList<String[]>();
		while (cursor.moveToNext()) {
				String s[] = new String[]{
				new StringBuilder().append(cursor.getInt(cursor.getColumnIndex("_id"))).toString(),
				cursor.getString(cursor.getColumnIndex("name")),
				new StringBuilder().append(cursor.getInt(cursor.getColumnIndex("type"))).toString(),
			};
			mflist.add(s);
		}
		cursor.close();
		db.close();
		return mflist;
	}
	/**
	 * Same array format as xf, for course_id 3 with status 4.
	 */
	public List<String[]> xzf() {
		SQLiteDatabase db = helper.getReadableDatabase();
		String sql = "SELECT * FROM lesson where course_id=3 and status=4 ";
		Cursor cursor = db.rawQuery(sql, null);

		List<String[]> xzflist = new ArrayList<String[]>();
		while (cursor.moveToNext()) {
				String s[] = new String[]{
				new StringBuilder().append(cursor.getInt(cursor.getColumnIndex("_id"))).toString(),
				cursor.getString(cursor.getColumnIndex("name")),
				new StringBuilder().append(cursor.getInt(cursor.getColumnIndex("type"))).toString(),
			};
			xzflist.add(s);
		}
		cursor.close();
		db.close();
		return xzflist;
	}
	/**
	 * Same array format as xf, for course_id 4 with status 4.
	 */
	public List<String[]> ms() {
		SQLiteDatabase db = helper.getReadableDatabase();
		String sql = "SELECT * FROM lesson where course_id=4 and status=4 ";
		Cursor cursor = db.rawQuery(sql, null);

		List<String[]> mslist = new ArrayList<String[]>();
		while (cursor.moveToNext()) {
				String s[] = new String[]{
				new StringBuilder().append(cursor.getInt(cursor.getColumnIndex("_id"))).toString(),
				cursor.getString(cursor.getColumnIndex("name")),
				new StringBuilder().append(cursor.getInt(cursor.getColumnIndex("type"))).toString(),
			};
			mslist.add(s);
		}
		cursor.close();
		db.close();
		return mslist;
	}
	/**
	 * Same array format as xf, for course_id 5 with status 4.
	 */
	public List<String[]> xs() {
		SQLiteDatabase db = helper.getReadableDatabase();
		String sql = "SELECT * FROM lesson where course_id=5 and status=4 ";
		Cursor cursor = db.rawQuery(sql, null);

		List<String[]> xslist = new ArrayList<String[]>();
		while (cursor.moveToNext()) {
				String s[] = new String[]{
				new StringBuilder().append(cursor.getInt(cursor.getColumnIndex("_id"))).toString(),
				cursor.getString(cursor.getColumnIndex("name")),
				new StringBuilder().append(cursor.getInt(cursor.getColumnIndex("type"))).toString(),
			};
			xslist.add(s);
		}
		cursor.close();
		db.close();
		return xslist;
	}
	/**
	 * Same array format as xf, for course_id 6 with status 4.
	 */
	public List<String[]> llf() {
		SQLiteDatabase db = helper.getReadableDatabase();
		String sql = "SELECT * FROM lesson where course_id=6 and status=4 ";
		Cursor cursor = db.rawQuery(sql, null);

		List<String[]> llflist = new ArrayList<String[]>();
		while (cursor.moveToNext()) {
				String s[] = new String[]{
				new StringBuilder().append(cursor.getInt(cursor.getColumnIndex("_id"))).toString(),
				cursor.getString(cursor.getColumnIndex("name")),
				new StringBuilder().append(cursor.getInt(cursor.getColumnIndex("type"))).toString(),
			};
			llflist.add(s);
		}
		cursor.close();
		db.close();
		return llflist;
	}
	/**
	 * Same array format as xf, for course_id 7 with status 4.
	 */
	public List<String[]> sgf() {
		SQLiteDatabase db = helper.getReadableDatabase();
		String sql = "SELECT * FROM lesson where course_id=7 and status=4 ";
		Cursor cursor = db.rawQuery(sql, null);

		List<String[]> sgflist = new ArrayList<String[]>();
		while (cursor.moveToNext()) {
				String s[] = new String[]{
				new StringBuilder().append(cursor.getInt(cursor.getColumnIndex("_id"))).toString(),
				cursor.getString(cursor.getColumnIndex("name")),
				new StringBuilder().append(cursor.getInt(cursor.getColumnIndex("type"))).toString(),
			};
			sgflist.add(s);
		}
		cursor.close();
		db.close();
		return sgflist;
	}
	/**
	 * Same array format as xf, for course_id 8 with status 4.
	 */
	public List<String[]> sjf() {
		SQLiteDatabase db = helper.getReadableDatabase();
		String sql = "SELECT * FROM lesson where course_id=8 and status=4 ";
		Cursor cursor = db.rawQuery(sql, null);

		List<String[]> sjflist = new ArrayList<String[]>();
		while (cursor.moveToNext()) {
				String s[] = new String[]{
				new StringBuilder().append(cursor.getInt(cursor.getColumnIndex("_id"))).toString(),
				cursor.getString(cursor.getColumnIndex("name")),
				new StringBuilder().append(cursor.getInt(cursor.getColumnIndex("type"))).toString(),
			};
			sjflist.add(s);
		}
		cursor.close();
		db.close();
		return sjflist;
	}
	/**
	 * Same array format as xf, for course_id 9 with status 4.
	 */
	public List<String[]> zc() {
		SQLiteDatabase db = helper.getReadableDatabase();
		String sql = "SELECT * FROM lesson where course_id=9 and status=4 ";
		Cursor cursor = db.rawQuery(sql, null);

		List<String[]> zclist = new ArrayList<String[]>();
		while (cursor.moveToNext()) {
				String s[] = new String[]{
				new StringBuilder().append(cursor.getInt(cursor.getColumnIndex("_id"))).toString(),
				cursor.getString(cursor.getColumnIndex("name")),
				new StringBuilder().append(cursor.getInt(cursor.getColumnIndex("type"))).toString(),
			};
			zclist.add(s);
		}
		cursor.close();
		db.close();
		return zclist;
	}
	
	

	/**
	 * Lessons that have a success row with the same _id, newest downloaded_date first; the inner
	 * join drops lessons with no success row, and a lesson with several success rows appears once
	 * per row.
	 */
	public List<Lesson> listSuccess() {
		SQLiteDatabase db = helper.getReadableDatabase();
		String sql = "SELECT   l.*  FROM lesson l , success s where s._id=l._id order by s.downloaded_date desc ";
		Cursor cursor = db.rawQuery(sql, null);

		List<Lesson> courses = new ArrayList<Lesson>();
		while (cursor.moveToNext()) {
			Lesson l = rowMapper(cursor);
			courses.add(l);
		}
		cursor.close();
		db.close();
		return courses;
	}
	

	/**
	 * Returns the lessons whose course_id is -1, in table order.
	 */
	public List<Lesson> listDemo() {
		SQLiteDatabase db = helper.getReadableDatabase();
		String sql = "SELECT * FROM lesson WHERE course_id = -1 ";
		Cursor cursor = db.rawQuery(sql, null);
		List<Lesson> ls = new ArrayList<Lesson>();
		while (cursor.moveToNext()) {
			Lesson l = rowMapper(cursor);
			ls.add(l);
		}
		cursor.close();
		db.close();
		return ls;
	}
	
	/**
	 * Lessons whose course has leaf = 1, whose status is not 1, 3 or 4, and whose _id has no row
	 * in execute, highest _id first. A NULL status is excluded too, because a != comparison with
	 * NULL is never true.
	 */
	public List<Lesson> listByAllCourse() {
		SQLiteDatabase db = helper.getReadableDatabase();
		String sql = "SELECT  l.*  FROM  lesson l , course  c   where c._id =l.course_id and  c.leaf=1 and l.status!=4  and l.status!=3   and l.status!=1 and l._id not in(SELECT e._id from execute  e ) order by l._id desc";
		Cursor cursor = db.rawQuery(sql, null);
		List<Lesson> ls = new ArrayList<Lesson>();
		while (cursor.moveToNext()) {
			Lesson l = rowMapper(cursor);
			ls.add(l);
		}
		cursor.close();
		db.close();
		return ls;
	}
	
	
	/**
	 * Counts the rows listByAllCourse would return, using the same join and filters; the ORDER BY
	 * does not change a single count. Any exception gives 0.
	 */
	public int unDownload() {
		SQLiteDatabase db;
		int s = 0;
		try {
			db = helper.getReadableDatabase();
			String sql = "SELECT  count(l._id)  FROM  lesson l , course  c   where c._id =l.course_id and  c.leaf=1 and l.status!=4  and l.status!=3   and l.status!=1 and l._id not in(SELECT e._id from execute  e ) order by l._id desc";
			Cursor cursor = db.rawQuery(sql, null);
			// A count query yields one row, so this loop reads it once.
			while (cursor.moveToNext()) {
				s = cursor.getInt(0);
			}	
			cursor.close();
			db.close();
		} catch (Exception e) {
			s = 0;
		}
		return s;
	}
	

	/**
	 * The five lessons with the latest success.downloaded_date; on any exception it returns
	 * whatever rows were mapped before the failure, possibly none.
	 */
	public List<Lesson> listMyNew() {
		List<Lesson> ls = new ArrayList<Lesson>();
		SQLiteDatabase db;
		try {
			db = helper.getReadableDatabase();
			String sql = "SELECT   l.*  FROM lesson l join success s on s._id=l._id order by s.downloaded_date desc limit 5";
			Cursor cursor = db.rawQuery(sql, null);
			while (cursor.moveToNext()) {
				Lesson l = rowMapper(cursor);
				ls.add(l);
			}	
			cursor.close();
			db.close();
		} catch (Exception e) {
		}
		return ls;
	}

	/**
	 * All lessons for one course_id, in table order; cid is bound as text, so a null cid is sent
	 * as the string "null".
	 */
	public List<Lesson> findByCid(Integer cid) {
		SQLiteDatabase db = helper.getReadableDatabase();
		String sql = "SELECT * FROM lesson where course_id = ?";
		Cursor cursor = db.rawQuery(sql, new String[] { cid + "" });

		List<Lesson> courses = new ArrayList<Lesson>();
		while (cursor.moveToNext()) {
			Lesson c = rowMapper(cursor);
			courses.add(c);
		}
		cursor.close();
		db.close();
		return courses;
	}

	/**
	 * Lessons of one course that have a success row: the WHERE clause requires l._id=s._id, so
	 * this left join keeps only matched rows, like an inner join. Exceptions are swallowed, and
	 * the rows mapped so far are returned.
	 */
	public List<Lesson> findMyLessonByCid(Integer cid) {
		List<Lesson> courses = new ArrayList<Lesson>();
		SQLiteDatabase db;
		try {
			db = helper.getReadableDatabase();
			String sql = "SELECT * FROM lesson l   left join success s where l._id=s._id and l.course_id = ?";
			Cursor cursor = db.rawQuery(sql, new String[] { cid + "" });
			while (cursor.moveToNext()) {
				Lesson c = rowMapper(cursor);
				courses.add(c);
			}
			cursor.close();
			db.close();
		} catch (Exception e) {
		}
		return courses;
	}

	/**
	 * Lessons whose favor column equals 1; updateFavor writes this column.
	 */
	public List<Lesson> findByFavor() {
		SQLiteDatabase db = helper.getReadableDatabase();
		String sql = "SELECT * FROM lesson where favor = 1";
		Cursor cursor = db.rawQuery(sql, null);

		List<Lesson> lessons = new ArrayList<Lesson>();
		while (cursor.moveToNext()) {
			Lesson c = rowMapper(cursor);
			lessons.add(c);
		}
		cursor.close();
		db.close();
		return lessons;
	}

	/**
	 * The lesson with this _id, or null when there is none; if several rows matched, the loop
	 * keeps the last.
	 */
	public Lesson get(Integer id) {
		SQLiteDatabase db = helper.getReadableDatabase();
		String sql = "SELECT * FROM lesson where _id = ?";
		Cursor cursor = db.rawQuery(sql, new String[] { "" + id });
		Lesson l = null;
		while (cursor.moveToNext()) {
			l = rowMapper(cursor);
		}
		cursor.close();
		db.close();
		return l;
	}

	/**
	 * Looks up by exact name; with duplicate names the last row returned wins, and null means no
	 * match.
	 */
	public Lesson get(String name) {
		SQLiteDatabase db = helper.getReadableDatabase();
		String sql = "SELECT * FROM lesson where name = ?";
		Cursor cursor = db.rawQuery(sql, new String[] { name + "" });
		Lesson l = null;
		while (cursor.moveToNext()) {
			l = rowMapper(cursor);
		}
		cursor.close();
		db.close();
		return l;
	}
	
		
	/**
	 * Reads _id from the downloads table, not lesson, for a lession_name; returns 0 when no row
	 * matches and the last match when several do.
	 */
	public long getId(String name) {
		SQLiteDatabase db = helper.getReadableDatabase();
		String sql = "SELECT _id FROM downloads where lession_name = ?";
		Cursor cursor = db.rawQuery(sql, new String[] { name + "" });
		long id = 0;
		while (cursor.moveToNext()) {
			id = cursor.getInt(cursor.getColumnIndex("_id"));
		}
		cursor.close();
		db.close();
		return id;
	}
	
	/**
	 * The filename stored in downloads for a lesson name, or null when there is none; the last
	 * matching row wins.
	 */
	public String getFilename(String name) {
		SQLiteDatabase db = helper.getReadableDatabase();
		String sql = "SELECT filename FROM downloads where lession_name = ?";
		Cursor cursor = db.rawQuery(sql, new String[] { name + "" });
		String fileName = null;
		while (cursor.moveToNext()) {
			fileName = cursor.getString(cursor.getColumnIndex("filename"));
		}
		cursor.close();
		db.close();
		return fileName;
	}
	
	/**
	 * Reverse of getFilename(String): maps a downloads filename back to its lession_name, or null
	 * when absent.
	 */
	public String lession_name(String name) {
		SQLiteDatabase db = helper.getReadableDatabase();
		String sql = "SELECT lession_name FROM downloads where filename = ?";
		Cursor cursor = db.rawQuery(sql, new String[] { name + "" });
		String fileName = null;
		while (cursor.moveToNext()) {
			fileName = cursor.getString(cursor.getColumnIndex("lession_name"));
		}
		cursor.close();
		db.close();
		return fileName;
	}

	
	/**
	 * The filename from the success row with this lesson _id, or null when no such row exists.
	 */
	public String getFilePathName(Integer id) {
		SQLiteDatabase db = helper.getReadableDatabase();
		String sql = "SELECT filename FROM success where _id = ?";
		Cursor cursor = db.rawQuery(sql, new String[] { id + "" });
		String url = null;
		while (cursor.moveToNext()) {
			url = cursor.getString(cursor.getColumnIndex("filename"));
		}
		cursor.close();
		db.close();
		return url;
	}
	
	/**
	 * downloaded_size from the success row for this _id, or 0 when no row exists.
	 */
	public int getFileSize(Integer id) {
		SQLiteDatabase db = helper.getReadableDatabase();
		String sql = "SELECT downloaded_size FROM success where _id = ?";
		Cursor cursor = db.rawQuery(sql, new String[] { id + "" });
		int size = 0;
		while (cursor.moveToNext()) {
			size = cursor.getInt(cursor.getColumnIndex("downloaded_size"));
		}
		cursor.close();
		db.close();
		return size;
	}

	/**
	 * Moves one lesson to another course by rewriting only course_id; if no row has lid, nothing
	 * changes and nothing is reported.
	 */
	public void updateCidByLid(int cid, int lid) {
		SQLiteDatabase db = helper.getReadableDatabase();
		ContentValues values = new ContentValues();
		values.put("course_id", cid);
		db.update("lesson", values, " _id =  " + lid, null);
		db.close();
	}

	/**
	 * Writes only the status column, taken from l and keyed by l's _id; the other fields of l are
	 * ignored.
	 */
	public void updateStatus(Lesson l) {
		SQLiteDatabase db = helper.getReadableDatabase();
		ContentValues values = new ContentValues();
		values.put("status", l.getStatus());
		db.update("lesson", values, " _id =  " + l.get_id(), null);
		db.close();
	}

	/**
	 * Writes only favor, from l, for l's _id; the row is then picked up by findByFavor when the
	 * value is 1.
	 */
	public void updateFavor(Lesson l) {
		SQLiteDatabase db = helper.getReadableDatabase();
		ContentValues values = new ContentValues();
		values.put("favor", l.getFavor());
		db.update("lesson", values, " _id =  " + l.get_id(), null);
		db.close();
	}
	
	/**
	 * Writes only encstat, from l, for l's _id.
	 */
	public void updateEenStatus(Lesson l) {
		SQLiteDatabase db = helper.getReadableDatabase();
		ContentValues values = new ContentValues();
		values.put("encstat", l.getEncstat());
		db.update("lesson", values, " _id =  " + l.get_id(), null);
		db.close();
	}

	/**
	 * Removes this lesson's success entry through the content resolver first, then sets the
	 * lesson's status to 0; the lesson row itself is kept.
	 */
	public void delete(int id) {
		resolver.delete(Downloads.Success.CONTENT_URI, "_id="+id, null);
		SQLiteDatabase db = helper.getReadableDatabase();
		ContentValues values = new ContentValues();
		values.put("status", "0");
		db.update("lesson", values, " _id =  " + id, null);
		db.close();
	}

	/**
	 * Turns a comma-separated id list into lesson names, each followed by '>', so "3,7" with names
	 * A and B gives "A>B>". Ids with no lesson add nothing, and null or blank input returns ""
	 * without opening the database.
	 */
	public String getPath(String path) {
		if (path == null || "".equals(path.trim()))
			return "";
		String ids[] = path.split(",");
		String s = "";
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = null;
		for (String id : ids) {
			String sql = "SELECT  name  FROM lesson where _id=?";
			// Closes the previous id's cursor before the next query replaces it; the last cursor
			// is closed after the loop.
			if (cursor != null)
				cursor.close();
			 cursor = db.rawQuery(sql, new String[] { id });
			while (cursor.moveToNext()) {
				String name = cursor.getString(cursor.getColumnIndex("name"));
				s = s + name+">";
			}
		}
		cursor.close();
		db.close();
		return s;
	}
	
	/**
	 * Same lookup as getFilePathName, but returns "" instead of null when there is no success row.
	 */
	public String getFilename(int lessonid) {
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = null;
		String sql = "SELECT  filename  FROM success where _id=?";
		 cursor = db.rawQuery(sql, new String[] { lessonid+"" });
		 String filename = "";
		while (cursor.moveToNext()) {
			filename =  cursor.getString(cursor.getColumnIndex("filename"));
		}					
		cursor.close();
		db.close();
		return filename;
	}
	
	
	/**
	 * Bulk change: every lesson with status 3 gets status 1 and encstat 1.
	 */
	public void cancelDownload(){
		SQLiteDatabase db = helper.getReadableDatabase();
		ContentValues values = new ContentValues();
		values.put("status", 1);
		values.put("encstat",1);
		db.update("lesson", values, " status =3", null);
		db.close();
	}
	
	/**
	 * Sets one lesson's status to 1; unlike the no-argument form, it leaves encstat unchanged.
	 */
	public void cancelDownload(Long id){
		SQLiteDatabase db = helper.getReadableDatabase();
		ContentValues values = new ContentValues();
		values.put("status", 1);
		db.update("lesson", values, " _id =  " + id, null);
		db.close();
	}
	
	/**
	 * Sets status 0 for one lesson without removing its success entry, unlike delete(int).
	 */
	public void deleteDownload(Long id){
		SQLiteDatabase db = helper.getReadableDatabase();
		ContentValues values = new ContentValues();
		values.put("status", 0);
		db.update("lesson", values, " _id =  " + id, null);
		db.close();
	}
	
	/**
	 * Writes any given status value for one _id; the two methods above are fixed-value versions of
	 * this.
	 */
	public void changeStatus(Long id,int status){
		SQLiteDatabase db = helper.getReadableDatabase();
		ContentValues values = new ContentValues();
		values.put("status", status);
		db.update("lesson", values, " _id =  " + id, null);
		db.close();
	}
	

	/**
	 * Lessons of a course that have a success row; same match as findMyLessonByCid but selects l.*
	 * only and lets exceptions propagate to the caller.
	 */
	public List<Lesson> findMyCourseByCid(Integer cid) {
		SQLiteDatabase db = helper.getReadableDatabase();
		String sql = "SELECT l.* FROM lesson l , success s  where l.course_id = ? and s._id=l._id";
		Cursor cursor = db.rawQuery(sql, new String[] { cid + "" });
		List<Lesson> courses = new ArrayList<Lesson>();
		while (cursor.moveToNext()) {
			Lesson c = rowMapper(cursor);
			courses.add(c);
		}
		cursor.close();
		db.close();
		return courses;
	}
	

	/**
	 * The lesson whose success row has this filename; when nothing matches it returns a new empty
	 * Lesson rather than null, so a miss cannot be detected by a null check.
	 */
	public Lesson findLessonByPath(String filename) {
		SQLiteDatabase db = helper.getReadableDatabase();
		String sql = "SELECT l.* FROM lesson l , success s  where s.filename = ? and s._id=l._id limit 1";
		Cursor cursor = db.rawQuery(sql, new String[] { filename });
		Lesson lesson = new Lesson();
		while (cursor.moveToNext()) {
			lesson = rowMapper(cursor);
		}
		cursor.close();
		db.close();
		return lesson;
	}

	/**
	 * Upserts every lesson element of doc in one transaction: attributes fill values, then the row
	 * is updated if its _id exists, or inserted with status 0. Updates never set status, favor or
	 * encstat, so existing rows keep them. A missing or non-numeric _id, type, sort_order or
	 * course_id makes Long.valueOf throw, setTransactionSuccessful is skipped, and endTransaction
	 * rolls back every element.
	 */
	public void updateLessonTable(Document doc) {
		SQLiteDatabase db = helper.getWritableDatabase();
		try {
			NodeList nodeList = doc.getElementsByTagName("lesson");
			int count = nodeList.getLength();
			// One ContentValues is reused for all elements; every key but status is overwritten on
			// each pass, so status is removed after an insert to keep it out of later updates.
			ContentValues values = new ContentValues();
			db.beginTransaction();
			for (int j = 0; j < count; j++) {
				Element element = (Element) nodeList.item(j);
				String id = element.getAttribute("_id");
				values.put("_id", Long.valueOf(id));
				values.put("url", element.getAttribute("url"));
				values.put("name", element.getAttribute("name"));
				values.put("type",
						Long.valueOf(element.getAttribute("type")));
				values.put("sort_order",
						Long.valueOf(element.getAttribute("sort_order")));
				values.put("course_id",
						Long.valueOf(element.getAttribute("course_id")));
				values.put("photo", element.getAttribute("photo"));
				Cursor cursor = db.rawQuery(
						"SELECT _id FROM lesson WHERE _id =  " + id, null);
				if (cursor.moveToFirst()) {
					db.update("lesson", values, " _id =" + id,
							null);
				} else {
					values.put("status", 0);
					db.insert("lesson", null, values);
					values.remove("status");
				}
				cursor.close();
			}
			// Marks the transaction for commit only after every element succeeded; endTransaction
			// in finally then commits, or rolls back if this line was not reached.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}
	}
	
	
	/**
	 * Passes the document and a writable database to Utils.updateDemoTable, then ends the
	 * transaction and closes the database in finally, whether or not that call throws.
	 */
	public void updateDemoTable(Document doc) {
		SQLiteDatabase db = helper.getWritableDatabase();
		try {
			Utils.updateDemoTable(doc, db);
		} finally {
			db.endTransaction();
			db.close();
		}
	}

	/**
	 * Single-lesson form of updateLessonTable: upserts l by _id inside a transaction and sets
	 * status 0 only on insert, so an existing row keeps its status, favor and encstat.
	 */
	public void add(Lesson l) {
		SQLiteDatabase db = helper.getWritableDatabase();
		try {
			ContentValues values = new ContentValues();
			db.beginTransaction();
			int id = l.get_id();
			values.put("_id", id);
			values.put("url", l.getUrl());
			values.put("name", l.getName());
			values.put("type", l.getType());
			values.put("sort_order", l.getSort_order());
			values.put("course_id", l.getCourse_id());
			values.put("photo", l.getPhoto());
			Cursor cursor = db.rawQuery(
					"SELECT _id FROM lesson WHERE _id =  " + id, null);
			if (cursor.moveToFirst()) {
				db.update("lesson", values, " _id =" + id,	null);
			} else {
				values.put("status", 0);
				db.insert("lesson", null, values);
			}
			cursor.close();
			// Commit is marked only if the update or insert returned without throwing; otherwise
			// endTransaction rolls it back.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}
	}
}
