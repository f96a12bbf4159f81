// Stand-in for the org.jocean view library: an ImageView that gives back the CompositeBitmap it shows.
package org.jocean.android.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import org.jocean.android.bitmap.CompositeBitmapDrawable;

public class SmartImageView extends ImageView {
	String _loadedUrl;	// the URL whose bitmap SIVLoader put here

	public SmartImageView(final Context context) {
		super(context);
	}

	public SmartImageView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	// shows drawable (may be null) and releases the bitmap of the CompositeBitmapDrawable shown before
	public void replaceDrawable(final Drawable drawable) {
		final Drawable old = getDrawable();
		setImageDrawable(drawable);
		_loadedUrl = null;
		if (old != drawable && old instanceof CompositeBitmapDrawable) {
			((CompositeBitmapDrawable) old).release();
		}
	}
}
