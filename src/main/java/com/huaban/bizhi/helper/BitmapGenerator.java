package com.huaban.bizhi.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import org.jocean.android.bitmap.CompositeBitmap;

/** Makes CompositeBitmaps (which own their Bitmap) from icon data or a Drawable; null when there is none. */
public class BitmapGenerator {

	public static CompositeBitmap genCompositeBitmap(final byte[] data) {
		final Bitmap bitmap = data != null ? BitmapFactory.decodeByteArray(data, 0, data.length) : null;
		return bitmap != null ? new CompositeBitmap(bitmap) : null;
	}

	public static CompositeBitmap genCompositeBitmap(final Drawable drawable) {
		if (drawable == null) {
			return null;
		}
		// drawn into a bitmap of its own, since the CompositeBitmap recycles it when released
		final int w = Math.max(drawable.getIntrinsicWidth(), 1);
		final int h = Math.max(drawable.getIntrinsicHeight(), 1);
		final Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		drawable.setBounds(0, 0, w, h);
		drawable.draw(new Canvas(bitmap));
		return new CompositeBitmap(bitmap);
	}
}
