// Stand-in (not rebuilt) for the Baidu statistics SDK: records nothing.
package com.baidu.mobstat;

import android.support.v4.app.Fragment;

public class StatService {
	public static void onResume(final Fragment fragment) {
	}

	public static void onPause(final Fragment fragment) {
	}
}
