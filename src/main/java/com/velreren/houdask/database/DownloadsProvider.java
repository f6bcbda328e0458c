/*
 * Serves the execute, success and lesson tables through one content provider. A static matcher
 * maps each table path, with or without a trailing number, to an index into the table list. query,
 * insert, update and delete find the table that way and pass the caller's selection straight to
 * SQLite, and every change notifies the URI so observing cursors reload. A custom call moves a
 * finished download from execute to success in one transaction and then notifies both tables.
 */
package com.velreren.houdask.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;

import com.velreren.houdask.bean.Downloads;

/**
 * 下载内容提供者：execute、success 与 lesson 三张表。每次修改都发出通知，DownloadAdapter 据此实时刷新进度。
 */
public class DownloadsProvider extends ContentProvider {

	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	/**
	 * The index in this array is the code the matcher returns, so table() can turn a match
	 * straight back into a table name.
	 */
	private static final String[] TABLES = { DBHelper.EXECUTE_TABLE, DBHelper.SUCCESS_TABLE, "lesson" };

	static {
		for (int i = 0; i < TABLES.length; i++) {
			MATCHER.addURI(Downloads.AUTHORITY, "downloads/" + TABLES[i], i);
			// The /# form maps to the same table code, but the number is not added to any filter,
			// so a caller targeting one row must also pass a selection.
			MATCHER.addURI(Downloads.AUTHORITY, "downloads/" + TABLES[i] + "/#", i);
		}
	}

	private DBHelper helper;

	@Override
	public boolean onCreate() {
		helper = new DBHelper(getContext());
		return true;
	}

	private String table(Uri uri) {
		int match = MATCHER.match(uri);
		if (match == UriMatcher.NO_MATCH) {
			// Unknown paths throw instead of falling through to some table.
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return TABLES[match];
	}

	private void notifyChange(Uri uri) {
		getContext().getContentResolver().notifyChange(uri, null);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = helper.getReadableDatabase().query(table(uri), projection, selection, selectionArgs, null,
				null, sortOrder);
		// Registers the URI so that a later notifyChange on it tells this cursor's observers to
		// reload.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = helper.getWritableDatabase().insert(table(uri), null, values);
		notifyChange(uri);
		// SQLite returns -1 when the insert fails, which comes back as a URI ending in -1 rather
		// than as an error.
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = helper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
		notifyChange(uri);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = helper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
		notifyChange(uri);
		return count;
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		if (Downloads.METHOD_MOVE_TO_SUCCESS.equals(method)) {
			// arg must parse as a long or this throws. If extras lack the size key, getLong reads
			// 0.
			long id = Long.parseLong(arg);
			long size = extras.getLong(Downloads.EXTRA_DOWNLOADED_SIZE);
			SQLiteDatabase db = helper.getWritableDatabase();
			db.beginTransaction();
			try {
				// Fills the insert template in this order: success table, status 4, size, execute
				// table, id. For id 12 and size 5000 the arguments are success, 4, 5000, execute,
				// 12.
				db.execSQL(String.format(DBHelper.SQL_INSERT_STATEMENT, DBHelper.SUCCESS_TABLE, 4, size,
						DBHelper.EXECUTE_TABLE, id));
				// The delete runs after the copy in the same transaction, so an exception rolls
				// both back and the record stays in execute.
				db.delete(DBHelper.EXECUTE_TABLE, "_id=?", new String[] { String.valueOf(id) });
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			// Reached only when no exception escaped, so both lists reload after the move has been
			// committed.
			notifyChange(Downloads.Execute.CONTENT_URI);
			notifyChange(Downloads.Success.CONTENT_URI);
		}
		return null;
	}

	@Override
	public String getType(Uri uri) {
		// No MIME type is reported for any URI.
		return null;
	}
}
