// Stand-in (not rebuilt) for the com.widget.wp2d live-wallpaper renderer: draws the first image file under
// LiveFolder's preview path scaled to the view, else a plain colour.
package com.widget.wp2d.combine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;

import java.io.File;

import com.widget.wp2d.LiveFolder;

public class CombineView extends View {
	private Bitmap _image;

	public CombineView(final Context context) {
		super(context);
		final String path = LiveFolder.getPreviewPath();
		_image = (null != path) ? findImage(new File(path)) : null;
	}

	private static Bitmap findImage(final File file) {
		if (file.isDirectory()) {
			final File[] children = file.listFiles();
			if (null != children) {
				for (File child : children) {
					final Bitmap bitmap = findImage(child);
					if (null != bitmap) {
						return bitmap;
					}
				}
			}
			return null;
		}
		final String name = file.getName().toLowerCase();
		return (name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith(".jpeg"))
				? BitmapFactory.decodeFile(file.getPath()) : null;
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		if (null != _image) {
			canvas.drawBitmap(_image, null, new Rect(0, 0, getWidth(), getHeight()), null);
		} else {
			canvas.drawColor(Color.DKGRAY);
		}
	}
}
