/*
 * Children are, in order, the top indicator, the refreshable view stretched by weight, and the
 * bottom indicator. The two touch methods share _pulling. onInterceptTouchEvent sets it to -1 or 1
 * once a move passes slop in a direction the mode allows and the subclass reports the inner view
 * at that edge. From then on onTouchEvent scrolls this layout and decides what happens on release.
 * startRefresh and onRefreshComplete set _refreshing.
 */
package com.huaban.bizhi.widget.ptr;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huaban.bizhi.R;

/**
 * Wraps a refreshable view between a header and a footer indicator that sit just outside the
 * bounds (negative margins). Dragging on past the top (or end) of the refreshable view scrolls
 * this layout to uncover the indicator; releasing with it fully shown starts a refresh, which
 * keeps it shown until onRefreshComplete().
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public enum Mode {
		DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH
	}

	public interface OnRefreshListener2<V extends View> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	private final T _refreshableView;
	private final int _indicatorHeight;
	private final int _touchSlop;
	private Mode _mode = Mode.PULL_FROM_START;
	private OnRefreshListener2<T> _listener;
	private boolean _scrollingWhileRefreshing = true;
	private boolean _refreshing;
	/** -1 pulling from the start, 1 from the end, 0 not pulling. */
	private int _pulling;
	private float _downY;
	private float _startY;

	public PullToRefreshBase(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		setOrientation(VERTICAL);
		// This converts 60 dp to pixels; density 2 gives 120.
		_indicatorHeight = (int) (60 * ctx.getResources().getDisplayMetrics().density);
		_touchSlop = ViewConfiguration.get(ctx).getScaledTouchSlop();
		addIndicator(ctx, true);
		// createRefreshableView runs inside this constructor, before a subclass's own fields are
		// set, so implementations can rely only on their arguments.
		_refreshableView = createRefreshableView(ctx, attrs);
		addView(_refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
		addIndicator(ctx, false);
	}

	protected abstract T createRefreshableView(Context ctx, AttributeSet attrs);

	protected abstract boolean isReadyForPullStart();

	protected abstract boolean isReadyForPullEnd();

	private void addIndicator(Context ctx, boolean top) {
		TextView v = new TextView(ctx);
		v.setGravity(Gravity.CENTER);
		v.setText(R.string.loading);
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, _indicatorHeight);
		if (top) {
			lp.topMargin = -_indicatorHeight;
		} else {
			lp.bottomMargin = -_indicatorHeight;
		}
		addView(v, lp);
	}

	public T getRefreshableView() {
		return _refreshableView;
	}

	public void setMode(Mode mode) {
		_mode = mode;
	}

	public void setOnRefreshListener(OnRefreshListener2<T> listener) {
		_listener = listener;
	}

	public void setScrollingWhileRefreshingEnabled(boolean enabled) {
		_scrollingWhileRefreshing = enabled;
	}

	public boolean isRefreshing() {
		return _refreshing;
	}

	public void onRefreshComplete() {
		_refreshing = false;
		scrollTo(0, 0);
	}

	private void startRefresh(boolean fromStart) {
		_refreshing = true;
		// A negative scrollY uncovers the top indicator, and a positive one uncovers the bottom
		// indicator.
		scrollTo(0, fromStart ? -_indicatorHeight : _indicatorHeight);
		// the listener may complete at once, so the state is set before
		if (_listener != null) {
			if (fromStart) {
				_listener.onPullDownToRefresh(this);
			} else {
				_listener.onPullUpToRefresh(this);
			}
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// While refreshing with scrolling turned off, every event is taken here and consumed by
		// onTouchEvent, so the inner view gets no touches.
		if (_refreshing && !_scrollingWhileRefreshing) {
			return true;
		}
		if (_mode == Mode.DISABLED || _refreshing) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			_downY = ev.getY();
			_pulling = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			float dy = ev.getY() - _downY;
			if (_pulling == 0 && Math.abs(dy) > _touchSlop) {
				// dy > 0 means the finger moved down, which is a pull from the start.
				// PULL_FROM_START and BOTH allow that direction, and PULL_FROM_END and BOTH allow
				// the opposite one.
				if (dy > 0 && _mode != Mode.PULL_FROM_END && isReadyForPullStart()) {
					_pulling = -1;
				} else if (dy < 0 && _mode != Mode.PULL_FROM_START && isReadyForPullEnd()) {
					_pulling = 1;
				}
				// The pull is measured from here, so the slop is not counted. If neither direction
				// qualified, _pulling stays 0 and later moves test again.
				_startY = ev.getY();
			}
			break;
		}
		return _pulling != 0;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (_refreshing && !_scrollingWhileRefreshing) {
			return true;
		}
		if (_pulling == 0) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			// half the finger's travel, only toward the indicator
			int d = (int) ((_startY - ev.getY()) / 2);
			// Pulling from the start with _startY 100 and y 300, d is -100, and scrollTo(0, -100)
			// uncovers 100 px of the top indicator. Moving back past the start clamps the scroll
			// to 0.
			scrollTo(0, _pulling < 0 ? Math.min(0, d) : Math.max(0, d));
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			boolean fromStart = _pulling < 0;
			_pulling = 0;
			// Only a release (not a cancel) with the whole indicator shown starts a refresh. At
			// 120 px that takes 240 px of finger travel past _startY.
			if (ev.getActionMasked() == MotionEvent.ACTION_UP
					&& Math.abs(getScrollY()) >= _indicatorHeight) {
				startRefresh(fromStart);
			} else {
				scrollTo(0, 0);
			}
			break;
		}
		return true;
	}
}
