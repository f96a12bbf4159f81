// Stand-in for the org.jocean bitmap library: a Drawable holding its own reference to a CompositeBitmap.
package org.jocean.android.bitmap;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public class CompositeBitmapDrawable extends Drawable {
	private final CompositeBitmap _bitmap;
	private final Paint _paint = new Paint(Paint.FILTER_BITMAP_FLAG);

	public CompositeBitmapDrawable(final Resources res, final CompositeBitmap bitmap) {
		_bitmap = bitmap;
		_bitmap.retain();
	}

	// gives back the reference taken in the constructor (SmartImageView.replaceDrawable)
	public void release() {
		_bitmap.release();
	}

	@Override
	public void draw(final Canvas canvas) {
		canvas.drawBitmap(_bitmap.getBitmap(), null, getBounds(), _paint);
	}

	@Override
	public int getIntrinsicWidth() {
		return _bitmap.getBitmap().getWidth();
	}

	@Override
	public int getIntrinsicHeight() {
		return _bitmap.getBitmap().getHeight();
	}

	@Override
	public void setAlpha(final int alpha) {
		_paint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(final ColorFilter cf) {
		_paint.setColorFilter(cf);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
