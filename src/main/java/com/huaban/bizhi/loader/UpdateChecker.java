/*
 * Joins a server check with activity tracking. check() sends the app's version name, and a reply
 * that reports a newer version is held in _pending until a FragmentActivity is resumed. The
 * lifecycle callbacks keep _activity pointing at the resumed activity, and showPending() consumes
 * the pending reply so each reply's dialog appears once. destroy() unregisters the callbacks and
 * detaches an in-flight request.
 */
package com.huaban.bizhi.loader;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.huaban.bizhi.R;
import com.huaban.bizhi.RoseApplication;
import com.huaban.bizhi.RoseInfo;
import com.huaban.bizhi.api.bean.UpdateRequest;
import com.huaban.bizhi.api.bean.UpdateResponse;
import com.huaban.bizhi.fragment.UpdateFragment;

import org.jocean.rosa.api.BusinessServerAgent.SignalTransaction;

/**
 * Asks the server whether a newer version exists and, if so, offers it in an UpdateFragment over
 * the resumed activity (or the next one that resumes). "Sure" downloads the package.
 */
public class UpdateChecker {

	private final RoseApplication _app;
	private FragmentActivity _activity; // the resumed activity, if any
	private UpdateResponse _pending;
	private SignalTransaction _trans;
	private boolean _destroyed = false;

	private final Application.ActivityLifecycleCallbacks _callbacks = new Application.ActivityLifecycleCallbacks() {
		@Override
		public void onActivityResumed(final Activity activity) {
			if (activity instanceof FragmentActivity) {
				// Each resume tries to show a reply that arrived while no activity was in front.
				_activity = (FragmentActivity) activity;
				showPending();
			}
		}

		@Override
		public void onActivityPaused(final Activity activity) {
			// Cleared only when the paused activity is the tracked one, so the pause of an
			// activity that was already replaced leaves the newer one in place.
			if (activity == _activity) {
				_activity = null;
			}
		}

		@Override
		public void onActivityCreated(final Activity activity, final Bundle state) {}
		@Override
		public void onActivityStarted(final Activity activity) {}
		@Override
		public void onActivityStopped(final Activity activity) {}
		@Override
		public void onActivitySaveInstanceState(final Activity activity, final Bundle state) {}
		@Override
		public void onActivityDestroyed(final Activity activity) {}
	};

	public UpdateChecker(final RoseApplication app) {
		_app = app;
		app.registerActivityLifecycleCallbacks(_callbacks);
	}

	public void check() {
		final UpdateRequest req = new UpdateRequest().setVersion(_app.getObj(RoseInfo.class).getVersionName());
		_trans = CachableLoader.send(_app, req, UpdateResponse.class, new CachableLoader.OnLoadedListener<UpdateResponse>() {
			@Override
			public void onLoaded(final UpdateResponse resp, final boolean fromCache) {
				// The transaction has finished, so destroy() has nothing left to detach.
				_trans = null;
				// _destroyed drops a reply that was already queued when destroy() ran.
				if (!_destroyed && resp != null && resp.isNewer()) {
					_pending = resp;
					showPending();
				}
			}
		});
	}

	private void showPending() {
		if (_pending == null || _activity == null) {
			return;
		}
		final UpdateResponse resp = _pending;
		// Cleared before showing, so a later resume doesn't show the same dialog again.
		_pending = null;
		new UpdateFragment().setDesc(resp.getDesc()).setResultListener(new UpdateFragment.ResultListener() {
			@Override
			public void onSure() {
				final DownloadManager dm = (DownloadManager) _app.getSystemService(Context.DOWNLOAD_SERVICE);
				// The download is titled with the app name and the offered version.
				dm.enqueue(new DownloadManager.Request(Uri.parse(resp.getUrl()))
						.setTitle(_app.getString(R.string.app_name) + " " + resp.getVersion()));
			}

			@Override
			public void onCancel() {
			}
		}).show(_activity.getSupportFragmentManager(), "update");
	}

	public void destroy() {
		_destroyed = true;
		_app.unregisterActivityLifecycleCallbacks(_callbacks);
		_activity = null;
		_pending = null;
		if (_trans != null) {
			try {
				// Detaching makes CachableLoader drop a reply that is already posted to the UI
				// loop.
				_trans.detach();
			} catch (Exception e) {
				e.printStackTrace();
			}
			_trans = null;
		}
	}
}
