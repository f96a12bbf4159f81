// Stand-in for the org.jocean idiom library: hooks around an argument list that crosses threads.
package org.jocean.idiom;

import org.jocean.android.bitmap.CompositeBitmap;

public interface ArgsHandler {
	// called on the caller's thread before the hop
	void beforeInvoke(Object[] args);

	// called on the loop after the call
	void afterInvoke(Object[] args);

	class Consts {
		// keeps every CompositeBitmap argument alive across the hop
		public static final ArgsHandler _REFCOUNTED_ARGS_GUARD = new ArgsHandler() {
			@Override
			public void beforeInvoke(final Object[] args) {
				if (args != null) for (Object arg : args) {
					if (arg instanceof CompositeBitmap) ((CompositeBitmap) arg).retain();
				}
			}

			@Override
			public void afterInvoke(final Object[] args) {
				if (args != null) for (Object arg : args) {
					if (arg instanceof CompositeBitmap) ((CompositeBitmap) arg).release();
				}
			}
		};
	}
}
