/*
 * Reads and writes rows of the record table through DBHelper, opening and closing a database
 * around each query or statement. add replaces any rows for the same lesson_id by deleting them
 * before inserting, stamping the current time in milliseconds as date. list, get and getByLid turn
 * each cursor row into a Record with rowMapper.
 */
package com.velreren.houdask.manager;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velreren.houdask.bean.Record;
import com.velreren.houdask.database.DBHelper;

import java.util.ArrayList;
import java.util.List;

public class RecordManager {

	private DBHelper helper;

	public RecordManager(Context context) {
		helper = new DBHelper(context);
	}

	private Record rowMapper(Cursor cursor) {
		Integer id = cursor.getInt(cursor.getColumnIndex("_id"));
		String name = cursor.getString(cursor.getColumnIndex("name"));
		Integer lesson_id = cursor.getInt(cursor.getColumnIndex("lesson_id"));
		// date is read as text and parsed, so a non-numeric value throws NumberFormatException.
		Long date = Long.parseLong(cursor.getString(cursor.getColumnIndex("date")));
		Integer time = cursor.getInt(cursor.getColumnIndex("time"));
		Integer total = cursor.getInt(cursor.getColumnIndex("total"));
		Integer type = cursor.getInt(cursor.getColumnIndex("type"));
		String url = cursor.getString(cursor.getColumnIndex("url"));

		Record r = new Record();
		r.set_id(id);
		r.setDate(date);
		r.setLesson_id(lesson_id);
		r.setName(name);
		r.setTime(time);
		r.setTotal(total);
		r.setType(type);
		r.setUrl(url);
		return r;
	}

	public List<Record> list() {
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT * FROM record", null);
		List<Record> rs = new ArrayList<Record>();
		while (cursor.moveToNext()) {
			Record l = rowMapper(cursor);
			rs.add(l);
		}
		cursor.close();
		db.close();
		return rs;
	}

	public Record get(Integer id) {
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT * FROM record where _id = ?", new String[] { "" + id });
		Record l = null;
		// If several rows match, the last one read is returned; no match gives null.
		while (cursor.moveToNext()) {
			l = rowMapper(cursor);
		}
		cursor.close();
		db.close();
		return l;
	}

	public Record getByLid(Integer id) {
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT * FROM record where lesson_id = ?", new String[] { "" + id });
		Record l = null;
		// As in get, the last matching row wins and no match gives null.
		while (cursor.moveToNext()) {
			l = rowMapper(cursor);
		}
		cursor.close();
		db.close();
		return l;
	}

	public void add(Record r) {
		try {
			delete(r.getLesson_id());
		} finally {
			String sql = "INSERT INTO record(name ,lesson_id ,total ,time ,url ,type ,date  ) VALUES( ?,?,?,?,?,?,? ) ";
			Object[] args = new Object[] { r.getName(), r.getLesson_id(), r.getTotal(), r.getTime(), r.getUrl(), r.getType(),
					System.currentTimeMillis() };

			SQLiteDatabase db = helper.getReadableDatabase();
			try {
				db.execSQL(sql, args);
			} finally {
				db.close();
			}
		}
	}

	/**
	 * Deletes by lesson_id, not by the record's own _id.
	 */
	public void delete(int id) {
		SQLiteDatabase db = helper.getReadableDatabase();
		db.delete("record", "lesson_id=?", new String[] { id + "" });
		db.close();
	}

	public void deleteAll() {
		SQLiteDatabase db = helper.getReadableDatabase();
		db.delete("record", null, null);
		db.close();
	}
}
