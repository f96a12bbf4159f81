package com.huaban.bizhi.helper;

import com.huaban.bizhi.api.bean.Pin;

public class PinHelper {

	/** A live wallpaper carries a live resource; null is not live. */
	public static boolean isLive(final Pin pin) {
		return pin != null && pin.getLive() != null && pin.getLive().getResouce() != null;
	}
}
