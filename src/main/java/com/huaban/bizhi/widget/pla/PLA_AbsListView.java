/*
 * Keeps all children attached and scrolls by moving scrollY. onInterceptTouchEvent takes the
 * gesture once a move passes touch slop, or at once when a down lands during a fling. onTouchEvent
 * then scrolls by each finger delta and, on release, flings the OverScroller with the tracked
 * velocity. _scrollStep applies the scroller position each animation frame through scrollToClamped
 * until the scroller finishes, then reports idle. Each scroll change reaches reportScroll through
 * onScrollChanged, and an adapter change reaches the subclass's fillChildren through the observer.
 */
package com.huaban.bizhi.widget.pla;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.OverScroller;

/**
 * Vertically scrolling list base: every adapter position (headers included) has a child, in
 * position order, placed by the subclass in content coordinates; scrolling moves scrollY.
 */
public abstract class PLA_AbsListView extends ViewGroup {

	public interface OnScrollListener {
		int SCROLL_STATE_IDLE = 0;
		int SCROLL_STATE_TOUCH_SCROLL = 1;
		int SCROLL_STATE_FLING = 2;

		void onScrollStateChanged(PLA_AbsListView view, int scrollState);

		void onScroll(PLA_AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
	}

	protected ListAdapter _adapter;
	/** Height of the laid out content, paddings included; set by onLayout. */
	protected int _contentHeight;
	private OnScrollListener _scrollListener;
	private int _scrollState = OnScrollListener.SCROLL_STATE_IDLE;
	private final OverScroller _scroller;
	private final int _touchSlop;
	private final int _minFling;
	private final int _maxFling;
	private VelocityTracker _tracker;
	private float _lastY;
	private boolean _dragging;

	private final DataSetObserver _observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			fillChildren();
		}

		@Override
		public void onInvalidated() {
			fillChildren();
		}
	};

	/** One frame of a fling or smooth scroll. */
	private final Runnable _scrollStep = new Runnable() {
		@Override
		public void run() {
			if (_scroller.computeScrollOffset()) {
				scrollToClamped(_scroller.getCurrY());
				postOnAnimation(this);
			} else {
				setScrollState(OnScrollListener.SCROLL_STATE_IDLE);
			}
		}
	};

	public PLA_AbsListView(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		ViewConfiguration vc = ViewConfiguration.get(ctx);
		_touchSlop = vc.getScaledTouchSlop();
		_minFling = vc.getScaledMinimumFlingVelocity();
		_maxFling = vc.getScaledMaximumFlingVelocity();
		_scroller = new OverScroller(ctx);
	}

	public void setAdapter(ListAdapter adapter) {
		if (_adapter != null) {
			_adapter.unregisterDataSetObserver(_observer);
		}
		_adapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(_observer);
		}
		fillChildren();
	}

	public void setOnScrollListener(OnScrollListener l) {
		_scrollListener = l;
	}

	/** Brings the children in line with the headers and the adapter. */
	protected abstract void fillChildren();

	/**
	 * Children are in position order, so the first child whose bottom lies below the scroll top
	 * gives the position: scrollY 500 with child bottoms 300 and 620 returns 1. With no children,
	 * or none below the top, it returns 0.
	 */
	public int getFirstVisiblePosition() {
		int top = getScrollY();
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i).getBottom() > top) {
				return i;
			}
		}
		return 0;
	}

	public void smoothScrollBy(int distance, int duration) {
		stopScroll();
		// Starts from the current scrollY and is reported as FLING. Each frame is clamped, so a
		// distance past the content end stops at the edge.
		_scroller.startScroll(0, getScrollY(), 0, distance, duration);
		setScrollState(OnScrollListener.SCROLL_STATE_FLING);
		postOnAnimation(_scrollStep);
	}

	protected void reportScroll() {
		if (_scrollListener == null) {
			return;
		}
		int first = getFirstVisiblePosition();
		int top = getScrollY(), bottom = top + getHeight(), visible = 0;
		// Counts children overlapping the window from scrollY to scrollY + height. In columns, a
		// child after first can still lie above that window and is then not counted.
		for (int i = first; i < getChildCount(); i++) {
			if (getChildAt(i).getBottom() > top && getChildAt(i).getTop() < bottom) {
				visible++;
			}
		}
		// The total is the child count, headers included.
		_scrollListener.onScroll(this, first, visible, getChildCount());
	}

	protected void scrollToClamped(int y) {
		// The max with 0 is applied last, so content shorter than the view pins the scroll at 0.
		// Content 1500, height 800 and y 900 give 700; content 600 gives -200, then 0.
		scrollTo(0, Math.max(0, Math.min(y, _contentHeight - getHeight())));
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		reportScroll();
	}

	/** Makes View.canScrollVertically work on the content height. */
	@Override
	protected int computeVerticalScrollRange() {
		return _contentHeight;
	}

	private void setScrollState(int state) {
		if (state != _scrollState) {
			_scrollState = state;
			if (_scrollListener != null) {
				_scrollListener.onScrollStateChanged(this, state);
			}
		}
	}

	private void stopScroll() {
		_scroller.abortAnimation();
		// Removing the callback as well keeps a frame that is already posted from moving the view
		// after the abort.
		removeCallbacks(_scrollStep);
	}

	private void startDrag(float y) {
		_dragging = true;
		_lastY = y;
		stopScroll();
		setScrollState(OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
		// Once dragging starts, ancestors such as a pull-to-refresh wrapper stop intercepting for
		// the rest of the gesture.
		if (getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
	}

	private void track(MotionEvent ev) {
		if (_tracker == null) {
			_tracker = VelocityTracker.obtain();
		} else if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			_tracker.clear();
		}
		_tracker.addMovement(ev);
	}

	private void endTouch() {
		_dragging = false;
		if (_tracker != null) {
			_tracker.recycle();
			_tracker = null;
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		track(ev);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			_lastY = ev.getY();
			// a touch during a fling catches it
			if (!_scroller.isFinished()) {
				startDrag(_lastY);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (!_dragging && Math.abs(ev.getY() - _lastY) > _touchSlop) {
				startDrag(ev.getY());
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			endTouch();
			break;
		}
		// Returning true takes the rest of the gesture away from the child views.
		return _dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		track(ev);
		float y = ev.getY();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			_lastY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!_dragging && Math.abs(y - _lastY) > _touchSlop) {
				startDrag(y);
			}
			if (_dragging) {
				// A finger moving up scrolls toward the end: _lastY 400 and y 370 add 30 to
				// scrollY.
				scrollToClamped(getScrollY() + (int) (_lastY - y));
				_lastY = y;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (_dragging) {
				// The velocity is in pixels per second, capped at the platform maximum.
				_tracker.computeCurrentVelocity(1000, _maxFling);
				int v = (int) _tracker.getYVelocity();
				if (Math.abs(v) > _minFling) {
					// The velocity is negated because a downward finger (positive velocity) must
					// lower scrollY. The fling stays between 0 and the largest valid scrollY.
					_scroller.fling(0, getScrollY(), 0, -v, 0, 0, 0,
							Math.max(0, _contentHeight - getHeight()));
					setScrollState(OnScrollListener.SCROLL_STATE_FLING);
					postOnAnimation(_scrollStep);
				} else {
					setScrollState(OnScrollListener.SCROLL_STATE_IDLE);
				}
			}
			endTouch();
			break;
		case MotionEvent.ACTION_CANCEL:
			if (_dragging) {
				setScrollState(OnScrollListener.SCROLL_STATE_IDLE);
			}
			endTouch();
			break;
		}
		return true;
	}
}
