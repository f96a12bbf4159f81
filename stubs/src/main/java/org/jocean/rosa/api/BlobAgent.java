// Stand-in for the org.jocean rosa library: HTTP GET of a whole resource with progress, on a worker thread.
package org.jocean.rosa.api;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.jocean.idiom.Detachable;
import org.jocean.idiom.block.Blob;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BlobAgent {
	private static final Logger LOG = LoggerFactory.getLogger(BlobAgent.class);

	// Called on the worker thread, in this order: actived, content type, progress..., received
	// (or nothing on a broken transfer), inactived; a failure after the last attempt.
	public interface BlobReactor<CTX> {
		void onTransportActived(CTX ctx) throws Exception;
		void onTransportInactived(CTX ctx) throws Exception;
		void onContentTypeReceived(CTX ctx, String contentType) throws Exception;
		void onProgress(CTX ctx, long currentByteSize, long totalByteSize) throws Exception;
		void onBlobReceived(CTX ctx, Blob blob) throws Exception;
		void onTransactionFailure(CTX ctx, int failureReason) throws Exception;
	}

	// failure reason when no HTTP status was received
	public static final int FAILURE_NETWORK = -1;

	private final ExecutorService _worker = Executors.newCachedThreadPool(r -> {
		final Thread t = new Thread(r, "blob-agent");
		t.setDaemon(true);
		return t;
	});

	public BlobTransaction createBlobTransaction() {
		return new BlobTransaction();
	}

	interface Callback {
		void call() throws Exception;
	}

	public class BlobTransaction implements Detachable {
		private volatile boolean _detached = false;
		private volatile Future<?> _future;

		public <CTX> void start(final URI uri, final CTX ctx, final BlobReactor<CTX> reactor,
				final TransactionPolicy policy) {
			_future = _worker.submit(() -> run(uri, ctx, reactor, TransactionPolicy.attemptsOf(policy)));
		}

		// no callback after this
		@Override
		public void detach() {
			_detached = true;
			if (null != _future) {
				_future.cancel(true);
			}
		}

		private <CTX> void run(final URI uri, final CTX ctx, final BlobReactor<CTX> reactor, final int attempts) {
			int reason = FAILURE_NETWORK;
			for (int i = 0; i < attempts && !_detached; i++) {
				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection) uri.toURL().openConnection();
					reason = conn.getResponseCode();
					if (reason != HttpURLConnection.HTTP_OK) {
						continue;
					}
					final String contentType = conn.getContentType();
					final long total = conn.getContentLengthLong();
					callback(() -> reactor.onTransportActived(ctx));
					try {
						callback(() -> reactor.onContentTypeReceived(ctx, contentType));
						final byte[] bytes = read(conn.getInputStream(), total, ctx, reactor);
						callback(() -> reactor.onBlobReceived(ctx, () -> new ByteArrayInputStream(bytes)));
						return;
					} finally {
						callback(() -> reactor.onTransportInactived(ctx));
					}
				} catch (Exception e) {
					LOG.warn("GET {} failed: {}", uri, e.toString());
					reason = FAILURE_NETWORK;
				} finally {
					if (null != conn) {
						conn.disconnect();
					}
				}
			}
			final int failure = reason;
			callback(() -> reactor.onTransactionFailure(ctx, failure));
		}

		private <CTX> byte[] read(final InputStream is, final long total, final CTX ctx,
				final BlobReactor<CTX> reactor) throws Exception {
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final byte[] buf = new byte[8192];
			try {
				for (int n; (n = is.read(buf)) != -1; ) {
					if (_detached) {
						throw new InterruptedException("detached");
					}
					out.write(buf, 0, n);
					final long current = out.size();
					callback(() -> reactor.onProgress(ctx, current, total));
				}
			} finally {
				is.close();
			}
			return out.toByteArray();
		}

		// runs a reactor call unless detached; its exceptions are logged only
		private void callback(final Callback cb) {
			if (_detached) {
				return;
			}
			try {
				cb.call();
			} catch (Exception e) {
				LOG.warn("reactor failed: {}", e.toString());
			}
		}
	}
}
