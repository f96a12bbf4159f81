package com.huaban.bizhi.stat;

/** Told on the UI loop when a pin's count changes. */
public interface CounterListener {
	void onNewCount(String pinid, int count);
}
