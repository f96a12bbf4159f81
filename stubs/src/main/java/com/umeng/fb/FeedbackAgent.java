// Stand-in (not rebuilt) for the Umeng feedback SDK: sends nothing, only logs.
package com.umeng.fb;

import android.content.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FeedbackAgent {
	private static final Logger LOG = LoggerFactory.getLogger(FeedbackAgent.class);

	public FeedbackAgent(final Context context) {
	}

	public void sync() {
		LOG.info("feedback sync (stand-in, nothing sent)");
	}

	public void startFeedbackActivity() {
		LOG.info("feedback screen requested (stand-in, nothing shown)");
	}
}
