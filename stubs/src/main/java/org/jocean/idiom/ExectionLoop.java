// Stand-in for the org.jocean idiom library: runs tasks in order on one Looper's thread.
package org.jocean.idiom;

import android.os.Handler;
import android.os.Looper;

public class ExectionLoop {
	private final Handler _handler;

	public ExectionLoop(final Looper looper) {
		_handler = new Handler(looper);
	}

	public Detachable submit(final Runnable task) {
		return schedule(task, 0);
	}

	// the returned Detachable removes the task if it has not run yet
	public Detachable schedule(final Runnable task, final long delayMs) {
		final Runnable wrapped = () -> task.run();
		_handler.postDelayed(wrapped, delayMs);
		return () -> _handler.removeCallbacks(wrapped);
	}
}
