/*
 * Exposes two tables of the database opened through DatabaseHelper as content URIs under one
 * authority. Every operation first turns its URI into a table name through the matcher, so an
 * unknown path fails with IllegalArgumentException before the database is touched. Queries
 * register their URI for change notification, and inserts and deletes notify on the same URI. That
 * lets a cursor read from one of these URIs learn of later writes to it.
 */
package com.drabenia.iqall;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.drabenia.iqall.Helper.DatabaseHelper;

/**
 * Serves the recent_calls and system_logs tables of the app's database. Selections, arguments and
 * sort orders are passed to SQLite as given.
 */
public class DrabeniaContentProvider extends ContentProvider {

	private static final String AUTHORITY = "com.drabenia.iqall.provider";

	public static final Uri recentCallsUri = Uri.parse("content://" + AUTHORITY + "/recent_calls");
	public static final Uri systemLogsUri = Uri.parse("content://" + AUTHORITY + "/system_logs");

	/**
	 * Codes 0 and 1 registered here must match the cases in table().
	 */
	private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		matcher.addURI(AUTHORITY, "recent_calls", 0);
		matcher.addURI(AUTHORITY, "system_logs", 1);
	}

	private DatabaseHelper dbHelper;

	@Override
	public boolean onCreate() {
		// Only the helper is built here; each operation below requests the database itself.
		dbHelper = new DatabaseHelper(getContext());
		return true;
	}

	private String table(Uri uri) {
		switch (matcher.match(uri)) {
			case 0:
				return "recent_calls";
			case 1:
				return "system_logs";
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = dbHelper.getReadableDatabase().query(table(uri), projection, selection, selectionArgs, null,
				null, sortOrder);
		// The cursor is tied to the exact URI passed in, so notifyChange on that URI from insert
		// or delete marks it as changed.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = dbHelper.getWritableDatabase().insertOrThrow(table(uri), null, values);
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// The notification is sent even when no row was removed.
		int rows = dbHelper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return rows;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
