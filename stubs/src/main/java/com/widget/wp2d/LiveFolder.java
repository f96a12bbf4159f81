// Stand-in (not rebuilt) for the com.widget.wp2d live-wallpaper renderer: only keeps the preview folder.
package com.widget.wp2d;

import android.content.Context;

public class LiveFolder {
	private static String sPreviewPath;

	public static void setPreviewPath(final Context context, final String path) {
		sPreviewPath = path;
	}

	public static String getPreviewPath() {
		return sPreviewPath;
	}
}
