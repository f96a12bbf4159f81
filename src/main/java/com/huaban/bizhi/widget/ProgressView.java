/*
 * Draws a circular progress indicator that fits the view, inset by the stroke width. Progress may
 * be written from any thread through a volatile field and is drawn on the UI thread. The drawing
 * is a translucent white track, then a blue arc clockwise from the top, then either a percentage
 * or a two-bar pause sign.
 */
package com.huaban.bizhi.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A download progress ring: the reached part of the track, the percentage inside, or a pause
 * mark while paused. A null progress (not started) shows the empty track only.
 */
public class ProgressView extends View {

	public ProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		_density = context.getResources().getDisplayMetrics().density;
		_paint.setStrokeWidth(3 * _density);
		_paint.setTextAlign(Paint.Align.CENTER);
	}

	/** May be called from any thread. */
	public void setProgress(Float progress) {
		_progress = progress;
		postInvalidate();
	}

	public boolean isPaused() {
		return _paused;
	}

	public void setPause(boolean paused) {
		// Does not invalidate; the new pause state appears on the next redraw, such as after the
		// next setProgress.
		_paused = paused;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		final float cx = getWidth() / 2f, cy = getHeight() / 2f;
		// r is half the shorter side minus 3 dp; when that leaves no room, nothing is drawn.
		final float r = Math.min(cx, cy) - 3 * _density;
		if (r <= 0)
			return;
		// Read once into a local, so a concurrent setProgress cannot change the value between the
		// null check and its use.
		final Float progress = _progress;
		_oval.set(cx - r, cy - r, cx + r, cy + r);
		_paint.setStyle(Paint.Style.STROKE);
		_paint.setColor(0x80FFFFFF);
		canvas.drawOval(_oval, _paint);
		if (progress == null)
			return;
		_paint.setColor(0xFF1E88E5);
		// The sweep is capped at a full circle: progress 0.25 sweeps 90 degrees, and anything
		// above 1 sweeps 360.
		canvas.drawArc(_oval, -90, 360 * Math.min(1f, progress), false, _paint);
		_paint.setStyle(Paint.Style.FILL);
		_paint.setColor(Color.WHITE);
		if (_paused) {
			final float bw = r / 5, bh = r * 0.8f;
			canvas.drawRect(cx - 2 * bw, cy - bh / 2, cx - bw, cy + bh / 2, _paint);
			canvas.drawRect(cx + bw, cy - bh / 2, cx + 2 * bw, cy + bh / 2, _paint);
		} else {
			_paint.setTextSize(r * 0.6f);
			// The baseline is shifted by half of ascent plus descent to centre the text
			// vertically; 0.457 truncates to 45%.
			canvas.drawText((int) (progress * 100) + "%", cx, cy - (_paint.ascent() + _paint.descent()) / 2, _paint);
		}
	}

	private final Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF _oval = new RectF();
	private final float _density;
	private volatile Float _progress;
	private boolean _paused;
}
