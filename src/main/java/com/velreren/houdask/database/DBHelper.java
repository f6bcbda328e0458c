/*
 * Defines the local SQLite schema and rebuilds it whenever the version changes. onCreate makes the
 * course, lesson, record and chat tables, puts one starting row in chat, then makes two download
 * tables with the same columns and a view that unions them. onUpgrade drops every table and the
 * view, then calls onCreate, so an upgrade discards all stored rows. SQL_INSERT_STATEMENT is a
 * format template for copying one row from one download table to the other.
 */
package com.velreren.houdask.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {
	
    public static final String DATABASE_NAME = "qiyi.db";	
	public static final int DATABASE_VERSION = 2;
	public static final String SUCCESS_TABLE = "success";
	/**
	 * downloaded_date is filled by current_timestamp whenever an insert leaves it out, as
	 * SQL_INSERT_STATEMENT does.
	 */
	private static final String CREATE_SUCCESS_TABLE = "CREATE TABLE "
			+ SUCCESS_TABLE + " (" + "_id INTEGER PRIMARY KEY,"
			+ "download_url TEXT," + "lession_name TEXT,"
			+ "lession_type INTEGER," + "filename TEXT," + "status INTEGER,"
			+ "total_size INTEGER," + "downloaded_size INTEGER,"
			+ "sort_order INTEGER," + "course_id INTEGER,"
			+ "downloaded_date INTEGER default current_timestamp);";

	public static final String EXECUTE_TABLE = "execute";
	/**
	 * Same columns in the same order as success; the view's UNION and the INSERT…SELECT template
	 * both depend on this match.
	 */
	private static final String CREATE_EXECUTE_TABLE = "CREATE TABLE "
			+ EXECUTE_TABLE + " (" + "_id INTEGER PRIMARY KEY,"
			+ "download_url TEXT," + "lession_name TEXT,"
			+ "lession_type INTEGER," + "filename TEXT," + "status INTEGER,"
			+ "total_size INTEGER," + "downloaded_size INTEGER,"
			+ "sort_order INTEGER," + "course_id INTEGER,"
			+ "downloaded_date INTEGER default current_timestamp);";

	private static final String DOWNLOAD_TABLE = "downloads";
	/**
	 * UNION rather than UNION ALL, so a row identical in every column in both tables shows up
	 * once.
	 */
	private static final String CREATE_DOWNLOAD_TALBE = "CREATE VIEW "
			+ DOWNLOAD_TABLE + " AS SELECT * FROM " + SUCCESS_TABLE
			+ " UNION SELECT * FROM " + EXECUTE_TABLE + ";";

	/**
	 * String.format placeholders in order: target table, new status, new downloaded_size, source
	 * table, row _id; the other columns are copied unchanged.
	 */
	static final String SQL_INSERT_STATEMENT = "INSERT INTO %s"
			+ " (_id,download_url,lession_name,lession_type,filename,status,"
			+ "total_size,downloaded_size,sort_order,course_id)" + " SELECT "
			+ "_id,download_url,lession_name,lession_type,filename,%s,total_size,"
			+ "%s,sort_order,course_id" + " FROM %s" + " WHERE _id=%s;";

	public DBHelper(Context context) {
		// A file at an older version than DATABASE_VERSION makes the framework call onUpgrade;
		// null selects the default cursor factory.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String sql = "CREATE TABLE course ( _id  INTEGER PRIMARY KEY , info  text ,leaf   INTEGER  ,name text , parentid  INTEGER,path text ,sort_order  INTEGER ,teacherid   text,weibo   text) ";
		db.execSQL(sql);

		sql = "CREATE TABLE lesson (_id  INTEGER PRIMARY KEY ,course_id INTEGER ,downloadcount INTEGER ,name text ,photo text ,sort_order INTEGER ,'status' INTEGER ,favor INTEGER ,type text ,url text,encstat INTEGER default 1)  ";
		db.execSQL(sql);

		sql = "CREATE TABLE record (_id   INTEGER PRIMARY KEY,name text,lesson_id INTEGER,total INTEGER,time INTEGER,url text,type INTEGER ,date INTEGER )";
		db.execSQL(sql);
		
		sql = "CREATE TABLE chat (_id   INTEGER PRIMARY KEY,name text,content text,photo text,type INTEGER,date INTEGER )";
		db.execSQL(sql);
		
		// A fresh database starts with this one chat row under fixed _id 1.
		sql = "INSERT INTO chat VALUES(1,'老师','你好，我是你的答疑老师。如果你有什么问题，我将在方便的时候回答你','',0,1333333333333) ";
		db.execSQL(sql);

		db.execSQL(CREATE_SUCCESS_TABLE);
		db.execSQL(CREATE_EXECUTE_TABLE);
		// The view is created last because it selects from both download tables.
		db.execSQL(CREATE_DOWNLOAD_TALBE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		String sql = " DROP TABLE IF EXISTS course ";
		db.execSQL(sql);

		sql = " DROP TABLE IF EXISTS lesson ";
		db.execSQL(sql);

		sql = " DROP TABLE IF EXISTS record ";
		db.execSQL(sql);

		sql = " DROP TABLE IF EXISTS chat ";
		db.execSQL(sql);
		
		// The view is dropped before the tables it reads from.
		db.execSQL("DROP VIEW IF EXISTS " + DOWNLOAD_TABLE);
		db.execSQL("DROP TABLE IF EXISTS " + SUCCESS_TABLE);
		db.execSQL("DROP TABLE IF EXISTS " + EXECUTE_TABLE);
		
		// Rebuilds the full schema from empty, including the seeded chat row.
		onCreate(db);
	}
}
