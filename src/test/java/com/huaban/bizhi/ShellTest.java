/*
 * Drives the shell screen and the wallpaper preview end to end under Robolectric. ApiServer is
 * started once for the class, and the application's business objects are set up before each test.
 * Each test opens a screen through FragmentHelper, follows the started activity with Host.follow
 * and clicks views by id. It then checks what the app produced: intents recorded by the shadow
 * application, toasts, DownloadManager requests and the pin list in DownloadSupport. The preview
 * test stops the server part-way to force a failed fetch, and its finally block starts it again so
 * the rest of that test and later tests can still reach it.
 */
package com.huaban.bizhi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;

import com.huaban.bizhi.api.bean.Pin;
import com.huaban.bizhi.download.DownloadSupport;
import com.huaban.bizhi.fragment.HomeFragment;
import com.huaban.bizhi.fragment.ShellFragment;
import com.huaban.bizhi.helper.FragmentHelper;
import com.huaban.bizhi.helper.PreferenceHelper;
import com.huaban.bizhi.widget.ecogallery.EcoGallery;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The shell screen's buttons and the preview's use and share operators. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {

	/**
	 * Set in app() before each test; getObj on it hands out the DownloadSupport that the preview
	 * test inspects.
	 */
	private RoseApplication _app;

	/**
	 * Runs once for the whole class, so the server stays up between tests unless a test stops it.
	 */
	@BeforeClass
	public static void server() throws Exception {
		ApiServer.start();
	}

	@Before
	public void app() {
		_app = (RoseApplication) Host.app();
		// Runs before each test so that getObj(DownloadSupport.class) has an object to return.
		_app.initBusinessObjs();
	}

	/**
	 * Pops the next activity intent the shadow application recorded, or returns null when none is
	 * queued; each call consumes one, so the assertions must follow the order in which activities
	 * were started.
	 */
	private static Intent nextStarted() {
		return shadowOf(Host.app()).getNextStartedActivity();
	}

	/**
	 * Pumps 40 computeScroll calls with a 16 ms settle after each, about 640 ms in all, so
	 * DrawerLayout's slide runs to its end before isDrawerOpen is checked.
	 */
	private static void slide(final View shell) throws Exception {
		for (int i = 0; i < 40; i++) { // the frames that would draw the drawer's slide
			shell.computeScroll();
			Host.settle(16);
		}
	}

	@Test
	public void shellGuidePromotionsShareLiveWallpaperAndHome() throws Exception {
		FragmentHelper.startFragment(_app, ShellFragment.class.getCanonicalName());
		final Activity activity = Host.follow();
		final View shell = Host.fragmentOf(activity).getView();
		final View guide = shell.findViewById(R.id.guide_enter);
		// One click both hides the guide and stores the flag that it was shown.
		guide.performClick();
		assertEquals(View.GONE, guide.getVisibility());
		assertTrue(PreferenceHelper.isShellGuideShowed());

		final ListView promotions = shell.findViewById(R.id.promotion_list);
		final View drawer = shell.findViewById(R.id.shell_drawer);
		shell.findViewById(R.id.live_list).performClick();
		slide(shell);
		assertTrue(((DrawerLayout) shell).isDrawerOpen(drawer));
		// Promotions arrive from the server after the drawer opens, so the test waits for the
		// first three titles instead of checking at once.
		assertTrue(Host.await(() -> Host.texts(promotions).startsWith("[Weather] [Notes] [Camera]")));
		promotions.performItemClick(promotions.getChildAt(0), 0, 0);
		final DownloadManager dm = (DownloadManager) _app.getSystemService(Context.DOWNLOAD_SERVICE);
		// Clicking the first promotion enqueues exactly one download request, counted by the
		// shadow DownloadManager.
		assertEquals(1, shadowOf(dm).getRequestCount());
		// closed, the list holds no promotions and lays out again without them
		((DrawerLayout) shell).closeDrawer(drawer);
		slide(shell);
		assertFalse(((DrawerLayout) shell).isDrawerOpen(drawer));
		promotions.onTouchModeChanged(true); // as the window tells it at the next touch after keys
		Host.settle(100);
		// Zero children after the relayout shows the list was emptied when the drawer closed.
		assertEquals(0, promotions.getChildCount());

		shell.findViewById(R.id.live_share).performClick();
		// Share opens a chooser, so the ACTION_SEND intent is the one wrapped in EXTRA_INTENT, not
		// the started intent itself.
		final Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(_app.getString(R.string.share_text), share.getStringExtra(Intent.EXTRA_TEXT));
		shell.findViewById(R.id.live_use).performClick();
		assertEquals(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER, nextStarted().getAction());

		shell.findViewById(R.id.live_enter_home).performClick();
		final Activity home = Host.follow();
		assertTrue(Host.fragmentOf(home) instanceof HomeFragment);
		// Gives the home screen time to finish loading before back is pressed.
		Host.settle(2500);
		home.onBackPressed(); // from the shell, back returns to it
		assertTrue(home.isFinishing());
		// The shell activity is not finishing, so it is still there beneath the closed home
		// screen.
		assertFalse(activity.isFinishing());
	}

	@Test
	public void previewUsesThePinFetchingItFirstAndSharesIt() throws Exception {
		// topic 2: pins 37 (live), 30, 25 (live), 22, 14, 3; the preview opens on 30
		FragmentHelper.showPreview(Robolectric.buildActivity(Activity.class).setup().get(), "topic", "2", 1);
		final Fragment preview = Host.fragmentOf(Host.follow());
		final View view = preview.getView();
		final EcoGallery banner = view.findViewById(R.id.series_banner);
		// Waits until the series banner has loaded its items from the server.
		assertTrue(Host.await(() -> banner.getAdapter().getCount() == 8));
		final DownloadSupport ds = _app.getObj(DownloadSupport.class);
		final WallpaperManager wm = WallpaperManager.getInstance(_app);
		// With the server down, the first use cannot fetch the pin.
		ApiServer.stop();
		try {
			view.findViewById(R.id.menu_use).performClick(); // not downloaded, and the fetch fails
			// The start toast shows at once; the error toast arrives only after the fetch fails,
			// hence the await.
			assertEquals(_app.getString(R.string.set_wallpaper_start), ShadowToast.getTextOfLatestToast());
			assertTrue(Host.await(() -> _app.getString(R.string.use_wallpaper_error).equals(ShadowToast.getTextOfLatestToast())));
		} finally {
			ApiServer.start();
		}
		view.findViewById(R.id.menu_use).performClick(); // fetched, then set
		assertEquals(_app.getString(R.string.set_wallpaper_start), ShadowToast.getTextOfLatestToast());
		assertTrue(Host.await(() -> _app.getString(R.string.use_wallpaper_succeed).equals(ShadowToast.getTextOfLatestToast())));
		// The successful use leaves pin 30 as the only download record, at index 0.
		final Pin pin = ds.getAllPins().get(0);
		assertEquals("30", pin.getPinid());
		// The system wallpaper was decoded from the downloaded file's path, so use sets the local
		// copy.
		assertEquals(ds.getFilePath(pin), shadowOf(shadowOf(wm).getBitmap(WallpaperManager.FLAG_SYSTEM)).getCreatedFromPath());
		// Clears old toasts so the next check sees only what the third click shows: success
		// straight away, with no start toast.
		ShadowToast.reset();
		view.findViewById(R.id.menu_use).performClick(); // downloaded: set at once
		assertEquals(_app.getString(R.string.use_wallpaper_succeed), ShadowToast.getTextOfLatestToast());

		banner.setSelection(1, false); // the live pin 37: the chooser opens once its zip has arrived
		Host.settle(100);
		view.findViewById(R.id.menu_use).performClick();
		// Nothing has started yet, because the chooser waits for the live pin's zip.
		assertEquals(null, nextStarted());
		// The live pin becomes the second download record, and only once it counts as downloaded
		// does the chooser follow.
		assertTrue(Host.await(() -> ds.getAllPins().size() == 2 && ds.isDownloaded(ds.getAllPins().get(1))));
		assertEquals(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER, nextStarted().getAction());

		view.findViewById(R.id.menu_share).performClick();
		final Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		// The shared text ends with the selected live pin's picture URL.
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(ds.getAllPins().get(1).getPictureUrl()));
	}
}
