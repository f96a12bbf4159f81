package com.standin.launcher;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Stand-in for a home-screen launcher's settings provider: its "favorites" table (desktop items)
 * in an in-memory SQLite database, served at content://AUTHORITY/favorites.
 * Not in the manifest; tests and the start program register it.
 */
public class LauncherProvider extends ContentProvider {

	public static final String AUTHORITY = "com.standin.launcher.settings";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/favorites");

	private static final String TABLE = "favorites";

	private SQLiteDatabase _db;

	@Override
	public boolean onCreate() {
		_db = SQLiteDatabase.create(null);
		_db.execSQL("CREATE TABLE favorites (_id INTEGER PRIMARY KEY, title TEXT, intent TEXT,"
				+ " container INTEGER DEFAULT -100, screen INTEGER DEFAULT 0, cellX INTEGER DEFAULT 0,"
				+ " cellY INTEGER DEFAULT 0, spanX INTEGER DEFAULT 1, spanY INTEGER DEFAULT 1,"
				+ " itemType INTEGER DEFAULT 1, iconPackage TEXT, icon BLOB)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return _db.query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(uri, _db.insert(TABLE, null, values));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return _db.update(TABLE, values, selection, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return _db.delete(TABLE, selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
