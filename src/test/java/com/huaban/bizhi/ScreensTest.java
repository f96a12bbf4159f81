/*
 * Runs the app's screens the way a user would and waits on the main looper until data from the API
 * server arrives. Screens open as fragments in their hosts through FragmentHelper and Host, and
 * the test taps, long-presses and drags their views. Before each test the business objects are
 * rebuilt and the pin list shared with the preview is emptied. A failing network is simulated by
 * swapping the BusinessServerAgent in the app's object map for one aimed at an unreachable port,
 * then swapping the saved agent back. The tests cover list paging, error and retry views, a cached
 * loader page, waterfalls, banners, downloads with pause and delete, and settings. Cells are found
 * and checked by the image URL in their SIVHolder tag.
 */
package com.huaban.bizhi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.huaban.bizhi.adapter.CirclePagerAdapter;
import com.huaban.bizhi.adapter.NaviAdapter;
import com.huaban.bizhi.adapter.SeriListHlvAdapter;
import com.huaban.bizhi.api.bean.Navigate;
import com.huaban.bizhi.api.bean.Pin;
import com.huaban.bizhi.api.bean.SectionRequest;
import com.huaban.bizhi.api.bean.SectionResponse;
import com.huaban.bizhi.api.bean.Series;
import com.huaban.bizhi.download.DownloadSupport;
import com.huaban.bizhi.fragment.CategoryFragment;
import com.huaban.bizhi.fragment.HelpFragment;
import com.huaban.bizhi.fragment.HomeFragment;
import com.huaban.bizhi.fragment.LocalFragment;
import com.huaban.bizhi.fragment.PreviewFragment;
import com.huaban.bizhi.fragment.SettingsFragment;
import com.huaban.bizhi.fragment.ShellFragment;
import com.huaban.bizhi.fragment.ShellSettings;
import com.huaban.bizhi.fragment.TopicFragment;
import com.huaban.bizhi.fragment.WaterfallFragment;
import com.huaban.bizhi.helper.FilePathHelper;
import com.huaban.bizhi.helper.FragmentHelper;
import com.huaban.bizhi.helper.ListSyncHelper;
import com.huaban.bizhi.helper.PreferenceHelper;
import com.huaban.bizhi.helper.SpriteHelper;
import com.huaban.bizhi.widget.ProgressView;
import com.huaban.bizhi.widget.ecogallery.EcoGallery;
import com.huaban.bizhi.widget.pla.MultiColumnListView;
import com.huaban.bizhi.widget.ptr.LazyPtrPlaListView;
import com.huaban.bizhi.widget.ptr.PtrListView;

