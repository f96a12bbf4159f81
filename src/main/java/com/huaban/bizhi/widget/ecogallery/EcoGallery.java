/*
 * Shows adapter items as a horizontal strip and keeps only the children that overlap the screen;
 * _firstPos is the adapter position of child 0. Layout centres the selected item, shifted by
 * _offset, and lays the rest beside it, after which fill trims and adds children at both ends.
 * Drags move every child and reselect the item nearest the centre. Release, cancel or a tap calls
 * snap, which animates _offset back to 0.
 */
package com.huaban.bizhi.widget.ecogallery;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;
import android.widget.SpinnerAdapter;

/**
 * A horizontal gallery: the adapter's views side by side, only those on screen, the selected one
 * centred. A drag scrolls them (the item nearest the centre becomes selected); release snaps.
 */
public class EcoGallery extends EcoGalleryAdapterView<SpinnerAdapter> {

	public static class LayoutParams extends ViewGroup.LayoutParams {
		public LayoutParams(int w, int h) {
			super(w, h);
		}
	}

	public EcoGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		_scroller = new Scroller(context);
		_slop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setSelection(int position, boolean animate) {
		if (position < 0 || position >= getCount())
			return;
		final View c = getChildAt(position - _firstPos);
		stopSnap();
		_selected = position;
		// With animation, _offset is set to where the target child sits now, and snap slides it to
		// the centre. Otherwise, or when the target child is not on screen, the gallery jumps,
		// laying out now if it has a width and on the next layout pass if not.
		if (animate && c != null) {
			_offset = center(c) - getWidth() / 2;
			snap();
		} else {
			_offset = 0;
			if (getWidth() > 0) {
				layoutChildren();
				invalidate();
			} else {
				requestLayout();
			}
		}
		fireSelected();
	}

	@Override
	protected void onDataChanged() {
		stopSnap();
		// Resetting the offset makes the selected item centred on the first layout after the data
		// changes.
		_offset = 0;
		super.onDataChanged();
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		layoutChildren();
	}

	/** Places the selected child at the centre (plus the drag offset) and the others beside it. */
	private void layoutChildren() {
		int n = getChildCount(), s = _selected - _firstPos;
		// When the selected item is not among the children, all children are dropped and it is
		// rebuilt alone as child 0; with no selection, nothing is shown.
		if (s < 0 || s >= n) {
			removeAllViewsInLayout();
			if (_selected < 0)
				return;
			_firstPos = _selected;
			s = 0;
			n = 1;
			addChild(_selected, 0);
		} else {
			for (int i = 0; i < n; i++)
				measureItem(getChildAt(i));
		}
		// The selected child's left edge: a 200 px item in a 1080 px gallery with offset 30 starts
		// at 540 + 30 - 100 = 470.
		int x = getWidth() / 2 + _offset - getChildAt(s).getMeasuredWidth() / 2;
		for (int i = s; i < n; i++)
			x = place(getChildAt(i), x);
		x = getChildAt(s).getLeft();
		for (int i = s - 1; i >= 0; i--) {
			final View c = getChildAt(i);
			x -= c.getMeasuredWidth();
			place(c, x);
		}
		fill();
	}

	/** Drops children that left the screen and adds those that came into it. */
	private void fill() {
		final int w = getWidth(), count = getCount();
		View c;
		// Off-screen children are removed from both ends, but the selected one never is, so it
		// always stays a child.
		while (_firstPos < _selected && (c = getChildAt(0)).getRight() <= 0) {
			removeViewInLayout(c);
			_firstPos++;
		}
		while (lastPos() > _selected && (c = getChildAt(getChildCount() - 1)).getLeft() >= w)
			removeViewInLayout(c);
		while (_firstPos > 0 && (c = getChildAt(0)).getLeft() > 0) {
			final int right = c.getLeft();
			c = addChild(--_firstPos, 0);
			place(c, right - c.getMeasuredWidth());
		}
		while (lastPos() < count - 1 && (c = getChildAt(getChildCount() - 1)).getRight() < w)
			place(addChild(lastPos() + 1, getChildCount()), c.getRight());
	}

	private int lastPos() {
		return _firstPos + getChildCount() - 1;
	}

	private View addChild(int position, int index) {
		// Views are not recycled: every added item gets a fresh view from the adapter with a null
		// convertView.
		final View c = _adapter.getView(position, null, this);
		final ViewGroup.LayoutParams lp = c.getLayoutParams();
		addViewInLayout(c, index, lp != null ? lp : generateDefaultLayoutParams(), true);
		measureItem(c);
		return c;
	}

	private void measureItem(View c) {
		final ViewGroup.LayoutParams lp = c.getLayoutParams();
		// A fixed width is measured exactly, otherwise at most the gallery width. Height is exact
		// for a fixed value or MATCH_PARENT, and at most the gallery height for WRAP_CONTENT.
		c.measure(lp.width >= 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(lp.height >= 0 ? lp.height : getHeight(),
						lp.height == LayoutParams.WRAP_CONTENT ? MeasureSpec.AT_MOST : MeasureSpec.EXACTLY));
	}

