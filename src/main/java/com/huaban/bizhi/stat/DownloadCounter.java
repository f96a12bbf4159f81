/*
 * Counts downloads per pin on top of PinCounter, which stores each count at once, sends the
 * request and then replaces the count with the one the server returns.
 */
package com.huaban.bizhi.stat;

import com.huaban.bizhi.RoseApplication;
import com.huaban.bizhi.api.bean.DownCountRequest;
import com.huaban.bizhi.api.bean.DownCountResponse;
import com.huaban.bizhi.api.bean.Pin;

/** Download counts of the pins downloaded here. */
public class DownloadCounter extends PinCounter<DownCountResponse> {

	public DownloadCounter(final RoseApplication app) {
		super(app, "down_counter");
	}

	public void add(final Pin pin) {
		final Integer count = get(pin.getPinid());
		// Starts from the stored count, else the pin's own count, and adds one. A pin first seen
		// with 41 downloads is stored and sent as 42.
		send(new DownCountRequest().setPinid(pin.getPinid()), DownCountResponse.class, pin.getPinid(),
				(count != null ? count : pin.getDownCount()) + 1);
	}

	@Override
	protected int countOf(final DownCountResponse resp) {
		return resp.getDownCount();
	}
}
