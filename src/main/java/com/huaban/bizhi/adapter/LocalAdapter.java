/*
 * Shows downloaded wallpaper pins in a grid of cells, each with an image, a download progress
 * view, a live marker and a check button used in delete mode. Images come from one of three
 * places, tried in order: memory, the "local_download" disk cache, then a preview or thumbnail
 * URL. Download events from DownloadSupport arrive through the DownloadListener callbacks and
 * update the visible cell's progress view. When a download finishes, the cell switches to the full
 * picture from cache. A long press enters delete mode and clicks then toggle pins in _checked;
 * leaveDelMode clears both, and destroy must be called to unregister from DownloadSupport.
 */
package com.huaban.bizhi.adapter;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;

import com.huaban.bizhi.R;
import com.huaban.bizhi.api.bean.Pin;
import com.huaban.bizhi.download.DownloadListener;
import com.huaban.bizhi.download.DownloadSupport;
import com.huaban.bizhi.helper.FragmentHelper;
import com.huaban.bizhi.helper.InnerLiveHelper;
import com.huaban.bizhi.helper.ListSyncHelper;
import com.huaban.bizhi.helper.PinHelper;
import com.huaban.bizhi.util.FormatUtil;
import com.huaban.bizhi.util.ScreenUtil;
import com.huaban.bizhi.widget.ProgressView;

import java.util.ArrayList;
import java.util.List;

