package com.huaban.bizhi.stat;

import android.content.Context;
import android.content.SharedPreferences;

import com.huaban.bizhi.RoseApplication;
import com.huaban.bizhi.download.ListenerGroup;
import com.huaban.bizhi.loader.CachableLoader;

/**
 * Counts per pin id, kept in SharedPreferences so they survive a restart. A count is stored at
 * once, sent to the server, then replaced by the server's count (or kept on failure) and
 * reported to the listeners.
 */
public abstract class PinCounter<RESP> {

	private final RoseApplication _app;
	private final SharedPreferences _prefs;
	private final ListenerGroup<CounterListener> _listeners = new ListenerGroup<CounterListener>();

	protected PinCounter(final RoseApplication app, final String name) {
		_app = app;
		_prefs = app.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public void setListener(final CounterListener listener) {
		_listeners.add(listener);
	}

	public void cancelListener(final CounterListener listener) {
		_listeners.remove(listener);
	}

	public Integer get(final String pinid) {
		return _prefs.contains(pinid) ? _prefs.getInt(pinid, 0) : null;
	}

	public void put(final String pinid, final int count) {
		_prefs.edit().putInt(pinid, count).apply();
	}

	protected abstract int countOf(RESP resp);

	protected void send(final Object req, final Class<RESP> cls, final String pinid, final int count) {
		put(pinid, count);
		CachableLoader.send(_app, req, cls, new CachableLoader.OnLoadedListener<RESP>() {
			@Override
			public void onLoaded(final RESP resp, final boolean fromCache) {
				final int newCount = resp != null ? countOf(resp) : count;
				put(pinid, newCount);
				_listeners.visit(new ListenerGroup.VisitorCallback<CounterListener>() {
					@Override
					public void visit(final CounterListener obj) {
						obj.onNewCount(pinid, newCount);
					}
				});
			}
		});
	}
}
