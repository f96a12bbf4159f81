package com.huaban.bizhi.loader;

import com.alibaba.fastjson.JSON;
import com.huaban.bizhi.RoseApplication;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.jocean.idiom.ExectionLoop;
import org.jocean.rosa.api.BusinessServerAgent;
import org.jocean.rosa.api.BusinessServerAgent.SignalReactor;
import org.jocean.rosa.api.BusinessServerAgent.SignalTransaction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends requests to the API server. Each reply is kept in a file named after the request's JSON,
 * and handed out (fromCache = true) when the same request later fails.
 */
public class CachableLoader<T> {

	private static final Logger LOG = LoggerFactory.getLogger(CachableLoader.class);

	public interface OnLoadedListener<T> {
		/** Called once, on the UI loop; resp is null when the server can't be reached and nothing is cached. */
		void onLoaded(T resp, boolean fromCache);
	}

	protected final RoseApplication _app;

	public CachableLoader(final RoseApplication app) {
		_app = app;
	}

	protected SignalTransaction load(final Object req, final Class<T> cls, final OnLoadedListener<T> listener) {
		return send(_app, req, cls, listener, new File(new File(_app.getCacheDir(), "loader"), md5(JSON.toJSONString(req))));
	}

	/** Sends req uncached: the listener gets the reply, or null on failure, on the UI loop. */
	public static <R> SignalTransaction send(final RoseApplication app, final Object req, final Class<R> cls,
			final OnLoadedListener<R> listener) {
		return send(app, req, cls, listener, null);
	}

	private static <R> SignalTransaction send(final RoseApplication app, final Object req, final Class<R> cls,
			final OnLoadedListener<R> listener, final File cache) {
		final ExectionLoop uiLoop = (ExectionLoop) app.getObj("ui_loop");
		final Trans trans = new Trans(app.getObj(BusinessServerAgent.class));
		// the reactor runs on the agent's worker thread, so the cache file is handled there
		trans.start(req, null, cls, new SignalReactor<Object, R>() {
			@Override
			public void onResponseReceived(final Object ctx, final R resp) {
				if (cache != null && resp != null) {
					try {
						cache.getParentFile().mkdirs();
						Files.write(cache.toPath(), JSON.toJSONString(resp).getBytes(StandardCharsets.UTF_8));
					} catch (Exception e) {
						LOG.warn("can't cache {}: {}", cache, e.toString());
					}
				}
				post(resp, false);
			}

			@Override
			public void onTransactionFailure(final Object ctx, final int failureReason) {
				R cached = null;
				if (cache != null && cache.exists()) {
					try {
						cached = JSON.parseObject(new String(Files.readAllBytes(cache.toPath()), StandardCharsets.UTF_8), cls);
					} catch (Exception e) {
						LOG.warn("bad cache {}: {}", cache, e.toString());
					}
				}
				post(cached, cached != null);
			}

			private void post(final R resp, final boolean fromCache) {
				uiLoop.submit(new Runnable() {
					@Override
					public void run() {
						if (!trans._detached) {
							listener.onLoaded(resp, fromCache);
						}
					}
				});
			}
		}, null);
		return trans;
	}

	/** Remembers detach, so a reply already on its way to the UI loop is dropped too. */
	private static class Trans extends SignalTransaction {
		private volatile boolean _detached = false;

		Trans(final BusinessServerAgent agent) {
			agent.super();
		}

		@Override
		public void detach() {
			_detached = true;
			super.detach();
		}
	}

	private static String md5(final String s) {
		try {
			return new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))).toString(16);
		} catch (Exception e) {
			return Integer.toHexString(s.hashCode());
		}
	}
}
