package com.huaban.bizhi.fragment;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.baidu.mobstat.StatService;
import com.umeng.analytics.MobclickAgent;

/** Base of the app's screens: page statistics and a leaving check. */
public abstract class AbsFragment extends Fragment {

	/** True once the screen goes away; may be called from any thread. */
	public boolean isLeaving() {
		final Activity activity = getActivity();
		return activity == null || activity.isFinishing() || isRemoving() || isDetached();
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(getClass().getSimpleName());
		StatService.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getClass().getSimpleName());
		StatService.onPause(this);
	}
}
