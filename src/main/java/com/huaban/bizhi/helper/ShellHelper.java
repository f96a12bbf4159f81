package com.huaban.bizhi.helper;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class ShellHelper {

	/** The manifest's application meta-data (empty when none). */
	public static Bundle getMetaData(final Context ctx) {
		try {
			final Bundle meta = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(),
					PackageManager.GET_META_DATA).metaData;
			return meta != null ? meta : Bundle.EMPTY;
		} catch (PackageManager.NameNotFoundException e) {
			return Bundle.EMPTY;
		}
	}

	/** Shell build: the meta-data "shell" is true. */
	public static boolean isShell(final Context ctx) {
		return getMetaData(ctx).getBoolean("shell");
	}
}
