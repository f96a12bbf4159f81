package com.huaban.bizhi.stat;

import com.huaban.bizhi.RoseApplication;
import com.huaban.bizhi.api.bean.LikeRequest;
import com.huaban.bizhi.api.bean.LikeResponse;

/** Like counts of the pins liked here; a pin with an entry counts as liked. */
public class LikeCounter extends PinCounter<LikeResponse> {

	public LikeCounter(final RoseApplication app) {
		super(app, "like_counter");
	}

	public void like(final String pinid, final int count) {
		send(new LikeRequest().setPinid(pinid), LikeResponse.class, pinid, count);
	}

	@Override
	protected int countOf(final LikeResponse resp) {
		return resp.getLikeCount();
	}
}
