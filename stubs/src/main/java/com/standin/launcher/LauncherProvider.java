package com.standin.launcher;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for a home-screen launcher's settings provider: its "favorites" table (desktop items)
 * held in memory and served whole at content://AUTHORITY/favorites, under a launcher's own authority.
 * Not in the manifest; tests and the start program register it.
 */
public class LauncherProvider extends ContentProvider {

	public static final String AUTHORITY = "com.android.launcher.settings";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/favorites");

	private static final String[] COLUMNS = { "_id", "title", "intent", "container", "screen", "cellX", "cellY",
			"spanX", "spanY", "itemType", "iconPackage", "icon" };

	private final List<Object[]> _rows = new ArrayList<Object[]>();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		final MatrixCursor c = new MatrixCursor(COLUMNS);
		for (Object[] row : _rows) {
			c.addRow(row);
		}
		return c;
	}

	/** A missing container, screen or span gets the desktop, screen 0 and 1x1. */
	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		final ContentValues v = new ContentValues();
		v.put("container", -100);
		v.put("screen", 0);
		v.put("spanX", 1);
		v.put("spanY", 1);
		v.putAll(values);
		v.put("_id", _rows.size() + 1);
		final Object[] row = new Object[COLUMNS.length];
		for (int i = 0; i < COLUMNS.length; i++) {
			row[i] = v.get(COLUMNS[i]);
		}
		_rows.add(row);
		return ContentUris.withAppendedId(uri, _rows.size());
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
