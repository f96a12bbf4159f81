// Stand-in for the org.jocean bitmap library: a reference-counted Bitmap (recycled when the count reaches 0).
package org.jocean.android.bitmap;

import android.graphics.Bitmap;

public class CompositeBitmap {
	private final Bitmap _bitmap;
	private int _refCount = 1;	// the creator holds the first reference
	String _file;	// disk file of a BitmapAgent's bitmap

	public CompositeBitmap(final Bitmap bitmap) {
		_bitmap = bitmap;
	}

	public Bitmap getBitmap() {
		return _bitmap;
	}

	public synchronized void retain() {
		_refCount++;
	}

	public synchronized void release() {
		if (--_refCount == 0) {
			_bitmap.recycle();
		}
	}
}
