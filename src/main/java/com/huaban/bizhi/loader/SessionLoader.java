/*
 * Requests a session for this device's ANDROID_ID and reports success or failure to the
 * SessionListener on the UI loop.
 */
package com.huaban.bizhi.loader;

import android.provider.Settings;

import com.huaban.bizhi.RoseApplication;
import com.huaban.bizhi.api.bean.SessionRequest;
import com.huaban.bizhi.api.bean.SessionResponse;

/** Opens a session with the API server for this device. */
public class SessionLoader {

	public interface SessionListener {
		void onSucceed();

		void onFailed();
	}

	private final RoseApplication _app;
	private SessionListener _listener;

	public SessionLoader(final RoseApplication app) {
		_app = app;
	}

	/**
	 * Returns this so the calls can chain, e.g. new
	 * SessionLoader(app).setListener(l).getSession().
	 */
	public SessionLoader setListener(final SessionListener listener) {
		_listener = listener;
		return this;
	}

	public void getSession() {
		final SessionRequest req = new SessionRequest().setDeviceId(
				Settings.Secure.getString(_app.getContentResolver(), Settings.Secure.ANDROID_ID));
		CachableLoader.send(_app, req, SessionResponse.class, new CachableLoader.OnLoadedListener<SessionResponse>() {
			@Override
			public void onLoaded(final SessionResponse resp, final boolean fromCache) {
				// The listener is read when the reply arrives, so it may be set or cleared after
				// getSession(); with none, the reply is dropped.
				if (_listener == null) {
					return;
				}
				// A reply without a session counts as a failure, the same as a failed request.
				if (resp != null && resp.getSession() != null) {
					_listener.onSucceed();
				} else {
					_listener.onFailed();
				}
			}
		});
	}
}
