package com.standin.launcher;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

/**
 * Stand-in for a launcher's receiver of com.android.launcher.action.INSTALL_SHORTCUT: adds the
 * shortcut (name, target intent) to LauncherProvider's favourites, in the next cell of a 4x4 desktop.
 * Not in the manifest; tests and the start program register it.
 */
public class InstallShortcutReceiver extends BroadcastReceiver {

	public static final String ACTION = "com.android.launcher.action.INSTALL_SHORTCUT";

	@Override
	public void onReceive(Context context, Intent data) {
		final Intent target = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		int count = 0;
		final Cursor c = context.getContentResolver().query(LauncherProvider.CONTENT_URI, null, null, null, null);
		if (c != null) {
			count = c.getCount();
			c.close();
		}
		final ContentValues values = new ContentValues();
		values.put("title", data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		values.put("intent", target == null ? null : target.toUri(0));
		values.put("itemType", 1);
		values.put("screen", count / 16);
		values.put("cellX", count % 4);
		values.put("cellY", count / 4 % 4);
		context.getContentResolver().insert(LauncherProvider.CONTENT_URI, values);
	}
}
