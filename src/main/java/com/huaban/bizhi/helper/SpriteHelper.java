package com.huaban.bizhi.helper;

import android.content.Context;

/** Whether the sprite may be shown (a setting, on by default). */
public class SpriteHelper {

	private static final String KEY = "sprite_can_show";

	public static boolean getCanShow(final Context ctx) {
		return ctx.getSharedPreferences("bizhi", Context.MODE_PRIVATE).getBoolean(KEY, true);
	}

	public static void setCanShow(final Context ctx, final boolean canShow) {
		ctx.getSharedPreferences("bizhi", Context.MODE_PRIVATE).edit().putBoolean(KEY, canShow).apply();
	}
}
