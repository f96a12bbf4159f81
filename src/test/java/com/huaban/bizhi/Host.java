package com.huaban.bizhi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.standin.launcher.InstallShortcutReceiver;
import com.standin.launcher.LauncherProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** Plays the parts of Android's host under Robolectric: the launcher, the activity manager and time. */
public final class Host {

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Registers the launcher stand-in: its favourites provider and its INSTALL_SHORTCUT receiver. */
	public static void registerLauncher() {
		Robolectric.setupContentProvider(LauncherProvider.class, LauncherProvider.AUTHORITY);
		app().registerReceiver(new InstallShortcutReceiver(), new IntentFilter(InstallShortcutReceiver.ACTION));
	}

	/** Flips the manifest's "shell" flag for this run. */
	public static void setShell(final boolean shell) {
		shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName())
				.applicationInfo.metaData.putBoolean("shell", shell);
	}

	/** Creates, starts and resumes the activity that the intent names. */
	@SuppressWarnings("unchecked")
	public static Activity start(final Intent intent) throws Exception {
		final Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		final Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
		settle(300);
		return activity;
	}

	/** Starts the next activity that the app asked for, or returns null when there is none. */
	public static Activity follow() throws Exception {
		final Intent next = shadowOf(app()).getNextStartedActivity();
		return next == null ? null : start(next);
	}

	/** Runs the main looper for ms of app time while background threads (network) finish their work. */
	public static void settle(final long ms) throws InterruptedException {
		for (long t = 0; t < ms; t += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(10);
		}
	}

	/** Waits (up to 10 s) until the check holds, running the main looper meanwhile. */
	public static boolean await(final java.util.function.BooleanSupplier check) throws InterruptedException {
		for (int i = 0; i < 200 && !check.getAsBoolean(); i++) settle(50);
		return check.getAsBoolean();
	}

	public static Fragment fragmentOf(final Activity activity) {
		return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	/** The texts of the shown views under the view, in layout order. */
	public static String texts(final View view) {
		final StringBuilder out = new StringBuilder();
		collect(view, out);
		return out.toString();
	}

	private static void collect(final View view, final StringBuilder out) {
		if (view == null || view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append('[').append(((TextView) view).getText()).append("] ");
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
		}
	}
}
