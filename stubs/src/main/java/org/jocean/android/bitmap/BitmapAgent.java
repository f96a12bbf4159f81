// Stand-in for the org.jocean bitmap library: loads bitmaps by URL from memory, a disk folder, or HTTP.
package org.jocean.android.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jocean.idiom.Detachable;
import org.jocean.idiom.block.Blob;
import org.jocean.rosa.api.BlobAgent;
import org.jocean.rosa.api.BlobAgent.BlobReactor;
import org.jocean.rosa.api.TransactionPolicy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BitmapAgent {
	private static final Logger LOG = LoggerFactory.getLogger(BitmapAgent.class);

	// failure reason when the received bytes are not an image or can't be saved
	public static final int FAILURE_DECODE = -2;

	// Called on the agent's worker thread. A bitmap argument is only lent for the call.
	public interface BitmapReactor<CTX> {
		void onStartLoadFromDisk(CTX ctx) throws Exception;
		void onStartDownload(CTX ctx) throws Exception;
		void onTransportActived(CTX ctx) throws Exception;
		void onTransportInactived(CTX ctx) throws Exception;
		void onContentTypeReceived(CTX ctx, String contentType) throws Exception;
		void onProgress(CTX ctx, long currentByteSize, long totalByteSize) throws Exception;
		void onBitmapReceived(CTX ctx, CompositeBitmap bitmap) throws Exception;
		void onBitmapCached(CTX ctx, CompositeBitmap bitmap, boolean inMemoryCache) throws Exception;
		void onTransactionFailure(CTX ctx, int failureReason) throws Exception;
	}

	public interface BitmapInCacheReactor<CTX> {
		// bitmap is null when neither memory nor disk has it
		void onLoadFromCacheResult(CTX ctx, CompositeBitmap bitmap, boolean isFromMemory) throws Exception;
	}

	public static class Utils {
		public static String getPersistFilenameOf(final CompositeBitmap bitmap) {
			return bitmap._file;
		}
	}

	private final String _diskDir;
	private final CompositeBitmapCache _memory = new CompositeBitmapCache();
	private final BlobAgent _blobAgent = new BlobAgent();
	private final ExecutorService _worker = Executors.newSingleThreadExecutor(r -> {
		final Thread t = new Thread(r, "bitmap-agent");
		t.setDaemon(true);
		return t;
	});

	public BitmapAgent(final Context context, final String diskDir) {
		_diskDir = diskDir;
	}

	public BitmapTransaction createBitmapTransaction() {
		return new BitmapTransaction();
	}

	// the caller owns the returned reference
	public CompositeBitmap tryRetainFromMemorySync(final URI uri) {
		return null != uri ? _memory.getAndTryRetain(uri.toString()) : null;
	}

	public void removeBitmap(final URI uri, final boolean alsoDisk) {
		if (null != uri) {
			_memory.remove(uri.toString());
			if (alsoDisk) {
				fileOf(uri).delete();
			}
		}
	}

	// the disk file of a URL: md5 of the URL plus the extension of its path (.png when none)
	private File fileOf(final URI uri) {
		final String path = String.valueOf(uri.getPath());
		final int dot = path.lastIndexOf('.');
		final String ext = (dot > path.lastIndexOf('/')) ? path.substring(dot) : ".png";
		try {
			final byte[] md5 = MessageDigest.getInstance("MD5").digest(uri.toString().getBytes(StandardCharsets.UTF_8));
			return new File(_diskDir, String.format("%032x", new BigInteger(1, md5)) + ext);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// decodes the file into memory; returns a reference the caller owns, or null
	private CompositeBitmap loadFromDisk(final URI uri, final File file) {
		final Bitmap bmp = file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
		if (null == bmp) {
			return null;
		}
		final CompositeBitmap bitmap = new CompositeBitmap(bmp);
		bitmap._file = file.getPath();
		_memory.retainAndPut(uri.toString(), bitmap);
		return bitmap;
	}

	// writes the downloaded bytes to the URL's file and decodes it; a reference the caller owns, or null
	private synchronized CompositeBitmap save(final URI uri, final File file, final Blob blob) {
		try {
			file.getParentFile().mkdirs();
			try (InputStream is = blob.genInputStream(); OutputStream os = new FileOutputStream(file)) {
				is.transferTo(os);
			}
			final CompositeBitmap bitmap = loadFromDisk(uri, file);
			if (null != bitmap) {
				return bitmap;
			}
		} catch (Exception e) {
			LOG.warn("can't save {}: {}", uri, e.toString());
		}
		file.delete();
		return null;
	}

	private interface Callback {
		void call() throws Exception;
	}

	public class BitmapTransaction implements Detachable {
		private volatile boolean _detached = false;
		private volatile Detachable _download;

		// no callback after this
		@Override
		public void detach() throws Exception {
			_detached = true;
			if (null != _download) {
				_download.detach();
			}
		}

		// memory, then disk, then HTTP GET (saved to disk); loadingParams is unused
		public <CTX> void loadAnyway(final URI uri, final CTX ctx, final BitmapReactor<CTX> reactor,
				final Object loadingParams, final TransactionPolicy policy) {
			_worker.submit(() -> {
				final CompositeBitmap inMemory = tryRetainFromMemorySync(uri);
				if (null != inMemory) {
					callAndRelease(() -> reactor.onBitmapCached(ctx, inMemory, true), inMemory);
					return;
				}
				final File file = fileOf(uri);
				if (file.exists()) {
					callback(() -> reactor.onStartLoadFromDisk(ctx));
					final CompositeBitmap onDisk = loadFromDisk(uri, file);
					if (null != onDisk) {
						callAndRelease(() -> reactor.onBitmapCached(ctx, onDisk, false), onDisk);
						return;
					}
				}
				callback(() -> reactor.onStartDownload(ctx));
				if (!_detached) {
					download(uri, file, ctx, reactor, policy);
				}
			});
		}

		// memory or disk only, one onLoadFromCacheResult; loadingParams is unused
		public <CTX> void loadFromCacheOnly(final URI uri, final CTX ctx, final BitmapInCacheReactor<CTX> reactor,
				final Object loadingParams) {
			_worker.submit(() -> {
				final CompositeBitmap inMemory = tryRetainFromMemorySync(uri);
				final CompositeBitmap bitmap = null != inMemory ? inMemory : loadFromDisk(uri, fileOf(uri));
				callAndRelease(() -> reactor.onLoadFromCacheResult(ctx, bitmap, null != inMemory), bitmap);
			});
		}

		private <CTX> void download(final URI uri, final File file, final CTX ctx,
				final BitmapReactor<CTX> reactor, final TransactionPolicy policy) {
			final BlobAgent.BlobTransaction trans = _blobAgent.createBlobTransaction();
			_download = trans;
			trans.start(uri, ctx, new BlobReactor<CTX>() {
				@Override
				public void onTransportActived(final CTX c) {
					callback(() -> reactor.onTransportActived(c));
				}

				@Override
				public void onTransportInactived(final CTX c) {
					callback(() -> reactor.onTransportInactived(c));
				}

				@Override
				public void onContentTypeReceived(final CTX c, final String contentType) {
					callback(() -> reactor.onContentTypeReceived(c, contentType));
				}

				@Override
				public void onProgress(final CTX c, final long current, final long total) {
					callback(() -> reactor.onProgress(c, current, total));
				}

				@Override
				public void onBlobReceived(final CTX c, final Blob blob) {
					final CompositeBitmap bitmap = save(uri, file, blob);
					if (null == bitmap) {
						callback(() -> reactor.onTransactionFailure(c, FAILURE_DECODE));
					} else {
						callAndRelease(() -> reactor.onBitmapReceived(c, bitmap), bitmap);
					}
				}

				@Override
				public void onTransactionFailure(final CTX c, final int failureReason) {
					callback(() -> reactor.onTransactionFailure(c, failureReason));
				}
			}, policy);
		}

		private void callAndRelease(final Callback cb, final CompositeBitmap bitmap) {
			try {
				callback(cb);
			} finally {
				if (null != bitmap) {
					bitmap.release();
				}
			}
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
