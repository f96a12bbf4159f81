package com.huaban.bizhi.helper;

import android.app.Activity;
import android.content.Intent;

import com.huaban.bizhi.R;
import com.huaban.bizhi.api.bean.Pin;

public class ShareHelper {

	/** Shares the app's share text, with the pin's picture link when there is a pin. */
	public static void share(final Activity activity, final Pin pin) {
		final Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name))
				.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_text) + (pin != null ? " " + pin.getPictureUrl() : ""));
		activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share)));
	}
}
