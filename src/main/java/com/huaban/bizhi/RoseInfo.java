/*
 * Reads the installed version name through the stored context's package manager; getVersionName
 * returns null when the app's own package lookup fails.
 */
package com.huaban.bizhi;

import android.content.Context;
import android.content.pm.PackageManager;

public class RoseInfo {

	private final Context _context;

	public RoseInfo(final Context ctx) {
		_context = ctx;
	}

	public String getVersionName() {
		try {
			return _context.getPackageManager().getPackageInfo(_context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
