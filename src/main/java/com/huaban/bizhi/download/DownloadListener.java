package com.huaban.bizhi.download;

import com.huaban.bizhi.api.bean.Pin;

/** Download events from DownloadSupport, delivered on the UI loop. */
public interface DownloadListener {
	void onStarted(Pin pin, float percent);

	void onProgress(Pin pin, float percent);

	void onFinish(Pin pin);
}
