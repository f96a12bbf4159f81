package com.huaban.bizhi.helper;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;

import com.widget.wp2d.LiveFolder;

public class LiveWpHelper {

	/** Points the live wallpaper at dir and opens the system live-wallpaper chooser. */
	public static void callSetting(final Activity activity, final String dir) {
		LiveFolder.setPreviewPath(activity, dir);
		activity.startActivity(new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER));
	}
}