	/** Lays the child out from left, centred vertically; returns its right. */
	private int place(View c, int left) {
		// A 300 px child in a 500 px gallery gets a top of 100.
		final int top = (getHeight() - c.getMeasuredHeight()) / 2;
		c.layout(left, top, left + c.getMeasuredWidth(), top + c.getMeasuredHeight());
		return c.getRight();
	}

	private static int center(View c) {
		return (c.getLeft() + c.getRight()) / 2;
	}

	private void scrollChildren(int dx, boolean reselect) {
		final int n = getChildCount();
		if (n == 0)
			return;
		for (int i = 0; i < n; i++)
			getChildAt(i).offsetLeftAndRight(dx);
		_offset += dx;
		if (reselect) {
			final int cx = getWidth() / 2;
			int best = 0;
			for (int i = 1; i < n; i++) {
				if (Math.abs(center(getChildAt(i)) - cx) < Math.abs(center(getChildAt(best)) - cx))
					best = i;
			}
			// On reselection, _offset is recomputed against the new selected child so it still
			// equals that child's centre minus the gallery's centre.
			if (_firstPos + best != _selected) {
				_selected = _firstPos + best;
				_offset = center(getChildAt(best)) - cx;
				fireSelected();
			}
		}
		fill();
		invalidate();
	}

	/** Keeps the first and last items from passing the centre. */
	private int clamp(int dx) {
		final int cx = getWidth() / 2, n = getChildCount();
		if (n == 0)
			return 0;
		// At the first item, rightward movement stops when its centre reaches the gallery centre;
		// a first item centred at 500 in a 1080 px view allows dx up to 40.
		if (_firstPos == 0)
			dx = Math.min(dx, Math.max(0, cx - center(getChildAt(0))));
		if (lastPos() == getCount() - 1)
			dx = Math.max(dx, Math.min(0, cx - center(getChildAt(n - 1))));
		return dx;
	}

	/** Animates the selected child to the centre. */
	private void snap() {
		stopSnap();
		_scrolled = 0;
		// Scrolls from 0 to -_offset over 250 ms. The snapper applies only the change since its
		// last step, so _offset ends at 0.
		_scroller.startScroll(0, 0, -_offset, 0, 250);
		post(_snapper);
	}

	private void stopSnap() {
		removeCallbacks(_snapper);
		_scroller.forceFinished(true);
	}

	private final Runnable _snapper = new Runnable() {
		@Override
		public void run() {
			final boolean more = _scroller.computeScrollOffset();
			// Reselection is off, so a snap only recentres the current selection.
			scrollChildren(_scroller.getCurrX() - _scrolled, false);
			_scrolled = _scroller.getCurrX();
			if (more)
				postDelayed(this, 16);
		}
	};

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			_downX = _lastX = ev.getX();
			_dragging = false;
		} else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
			startDrag(ev.getX());
		}
		// Returns true once a move passes the touch slop, which takes the gesture from the
		// children.
		return _dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		final float x = ev.getX();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			_downX = _lastX = x;
			_dragging = false;
			stopSnap();
			break;
		case MotionEvent.ACTION_MOVE:
			startDrag(x);
			if (_dragging) {
				final int dx = (int) (x - _lastX);
				_lastX += dx;
				scrollChildren(clamp(dx), true);
			}
			break;
		case MotionEvent.ACTION_UP:
			// An UP without a drag is a tap. An UP after a drag falls through to the CANCEL case
			// and snaps.
			if (!_dragging) {
				tap(x, ev.getY());
				break;
			}
		case MotionEvent.ACTION_CANCEL:
			_dragging = false;
			snap();
			break;
		}
		return true;
	}

	private void startDrag(float x) {
		if (!_dragging && Math.abs(x - _downX) > _slop) {
			_dragging = true;
			_lastX = x;
			stopSnap();
			// Once a drag starts, the parent is asked not to intercept, so an enclosing scrolling
			// view stays out of the horizontal drag.
			if (getParent() != null)
				getParent().requestDisallowInterceptTouchEvent(true);
		}
	}

	/** A tap brings the item to the centre and reports the click. */
	private void tap(float x, float y) {
		// Children are searched from the last one added. A tap outside every child only recentres
		// the current selection.
		for (int i = getChildCount() - 1; i >= 0; i--) {
			final View c = getChildAt(i);
			if (x >= c.getLeft() && x < c.getRight() && y >= c.getTop() && y < c.getBottom()) {
				final int pos = _firstPos + i;
				setSelection(pos, true);
				if (_clickListener != null)
					_clickListener.onItemClick(this, c, pos, _adapter.getItemId(pos));
				return;
			}
		}
		snap();
	}

	private final Scroller _scroller;
	private final int _slop;
	/** the selected child's centre minus the gallery's centre */
	private int _offset;
	private int _scrolled;
	private boolean _dragging;
	private float _downX, _lastX;
}