import org.jocean.android.bitmap.BitmapAgent;
import org.jocean.android.bitmap.CompositeBitmap;
import org.jocean.android.bitmap.CompositeBitmapDrawable;
import org.jocean.android.view.SIVHolder;
import org.jocean.android.view.SmartImageView;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalAdapter extends ImageAdapter<LocalAdapter.Holder> implements
	DownloadListener,
	View.OnClickListener, View.OnLongClickListener {
	
	private static final Logger LOG =
			LoggerFactory.getLogger(LocalAdapter.class);
	
	/**
	 * True while in delete mode: check buttons are shown and clicks toggle selection instead of
	 * opening a preview or pausing a download.
	 */
	private boolean		_isDeleting = false;
	
	public interface OnModeChangeListener {
		/**
		 * Called after every check toggle with the current mode and the number of selected pins.
		 */
		void onMode(final boolean isDeleting, final int checkedCount);
	}
	 
	private GridView _gridView;
	private OnModeChangeListener _modeListener;
	
	public LocalAdapter(final FragmentActivity activity) {
		super(activity);
		// _downloadSupport is already set here, because field initializers run after
		// super(activity) returns and before the rest of this body.
		_pins = _downloadSupport.getAllPins();
		_downloadSupport.registListener(this);
	}
	
	public LocalAdapter(final FragmentActivity activity, final List<Pin> data) {
		super(activity);
		_pins = data;
		_downloadSupport.registListener(this);
	}

	/**
	 * The grid is needed to find a pin's on-screen cell; while it is null, progress and bitmap
	 * updates are skipped.
	 */
	public LocalAdapter setHostView(GridView gridView) {
		_gridView = gridView;
		return this;
	}
	
	public LocalAdapter setModeListener(OnModeChangeListener modeListener) {
		_modeListener = modeListener;
		return this;
	}
	
	@Override
	public void destroy() {
		super.destroy();
		// Unregisters so DownloadSupport no longer calls back into this adapter or the views it
		// held.
		_downloadSupport.unregistListener(this);
		_gridView = null;
		_modeListener = null;
	}
	
	@Override
	public int getCount() {
		return _pins != null ? _pins.size() : 0;
	}

	@Override
	public Object getItem(int pos) {
		return _pins != null ? _pins.get(pos) : null;
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}
	
	protected View inflateView() {
		final View view = View.inflate(_activity, R.layout.cell_local, null);
		// Fixes the cell height before the holder is built, so every cell in the grid is the same
		// size.
		resetSize(view);
		final Holder holder = new Holder();
		holder.setImageView((SmartImageView)view.findViewById(R.id.local_image));
		holder._progress = ((ProgressView)view.findViewById(R.id.local_progress));
		holder._btnDelete = ((ImageView)view.findViewById(R.id.local_checker));
		holder._live = view.findViewById(R.id.live_flag);
		view.setTag(holder);
		return view;
	}

	@Override
	protected void fillContent(final int position, final Holder holder) {
		setBackColor(holder._view, position);
		setOrLoadImage(position, holder);
		setProgressShow(position, holder._progress);
		setCheckState(position, holder._btnDelete);
		final Pin pin =_pins.get(position);
		holder._live.setVisibility(PinHelper.isLive(pin) ? View.VISIBLE : View.GONE);
		holder._position = position;
		// Listeners and the holder's position are set again on each bind, because onLongClick may
		// have cleared the long-click listener and a recycled cell may now show another pin.
		holder._view.setOnClickListener(this);
		holder._view.setOnLongClickListener(this);
		// onClick reads the holder from the tag of whichever view was clicked, so the progress
		// view needs it too.
		holder._progress.setTag(holder);
		holder._progress.setOnClickListener(this);
	}

	private void setCheckState(int position, ImageView btn) {
		if(_isDeleting) {
			btn.setVisibility(View.VISIBLE);
			changeCheck(btn, isChecked(_pins.get(position)));
		}
		else {
			btn.setVisibility(View.GONE);
		}
	}

	private void changeCheck(ImageView btn, boolean isChecked) {
		btn.setImageResource(isChecked ? R.drawable.local_checked : R.drawable.local_check);
	}

	private boolean isChecked(Pin pin) {
		return _checked.contains(pin);
	}

	/**
	 * For non-live pins, a bitmap in memory or a finished download wins over the preview URL. Live
	 * pins and failed preview loads fall back to the built-in drawable or the thumbnail URL.
	 */
	private void setOrLoadImage(final int pos, final Holder holder) {
		final Pin pin = _pins.get(pos);
		if ( !PinHelper.isLive(pin) ) {
			if ( fillFromMemory(pin) ) {
				//	fill ok
				return;
			}
			if ( _downloadSupport.isDownloaded(pin) ) {
				// Returns at once; the bitmap is applied later through postSetBitmap, and if the
				// cache misses, the cell keeps its previous drawable.
				fillFromCache(pin);
			}
			else {
				if ( setImageUrl(holder, pin.getPreviewUrl(), pos) ) {
					//	load from web or cache ok
					return;
				}				
			}
		}
		
		if ( InnerLiveHelper.isInner(pin) ) {
			holder._view.replaceDrawable(
					InnerLiveHelper.genInnerDrawable(_context, pin));
		}
		else {
			setImageUrl(holder, pin.getThumbUrl(), pos);
		}
	}

	private boolean setImageUrl(final Holder holder, final String url, int pos) {
		holder._url = url;
		return setImageView(holder, pos);
	}

	private boolean fillFromMemory(final Pin pin) {
		// The bitmap found, if any, goes to trySetBitmap, which releases it whether or not the
		// cell is visible.
		final CompositeBitmap cbmp = 
				_downloadedBitmapAgent.tryRetainFromMemorySync(FormatUtil.parseUri(pin.getPictureUrl()));
		return trySetBitmap(pin, cbmp);
	}
	
	private void fillFromCache(final Pin pin) {
		_downloadedBitmapAgent.createBitmapTransaction()
			.loadFromCacheOnly(FormatUtil.parseUri(pin.getPictureUrl()), 
					null, new BitmapAgent.BitmapInCacheReactor<Object>(){
						@Override
						public void onLoadFromCacheResult(Object ctx,
								CompositeBitmap bitmap, boolean isFromMemory)
								throws Exception {
							// A cache miss leaves the cell unchanged.
							if ( null == bitmap ) {
								return;
							}
							postSetBitmap(pin, bitmap);
						}} , null);
	}
	
	private void resetSize(final View convertView) {
		// Three columns share the screen width less a 20dp margin, and the cell is made square.
		// For example, a width of 1080 and pixOfDip(20) of 60 give (1080 - 60) / 3 = 340 pixels.
		final float width = 
				(ScreenUtil.getScreenWidth(_context) - FormatUtil.pixOfDip(20)) / 3.0f;
		convertView.setLayoutParams(new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, (int)width));
	}

	private void setProgressShow(final int position, final ProgressView progress) {
		final Float pg = getProgressOf(position);
		// A null progress (lookup failed) keeps the view visible. Only a complete download, 1.0 or
		// more, hides it.
		if ( pg != null && pg.floatValue() >= 1.0f ) {
			progress.setVisibility(View.GONE);
		} else {
			progress.setVisibility(View.VISIBLE);
		}
		progress.setProgress(pg);
	}

	@Override
	public boolean onLongClick(View v) {
		boolean result = false;
		if(_isDeleting) {
			// In delete mode a long press does nothing and returns false. It also drops this
			// view's long-click listener until the cell is bound again.
			v.setOnLongClickListener(null);
		}
		else {
			_isDeleting = true;
			notifyDataSetChanged();
			final Holder holder = (Holder) v.getTag();
			// The long-pressed pin becomes the first selection. notifyDataSetChanged rebinds the
			// cells so every check button shows.
			onCheck(holder._btnDelete, _pins.get(holder._position));
			result = true;
		}
		return result;
	}

	public void leaveDelMode() {
		_isDeleting = false;
		_checked.clear();
		notifyDataSetChanged();
	}
	
	/**
	 * Returns the adapter's own list, not a copy, so changes made by the caller change what is
	 * shown as checked.
	 */
	public List<Pin> getChecked() {
		return _checked;
	}
	
	private void notifyModeChange() {
		if(_modeListener != null) {
			_modeListener.onMode(_isDeleting, _checked.size());
		}
	}
	
	@Override
	public void onClick(final View view) {
		final Holder holder = (Holder) view.getTag();
		int pos = holder._position;
		final Pin pin = _pins.get(pos);
		if (_isDeleting) {
			onCheck(holder._btnDelete, pin);
			return;
		} else {
			// Only the image and the progress view register this listener in fillContent. Clicking
			// the image opens the preview at this position over the list stored in ListSyncHelper;
			// clicking the progress view toggles pause.
			switch (view.getId()) {
			case R.id.local_image:
				ListSyncHelper.setList(_pins);
				FragmentHelper.showPreview(_activity, null, null, pos);
				break;
			case R.id.local_progress:
				onProgressClick(pin);
				break;
			default:
				break;
			}
		}
	}

	private void onCheck(ImageView view, Pin pin) {
		if(isChecked(pin)) {
			_checked.remove(pin);
			changeCheck(view, false);
		}
		else {
			_checked.add(pin);
			changeCheck(view, true);
		}
		notifyModeChange();
	}

	private void onProgressClick(final Pin pin) {
		final ProgressView pView = getProgressViewOf(pin);
		// The paused flag on the view decides whether the download is resumed or paused, and the
		// view is redrawn to show the new state.
		if (pView.isPaused()) {
			pView.setPause(false);
			_downloadSupport.start(pin);
		} else {
			pView.setPause(true);
			_downloadSupport.pause(pin);
		}
		pView.invalidate();
	}
	
	private Float getProgressOf(final int position) {
		Float progressOf = null;
		// Any exception while looking up the pin or its progress is printed and turned into a null
		// result.
		try {
			progressOf = getProgressOf(  _pins.get(position) ); 
		} catch (Exception e) {
			e.printStackTrace();
		}
		return progressOf;
	}
	
	private Float getProgressOf(final Pin pin) {
		final Float pg;
		// Built-in live pins are never downloaded, so they always count as complete (1.0).
		if (InnerLiveHelper.isInner(pin)) {
			pg = 1.0f;
		} else {
			pg = _downloadSupport.getProgress(pin).floatValue();
		}
		return pg;
	}
	
	private View getConvertViewOf(final Pin pin) {
		View convertView = null;
		if (_gridView != null) {
			// Maps the pin's list index to a child of the grid, counted from the first visible
			// row. For example, first = 10, last = 18 and pos = 12 give child 2. A pin not found
			// (-1) or scrolled off screen gives null.
			final int pos = getDataPos(pin);
			final int first = _gridView.getFirstVisiblePosition();
			final int last = _gridView.getLastVisiblePosition();
			
			if (pos >= first && pos <= last) {
				convertView = _gridView.getChildAt(pos - first);
			}
		}
		
		return convertView;
	}
	
	private Holder getHolderOf(final Pin pin) {
		final View view = getConvertViewOf(pin);
		if ( view != null ) {
			return (Holder)view.getTag();
		}
		else {
			return null;
		}
	}
	
	private ProgressView getProgressViewOf(final Pin pin) {
		Holder holder = getHolderOf(pin);
		if ( null != holder ) {
			return holder._progress;
		}
		else {
			return null;
		}
	}
	
	private SmartImageView getImageViewOf(final Pin pin) {
		Holder holder = getHolderOf(pin);
		if ( null != holder ) {
			return holder._view;
		}
		else {
			return null;
		}
	}
	
	private int getDataPos(final Pin pin) {
		return _pins.indexOf(pin);
	}
	
	
	/**
	 * Returns false when the pin is off screen or there is no bitmap. The bitmap reference is
	 * released once wrapped, even if replaceDrawable throws, and also when the pin is off screen.
	 */
	private boolean trySetBitmap(final Pin pin, final CompositeBitmap bitmap) {
		final SmartImageView siv = getImageViewOf(pin);
		if ( (null != siv) && (null != bitmap) ) {
			try {
				siv.replaceDrawable(new CompositeBitmapDrawable(_activity.getResources(), bitmap));
			}
			finally {
				bitmap.release();
			}
			
			return true;
		}
		else {
			if ( null != bitmap ) {
				bitmap.release();
			}
			return false;
		}
	}
	
	private void postSetBitmap(final Pin pin, final CompositeBitmap bitmap) {
		// Retains the bitmap so it stays valid until the queued task runs; trySetBitmap then
		// releases it.
		bitmap.retain();
		_uiloop.submit(new Runnable() {
			@Override
			public void run() {
				trySetBitmap( pin, bitmap );
			}});
	}
	
	protected void postRereshProgress(final Pin pin, final float progress) {
		final ProgressView view = getProgressViewOf(pin);
		if ( null != view ) {
			if (LOG.isInfoEnabled()) {
				LOG.info("rereshProgress, id:{}, progress:{}", pin.getPinid(), progress);
			}
			// The new value is set at once; the task on _uiloop then hides the view when complete
			// or redraws it otherwise.
			view.setProgress(progress);
			
			_uiloop.submit(new Runnable() {
				@Override
				public void run() {
					if (progress >= 1.0f) {
						view.setVisibility(View.GONE);
					} else {
						view.invalidate();
					}
				}});
		}
	}
	
	private void onDownloadFinished(final Pin pin) {
		// _isShowingHD lets each non-live pin load its full picture from cache only once, even if
		// onFinish fires again.
		if ( !PinHelper.isLive(pin) &&
				 !_isShowingHD.contains(pin) ) {
			_isShowingHD.add(pin);
			fillFromCache(pin);
		}
	}
	
	@Override
	public void onStarted(final Pin pin, final float progress) {
		postRereshProgress( pin, progress );
	}
	
	@Override
	public void onProgress(final Pin pin, final float progress) {
		postRereshProgress( pin, progress );
	}
	
	@Override
	public void onFinish(final Pin pin) {
		final Float pg = getProgressOf(pin);
		// The finish callback is checked against the recorded progress; anything below 1.0 is only
		// logged.
		if ( pg != null && pg.floatValue() >= 1.0f ) {
			postRereshProgress( pin, pg.floatValue() );
			onDownloadFinished(pin);
		}
		else {
			if (LOG.isInfoEnabled()) {
				LOG.info("onFinish--Not done actually, id:{}", pin.getPinid());
			}
		}
	}
	
	/**
	 * Pins whose full downloaded picture has already been requested.
	 */
	private final List<Pin>		_isShowingHD = new ArrayList<Pin>();
	private final List<Pin>	 	_checked = new ArrayList<Pin>();
	private final List<Pin>		_pins;
	
	/**
	 * Instance initializers that need _context, which the ImageAdapter constructor must have set.
	 */
	private final DownloadSupport _downloadSupport = 
			_context.getObj(DownloadSupport.class);
	
	private final BitmapAgent _downloadedBitmapAgent = 
			(BitmapAgent) _context.getObj("local_download");
	
	/**
	 * _position is the list index last bound to this cell; event handlers use it to find the pin.
	 */
	protected static class Holder extends SIVHolder {
		int _position;
		ProgressView _progress;
		ImageView _btnDelete;
		View _live;
	}
}
