/*
 * Tests the app's custom widgets under Robolectric. show adds each widget to one shared activity
 * at a fixed pixel size, and the widget is then driven by synthetic touch streams or by the same
 * calls the screens make. drag and tap build MotionEvent sequences with explicit times. idle moves
 * the paused main looper's clock forward, so animations, scrollers and posted tasks run. Each test
 * then checks geometry, listener calls or recorded canvas operations against exact numbers.
 */
package com.huaban.bizhi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.SpinnerAdapter;

import com.huaban.bizhi.adapter.LauncherPageAdapter;
import com.huaban.bizhi.util.launcher.ItemModel;
import com.huaban.bizhi.util.launcher.LauncherPage;
import com.huaban.bizhi.widget.CellLayout;
import com.huaban.bizhi.widget.LoadingView;
import com.huaban.bizhi.widget.ProgressView;
import com.huaban.bizhi.widget.SlidingUpPanelLayout;
import com.huaban.bizhi.widget.ecogallery.EcoGallery;
import com.huaban.bizhi.widget.ecogallery.EcoGalleryAdapterView;
import com.huaban.bizhi.widget.pla.MultiColumnListView;
import com.huaban.bizhi.widget.pla.PLA_AbsListView;
import com.huaban.bizhi.widget.ptr.LazyPtrPlaListView;
import com.huaban.bizhi.widget.ptr.PtrListView;
import com.huaban.bizhi.widget.ptr.PullToRefreshBase;
import com.huaban.bizhi.widget.ptr.header.BannerMaker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCanvas;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