import java.io.File;
import java.math.BigInteger;
import java.net.URI;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.jocean.android.bitmap.BitmapAgent;
import org.jocean.android.bitmap.CompositeBitmap;
import org.jocean.android.bitmap.CompositeBitmapDrawable;
import org.jocean.android.view.SIVHolder;
import org.jocean.android.view.SmartImageView;
import org.jocean.rosa.api.BusinessServerAgent;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The screens as a user runs them, against the API server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * The application under test, set again before each test.
	 */
	private RoseApplication _app;

	/**
	 * Started once for the class; every screen below loads its lists from this server.
	 */
	@BeforeClass
	public static void server() throws Exception {
		ApiServer.start();
	}

	@Before
	public void app() {
		_app = (RoseApplication) Host.app();
		// Fresh business objects per test, so downloads and agents left by one test don't carry
		// into the next.
		_app.initBusinessObjs();
		// Empties the pin list that screens hand to the preview, so one test's list can't reach
		// another's preview.
		ListSyncHelper.setList(null);
	}

	/**
	 * startFragment only asks for an activity; follow starts it and returns the fragment it hosts.
	 */
	private static Fragment open(final String fragment) throws Exception {
		FragmentHelper.startFragment(Host.app(), fragment);
		return follow();
	}

	private static Fragment follow() throws Exception {
		return Host.fragmentOf(Host.follow());
	}

	/**
	 * showPreview is called from a bare activity, as another screen would call it; tag, list id
	 * and start index go to the preview screen.
	 */
	private static Fragment preview(final String tag, final String id, final int index) throws Exception {
		FragmentHelper.showPreview(launcher(), tag, id, index);
		return follow();
	}

	/**
	 * A plain Activity taken through its lifecycle, used only as a context that can start
	 * activities and build adapters.
	 */
	private static Activity launcher() {
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** The view under the title bar of a TitleFragment screen. */
	private static View content(final Fragment f) {
		// Child 0 is the title bar; child 1 is whatever the screen currently shows below it, an
		// error view or a list, so callers read it again after each change.
		return ((ViewGroup) f.getView()).getChildAt(1);
	}

	/**
	 * Makes a vertical drag at x = 100: DOWN at fromY, ten MOVE events 20 ms apart in equal steps,
	 * then UP at 220 ms. For example, drag(v, 300, 20) moves 28 px per step: 272, 244, down to 20.
	 */
	private static void drag(final View v, final float fromY, final float toY) {
		final long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
		for (int i = 1; i <= 10; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 100, fromY + (toY - fromY) * i / 10, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, 100, toY, 0));
	}

	/** Points the app's API agent at a closed port (false) or back at the server stand-in (true). */
	private void reachable(final boolean up) {
		// The app's private "_objs" map is read by reflection so the agent can be replaced in
		// place for later getObj calls.
		final Map<Object, Object> objs = ReflectionHelpers.getField(_app, "_objs");
		// Calls must pair: false saves the previous agent in _agent, and true puts it back and
		// forgets it; a true without a prior false would put null in the map.
		final Object old = objs.put(BusinessServerAgent.class, up ? _agent : new BusinessServerAgent("http://127.0.0.1:1/"));
		_agent = up ? null : old;
	}

	/**
	 * Holds the real agent between reachable(false) and reachable(true).
	 */
	private Object _agent;

	/**
	 * Image cells keep an SIVHolder as their tag; its _url is the image address the cell loads.
	 */
	private static String url(final View cell) {
		return ((SIVHolder) cell.getTag())._url;
	}

	@Test
	public void homeShowsSeriesPagesAndShowsTheChosenPin() throws Exception {
		final View home = open(HomeFragment.class.getCanonicalName()).getView();
		final ListView list = home.findViewById(R.id.series_lsit);
		final SeriListHlvAdapter rows = (SeriListHlvAdapter) list.getAdapter();
		// Rows arrive from the server asynchronously, hence the wait on the count.
		assertTrue(Host.await(() -> rows.getCount() == 52)); // inner + 50 + the paging footer
		assertTrue(Host.texts(list), Host.texts(list).contains("[2014-12-09 Garden]"));
		final EcoGallery banner = home.findViewById(R.id.series_banner);
		// The banner holds the first row's pins plus two edge cells, one at each end.
		assertEquals(((Series) rows.getItem(0)).getPins().length + 2, banner.getAdapter().getCount());

		// a tap on the third pin of the server's first series: that series in the banner, the pin as wallpaper
		final Pin[] pins = ((Series) rows.getItem(1)).getPins();
		((ViewGroup) list.getChildAt(1).findViewById(R.id.seri_images)).getChildAt(2).performClick();
		final SmartImageView wall = home.findViewById(R.id.preview_image);
		// Waiting for a drawable, not only a URL, ensures the image load has finished before the
		// URL is compared.
		assertTrue(Host.await(() -> wall.getDrawable() != null && wall.getDrawable().getIntrinsicWidth() == 180));
		assertEquals(pins[2].getPreviewUrl(), url(wall));
		assertEquals(pins.length + 2, banner.getAdapter().getCount());
		// Position 3 is pin index 2 plus one for the left edge cell; likewise position 5 below is
		// pin index 4.
		assertEquals(3, banner.getSelectedItemPosition());
		banner.setSelection(5, false);
		Host.settle(100);
		assertEquals(pins[4].getPreviewUrl(), url(wall));

		// scrolling to the end asks for the page after the last series, a full page that keeps the footer
		list.setSelection(rows.getCount() - 1);
		// 102 rows = the inner row, 100 series from two pages, and the footer.
		assertTrue(Host.await(() -> rows.getCount() == 102));
		// Row 100 is the last series of the second page, just before the footer.
		assertEquals("1", ((Series) rows.getItem(100)).getSeriId());
		// the page after that brings none: "No more" once, the footer goes and no request follows
		final int toasts = ShadowToast.shownToastCount();
		list.setSelection(rows.getCount() - 1);
		// 101 = the inner row and 100 series once the footer goes; the following settle proves no
		// later request adds rows or another toast.
		assertTrue(Host.await(() -> rows.getCount() == 101));
		Host.settle(1000);
		assertEquals(101, rows.getCount());
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertEquals(_app.getString(R.string.no_more), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void categoryAndTopicListsOpenPreviewsOfTheirPins() throws Exception {
		// Each entry: fragment class, section tag, first visible text, list id of the first item,
		// and its preview banner count.
		final String[][] lists = { { CategoryFragment.class.getCanonicalName(), "category", "[Minimal]", "6", "8" },
				{ TopicFragment.class.getCanonicalName(), "topic", "[Stars and moons]", "4", "9" } };
		for (String[] l : lists) {
			final Fragment f = open(l[0]);
			assertTrue(Host.await(() -> content(f) instanceof PtrListView));
			final ListView list = ((PtrListView) content(f)).getRefreshableView();
			assertTrue(Host.await(() -> list.getChildCount() > 0));
			// Category lists 6 items and topic 4.
			assertEquals(l[1].equals("category") ? 6 : 4, list.getAdapter().getCount());
			assertTrue(Host.texts(list), Host.texts(list).startsWith(l[2]));
			list.getChildAt(0).performClick();
			final Fragment p = follow();
			assertTrue(p instanceof PreviewFragment);
			// The preview gets the tapped item's section tag and list id in its arguments.
			assertEquals(l[1], p.getArguments().getString("section_tag"));
			assertEquals(l[3], p.getArguments().getString("list_id"));
			final EcoGallery banner = p.getView().findViewById(R.id.series_banner);
			assertTrue(Host.await(() -> banner.getAdapter().getCount() == Integer.parseInt(l[4]))); // its pins + 2 edges
		}
	}

	@Test
	public void listLoadErrorShowsRetryThatReloads() throws Exception {
		// Made unreachable before opening, so the screen's first load fails.
		reachable(false);
		final Fragment f = open(CategoryFragment.class.getCanonicalName());
		final String retry = "[" + _app.getString(R.string.load_err_retry) + "]";
		assertTrue(Host.await(() -> Host.texts(content(f)).contains(retry)));
		assertEquals(_app.getString(R.string.net_error), ShadowToast.getTextOfLatestToast());
		reachable(true);
		// The whole error view is the retry target; once loading succeeds, the list takes its
		// place as child 1.
		content(f).performClick();
		assertTrue(Host.await(() -> content(f) instanceof PtrListView));
		assertEquals(2, ((ViewGroup) f.getView()).getChildCount()); // the list replaced the error view

		// home: the packaged series, then the list's retry row; a tap on it loads the first page
		reachable(false);
		final ListView home = open(HomeFragment.class.getCanonicalName()).getView().findViewById(R.id.series_lsit);
		assertTrue(Host.await(() -> Host.texts(home).endsWith(retry + " ")));
		reachable(true);
		// The last child is the list's footer row, and its foot_text is what retries.
		home.getChildAt(home.getChildCount() - 1).findViewById(R.id.foot_text).performClick();
		// 52 as in the home test: the inner row, one page of 50 series and the footer.
		assertTrue(Host.await(() -> home.getAdapter().getCount() == 52));
	}

	@Test
	public void previewLoadsTheNextPageWhenTheBannerNearsItsEnd() throws Exception {
		// a full page of 50 pins (ids 69..20) handed over by the opening screen, as the waterfall does
		final List<Pin> page = new ArrayList<>();
		// Ids 69 down to 20: 50 pins, a full page.
		for (int id = 69; id >= 20; id--) page.add(new Pin().setPinid(String.valueOf(id)));
		ListSyncHelper.setList(page);
		// Index 48 is the next-to-last pin of the 50.
		final EcoGallery banner = preview("home-body", null, 48).getView().findViewById(R.id.series_banner);
		// ids below 20 of the section come next: 19..1
		assertTrue(Host.await(() -> page.size() == 69));
		assertEquals("19", page.get(50).getPinid());
		// 69 pins plus the two edge cells.
		assertEquals(71, banner.getAdapter().getCount());
		assertEquals(1, banner.getAdapter().getViewTypeCount()); // a short page: no paging cell any more
	}

	/** The cell of the pin among the pages that the pager holds. */
	private static View page(final ViewPager pager, final String pinId) {
		// The pager holds only pages laid out so far, so a pin not yet present gives null, which
		// is why callers wait for it.
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (url(pager.getChildAt(i)).contains("/p" + pinId + "t.png")) return pager.getChildAt(i);
		}
		return null;
	}

	private static LazyPtrPlaListView waterfall(final NaviAdapter navi, final int cell) throws Exception {
		// The navigation cell is built with no convert view or parent, then clicked like a user
		// tap.
		navi.getView(cell, null, null).performClick();
		final Fragment f = follow();
		assertTrue(f instanceof WaterfallFragment);
		// The waterfall's content turns into the pull-to-refresh list only after its first load,
		// hence the wait.
		assertTrue(Host.await(() -> content(f) instanceof LazyPtrPlaListView));
		return (LazyPtrPlaListView) content(f);
	}

	@Test
	public void naviCellsOpenWaterfallsOfTheirListsAndHomeBodyUnderItsBanner() throws Exception {
		// Three cells: category 2, topic 1, and a pinlist for the home body.
		final NaviAdapter navi = new NaviAdapter(launcher(), Arrays.asList(new Navigate().setType("category").setSubListId("2"),
				new Navigate().setType("topic").setSubListId("1"), new Navigate().setType("pinlist")));
		// category 2 opened while the server can't be reached: the loader's kept page of its pins 20 and 17
		final String req = JSON.toJSONString(new SectionRequest().setTag("category").setCategoryId("2").setTopicId("2").setLimit(50));
		final File file = new File(_app.getCacheDir(), "loader/"
				+ new BigInteger(1, MessageDigest.getInstance("MD5").digest(req.getBytes("UTF-8"))).toString(16));
		file.getParentFile().mkdirs();
		// A response of pins 20 and 17 is written there, and the screen shows it while the server
		// is out of reach.
		Files.write(file.toPath(), JSON.toJSONBytes(new SectionResponse().setPins(new Pin[] { new Pin().setPinid("20"), new Pin().setPinid("17") })));
		reachable(false);
		final LazyPtrPlaListView ptr = waterfall(navi, 0);
		// Restored right after opening, so the later pulls reach the server.
		reachable(true);
		final MultiColumnListView list = ptr.getRefreshableView();
		assertTrue(Host.await(() -> list.getChildCount() == 2));
		// Two cells side by side show the list lays out two columns.
		assertTrue(list.getChildAt(0).getLeft() != list.getChildAt(1).getLeft()); // two columns
		// pull up at the end: the category's older pins 9, 4 (an odd count loses its last, 1) are appended
		list.scrollTo(0, 100000);
		// At the bottom, a drag from 300 up to 20 is a pull up.
		drag(ptr, 300, 20);
		assertTrue(Host.await(() -> list.getChildCount() == 4));
		assertTrue(url(list.getChildAt(3)).contains("/p4t.png"));
		// pull down at the top: its newer pins 36, 32 go in front
		list.scrollTo(0, 0);
		Host.settle(300);
		// At the top, a drag from 20 down to 300 is a pull down.
		drag(ptr, 20, 300);
		assertTrue(Host.await(() -> list.getChildCount() == 6));
		assertTrue(url(list.getChildAt(0)).contains("/p36t.png"));
		// The refresh indicator must be cleared once the newer pins are in.
		assertFalse(ptr.isRefreshing());
		// its cell was the kept pin 20's, which had no description
		assertEquals("[Fresh snow] [249] [477] ", Host.texts(list.getChildAt(0)));

		final MultiColumnListView topic = waterfall(navi, 1).getRefreshableView(); // topic 1: 35..2, seven pins shown as six
		assertTrue(Host.await(() -> topic.getChildCount() == 6));
		assertTrue(url(topic.getChildAt(0)).contains("/p35t.png"));

		// pinlist: the home body under a banner of the home head's pins 40, 39, 38, 30, 21, 12
		final MultiColumnListView body = waterfall(navi, 2).getRefreshableView();
		assertTrue(Host.await(() -> body.getChildCount() > 2));
		// The body's first child is a header whose first child is the banner pager.
		final ViewPager pager = (ViewPager) ((ViewGroup) body.getChildAt(0)).getChildAt(0);
		assertTrue(Host.await(() -> page(pager, "39") != null));
		// The circular adapter may report more items than it holds; its real count is the six head
		// pins.
		assertEquals(6, ((CirclePagerAdapter) pager.getAdapter()).getRealCount());
		assertTrue(url(body.getChildAt(1)).contains("/p38t.png"));
		page(pager, "40").performClick(); // a promotion to view, with its detail: the preview, then the view
		assertTrue(follow() instanceof PreviewFragment);
		final Intent view = shadowOf(_app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertTrue(view.getDataString().contains("/img/promo-sale.png"));
		page(pager, "39").performClick(); // a promotion to download
		// The download promotion queues exactly one request with the system DownloadManager and
		// starts no activity.
		assertEquals(1, shadowOf((DownloadManager) _app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
		assertEquals(null, shadowOf(_app).getNextStartedActivity());
		assertTrue(Host.await(() -> pager.getCurrentItem() == 1)); // the banner moves on by itself
		assertTrue(Host.await(() -> page(pager, "38") != null));
		page(pager, "38").performClick(); // a plain pin
		assertTrue(follow() instanceof PreviewFragment);
		// Tapping a pager pin puts it first in the shared list the preview reads.
		assertEquals("38", ListSyncHelper.getList().get(0).getPinid());
	}

	@Test
	public void downloadFromPreviewShowsOnLocalScreenPausesResumesAndDeletes() throws Exception {
		final View preview = preview("topic", "1", 0).getView();
		final EcoGallery banner = preview.findViewById(R.id.series_banner);
		// 9 = topic 1's seven pins plus the two edge cells.
		assertTrue(Host.await(() -> banner.getAdapter().getCount() == 9));
		// a slow network: the download agent's worker is held until the gate opens
		final CountDownLatch gate = new CountDownLatch(1);
		((BitmapAgent) _app.getObj("local_download")).createBitmapTransaction()
				.loadFromCacheOnly(URI.create("http://127.0.0.1:1/x.png"), null, (c, b, m) -> gate.await(), null);
		// With the agent's worker held, this download stays unfinished while the local screen
		// opens and the pause is pressed.
		preview.findViewById(R.id.menu_download).performClick();
		banner.getChildAt(0).findViewById(R.id.pic_image).performClick(); // the left edge: local wallpapers
		final Fragment local = follow();
		assertTrue(local instanceof LocalFragment);
		final DownloadSupport ds = _app.getObj(DownloadSupport.class);
		final Pin pin = ds.getAllPins().get(0);
		// Index 0 of topic 1 is pin 35, the same first pin its waterfall shows.
		assertEquals("35", pin.getPinid());
		final ViewGroup grid = content(local).findViewById(R.id.gridview);
		final ProgressView progress = grid.getChildAt(0).findViewById(R.id.local_progress);
		assertEquals(View.VISIBLE, progress.getVisibility());

		// Paused before the gate opens, so the download can't finish first; afterwards the pin
		// must be neither downloading nor downloaded.
		progress.performClick(); // pause
		gate.countDown();
		Host.settle(500);
		assertTrue(progress.isPaused());
		assertFalse(ds.isDownloading(pin) || ds.isDownloaded(pin));
		progress.performClick(); // resume
		// Resuming completes the download, and the progress view hides.
		assertTrue(Host.await(() -> ds.isDownloaded(pin) && progress.getVisibility() == View.GONE));
		assertFalse(progress.isPaused());
		final File picture = new File(ds.getFilePath(pin));
		assertTrue(picture.exists());
		// a second local screen lays the pin out before its cell exists, its picture in memory
		final CompositeBitmap shown = ((BitmapAgent) _app.getObj("local_download")).tryRetainFromMemorySync(URI.create(pin.getPictureUrl()));
		// The private reference count is read by reflection to measure how many holders the second
		// screen adds.
		final int refs = ReflectionHelpers.getField(shown, "_refCount");
		// The left edge cell again, opening a second local screen.
		banner.getChildAt(0).findViewById(R.id.pic_image).performClick();
		final ViewGroup grid2 = content(follow()).findViewById(R.id.gridview);
		assertTrue(Host.await(() -> ((SmartImageView) grid2.getChildAt(0).findViewById(R.id.local_image)).getDrawable() instanceof CompositeBitmapDrawable));
		Host.settle(200);
		assertEquals(refs + 1, (int) ReflectionHelpers.getField(shown, "_refCount")); // only its cell's drawable holds one more
		// Gives back the reference the test took with tryRetainFromMemorySync.
		shown.release();

		// Long-pressing the cell enters delete mode; common_right is the delete button that then
		// shows.
		grid.getChildAt(0).findViewById(R.id.local_image).performLongClick(); // delete mode, the pin checked
		final View delete = local.getView().findViewById(R.id.common_right);
		assertEquals(View.VISIBLE, delete.getVisibility());
		delete.performClick();
		Host.settle(200);
		// Deleting drops the pin from DownloadSupport, shows the empty view and removes the
		// picture file.
		assertTrue(ds.getAllPins().isEmpty());
		assertEquals(View.VISIBLE, content(local).findViewById(R.id.local_empty).getVisibility());
		assertFalse(picture.exists());
	}

	@Test
	public void settingsSwitchesPersistAndClearCacheEmptiesTheCacheDirs() throws Exception {
		final View settings = content(open(SettingsFragment.class.getCanonicalName()));
		// Each click toggles its switch, so the expected values are the negations of these.
		final boolean sprite = SpriteHelper.getCanShow(_app), traffic = PreferenceHelper.isSaveTraffic();
		settings.findViewById(R.id.sprite_switch).performClick();
		settings.findViewById(R.id.save_traffic).performClick();
		assertEquals(!sprite, SpriteHelper.getCanShow(_app));
		assertEquals(!traffic, PreferenceHelper.isSaveTraffic());

		// One file in each of three cache directories, one of them nested in a subfolder, so
		// clearing must also remove nested files.
		final File[] files = { new File(FilePathHelper.genCacheDir(_app), "a.png"),
				new File(FilePathHelper.genLivePreviewDir(_app), "b/c.png"), new File(FilePathHelper.genRepoTempDir(_app), "d") };
		for (File file : files) {
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), new byte[] { 1 });
		}
		settings.findViewById(R.id.clear_cache).performClick();
		// Clearing runs asynchronously and ends with the cache_cleared toast, which is what the
		// wait watches for.
		assertTrue(Host.await(() -> _app.getString(R.string.cache_cleared).equals(ShadowToast.getTextOfLatestToast())));
		for (File file : files) assertFalse(file.getPath(), file.exists());
	}

	@Test
	public void shellSettingsButtonOpensShellSettingsWithHelpAndAbout() throws Exception {
		// The shell fragment is opened directly here, not through MainActivity with the shell flag
		// set.
		open(ShellFragment.class.getCanonicalName()).getView().findViewById(R.id.live_setting).performClick();
		final Fragment shell = follow();
		assertTrue(shell instanceof ShellSettings);
		assertTrue(shell.getView().findViewById(R.id.sprite_switch) != null);
		shell.getView().findViewById(R.id.help).performClick();
		final Fragment help = follow();
		assertTrue(help instanceof HelpFragment);
		assertTrue(Host.texts(help.getView()).contains(_app.getString(R.string.help_Q1)));
		shell.getView().findViewById(R.id.about).performClick();
		assertTrue(Host.texts(follow().getView()).contains("[Version 1.0]"));
	}
}
