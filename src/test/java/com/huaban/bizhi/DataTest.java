/*
 * Robolectric tests that run loaders, screens and counters against the local server, which
 * ApiServer starts before the class. Before each test the business objects are initialized again.
 * Asynchronous results land in small arrays filled by callbacks and are polled with Host.await,
 * whose result is asserted. section, get and homeBody wrap SectionLoader.
 * keptCopyAnswersWhileServerIsDown stops the server and restarts it in finally, so a failed
 * assertion does not leave later tests without it.
 */
package com.huaban.bizhi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.huaban.bizhi.activity.ContainerActivity;
import com.huaban.bizhi.adapter.PtrWaterfallAdapter;
import com.huaban.bizhi.api.bean.*;
import com.huaban.bizhi.download.ListenerGroup;
import com.huaban.bizhi.fragment.HomeFragment;
import com.huaban.bizhi.loader.*;
import com.huaban.bizhi.stat.LikeCounter;
import com.huaban.sdk.api.promotion.PromotionListResponse;

import java.util.ArrayList;
import java.util.List;

import org.jocean.android.bitmap.CompositeBitmapDrawable;
import org.jocean.android.view.SmartImageView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The loaders, the update check and the like counts against the API server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DataTest {

	private RoseApplication _app;

	@BeforeClass
	public static void server() throws Exception {
		ApiServer.start();
	}

	@Before
	public void init() {
		_app = (RoseApplication) Host.app();
		_app.initBusinessObjs();
	}

	/** Loads through a SectionLoader; returns {reply, fromCache}. */
	static <T> Object[] section(final SectionRequest req, final Class<T> cls) throws Exception {
		// got[1] is the boxed fromCache flag and serves as the done marker, because the reply
		// itself may be null: offline, the topic section answers null with fromCache false.
		final Object[] got = new Object[2];
		new SectionLoader<T>((RoseApplication) Host.app()).load(req, cls, (resp, fromCache) -> {
			got[0] = resp;
			got[1] = fromCache;
		});
		assertTrue(Host.await(() -> got[1] != null));
		return got;
	}

	static <T> T get(final SectionRequest req, final Class<T> cls) throws Exception {
		// cast passes a null reply through and throws if the reply has another type.
		return cls.cast(section(req, cls)[0]);
	}

	static Pin[] homeBody() throws Exception {
		return get(new SectionRequest().setTag("home-body"), SectionResponse.class).getPins();
	}

	@Test
	public void sectionsPageAfterPage() throws Exception {
		final Series[] first = get(new SectionRequest().setTag("series"), SeriesResponse.class).getSeries();
		assertEquals(50, first.length);
		assertEquals("100", first[0].getSeriId());
		assertTrue(first[0].getPins().length > 0 && first[0].getPins()[0].getThumbUrl() != null);
		final String last = first[49].getSeriId();
		final Series[] next = get(new SectionRequest().setTag("series").setMax(last), SeriesResponse.class).getSeries();
		assertEquals(50, next.length);
		assertEquals("50", next[0].getSeriId());
		// Paging past the oldest series gives a null array, not an empty one.
		assertNull(get(new SectionRequest().setTag("series").setMax("1"), SeriesResponse.class).getSeries());
		// since combined with limit 2 yields the newest two, 100 and 99, not the two just above
		// 97.
		final Series[] newer = get(new SectionRequest().setTag("series").setSince("97").setLimit(2), SeriesResponse.class)
				.getSeries();
		assertEquals("100 99", newer[0].getSeriId() + " " + newer[1].getSeriId());
		assertEquals(2, newer.length);

		final Category[] cats = get(new SectionRequest().setTag("category"), CategoryResponse.class).getCategorys();
		assertEquals(6, cats.length);
		assertEquals("Minimal", cats[0].getTitle());
		assertEquals(4, get(new SectionRequest().setTag("topic"), TopicResponse.class).getTopics().length);
		assertEquals(6, get(new SectionRequest().setTag("home-head"), SectionResponse.class).getPins().length);
		final Pin[] scenery = get(new SectionRequest().setTag("category").setCategoryId("1").setLimit(4),
				SectionResponse.class).getPins();
		assertEquals("37 32 31 25", scenery[0].getPinid() + " " + scenery[1].getPinid() + " " + scenery[2].getPinid()
				+ " " + scenery[3].getPinid());
		assertTrue(scenery[0].getLive().getResouce().endsWith("/live/37.zip"));
	}

	@Test
	public void keptCopyAnswersWhileServerIsDown() throws Exception {
		final SectionRequest req = new SectionRequest().setTag("category");
		final Object[] online = section(req, CategoryResponse.class);
		assertEquals(false, online[1]);
		final boolean[] session = new boolean[2];
		final SessionLoader.SessionListener listener = new SessionLoader.SessionListener() {
			public void onSucceed() { session[0] = true; }
			public void onFailed() { session[1] = true; }
		};
		// The session is obtained while online. The later call, made with the server down, must
		// reach onFailed; both calls share one listener and one array.
		new SessionLoader(_app).setListener(listener).getSession();
		assertTrue(Host.await(() -> session[0]));
		ApiServer.stop();
		try {
			final Object[] offline = section(req, CategoryResponse.class);
			// With the server stopped, the same category request is answered from the kept copy
			// with the same content.
			assertEquals(true, offline[1]);
			assertEquals(6, ((CategoryResponse) offline[0]).getCategorys().length);
			assertEquals("Minimal", ((CategoryResponse) offline[0]).getCategorys()[0].getTitle());
			final Object[] fresh = section(new SectionRequest().setTag("topic"), TopicResponse.class);
			assertNull(fresh[0]);
			assertEquals(false, fresh[1]);

			final PromotionListResponse[] promo = new PromotionListResponse[1];
			new PromotionLoader(_app).load((resp, fromMem) -> promo[0] = resp);
			assertTrue(Host.await(() -> promo[0] != null));
			// Offline, the promotion loader still answers, with an empty list rather than null.
			assertEquals(0, promo[0].getPromotions().length);
			new SessionLoader(_app).setListener(listener).getSession();
			assertTrue(Host.await(() -> session[1]));
		} finally {
			ApiServer.start();
		}
	}

	private FragmentActivity home() throws Exception {
		return (FragmentActivity) Host.start(new Intent(_app, ContainerActivity.class)
				.putExtra("_fragment_", HomeFragment.class.getCanonicalName()));
	}

	@Test
	public void newerVersionOffersUpdate() throws Exception {
		// Cancel closes the dialog without a download request, yet a new home screen offers the
		// update again. Confirming enqueues exactly one DownloadManager request. After the
		// installed versionName is changed to "1.1", a fresh home screen shows no dialog.
		final FragmentActivity older = home();
		assertTrue(Host.await(() -> older.getSupportFragmentManager().findFragmentByTag("update") != null));
		final DialogFragment dialog = (DialogFragment) older.getSupportFragmentManager().findFragmentByTag("update");
		assertTrue(dialog.getDialog().isShowing());
		assertTrue(Host.texts(dialog.getView()).contains("Live wallpapers and faster loading"));
		final android.app.DownloadManager dm = (android.app.DownloadManager) _app.getSystemService(android.content.Context.DOWNLOAD_SERVICE);
		dialog.getView().findViewById(R.id.btn_left).performClick(); // cancel only closes
		Host.settle(200);
		assertNull(older.getSupportFragmentManager().findFragmentByTag("update"));
		assertEquals(0, shadowOf(dm).getRequestCount());
		final FragmentActivity again = home();
		assertTrue(Host.await(() -> again.getSupportFragmentManager().findFragmentByTag("update") != null));
		again.getSupportFragmentManager().findFragmentByTag("update").getView().findViewById(R.id.btn_right).performClick();
		assertEquals(1, shadowOf(dm).getRequestCount()); // sure downloads the new package

		// The shadow's mutable PackageInfo changes what PackageManager reports for this app.
		shadowOf(_app.getPackageManager()).getInternalMutablePackageInfo(_app.getPackageName()).versionName = "1.1";
		final FragmentActivity same = home();
		// The absence of the dialog can't be awaited, so the test waits a fixed 2000 ms and then
		// checks.
		Host.settle(2000);
		assertNull(same.getSupportFragmentManager().findFragmentByTag("update"));
	}

	/** A waterfall cell of the pin, as WaterfallFragment's adapter makes it. */
	private View cell(final Pin pin, final boolean fromCache) {
		// Each call uses a fresh activity, and position 0 is built with no convertView and no
		// parent.
		final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		final PtrWaterfallAdapter adapter = new PtrWaterfallAdapter(activity, "home-body", null);
		adapter.appendPins(new Pin[] { pin }, fromCache);
		return adapter.getView(0, null, null);
	}

	@Test
	public void pinImageShowsInWaterfallCell() throws Exception {
		final Pin pin = homeBody()[0];
		final SmartImageView image = (SmartImageView) cell(pin, false).findViewById(R.id.pic_image);
		assertTrue(Host.await(() -> image.getDrawable() instanceof CompositeBitmapDrawable));
		// The drawable's intrinsic size must match the pin's thumb width and height.
		assertEquals(pin.getThumbWidth(), image.getDrawable().getIntrinsicWidth());
		assertEquals(pin.getThumbHeight(), image.getDrawable().getIntrinsicHeight());
		// a second cell gets the kept bitmap from memory at once
		assertTrue(((SmartImageView) cell(pin, false).findViewById(R.id.pic_image)).getDrawable()
				instanceof CompositeBitmapDrawable);
	}

	@Test
	public void likeRaisesCountThatSurvivesRestart() throws Exception {
		final Pin pin = homeBody()[3];
		final int before = pin.getLikeCount();
		final LikeCounter counter = _app.getObj(LikeCounter.class);
		final int[] told = new int[1];
		// like records the new count at once, so get returns it before the listener is called. The
		// await treats nonzero as done, which before + 1 meets for any count of zero or more.
		counter.setListener((pinid, count) -> told[0] = count);
		counter.like(pin.getPinid(), pin.getLikeCount() + 1);
		assertEquals(Integer.valueOf(before + 1), counter.get(pin.getPinid()));
		assertTrue(Host.await(() -> told[0] != 0));
		assertEquals(before + 1, told[0]);
		// A fresh fetch shows that the server kept the like.
		assertEquals(before + 1, homeBody()[3].getLikeCount());

		_app.clearObjs();
		_app.initBusinessObjs();
		// This pin is the one fetched before the like, so the before + 1 shown after rebuilding
		// the objects comes from what the counter kept. A liked pin's button is disabled.
		final TextView like = (TextView) cell(pin, true).findViewById(R.id.like_count);
		assertEquals(String.valueOf(before + 1), like.getText().toString());
		assertFalse(like.isEnabled());
	}

	@Test
	public void listenerGroupVisitsSnapshot() {
		final ListenerGroup<Runnable> group = new ListenerGroup<Runnable>();
		final List<String> calls = new ArrayList<String>();
		final Runnable c = () -> calls.add("c");
		// The array lets each lambda refer to itself and to its sibling; a removes both and adds c
		// while the group is being visited.
		final Runnable[] ab = new Runnable[2];
		ab[0] = () -> { calls.add("a"); group.remove(ab[0]); group.remove(ab[1]); group.add(c); };
		ab[1] = () -> calls.add("b");
		group.add(ab[0]);
		group.add(ab[0]);
		group.add(ab[1]);
		group.visit(Runnable::run);
		// Only one a ran, so the duplicate add was ignored. b still ran after a removed it, and c
		// did not run, so visit iterates a snapshot taken before it starts. The second visit sees
		// only c.
		assertEquals("[a, b]", calls.toString());
		calls.clear();
		group.visit(Runnable::run);
		assertEquals("[c]", calls.toString());
	}
}
