/*
 * Sends the expand_series analytics event, with the caller's value, through MobclickAgent.
 */
package com.huaban.bizhi.stat;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

/** Analytics events. */
public class ActionRecord {

	public static void expandSeries(final Context ctx, final String value) {
		MobclickAgent.onEvent(ctx, "expand_series", value);
	}
}
