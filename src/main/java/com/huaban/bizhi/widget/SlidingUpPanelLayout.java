/*
 * Stacks two full-size children and slides child 1 vertically over child 0. The panel's position
 * is tracked as an offset from 0 (top at the bottom edge) to 1 (top at 0). Drags and the expand
 * and collapse calls all end in slideTo, which animates the panel with a Scroller stepped by a
 * posted runnable. When the motion stops, settled derives the state from the offset and tells the
 * listener.
 */
package com.huaban.bizhi.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Child 0 fills the layout; child 1, as high as the layout, slides up over it. The slide offset
 * is 0 when collapsed (panel below the bottom edge) and 1 when expanded (panel top at 0).
 * Vertical drags move the panel unless it is expanded (then its content owns the touches).
 */
public class SlidingUpPanelLayout extends ViewGroup {

	public interface PanelSlideListener {
		void onPanelSlide(View panel, float slideOffset);
		void onPanelCollapsed(View panel);
		void onPanelExpanded(View panel);
		void onPanelAnchored(View panel);
	}

	public static class SimplePanelSlideListener implements PanelSlideListener {
		public void onPanelSlide(View panel, float slideOffset) {}
		public void onPanelCollapsed(View panel) {}
		public void onPanelExpanded(View panel) {}
		public void onPanelAnchored(View panel) {}
	}

	/**
	 * States come only from the offset: 0 or less is collapsed, 1 or more is expanded, and
	 * anything between is anchored.
	 */
	private static final int COLLAPSED = 0, ANCHORED = 1, EXPANDED = 2;
	private static final int FRAME = 16;

