package com.huaban.bizhi.host;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.huaban.bizhi.ApiServer;
import com.huaban.bizhi.Host;
import com.huaban.bizhi.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start program (see README): starts the API server stand-in, then MainActivity as a launcher would, follows
 * each activity that the app starts and prints what each screen shows. It asserts nothing and is not part of the
 * test run. -Dshell=true takes the shell launch path.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

	@Test
	public void run() throws Exception {
		ApiServer.start();
		Host.registerLauncher();
		Host.setShell(Boolean.getBoolean("shell"));
		Activity activity = Host.start(new Intent(Intent.ACTION_MAIN).setClass(Host.app(), MainActivity.class));
		while (activity != null) {
			Host.settle(2000);
			final Fragment fragment = activity.getClass() == MainActivity.class ? null : Host.fragmentOf(activity);
			System.out.println("== " + activity.getClass().getSimpleName()
					+ (fragment == null ? "" : " / " + fragment.getClass().getSimpleName())
					+ (activity.isFinishing() ? " (closed)" : ""));
			System.out.println(Host.texts(activity.getWindow().getDecorView()));
			activity = Host.follow();
		}
		ApiServer.stop();
	}
}
