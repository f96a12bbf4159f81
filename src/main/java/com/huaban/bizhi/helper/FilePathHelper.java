/*
 * Builds the app's storage paths as named subfolders of one root, creating each folder when it is
 * asked for. dir() resolves and creates the folder, and child() appends a file name while passing
 * a null folder through.
 */
package com.huaban.bizhi.helper;

import android.content.Context;

import java.io.File;

/** The app's storage paths; dirs are created; null when storage is unavailable. */
public class FilePathHelper {

	/**
	 * The root is the external files dir, else the internal files dir; an existing folder is
	 * reused, and a folder that can't be created gives null.
	 */
	private static String dir(final Context ctx, final String name) {
		File root = ctx.getExternalFilesDir(null);
		if (root == null) {
			root = ctx.getFilesDir();
		}
		if (root == null) {
			return null;
		}
		final File dir = new File(root, name);
		return dir.isDirectory() || dir.mkdirs() ? dir.getAbsolutePath() : null;
	}

	private static String child(final String dir, final String name) {
		return dir == null ? null : dir + File.separator + name;
	}

	public static String genCacheDir(final Context ctx) {
		return dir(ctx, "cache");
	}

	public static String genDownloadDir(final Context ctx) {
		return dir(ctx, "download");
	}

	/** The download record (a JSON file). */
	public static String getDownRecFile(final Context ctx) {
		// Only the record folder is created, not download.json itself, e.g.
		// <root>/record/download.json.
		return child(dir(ctx, "record"), "download.json");
	}

	/** Where a live wallpaper's resources are unpacked. */
	public static String getLiveResPath(final Context ctx, final String pinid) {
		// Creates the live folder but not the pin's own subfolder inside it.
		return child(dir(ctx, "live"), pinid);
	}

	public static String genLivePreviewDir(final Context ctx) {
		return dir(ctx, "live_preview");
	}

	public static String genRepoTempDir(final Context ctx) {
		return dir(ctx, "repo_temp");
	}

	public static String genShellDir(final Context ctx) {
		return dir(ctx, "shell");
	}
}