	public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		_scroller = new Scroller(context);
		_slop = ViewConfiguration.get(context).getScaledTouchSlop();
		// Height in pixels (24 dp) of the strip above the bottom edge where a collapsed panel can
		// be grabbed.
		_edge = (int) (24 * context.getResources().getDisplayMetrics().density);
	}

	public void setAnchorPoint(float anchor) {
		_anchor = anchor;
	}

	public void setPanelSlideListener(PanelSlideListener listener) {
		_listener = listener;
	}

	public void setSlidingEnabled(boolean enabled) {
		_slidingEnabled = enabled;
	}

	public boolean isExpanded() {
		return _state == EXPANDED;
	}

	public boolean isAnchored() {
		return _state == ANCHORED;
	}

	public boolean expandPane() {
		return slideTo(1.0f);
	}

	public boolean expandPane(float offset) {
		return slideTo(offset);
	}

	public boolean collapsePane() {
		return slideTo(0.0f);
	}

	/** Animates the panel to the offset; before the first layout it jumps there. */
	private boolean slideTo(float offset) {
		removeCallbacks(_settler);
		_scroller.forceFinished(true);
		final View panel = getChildAt(1);
		// Target top in pixels: offset 0.4 on a 1000 px layout gives a top of 600.
		final int h = getHeight(), to = Math.round((1 - offset) * h);
		// Before the first layout (height 0), or when the panel is already at the target, the
		// offset is set directly. The listener is told before layout, or when the state changes.
		// The method returns false only when the panel was already in place after layout.
		if (h == 0 || panel.getTop() == to) {
			_offset = offset;
			if (h == 0 || stateOf(offset) != _state)
				settled();
			return h == 0;
		}
		_target = offset;
		final int dy = to - panel.getTop();
		// The duration grows with distance: 150 ms plus a share of 250 ms, so moving half the
		// height takes 275 ms.
		_scroller.startScroll(0, panel.getTop(), 0, dy, 150 + 250 * Math.abs(dy) / h);
		post(_settler);
		return true;
	}

	private final Runnable _settler = new Runnable() {
		@Override
		public void run() {
			// Each step moves the panel to the scroller's current top. When the scroller finishes,
			// the offset is set to the exact target rather than the value computed from pixels.
			final boolean more = _scroller.computeScrollOffset();
			moveTo(_scroller.getCurrY());
			if (more) {
				postDelayed(this, FRAME);
			} else {
				_offset = _target;
				settled();
			}
		}
	};

	private static int stateOf(float offset) {
		return offset <= 0 ? COLLAPSED : offset >= 1 ? EXPANDED : ANCHORED;
	}

	private void settled() {
		_state = stateOf(_offset);
		if (_listener == null)
			return;
		final View panel = getChildAt(1);
		if (_state == COLLAPSED) {
			_listener.onPanelCollapsed(panel);
		} else if (_state == EXPANDED) {
			_listener.onPanelExpanded(panel);
		} else {
			_listener.onPanelAnchored(panel);
		}
	}

	private void moveTo(int top) {
		final View panel = getChildAt(1);
		if (top == panel.getTop())
			return;
		panel.offsetTopAndBottom(top - panel.getTop());
		// The offset follows the top: a top of 250 on a 1000 px layout gives 0.75.
		_offset = 1 - (float) top / getHeight();
		if (_listener != null)
			_listener.onPanelSlide(panel, _offset);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int w = MeasureSpec.getSize(widthMeasureSpec), h = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(w, h);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The panel is placed from the stored offset, so a relayout keeps its position; at offset
		// 0 it sits just below the bottom edge.
		final int w = r - l, h = b - t, top = Math.round((1 - _offset) * h);
		getChildAt(0).layout(0, 0, w, h);
		getChildAt(1).layout(0, top, w, top + h);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return _slidingEnabled && track(ev, false);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return _slidingEnabled && track(ev, true);
	}

	private boolean track(MotionEvent ev, boolean touch) {
		final float x = ev.getX(), y = ev.getY();
		final int h = getHeight(), top = getChildAt(1).getTop();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			_downX = x;
			_downY = _lastY = y;
			_dragging = false;
			// on the panel, or near the bottom edge while collapsed
			_canDrag = _state != EXPANDED && (y >= top || top >= h && y >= h - _edge);
			// Only onTouchEvent claims the down event, and only when a drag may follow;
			// interception returns false here, so children still receive the down.
			return touch && _canDrag;
		case MotionEvent.ACTION_MOVE:
			final float dy = y - _downY;
			// A drag starts once vertical travel exceeds both the slop and the horizontal travel.
			// A fully collapsed panel can only be dragged upward.
			if (!_dragging && _canDrag && Math.abs(dy) > _slop && Math.abs(dy) > Math.abs(x - _downX)
					&& (dy < 0 || top < h)) {
				_dragging = true;
				// lastY is reset here so the panel moves from where the drag was recognised, not
				// from the down point, and does not jump by the slop.
				_lastY = y;
				removeCallbacks(_settler);
				_scroller.forceFinished(true);
			}
			if (_dragging && touch) {
				// The new top is clamped to the range 0 to h, so the panel never leaves the
				// layout.
				moveTo(Math.max(0, Math.min(h, top + (int) (y - _lastY))));
				_lastY = y;
			}
			return _dragging;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (!_dragging)
				return false;
			_dragging = false;
			// settle at the nearest rest point
			float best = 0;
			// Picks the nearest of 0, the anchor and 1, with ties going to the earlier one. With
			// anchor 0.5, a release at 0.7 settles at 0.5 and a release at 0.8 settles at 1.
			for (float p : new float[] { _anchor, 1 }) {
				if (Math.abs(p - _offset) < Math.abs(best - _offset))
					best = p;
			}
			slideTo(best);
			return true;
		}
		return _dragging;
	}

	private final Scroller _scroller;
	private final int _slop;
	private final int _edge;
	private PanelSlideListener _listener;
	/**
	 * The default anchor of 1 coincides with expanded, so releases settle only at 0 or 1.
	 */
	private float _anchor = 1.0f;
	private float _offset = 0;
	private float _target;
	private int _state = COLLAPSED;
	private boolean _slidingEnabled = true;
	private boolean _dragging;
	private boolean _canDrag;
	private float _downX, _downY, _lastY;
}
