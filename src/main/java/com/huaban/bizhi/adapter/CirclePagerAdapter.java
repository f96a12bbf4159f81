/*
 * Looping image pager for an array of pins. getCount reports Integer.MAX_VALUE once pins exist,
 * and every pager position maps to a pin and a cached view by position modulo the pin count. Views
 * are cached in _views by that index and reused unless already attached. Images go through a
 * shared SIVLoader; leave drops all drawables and resume queues every view with a URL for reload.
 * A tap on a promotion pin opens its URL or starts a download and logs the click; other pins, or
 * ones flagged to show detail, open the preview.
 */
package com.huaban.bizhi.adapter;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.huaban.bizhi.R;
import com.huaban.bizhi.RoseApplication;
import com.huaban.bizhi.api.bean.Pin;
import com.huaban.bizhi.api.bean.PromotionLogRequest;
import com.huaban.bizhi.api.bean.PromotionLogResponse;
import com.huaban.bizhi.helper.ColorHelper;
import com.huaban.bizhi.helper.FragmentHelper;
import com.huaban.bizhi.helper.ListSyncHelper;
import com.huaban.bizhi.helper.PinHelper;
import com.huaban.bizhi.helper.PromotionHelper;

import java.util.ArrayList;

import org.jocean.android.bitmap.BitmapAgent;
import org.jocean.android.view.SIVHolder;
import org.jocean.android.view.SIVLoader;
import org.jocean.android.view.SmartImageView;
import org.jocean.idiom.ExectionLoop;
import org.jocean.rosa.api.BusinessServerAgent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class CirclePagerAdapter extends PagerAdapter implements View.OnClickListener {

	private static final Logger LOG = LoggerFactory.getLogger(CirclePagerAdapter.class);
	
	/**
	 * Shared objects come from the application: the bitmap agent and business agent by class, the
	 * UI loop by the "ui_loop" key.
	 */
	public CirclePagerAdapter(final Activity activity) {
		this._activity = activity;
		final RoseApplication application = (RoseApplication) activity.getApplication();
		this._imageLoader = new SIVLoader(
				this._activity, 
				application.getObj(BitmapAgent.class), 
				(ExectionLoop)application.getObj("ui_loop"),
				null);
		this._bizAgent = application.getObj(BusinessServerAgent.class);
	}
	
	public void refreshData(final Pin[] pins) {
		this._pins = pins;
	}
	
	/**
	 * Queues each cached view that already has a URL, then starts one loading pass for all of
	 * them.
	 */
	public void resume() {
		//	对应的load all bitmap
		for (int idx = 0; idx < this._views.size(); idx++) {
			final Holder holder = (Holder)this._views.valueAt(idx).getTag();
			if ( holder._url != null) {
				this._imageLoader.addView(holder._view);
			}
		}
		this._imageLoader.loadBitmaps();
	}
	
	/**
	 * Clears only the drawables; each holder keeps its URL so a later resume can reload it.
	 */
	public void leave() {
		for (int idx = 0; idx < this._views.size(); idx++) {
			final Holder holder = (Holder)this._views.valueAt(idx).getTag();
			holder._view.replaceDrawable(null);
		}
	}
	
	@Override
	public int getCount() {
		// With 5 pins the pager sees Integer.MAX_VALUE pages for endless swiping; with none it
		// shows a single page, whose pin lookup returns null and only logs a warning.
		return (getRealCount() > 0) ? Integer.MAX_VALUE : 1;
	}

	@Override
	public boolean isViewFromObject(final View view, final Object object) {
		return view == object;
	}

	@Override
	public void destroyItem(final ViewGroup container, final int position, final Object object) {
		final Holder holder = (Holder)((View)object).getTag();
		holder._view.replaceDrawable(null);
		container.removeView((View)object);
	}

	@Override
	public Object instantiateItem(final ViewGroup container, final int position) {
		View view = getViewof(position);
		
		// A cached view that is still attached cannot be added again: with one pin, positions 4
		// and 5 both map to index 0, so a second view is inflated and replaces the cache entry.
		if (null == view || view.getParent() != null) {
			view = inflateItem(container);
			this._views.append(getIndexOf(position), view);
		}
		
		fillContent(view, position);
		
		container.addView(view);
		
		return view;
	}

	private View inflateItem(final ViewGroup container) {
		View view = LayoutInflater.from(this._activity).inflate(R.layout.base_image, container, false);
		final Holder holder = new Holder();
		holder._live = view.findViewById(R.id.live_flag);
		holder.setImageView((SmartImageView)view.findViewById(R.id.pic_image));
		
		view.setTag(holder);
		view.setOnClickListener(this);
		
		return view;
	}

	private void fillContent(final View view, final int position) {
		final Holder holder = (Holder)view.getTag();
		final Pin pin = getItemOf(position);
		
		// The position-based color shows as a placeholder until the bitmap arrives.
		holder._view.setBackgroundColor(ColorHelper.genColor(position));
		holder._live.setVisibility(PinHelper.isLive(pin)?View.VISIBLE:View.GONE);
		
		if ( null != pin ) {
			// The absolute pager position is kept so a tap can map back to its pin through
			// getItemOf.
			holder._position = position;
			holder._url = pin.getThumbUrl();
			
			// A memory-cache hit shows the image at once; otherwise the old image is cleared and
			// the view is queued for loading.
			if (holder._url != null && !this._imageLoader.checkAndTryLoadBitmapFromMemory(holder)) {
				holder._view.setImageResource(0);
				this._imageLoader.addView(holder._view);
				this._imageLoader.loadBitmaps();
			}
		} else {
			LOG.warn("error when get pin of {}", position);
		}
	}
	
	private View getViewof(final int position) {
		final int index = getIndexOf(position);
		
		return (index >=0)?this._views.get(index):null;
	}
	
	private Pin getItemOf(final int position) {
		final int index = getIndexOf(position);
		
		return (index >=0)?this._pins[index]:null;
	}
	
	private int getIndexOf(final int position) {
		final int realCount = getRealCount();
		
		// E.g. 3 pins and position 7 give index 1; no pins gives -1, which the lookups turn into
		// null.
		return (realCount > 0)?(position % realCount):-1;
	}
	
	public int getRealCount() {
		return (null == this._pins)?0:this._pins.length;
	}
	
	private Pin getPinOfView(final View v) {
		final Holder holder = (Holder)v.getTag();
		return (null!=holder)?getItemOf(holder._position):null;
	}
	
	@Override
	public void onClick(final View v) {
		final Pin pin = getPinOfView(v);
		
		if (null == pin) {
			LOG.warn("can't get pin of view {}", v);
		} else {
			// A promotion pin is opened and logged before the check below decides whether it also
			// gets the preview.
			if (pin.getPromotionUrl() != null) {
				goPromotion(pin);
				uploadLog(pin);
			}
			if (pin.getPromotionUrl() == null || pin.isShowDetail()) {
				// Puts just this pin in the shared list and previews it at index 0.
				ListSyncHelper.setList(new ArrayList<Pin>(){private static final long serialVersionUID = 1L;{add(pin);}});
				FragmentHelper.showPreview(this._activity, null, null, 0);
			}
		}
	}
	
	private void goPromotion(final Pin pin) {
		Boolean isDownload = pin.getPromotionDownload();
		
		// Only an explicit false opens the URL in a viewer; true or null (unset) starts a
		// download.
		if (isDownload != null && !isDownload) {
			goPromotionUrl(pin.getPromotionUrl());
		} else {
			goPromotionDownload(pin.getPromotionUrl());
		}
	}
	
	private void goPromotionUrl(final String url) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("go PromotionUrl , url:{}",url);
		}
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		Uri content_url = Uri.parse(url);
		intent.setData(content_url);
		_activity.startActivity(intent);
	}
	
	private void goPromotionDownload(final String url) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("go goPromotionDownload , url:{}", url);
		}
		DownloadManager downloadManager = (DownloadManager) _activity.getSystemService(Activity.DOWNLOAD_SERVICE);
		Uri uri = Uri.parse(url);
		DownloadManager.Request request = new DownloadManager.Request(uri);
		
		// Downloads may use mobile data or Wi-Fi and are hidden from the downloads UI; the
		// enqueued id goes to PromotionHelper, and any failure is printed and swallowed.
		request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
		request.setVisibleInDownloadsUi(false);
		try {
			long downloadId = downloadManager.enqueue(request);
			PromotionHelper.add(downloadId);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	private void uploadLog(final Pin pin) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("upload Promotion Log, pin:{}", pin);
		}
		// The request is started with no callbacks or context, so the response is never examined
		// here.
		this._bizAgent.createSignalTransaction().start(buildPromotionReq(pin), null, PromotionLogResponse.class, null, null);
	}
	
	private PromotionLogRequest buildPromotionReq(final Pin pin) {
		return new PromotionLogRequest()
			.setPromotionUrl(pin.getPromotionUrl());
	}

	public void cancelAllTasks() {
		this._imageLoader.cancelCurrentTasks();
	}
	
	private class Holder extends SIVHolder {
		View _live;
		/**
		 * Absolute pager position, not the modulo index, set in fillContent.
		 */
		int _position;
	}

	/**
	 * Keyed by pin index, so at most one cached view per pin.
	 */
	private final SparseArray<View> _views = new SparseArray<View>();

	private final Activity _activity;
	private final SIVLoader _imageLoader;
	private final BusinessServerAgent _bizAgent;
	private Pin[] _pins;
}
