// Stand-in for the org.jocean rosa library: request/response calls to the API server.
// Wire: POST of the request bean as fastjson JSON to baseUrl + request class simple name
// (Content-Type application/json); a 200 reply's body is the JSON of the response class.
package org.jocean.rosa.api;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.jocean.idiom.Detachable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.alibaba.fastjson.JSON;

public class BusinessServerAgent {
	private static final Logger LOG = LoggerFactory.getLogger(BusinessServerAgent.class);

	// called on the agent's worker thread
	public interface SignalReactor<CTX, RESP> {
		void onResponseReceived(CTX ctx, RESP response) throws Exception;
		void onTransactionFailure(CTX ctx, int failureReason) throws Exception;
	}

	private final String _baseUrl;
	private final ExecutorService _worker = Executors.newCachedThreadPool(r -> {
		final Thread t = new Thread(r, "signal-agent");
		t.setDaemon(true);
		return t;
	});

	public BusinessServerAgent(final String baseUrl) {
		_baseUrl = baseUrl;
	}

	public SignalTransaction createSignalTransaction() {
		return new SignalTransaction();
	}

	public class SignalTransaction implements Detachable {
		private volatile boolean _detached = false;
		private volatile Future<?> _future;

		// reactor and policy may be null
		public <CTX, RESP> void start(final Object request, final CTX ctx, final Class<RESP> respType,
				final SignalReactor<CTX, RESP> reactor, final TransactionPolicy policy) {
			_future = _worker.submit(() -> run(request, ctx, respType, reactor,
					TransactionPolicy.attemptsOf(policy)));
		}

		// no callback after this
		@Override
		public void detach() {
			_detached = true;
			if (null != _future) {
				_future.cancel(true);
			}
		}

		private <CTX, RESP> void run(final Object request, final CTX ctx, final Class<RESP> respType,
				final SignalReactor<CTX, RESP> reactor, final int attempts) {
			RESP resp = null;
			int reason = BlobAgent.FAILURE_NETWORK;
			for (int i = 0; null == resp && i < attempts && !_detached; i++) {
				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection) new URL(_baseUrl + request.getClass().getSimpleName()).openConnection();
					conn.setRequestMethod("POST");
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type", "application/json");
					try (OutputStream os = conn.getOutputStream()) {
						os.write(JSON.toJSONString(request).getBytes(StandardCharsets.UTF_8));
					}
					reason = conn.getResponseCode();
					if (reason == HttpURLConnection.HTTP_OK) {
						try (InputStream is = conn.getInputStream()) {
							resp = JSON.parseObject(new String(is.readAllBytes(), StandardCharsets.UTF_8), respType);
						}
					}
				} catch (Exception e) {
					LOG.warn("{} failed: {}", request.getClass().getSimpleName(), e.toString());
					reason = BlobAgent.FAILURE_NETWORK;
				} finally {
					if (null != conn) {
						conn.disconnect();
					}
				}
			}
			if (_detached || null == reactor) {
				return;
			}
			try {
				if (null != resp) {
					reactor.onResponseReceived(ctx, resp);
				} else {
					reactor.onTransactionFailure(ctx, reason);
				}
			} catch (Exception e) {
				LOG.warn("reactor failed: {}", e.toString());
			}
		}
	}
}
