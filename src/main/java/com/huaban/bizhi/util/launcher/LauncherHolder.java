/*
 * Reads the home-screen layout from a launcher's favourites content provider. It tries the known
 * authorities in order and uses the first one that returns a cursor. Rows outside the desktop
 * container are skipped, and the rest become ItemModels grouped into LauncherPages by screen
 * number, in ascending screen order.
 */
package com.huaban.bizhi.util.launcher;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Reads the desktop items from the launcher's favourites provider. */
public class LauncherHolder {

	private static final Logger LOG = LoggerFactory.getLogger(LauncherHolder.class);

	private static final String[] AUTHORITIES = { "com.android.launcher3.settings",
			"com.android.launcher2.settings", "com.android.launcher.settings" };

	private static final int CONTAINER_DESKTOP = -100;

	/** null when no known launcher provider answers. */
	public static LauncherScreen getSet(final Context ctx) {
		// A query that throws is logged and the next authority is tried. A null cursor also moves
		// on to the next one, and null is returned when none answers.
		for (String authority : AUTHORITIES) {
			Cursor c = null;
			try {
				c = ctx.getContentResolver().query(Uri.parse("content://" + authority + "/favorites"),
						null, null, null, null);
				if (c != null) {
					return read(c);
				}
			} catch (Exception e) {
				LOG.warn("launcher {} not readable: {}", authority, e.toString());
			} finally {
				// The finally block closes the cursor on every path, including after read returns.
				if (c != null) {
					c.close();
				}
			}
		}
		return null;
	}

	private static LauncherScreen read(final Cursor c) {
		// TreeMap keeps screens sorted by number, so the page list follows screen order even if
		// rows arrive mixed. Gaps in screen numbers do not become empty pages.
		final Map<Integer, LauncherPage> pages = new TreeMap<Integer, LauncherPage>();
		while (c.moveToNext()) {
			// A row without a container column counts as a desktop row and is kept.
			if (getInt(c, "container", CONTAINER_DESKTOP) != CONTAINER_DESKTOP) {
				continue;
			}
			final int screen = getInt(c, "screen", 0);
			LauncherPage page = pages.get(screen);
			if (page == null) {
				page = new LauncherPage();
				pages.put(screen, page);
			}
			final ItemModel item = new ItemModel();
			item._id = getInt(c, "_id", 0);
			item.title = getString(c, "title");
			item.intent = getString(c, "intent");
			item.itemType = getInt(c, "itemType", 0);
			item.cellX = getInt(c, "cellX", 0);
			item.cellY = getInt(c, "cellY", 0);
			// Spans default to 1, so an item without span columns still covers one cell.
			item.spanX = getInt(c, "spanX", 1);
			item.spanY = getInt(c, "spanY", 1);
			item.iconPackage = getString(c, "iconPackage");
			final int icon = c.getColumnIndex("icon");
			item.icon = icon < 0 || c.isNull(icon) ? null : c.getBlob(icon);
			page._items.add(item);
		}
		final LauncherScreen set = new LauncherScreen();
		set._pages.addAll(pages.values());
		return set;
	}

	private static int getInt(final Cursor c, final String column, final int def) {
		final int i = c.getColumnIndex(column);
		return i < 0 || c.isNull(i) ? def : c.getInt(i);
	}

	private static String getString(final Cursor c, final String column) {
		final int i = c.getColumnIndex(column);
		return i < 0 ? null : c.getString(i);
	}
}
