package com.huaban.bizhi.download;

import com.huaban.bizhi.api.bean.Pin;

/** One entry of the download record file (fastjson). */
public class DownloadPersist {
	public Pin pinInfo;
	public DownloadItem status;

	public DownloadPersist() {
	}

	public DownloadPersist(final Pin pin, final DownloadItem item) {
		pinInfo = pin;
		status = item;
	}
}
