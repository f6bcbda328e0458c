/*
 * Stores and reads chat messages in the chat table through its own DBHelper. Each public method
 * opens the database, runs one query or statement, and closes it before returning, so no
 * connection is kept between calls. rowMapper turns the cursor's current row into a Chat for list
 * and get.
 */
package com.velreren.houdask.manager;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velreren.houdask.bean.Chat;
import com.velreren.houdask.database.DBHelper;

import java.util.ArrayList;
import java.util.List;

public class ChatManager {
	
	private DBHelper helper;
	
	public ChatManager(Context context){
		helper = new DBHelper(context);
	}
	
	/**
	 * Columns are looked up by name, so their order in the table does not matter; date is read as
	 * text and parsed to a long.
	 */
	private Chat rowMapper(Cursor cursor) {
		String name = cursor.getString(cursor.getColumnIndex("name"));
		String content = cursor.getString(cursor.getColumnIndex("content"));
		String photo = cursor.getString(cursor.getColumnIndex("photo"));
		Integer type = cursor.getInt(cursor.getColumnIndex("type"));
		Long date = Long.parseLong(cursor.getString(cursor.getColumnIndex("date")));

		Chat c = new Chat();
		c.setName(name);
		c.setContent(content);
		c.setDate(date);
		c.setType(type);
		c.setPhoto(photo);
		return c;
	}
	
	public List<Chat> list() {
		SQLiteDatabase db = helper.getReadableDatabase();
		
		// Oldest message first; the finally block closes the cursor and database even if mapping a
		// row throws.
		Cursor cursor = db.rawQuery("SELECT * FROM chat order by date asc", null);
		List<Chat> chats = new ArrayList<Chat>();
		try {
			while (cursor.moveToNext()) {
				Chat c = rowMapper(cursor);
				chats.add(c);
			}
		} finally {
			cursor.close();
			db.close();
		}
		return chats;
	}
	
	public Chat get(Integer id) {
		SQLiteDatabase db = helper.getReadableDatabase();

		// _id is the primary key, so at most one row matches; null is returned when none does.
		Cursor cursor = db.rawQuery("SELECT * FROM Chat where _id = ?",
				new String[] { "" + id });
		Chat l = null;
		while (cursor.moveToNext()) {
			l = rowMapper(cursor);
		}
		cursor.close();
		db.close();
		return l;
	}
	
	public int add(Chat c){
		long id = 0;
		SQLiteDatabase db = helper.getReadableDatabase();
		try {
			// _id is left out, so SQLite assigns the next rowid.
			String sql = "INSERT INTO chat(name ,content ,type ,photo ,date  ) VALUES( ?,?,?,?,? ) ";
			db.execSQL(sql, new Object[]{c.getName(), c.getContent(), c.getType(), c.getPhoto(), c.getDate()});
			
			// The new row's id; the long is narrowed to int on return.
			sql = "SELECT last_insert_rowid()";
			// last_insert_rowid is per connection, so it must run on this same db before it is
			// closed; an empty result leaves id at 0.
			Cursor cursor = db.rawQuery(sql,null);
			if (cursor.moveToFirst()) {
				id = cursor.getLong(0);
			}
			cursor.close();
		} finally {
			db.close();
		}
		return (int)id;
	}
	
	public void delete(int id) {
		SQLiteDatabase db = helper.getReadableDatabase();
		// Deleting an id that does not exist changes nothing and raises no error.
		db.execSQL("delete from chat where _id = ?", new Object[]{id+""});
		db.close();
	}
}
