/*
 * Builds a FrameLayout holding a ViewPager and passes the adapter and current item through to the
 * pager. The auto task is one Runnable on a main-looper Handler. It advances the pager and posts
 * itself again, so pages keep turning until stopAutoTask removes it.
 */
package com.huaban.bizhi.widget.ptr.header;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A 180dp high pager used as a list header; the auto task turns to the next page every 4 s.
 */
public class BannerMaker {

	private static final long INTERVAL = 4000;
	private final FrameLayout _root;
	private final ViewPager _pager;
	private final Handler _handler = new Handler(Looper.getMainLooper());

	private final Runnable _next = new Runnable() {
		@Override
		public void run() {
			PagerAdapter adapter = _pager.getAdapter();
			if (adapter != null && adapter.getCount() > 0) {
				// The index wraps around: with 5 pages, page 4 goes to 0.
				_pager.setCurrentItem((_pager.getCurrentItem() + 1) % adapter.getCount());
			}
			// It reposts even with no adapter or no pages, so turning begins once pages appear.
			_handler.postDelayed(this, INTERVAL);
		}
	};

	public BannerMaker(Context ctx) {
		_root = new FrameLayout(ctx);
		_pager = new ViewPager(ctx);
		_root.addView(_pager, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				(int) (180 * ctx.getResources().getDisplayMetrics().density)));
	}

	public View getView() {
		return _root;
	}

	public void setAdapter(PagerAdapter adapter) {
		_pager.setAdapter(adapter);
	}

	public void setCurrentItem(int item) {
		_pager.setCurrentItem(item);
	}

	/** (Re)starts the timer; repeated calls keep a single one. */
	public void startAutoTask() {
		_handler.removeCallbacks(_next);
		_handler.postDelayed(_next, INTERVAL);
	}

	public void stopAutoTask() {
		_handler.removeCallbacks(_next);
	}
}
