/*
 * Reads the current display's width and height in pixels from the context's display metrics.
 */
package com.huaban.bizhi.util;

import android.content.Context;

public class ScreenUtil {

	public static int getScreenWidth(final Context ctx) {
		return ctx.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight(final Context ctx) {
		return ctx.getResources().getDisplayMetrics().heightPixels;
	}
}
