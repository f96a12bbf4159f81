// Stand-in for the org.jocean view library: loads the URLs of queued SmartImageViews (tagged with a SIVHolder).
package org.jocean.android.view;

import android.content.Context;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jocean.android.bitmap.BitmapAgent;
import org.jocean.android.bitmap.BitmapAgent.BitmapReactor;
import org.jocean.android.bitmap.BitmapAgent.BitmapTransaction;
import org.jocean.android.bitmap.CompositeBitmap;
import org.jocean.android.bitmap.CompositeBitmapDrawable;
import org.jocean.idiom.Detachable;
import org.jocean.idiom.ExectionLoop;
import org.jocean.rosa.api.TransactionPolicy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Used on the UI thread.
public class SIVLoader {
	private static final Logger LOG = LoggerFactory.getLogger(SIVLoader.class);

	private final Context _context;
	private final BitmapAgent _agent;
	private final ExectionLoop _uiLoop;
	private final TransactionPolicy _policy;
	private final List<SmartImageView> _queue = new ArrayList<SmartImageView>();
	private final Map<SmartImageView, Detachable> _tasks = new HashMap<SmartImageView, Detachable>();
	private boolean _forceLoad = false;

	public SIVLoader(final Context context, final BitmapAgent agent, final ExectionLoop uiLoop,
			final TransactionPolicy policy) {
		_context = context;
		_agent = agent;
		_uiLoop = uiLoop;
		_policy = policy;
	}

	public void addView(final SmartImageView view) {
		if (!_queue.contains(view)) {
			_queue.add(view);
		}
	}

	// the next loadBitmaps also reloads views that already show their URL's bitmap
	public void enableForceLoadBitmaps() {
		_forceLoad = true;
	}

	// Loads every queued view: from memory at once, else through the agent (shown later on the UI loop
	// if the holder still wants that URL).
	public void loadBitmaps() {
		final boolean force = _forceLoad;
		_forceLoad = false;
		for (SmartImageView view : _queue) {
			final SIVHolder holder = (SIVHolder) view.getTag();
			final String url = null != holder ? holder._url : null;
			if (null == url
					|| (!force && url.equals(view._loadedUrl) && view.getDrawable() instanceof CompositeBitmapDrawable)
					|| checkAndTryLoadBitmapFromMemory(holder)) {
				continue;
			}
			detach(_tasks.remove(view));
			try {
				final BitmapTransaction trans = _agent.createBitmapTransaction();
				trans.loadAnyway(new URI(url), holder, genReactor(view, url), null, _policy);
				_tasks.put(view, trans);
			} catch (Exception e) {
				LOG.warn("can't load {}: {}", url, e.toString());
			}
		}
		_queue.clear();
	}

	// true when the holder's URL was in memory and is now shown
	public boolean checkAndTryLoadBitmapFromMemory(final SIVHolder holder) {
		final CompositeBitmap bitmap;
		try {
			bitmap = _agent.tryRetainFromMemorySync(new URI(holder._url));
		} catch (Exception e) {
			return false;
		}
		if (null == bitmap) {
			return false;
		}
		show(holder._view, holder._url, bitmap);
		return true;
	}

	public void cancelCurrentTasks() {
		for (Detachable trans : _tasks.values()) {
			detach(trans);
		}
		_tasks.clear();
		_queue.clear();
	}

	// shows the bitmap and gives back the caller's reference
	private void show(final SmartImageView view, final String url, final CompositeBitmap bitmap) {
		try {
			view.replaceDrawable(new CompositeBitmapDrawable(_context.getResources(), bitmap));
			view._loadedUrl = url;
		} finally {
			bitmap.release();
		}
	}

	private static void detach(final Detachable trans) {
		if (null != trans) {
			try {
				trans.detach();
			} catch (Exception e) {
				LOG.warn("detach failed: {}", e.toString());
			}
		}
	}

	private BitmapReactor<SIVHolder> genReactor(final SmartImageView view, final String url) {
		return new BitmapReactor<SIVHolder>() {
			@Override public void onStartLoadFromDisk(final SIVHolder holder) {}
			@Override public void onStartDownload(final SIVHolder holder) {}
			@Override public void onTransportActived(final SIVHolder holder) {}
			@Override public void onTransportInactived(final SIVHolder holder) {}
			@Override public void onContentTypeReceived(final SIVHolder holder, final String type) {}
			@Override public void onProgress(final SIVHolder holder, final long current, final long total) {}
			@Override public void onTransactionFailure(final SIVHolder holder, final int reason) {
				LOG.warn("load {} failed: {}", url, reason);
			}

			@Override
			public void onBitmapReceived(final SIVHolder holder, final CompositeBitmap bitmap) {
				postShow(holder, bitmap);
			}

			@Override
			public void onBitmapCached(final SIVHolder holder, final CompositeBitmap bitmap, final boolean inMemory) {
				postShow(holder, bitmap);
			}

			// called on the agent's thread: keeps the bitmap for the hop to the UI loop
			private void postShow(final SIVHolder holder, final CompositeBitmap bitmap) {
				bitmap.retain();
				_uiLoop.submit(() -> {
					if (url.equals(holder._url) && view == holder._view) {
						show(view, url, bitmap);
					} else {
						bitmap.release();
					}
				});
			}
		};
	}
}
