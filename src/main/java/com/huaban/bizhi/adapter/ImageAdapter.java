package com.huaban.bizhi.adapter;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.huaban.bizhi.RoseApplication;
import com.huaban.bizhi.helper.ColorHelper;

import org.jocean.android.bitmap.BitmapAgent;
import org.jocean.android.view.SIVHolder;
import org.jocean.android.view.SIVLoader;
import org.jocean.android.view.SmartImageView;
import org.jocean.idiom.ExectionLoop;

/**
 * Base of the image lists: each cell's root is tagged with its holder, and images load through
 * one SIVLoader. Loading pauses while the list flings and resumes when it stops.
 */
public abstract class ImageAdapter<H extends SIVHolder> extends BaseAdapter {

	protected final Activity _activity;
	protected final RoseApplication _context;
	protected final ExectionLoop _uiloop;
	protected final SIVLoader _imageLoader;
	private boolean _flinging = false;

	public ImageAdapter(final Activity activity) {
		_activity = activity;
		_context = (RoseApplication) activity.getApplication();
		_uiloop = (ExectionLoop) _context.getObj("ui_loop");
		_imageLoader = new SIVLoader(activity, _context.getObj(BitmapAgent.class), _uiloop, null);
	}

	/** Inflates a cell whose root is tagged with a new holder. */
	protected abstract View inflateView();

	protected abstract void fillContent(int position, H holder);

	@SuppressWarnings("unchecked")
	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		if (convertView == null) {
			convertView = inflateView();
		}
		fillContent(position, (H) convertView.getTag());
		return convertView;
	}

	@Override
	public Object getItem(final int position) {
		return null;
	}

	@Override
	public long getItemId(final int position) {
		return position;
	}

	/** Shows a placeholder colour, then the image of holder._url. */
	protected void fillImage(final H holder, final int position) {
		setBackColor(holder._view, position);
		setImageView(holder, position);
	}

	/**
	 * True when the image of holder._url is shown from memory or queued to load; false when there
	 * is no url.
	 */
	protected boolean setImageView(final H holder, final int position) {
		if (holder._url == null) {
			return false;
		}
		if (!_imageLoader.checkAndTryLoadBitmapFromMemory(holder)) {
			holder._view.replaceDrawable(getEmptyBitmap());
			_imageLoader.addView(holder._view);
			if (!_flinging) {
				_imageLoader.loadBitmaps();
			}
		}
		return true;
	}

	protected void setBackColor(final SmartImageView view, final int position) {
		view.setBackgroundColor(ColorHelper.genColor(position));
	}

	/** Shown while an image loads; null leaves the background colour. */
	protected Drawable getEmptyBitmap() {
		return null;
	}

	/** Takes AbsListView (or PLA list) scroll states. */
	public void scrollStateChanged(final int scrollState) {
		_flinging = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING;
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			_imageLoader.loadBitmaps();
		}
	}

	/** Loads every queued image now. */
	public void refreshImages() {
		_flinging = false;
		_imageLoader.loadBitmaps();
	}

	/** The data was replaced: drops the pending loads and redraws. */
	public void notifyChanged() {
		_imageLoader.cancelCurrentTasks();
		notifyDataSetChanged();
	}

	public void destroy() {
		_imageLoader.cancelCurrentTasks();
	}
}
