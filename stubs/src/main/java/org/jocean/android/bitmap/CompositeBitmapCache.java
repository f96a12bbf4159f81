// Stand-in for the org.jocean bitmap library: a bounded LRU memory cache that holds one reference per entry.
package org.jocean.android.bitmap;

import java.util.LinkedHashMap;
import java.util.Map;

public class CompositeBitmapCache {
	private static final int MAX_ENTRIES = 32;

	private final LinkedHashMap<String, CompositeBitmap> _map =
			new LinkedHashMap<String, CompositeBitmap>(16, 0.75f, true) {
				private static final long serialVersionUID = 1L;

				@Override
				protected boolean removeEldestEntry(final Map.Entry<String, CompositeBitmap> eldest) {
					if (size() > MAX_ENTRIES) {
						eldest.getValue().release();
						return true;
					}
					return false;
				}
			};

	// the caller owns the returned reference
	public synchronized CompositeBitmap getAndTryRetain(final String key) {
		final CompositeBitmap bitmap = _map.get(key);
		if (null != bitmap) {
			bitmap.retain();
		}
		return bitmap;
	}

	public synchronized void retainAndPut(final String key, final CompositeBitmap bitmap) {
		bitmap.retain();
		remove(key);
		_map.put(key, bitmap);
	}

	synchronized void remove(final String key) {
		final CompositeBitmap old = _map.remove(key);
		if (null != old) {
			old.release();
		}
	}
}