/** The widgets, each at a fixed size in an activity, driven by touches or by the screens' calls. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

	/**
	 * One activity is shared by the helpers; each show replaces its content view, so a widget
	 * shown earlier in a test is detached.
	 */
	private final Activity act = Robolectric.buildActivity(Activity.class).setup().get();

	/** Shows the view at w x h px and runs the layout pass. */
	private <V extends View> V show(V v, int w, int h) {
		act.setContentView(v, new ViewGroup.LayoutParams(w, h));
		idle(100);
		// The width check fails if no layout pass ran during the idle.
		assertEquals(w, v.getWidth());
		return v;
	}

	private static void idle(long ms) {
		// Robolectric's paused looper runs posted tasks and animation frames only as its clock
		// advances; idleFor moves it forward by ms and runs everything that falls due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** A finger moving (x0,y0) -> (x1,y1) in 10 steps, 50 ms apart (slow: no fling), then lifted. */
	private static void drag(View v, float x0, float y0, float x1, float y1) {
		// Event times start at the current uptime and advance 50 ms per step, so a 240 px drag
		// moves 24 px per step, about 480 px/s, slow enough that no fling starts.
		final long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		for (int i = 1; i <= 10; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 * i, MotionEvent.ACTION_MOVE,
					x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
		}
		// UP comes 50 ms after the last move, at t + 550.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 550, MotionEvent.ACTION_UP, x1, y1, 0));
	}

	private static void tap(View v, float x, float y) {
		final long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// UP follows DOWN by 50 ms, well under the long-press timeout, so it counts as a tap.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void panelDragsAndSettlesCollapsedAnchoredOrExpanded() {
		final SlidingUpPanelLayout layout = new SlidingUpPanelLayout(act, null);
		layout.addView(new FrameLayout(act));
		final View panel = new FrameLayout(act);
		layout.addView(panel);
		// With an anchor of 0.5 on a 400 px layout, the anchored panel's top is 400 − 0.5 × 400 =
		// 200.
		layout.setAnchorPoint(0.5f);
		final List<String> events = new ArrayList<>();
		final List<Float> offsets = new ArrayList<>();
		layout.setPanelSlideListener(new SlidingUpPanelLayout.SimplePanelSlideListener() {
			@Override public void onPanelSlide(View p, float offset) { offsets.add(offset); }
			@Override public void onPanelCollapsed(View p) { events.add("collapsed"); }
			@Override public void onPanelAnchored(View p) { events.add("anchored"); }
			@Override public void onPanelExpanded(View p) { events.add("expanded"); }
		});
		show(layout, 300, 400);
		assertEquals("starts collapsed, below the bottom edge", 400, panel.getTop());
		// Lets the panel settle for a second, then reports the last state event with the panel's
		// top, for example anchored@200.
		final Supplier<String> rest = () -> {
			idle(1000);
			return events.get(events.size() - 1) + "@" + panel.getTop();
		};

		drag(layout, 150, 395, 150, 155); // up from the bottom edge to 0.55
		// Each offset reported during the drag is larger than the one before it.
		for (int i = 1; i < offsets.size(); i++) assertTrue("follows the finger", offsets.get(i) > offsets.get(i - 1));
		// Before release, the offset is about 0.55, just past the 0.5 anchor.
		assertEquals(0.55f, offsets.get(offsets.size() - 1), 0.02f);
		// Released near the anchor with no fling, the panel settles there at top 200.
		assertEquals("anchored@200", rest.get());
		assertTrue(layout.isAnchored());
		// Sliding alone reports offsets, not states, so the settle is the first and only state
		// event.
		assertEquals(1, events.size());
		assertEquals(0.5f, offsets.get(offsets.size() - 1), 0.001f);
		drag(layout, 150, 250, 150, 400); // a short drag down on the panel
		assertEquals("collapsed@400", rest.get());
		// A drag to y 20 ends near the top, so the panel settles expanded at top 0.
		drag(layout, 150, 395, 150, 20);
		assertEquals("expanded@0", rest.get());
		assertTrue(layout.isExpanded());
		offsets.clear();
		drag(layout, 150, 50, 150, 350); // expanded: the panel's content owns the touches
		idle(1000);
		// No offsets and still expanded: the drag never moved the panel.
		assertTrue(offsets.isEmpty() && layout.isExpanded());

		// The calls the screens make settle to the same three positions as dragging does.
		layout.collapsePane();
		assertEquals("collapsed@400", rest.get());
		layout.expandPane(0.5f);
		assertEquals("anchored@200", rest.get());
		layout.expandPane();
		assertEquals("expanded@0", rest.get());
		layout.collapsePane();
		assertEquals("collapsed@400", rest.get());
		// With sliding disabled, a drag from the edge leaves the panel collapsed at offset 0.
		layout.setSlidingEnabled(false);
		drag(layout, 150, 395, 150, 20);
		assertEquals("collapsed@400", rest.get());
		assertTrue(offsets.get(offsets.size() - 1) == 0);

		// PreviewFragment expands before the first layout: the panel starts there
		final SlidingUpPanelLayout early = new SlidingUpPanelLayout(act, null);
		early.addView(new View(act));
		early.addView(new View(act));
		early.expandPane();
		show(early, 300, 400);
		assertTrue(early.isExpanded());
		// The second child is the panel; its top is 0 from the very first layout.
		assertEquals(0, early.getChildAt(1).getTop());
	}

	/** Views of the given heights, one per item. */
	private static BaseAdapter heights(final int... hs) {
		return new BaseAdapter() {
			public int getCount() { return hs.length; }
			public Object getItem(int p) { return hs[p]; }
			public long getItemId(int p) { return p; }
			public View getView(int p, View convert, ViewGroup parent) {
				// A recycled view may have held another item's height, so the layout params are
				// set on every call.
				final View v = convert != null ? convert : new View(parent.getContext());
				v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, hs[p]));
				return v;
			}
		};
	}

	@Test
	public void waterfallPutsEachItemInTheShortestColumnUnderAHeader() {
		final MultiColumnListView list = new MultiColumnListView(act, null);
		final View header = new View(act);
		header.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 50));
		list.addHeaderView(header);
		// Two columns across 200 px make each item 100 px wide, while the header spans the full
		// width.
		list.setColumnNumber(2);
		list.setAdapter(heights(100, 60, 80, 120, 40, 90, 70, 110, 50, 30));
		final List<Integer> states = new ArrayList<>();
		final int[] scroll = new int[2];
		list.setOnScrollListener(new PLA_AbsListView.OnScrollListener() {
			public void onScrollStateChanged(PLA_AbsListView v, int state) { states.add(state); }
			public void onScroll(PLA_AbsListView v, int first, int visible, int total) {
				scroll[0] = first;
				scroll[1] = total;
			}
		});
		show(list, 200, 300);

		// left,top,width of the header, then of each item: each goes to the shortest column (left first on ties)
		final StringBuilder at = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			final View c = list.getChildAt(i);
			at.append(c.getLeft()).append(',').append(c.getTop()).append(',').append(c.getWidth()).append(' ');
		}
		// Traced: both columns start under the 50 px header; 100 goes left (top 50), 60 right
		// (50), 80 right (110, since 110 < 150), 120 left (150), 40 right (190), 90 right (230),
		// 70 left (270), 110 right (320), 50 left (340), 30 left (390); the right column ends
		// lowest, at 430.
		assertEquals("0,0,200 0,50,100 100,50,100 100,110,100 0,150,100 100,190,100 100,230,100 0,270,100 "
				+ "100,320,100 0,340,100 0,390,100 ", at.toString());
		assertEquals(1, list.getHeaderViewsCount());

		// a finger scrolls to the end (content 430 high): header out of sight
		drag(list, 100, 250, 100, 50);
		idle(1000);
		// 130 is the 430 px content height minus the 300 px view height.
		assertEquals(130, list.getScrollY());
		assertEquals(PLA_AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL, (int) states.get(0));
		assertEquals(PLA_AbsListView.OnScrollListener.SCROLL_STATE_IDLE, (int) states.get(states.size() - 1));
		assertEquals(1, scroll[0]);
		// The header is scrolled out, so the first visible position is 1; total counts the header
		// plus the 10 items.
		assertEquals(11, scroll[1]);
		assertEquals(1, list.getFirstVisiblePosition());

		// Scrolling back by the same 130 px returns to the top, where the header is first again.
		list.smoothScrollBy(-130, 200);
		idle(1000);
		assertEquals(0, list.getScrollY());
		assertEquals(0, scroll[0]);
		assertEquals(PLA_AbsListView.OnScrollListener.SCROLL_STATE_IDLE, (int) states.get(states.size() - 1));
	}

	@Test
	public void pullingPastTheEndsRefreshesUntilComplete() {
		final List<String> calls = new ArrayList<>();
		final PtrListView ptr = new PtrListView(act, null);
		// Only an overscroll at the bottom may refresh; the listener records that as "up".
		ptr.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		ptr.setAdapter(new ArrayAdapter<>(act, android.R.layout.simple_list_item_1, new String[] { "a", "b", "c" }));
		ptr.setOnRefreshListener(record(calls));
		show(ptr, 300, 400);

		drag(ptr, 150, 300, 150, 250); // too short to uncover the footer
		drag(ptr, 150, 100, 150, 350); // pulling from the start is off in this mode
		idle(100);
		assertTrue(calls.isEmpty());
		// No refresh fired, and no overscroll is left behind.
		assertEquals(0, ptr.getScrollY());
		// A 300 px pull at the end of the three short rows uncovers the footer and fires the up
		// refresh.
		drag(ptr, 150, 350, 150, 50);
		assertEquals(Arrays.asList("up"), calls);
		assertTrue(ptr.isRefreshing());
		assertTrue("footer shown", ptr.getScrollY() > 0);
		ptr.onRefreshComplete();
		assertFalse(ptr.isRefreshing());
		// onRefreshComplete clears the refreshing state and scrolls the footer back out.
		assertEquals(0, ptr.getScrollY());

		// the waterfall's: both ways
		calls.clear();
		final LazyPtrPlaListView pla = new LazyPtrPlaListView(act, null);
		// BOTH allows refreshes from either end; the first pull comes from the top.
		pla.setMode(PullToRefreshBase.Mode.BOTH);
		pla.setAdapter(heights(100, 100, 100, 100, 100, 100));
		pla.setOnRefreshListener(record(calls));
		show(pla, 300, 200);
		drag(pla, 150, 20, 150, 180);
		assertEquals(Arrays.asList("down"), calls);
		assertTrue("header shown", pla.getScrollY() < 0);
		pla.onRefreshComplete();
		drag(pla, 150, 180, 150, 20); // scrolls the list (content 300 high) to its end
		idle(1000);
		// The 300 px content in a 200 px view scrolls 100 px to reach its end.
		assertEquals(100, pla.getRefreshableView().getScrollY());
		// At the end, the same drag now overscrolls and fires the up refresh.
		drag(pla, 150, 180, 150, 20);
		assertEquals(Arrays.asList("down", "up"), calls);
		pla.onRefreshComplete();
		assertFalse(pla.isRefreshing());
	}

	/**
	 * Adds each callback's direction to calls, in the order the callbacks arrive.
	 */
	private static <V extends View> PullToRefreshBase.OnRefreshListener2<V> record(final List<String> calls) {
		return new PullToRefreshBase.OnRefreshListener2<V>() {
			public void onPullDownToRefresh(PullToRefreshBase<V> v) { calls.add("down"); }
			public void onPullUpToRefresh(PullToRefreshBase<V> v) { calls.add("up"); }
		};
	}

	/**
	 * Five items, each 100 px wide, with ids of 100 plus the position, so an entry such as 3:103
	 * ties a position to its id.
	 */
	private static class Pages extends BaseAdapter implements SpinnerAdapter {
		public int getCount() { return 5; }
		public Object getItem(int p) { return p; }
		public long getItemId(int p) { return 100 + p; }
		public View getView(int p, View convert, ViewGroup parent) {
			final View v = new View(parent.getContext());
			v.setLayoutParams(new EcoGallery.LayoutParams(100, EcoGallery.LayoutParams.MATCH_PARENT));
			return v;
		}
	}

	@Test
	public void galleryReportsTheSelectedItem() {
		final EcoGallery gallery = new EcoGallery(act, null);
		final List<String> selected = new ArrayList<>();
		final int[] clicked = { -1 };
		gallery.setOnItemSelectedListener(new EcoGalleryAdapterView.OnItemSelectedListener() {
			public void onItemSelected(EcoGalleryAdapterView<?> parent, View view, int pos, long id) {
				assertSame(gallery, parent);
				// Entries read pos:id, then the view's left edge and whether it sits in the
				// gallery; a centred item in the 300 px gallery gives 3:103:100true, because (300
				// − 100) / 2 = 100.
				selected.add(pos + ":" + id + (view == null ? "" : ":" + view.getLeft() + (view.getParent() == gallery)));
			}
			public void onNothingSelected(EcoGalleryAdapterView<?> parent) { selected.add("none"); }
		});
		gallery.setOnItemClickListener((parent, view, pos, id) -> clicked[0] = pos);
		gallery.setAdapter(new Pages());
		show(gallery, 300, 100);
		// Setting the adapter and laying out selects item 0 exactly once.
		assertTrue(selected.toString(), selected.size() == 1 && selected.get(0).startsWith("0:100"));

		// Passing false skips the animation, so after the idle the item is already centred at left
		// 100.
		gallery.setSelection(3, false);
		idle(100);
		assertEquals("3:103:100true", selected.get(selected.size() - 1));

		// dragged left by more than an item: the last one comes to the centre, no further
		drag(gallery, 250, 50, 50, 50);
		idle(1000);
		assertEquals(4, gallery.getSelectedItemPosition());
		assertEquals("4:104:100true", selected.get(selected.size() - 1));

		// a tap on the item left of the centre selects and clicks it
		tap(gallery, 50, 50);
		idle(1000);
		// The centred item spans 100–200, so x 50 falls on the item to its left.
		assertEquals(3, clicked[0]);
		assertEquals(3, gallery.getSelectedItemPosition());
		// Four entries in order: item 0, item 3, item 4, then item 3 again from the tap.
		assertEquals(4, selected.size());
		assertTrue(selected.get(3).startsWith("3:103:"));
	}

	@Test
	public void bannerAdvancesByItselfUntilStopped() {
		final BannerMaker banner = new BannerMaker(act);
		banner.setAdapter(new PagerAdapter() {
			public int getCount() { return 3; }
			public boolean isViewFromObject(View v, Object o) { return v == o; }
			public Object instantiateItem(ViewGroup c, int p) {
				final View v = new View(c.getContext());
				c.addView(v);
				return v;
			}
			public void destroyItem(ViewGroup c, int p, Object o) { c.removeView((View) o); }
		});
		show(banner.getView(), 300, 200);
		final ViewPager pager = (ViewPager) ((ViewGroup) banner.getView()).getChildAt(0);
		// Calling start twice must still give one advance per period; the timings below assume
		// that.
		banner.startAutoTask();
		banner.startAutoTask();
		idle(3000);
		assertEquals(0, pager.getCurrentItem());
		idle(1500);
		// The first advance lands between 3 s and 4.5 s; after that the pager moves one page every
		// 4 s.
		assertEquals(1, pager.getCurrentItem());
		idle(4000);
		assertEquals(2, pager.getCurrentItem());
		idle(4000);
		assertEquals("wraps round", 0, pager.getCurrentItem());
		banner.stopAutoTask();
		// Twenty seconds with no change shows the auto task stopped.
		idle(20000);
		assertEquals(0, pager.getCurrentItem());
	}

	/**
	 * Builds a one-row item; spanX widens it across cells.
	 */
	private static ItemModel item(String title, int x, int y, int spanX) {
		final ItemModel m = new ItemModel();
		m.title = title;
		m.cellX = x;
		m.cellY = y;
		m.spanX = spanX;
		m.spanY = 1;
		return m;
	}

	@Test
	@Config(qualifiers = "w720dp-h1280dp-mdpi")
	public void launcherIconsSitAtTheirCells() {
		((RoseApplication) Host.app()).initBusinessObjs();
		final LauncherPage page = new LauncherPage();
		page.getItems().addAll(Arrays.asList(item("A", 0, 0, 1), item("B", 2, 1, 1), item("C", 3, 2, 2)));
		final ViewPager pager = new ViewPager(act);
		pager.setAdapter(new LauncherPageAdapter(act, Arrays.asList(page)));
		show(pager, 720, 1280);
		// 5 x 3 cells at 720 px wide: 720 / 5 by 1280 / (3 + 1)
		final CellLayout cells = (CellLayout) pager.getChildAt(0);
		assertEquals(3, cells.getChildCount());
		// Each cell is 720 / 5 = 144 wide and 1280 / 4 = 320 high, so B at cell (2,1) sits at
		// 288,320, and C, spanning two cells from (3,2), is 288 wide at 432,640.
		final String[] want = { "[A] 0,0,144,320", "[B] 288,320,144,320", "[C] 432,640,288,320" };
		for (int i = 0; i < 3; i++) {
			final View c = cells.getChildAt(i);
			// Host.texts gives the icon's title in brackets, and the view's bounds follow.
			assertEquals(want[i], Host.texts(c) + c.getLeft() + "," + c.getTop() + "," + c.getWidth() + "," + c.getHeight());
		}
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.LEGACY) // the canvas records what is drawn
	public void progressAndLoadingStates() {
		// LocalAdapter: null progress (not started) shows the empty ring; a paused download shows the pause mark
		final ProgressView progress = show(new ProgressView(act, null), 100, 100);
		ShadowCanvas c = draw(progress, null);
		// Null progress draws neither an arc nor any text.
		assertEquals(0, c.getArcPaintHistoryCount() + c.getTextHistoryCount());
		c = draw(progress, 0.25f);
		// 0.25 of 360 degrees is a 90 degree sweep, labelled 25%.
		assertEquals(90f, c.getDrawnArc(0).sweepAngle, 0.01f);
		assertEquals("25%", c.getDrawnTextEvent(0).text);
		// Rectangles are the pause bars, so none are drawn while running.
		assertEquals(0, c.getRectPaintHistoryCount());
		// Toggles from the current state, so the test does not depend on the default pause state.
		progress.setPause(!progress.isPaused());
		assertTrue(progress.isPaused());
		c = draw(progress, 0.25f);
		assertEquals(1, c.getArcPaintHistoryCount());
		// Paused: the arc stays, and two bars replace the text.
		assertEquals("pause bars, no text", "2,0", c.getRectPaintHistoryCount() + "," + c.getTextHistoryCount());

		// LoadedFragment: a tap on the error state reloads; a tap while loading does nothing
		final int[] loads = { 0 };
		final LoadingView loading = show(new LoadingView(act), 300, 300);
		loading.setOnLoadListener(() -> loads[0]++);
		// Captured so the test can check that a retry returns the view to this text.
		final String loadingText = Host.texts(loading);
		tap(loading, 150, 150);
		idle(100);
		// A tap while loading does not call the listener.
		assertEquals(0, loads[0]);
		loading.showError();
		assertEquals("[" + act.getString(R.string.load_err_retry) + "] ", Host.texts(loading));
		tap(loading, 150, 150);
		idle(100);
		assertEquals(1, loads[0]);
		// The retry puts the view back into its loading state.
		assertEquals(loadingText, Host.texts(loading));
		tap(loading, 150, 150);
		idle(100);
		// Back in the loading state, a further tap calls nothing.
		assertEquals(1, loads[0]);
	}

	/**
	 * Sets the progress, draws onto a fresh 100 x 100 canvas and returns that canvas's shadow, so
	 * each call's draw history starts empty.
	 */
	private static ShadowCanvas draw(ProgressView v, Float progress) {
		v.setProgress(progress);
		final Canvas c = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
		v.draw(c);
		return shadowOf(c);
	}
}
