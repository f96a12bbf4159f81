/*
 * Queues promoted-app downloads with the system DownloadManager and records each returned download
 * id in a static set.
 */
package com.huaban.bizhi.helper;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;

import java.util.HashSet;
import java.util.Set;

/** Downloads promoted apps through DownloadManager and keeps the ids of those downloads. */
public class PromotionHelper {

	private static final Set<Long> _ids = new HashSet<Long>();

	public static void download(final Activity activity, final String url) {
		final DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
		// enqueue returns the id the system assigns to the download; the set ignores an id it
		// already holds.
		add(dm.enqueue(new DownloadManager.Request(Uri.parse(url))));
	}

	public static void add(final long downloadId) {
		_ids.add(downloadId);
	}
}
