/*
 * Reports whether the device runs API level 11 (Honeycomb) or newer.
 */
package com.huaban.bizhi.helper;

import android.os.Build;

public class DeviceHelper {

	public static boolean isHoneycombEnable() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}
}
