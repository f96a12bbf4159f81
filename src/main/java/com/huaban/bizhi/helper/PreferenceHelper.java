/*
 * Keeps boolean flags in the private "bizhi" preferences file, the same file SpriteHelper uses,
 * through the Context stored by init().
 */
package com.huaban.bizhi.helper;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's flags; init() is called once from the application. */
public class PreferenceHelper {

	private static Context _context;

	public static void init(final Context ctx) {
		_context = ctx;
	}

	private static SharedPreferences prefs() {
		// Throws NullPointerException if init() has not run yet.
		return _context.getSharedPreferences("bizhi", Context.MODE_PRIVATE);
	}

	private static void set(final String key, final boolean value) {
		// apply() updates the in-memory values at once and writes to disk in the background.
		prefs().edit().putBoolean(key, value).apply();
	}

	public static boolean isShortCutCreated() {
		return prefs().getBoolean("shortcut_created", false);
	}

	/**
	 * One-way: no method here clears this flag.
	 */
	public static void setShortCutCreated() {
		set("shortcut_created", true);
	}

	public static boolean isSaveTraffic() {
		return prefs().getBoolean("save_traffic", false);
	}

	public static void setSaveTraffic(final boolean save) {
		set("save_traffic", save);
	}

	public static boolean isShellGuideShowed() {
		return prefs().getBoolean("shell_guide_showed", false);
	}

	public static void setShellGuideShowed() {
		set("shell_guide_showed", true);
	}
}
