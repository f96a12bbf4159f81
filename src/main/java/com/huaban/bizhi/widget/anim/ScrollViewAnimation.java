/*
 * Animates View.scrollTo from a start offset to an end offset over a duration. Each step runs on
 * the given ExectionLoop and reschedules itself every 16 ms until the time is up.
 */
package com.huaban.bizhi.widget.anim;

import android.os.SystemClock;
import android.view.View;

import org.jocean.idiom.ExectionLoop;

/** Scrolls a view's content from a start to an end offset, one step per frame on the loop. */
public class ScrollViewAnimation implements Runnable {

	private static final long FRAME = 16;

	public ScrollViewAnimation(ExectionLoop loop) {
		_loop = loop;
	}

	public ScrollViewAnimation setView(View view) {
		_view = view;
		return this;
	}

	public ScrollViewAnimation setStartOffset(float x, float y) {
		_fromX = x;
		_fromY = y;
		return this;
	}

	public ScrollViewAnimation setEndOffset(float x, float y) {
		_toX = x;
		_toY = y;
		return this;
	}

	public ScrollViewAnimation setDuration(long duration) {
		_duration = duration;
		return this;
	}

	public void start() {
		// The start time is taken here, so all setters must be called before start.
		_begin = SystemClock.uptimeMillis();
		_loop.submit(this);
	}

	@Override
	public void run() {
		// A zero or negative duration jumps to the end in a single step.
		final float t = _duration > 0
				? Math.min(1.0f, (SystemClock.uptimeMillis() - _begin) / (float) _duration) : 1.0f;
		// Ease-out: at t=0.5 the view has covered 75% of the distance.
		final float k = 1 - (1 - t) * (1 - t); // decelerates
		_view.scrollTo(Math.round(_fromX + (_toX - _fromX) * k), Math.round(_fromY + (_toY - _fromY) * k));
		if (t < 1)
			_loop.schedule(this, FRAME);
	}

	private final ExectionLoop _loop;
	private View _view;
	private float _fromX, _fromY, _toX, _toY;
	private long _duration;
	private long _begin;
}
