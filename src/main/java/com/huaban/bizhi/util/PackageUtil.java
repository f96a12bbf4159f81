/*
 * Looks up icons through the package manager, either for the activity an intent resolves to or for
 * an installed application, and returns null when the lookup finds nothing.
 */
package com.huaban.bizhi.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

/** Launcher item icons from the package manager; null when missing. */
public class PackageUtil {

	public static Drawable getIconFromIntent(final Context ctx, final Intent intent) {
		try {
			// Only NameNotFoundException is turned into null; other exceptions still propagate.
			return ctx.getPackageManager().getActivityIcon(intent);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static Drawable getIconFromPackage(final Context ctx, final String pkg) {
		try {
			return ctx.getPackageManager().getApplicationIcon(pkg);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
