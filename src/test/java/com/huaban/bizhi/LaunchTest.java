/*
 * Drives MainActivity's launch under Robolectric with the launcher's favourites provider and
 * shortcut receiver registered. The tests check which screen follows the launch, how many shortcut
 * broadcasts and favourites rows result, and how a first back press is consumed. Before each test
 * MainActivity's static "started" flag is reset, so each test begins like a fresh process. Inside
 * the tests the "bizhi" preferences are cleared, which separates the stored shortcut preference
 * from that flag. The last test walks every generated R type and checks that names resolve to the
 * same ids, and that three menu selectors differ between enabled and disabled.
 */
package com.huaban.bizhi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import com.huaban.bizhi.activity.ContainerActivity;
import com.huaban.bizhi.activity.MainActivity;
import com.huaban.bizhi.fragment.AboutFragment;
import com.huaban.bizhi.fragment.HelpFragment;
import com.huaban.bizhi.fragment.HomeFragment;
import com.huaban.bizhi.fragment.LogoFragment;
import com.huaban.bizhi.fragment.ShellFragment;
import com.huaban.bizhi.fragment.ShellSettings;
import com.huaban.bizhi.helper.PreferenceHelper;
import com.standin.launcher.InstallShortcutReceiver;
import com.standin.launcher.LauncherProvider;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** MainActivity's launch paths, the fragment host and the packaged resources (issues 2 and 3). */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	/**
	 * Started once for the whole class; screens opened after launch load their data from it.
	 */
	@BeforeClass
	public static void server() throws Exception {
		ApiServer.start();
	}

	@Before
	public void setUp() throws Exception {
		// The static flag outlives a test in the same JVM; without this reset a later test's first
		// launch would behave like a second launch.
		ReflectionHelpers.setStaticField(MainActivity.class, "started", false);
		// Registered before every test so shortcut broadcasts reach the provider and shortcuts()
		// can count the rows they add.
		Host.registerLauncher();
	}

	/**
	 * MainActivity must finish itself on launch and ask for the next activity; launch returns that
	 * activity as Host.follow starts it, or null if none was asked for.
	 */
	private static Activity launch() throws Exception {
		final Activity main = Host.start(new Intent(Intent.ACTION_MAIN).setClass(Host.app(), MainActivity.class));
		assertTrue(main.isFinishing());
		return Host.follow();
	}

	/**
	 * Counts every INSTALL_SHORTCUT broadcast the app sent, whether or not it added a row.
	 */
	private static int broadcasts() {
		int n = 0;
		for (Intent i : shadowOf(Host.app()).getBroadcastIntents()) {
			if (InstallShortcutReceiver.ACTION.equals(i.getAction())) n++;
		}
		return n;
	}

	/** Favourites in the launcher stand-in titled like shortcut_name. */
	private static int shortcuts() {
		// A null projection, selection and sort order read every row the provider holds.
		final Cursor c = Host.app().getContentResolver().query(LauncherProvider.CONTENT_URI, null, null, null, null);
		int n = 0;
		while (c.moveToNext()) {
			// Only rows titled with the app's shortcut_name count, so any other favourites are
			// ignored.
			if (Host.app().getString(R.string.shortcut_name).equals(c.getString(c.getColumnIndex("title")))) n++;
		}
		c.close();
		return n;
	}

	/** One back press: the fragment consumes it with the press-again toast and the activity stays. */
	private static void backOnce(final Activity activity) throws Exception {
		// onBack exits on a second press within 2 s of the last one (0 at start): keep app time past that.
		while (SystemClock.uptimeMillis() < 2500) Host.settle(500);
		activity.onBackPressed();
		Host.settle(100);
		// The toast shows that the first press was consumed rather than closing the screen.
		assertEquals(activity.getString(R.string.press_again_to_leave), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void launchAddsShortcutOnceShowsLogoThenHomeAndHomeTakesBack() throws Exception {
		// Preferences start empty in each Robolectric test, so no shortcut is recorded yet.
		assertFalse(PreferenceHelper.isShortCutCreated());
		final Activity logo = launch();
		// A single launch sends one broadcast, adds one row and sets the preference.
		assertEquals(1, broadcasts());
		assertEquals(1, shortcuts());
		assertTrue(PreferenceHelper.isShortCutCreated());
		assertTrue(logo instanceof ContainerActivity);
		assertTrue(Host.fragmentOf(logo) instanceof LogoFragment);

		// 1200 ms of app time lets the logo screen time out, finish and ask for the home screen.
		Host.settle(1200);
		assertTrue(logo.isFinishing());
		final Activity home = Host.follow();
		assertTrue(Host.fragmentOf(home) instanceof HomeFragment);
		backOnce(home);

		// Second launch in the same process: no second broadcast, even with the preference cleared.
		Host.app().getSharedPreferences("bizhi", 0).edit().clear().commit();
		// With the preference cleared, only the static started flag, still true, keeps this launch
		// from broadcasting again.
		assertTrue(Host.fragmentOf(launch()) instanceof LogoFragment);
		assertEquals(1, broadcasts());
		assertEquals(1, shortcuts());
	}

	@Test
	public void shellLaunchAddsShortcutOnlyWhenLauncherHasNoneAndShellTakesBack() throws Exception {
		// setShell edits the package's metadata for the run; the finally block restores it so
		// later tests take the normal path.
		Host.setShell(true);
		try {
			// Empty launcher: the shortcut is added.
			assertTrue(Host.fragmentOf(launch()) instanceof ShellFragment);
			assertEquals(1, broadcasts());
			assertEquals(1, shortcuts());

			// A new process (started false, preference gone) whose launcher already holds it: none added.
			ReflectionHelpers.setStaticField(MainActivity.class, "started", false);
			Host.app().getSharedPreferences("bizhi", 0).edit().clear().commit();
			// With both the flag and the preference reset, only the launcher's existing row can
			// stop a second broadcast, so the shell launch must look there.
			final Activity shell = launch();
			assertTrue(Host.fragmentOf(shell) instanceof ShellFragment);
			assertEquals(1, broadcasts());
			assertEquals(1, shortcuts());
			backOnce(shell);
		} finally {
			Host.setShell(false);
		}
	}

	@Test
	public void settingsOpensHelpAndAboutInTheHost() throws Exception {
		Host.setShell(true);
		try {
			final Activity shell = launch();
			// The shell's settings button opens ShellSettings in a ContainerActivity, and its help
			// and about buttons open screens of their own.
			shell.findViewById(R.id.live_setting).performClick();
			final Activity settings = Host.follow();
			assertTrue(settings instanceof ContainerActivity);
			assertTrue(Host.fragmentOf(settings) instanceof ShellSettings);

			settings.findViewById(R.id.help).performClick();
			final Activity help = Host.follow();
			assertTrue(Host.fragmentOf(help) instanceof HelpFragment);
			final String helpText = Host.texts(help.getWindow().getDecorView());
			// Every line of the help_doc array must appear among the visible texts; the line
			// itself is the assertion message.
			for (String line : help.getResources().getStringArray(R.array.help_doc)) {
				assertTrue(line, helpText.contains(line));
			}

			settings.findViewById(R.id.about).performClick();
			final Activity about = Host.follow();
			assertTrue(Host.fragmentOf(about) instanceof AboutFragment);
			// The about screen must show the version label followed directly by the package's
			// versionName.
			final String version = Host.app().getPackageManager().getPackageInfo(Host.app().getPackageName(), 0).versionName;
			assertTrue(Host.texts(about.getWindow().getDecorView()).contains(about.getString(R.string.version) + version));
		} finally {
			Host.setShell(false);
		}
	}

	@Test
	public void packagedResourcesSitAtTheirRIds() throws Exception {
		final Resources res = Host.app().getResources();
		// Each inner class of R is one resource type, and its simple name is the type string that
		// getIdentifier expects.
		for (Class<?> type : R.class.getClasses()) {
			int found = 0;
			for (Field f : type.getFields()) {
				// Only static int fields are ids; static int[] arrays such as styleable ones are
				// skipped.
				if (f.getType() != int.class || !Modifier.isStatic(f.getModifiers())) continue;
				final int id = res.getIdentifier(f.getName(), type.getSimpleName(), Host.app().getPackageName());
				// getIdentifier returns 0 for a name it cannot resolve; such fields are skipped,
				// and each resolved one must equal its R constant.
				if (id != 0) {
					assertEquals(type.getSimpleName() + "/" + f.getName(), f.getInt(null), id);
					found++;
				}
			}
			// For these types at least one name must resolve, so a resource table that resolves
			// nothing fails instead of passing vacuously.
			if (Arrays.asList("anim", "array", "color", "drawable", "id", "layout", "string", "style").contains(type.getSimpleName())) {
				assertNotEquals(type.getSimpleName(), 0, found);
			}
		}
		// an operator looks unlike itself while it is disabled
		for (int op : new int[] { R.drawable.selector_menu_download, R.drawable.selector_menu_use, R.drawable.selector_menu_share }) {
			final Drawable d = res.getDrawable(op, null);
			d.setState(new int[] { android.R.attr.state_enabled });
			final Drawable enabled = d.getCurrent();
			// An empty state set means disabled; the selector must then pick a drawable whose
			// constant state differs from the enabled one.
			d.setState(new int[0]);
			assertNotEquals(enabled.getConstantState(), d.getCurrent().getConstantState());
		}
	}
}
