// Stand-in for the org.jocean rosa library: how a transaction runs (the agents honour maxRetryCount only).
package org.jocean.rosa.api;

public class TransactionPolicy {
	int _maxRetryCount = 0;
	int _priority = 0;
	boolean _gzipEnabled = false;

	public TransactionPolicy maxRetryCount(final int count) {
		_maxRetryCount = count;
		return this;
	}

	public TransactionPolicy priority(final int priority) {
		_priority = priority;
		return this;
	}

	public TransactionPolicy enableGzip(final boolean enabled) {
		_gzipEnabled = enabled;
		return this;
	}

	// total attempts: the first one plus the retries
	static int attemptsOf(final TransactionPolicy policy) {
		return 1 + (null != policy ? policy._maxRetryCount : 0);
	}
}
