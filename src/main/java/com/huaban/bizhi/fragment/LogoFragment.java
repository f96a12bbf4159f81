/*
 * Shows the launcher icon centred on a solid colour. After one second it opens the home screen in
 * a new activity and finishes its own.
 */
package com.huaban.bizhi.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.huaban.bizhi.R;
import com.huaban.bizhi.helper.FragmentHelper;

/** First screen of a normal launch: shows the logo for a moment, then opens the home screen. */
public class LogoFragment extends AbsFragment {

	/**
	 * Milliseconds, as postDelayed expects.
	 */
	private static final long DELAY = 1000;

	private final Handler _handler = new Handler(Looper.getMainLooper());

	private final Runnable _toHome = new Runnable() {
		@Override
		public void run() {
			// Skips the jump if the screen is going away by the time the delay ends.
			if (!isLeaving()) {
				FragmentHelper.startFragment(getActivity(), HomeFragment.class.getCanonicalName());
				getActivity().finish();
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final ImageView logo = new ImageView(getActivity());
		logo.setScaleType(ImageView.ScaleType.CENTER);
		logo.setImageResource(R.drawable.ic_launcher);
		logo.setBackgroundColor(Color.rgb(0xF4, 0x4C, 0x4C));
		return logo;
	}

	@Override
	public void onResume() {
		super.onResume();
		_handler.postDelayed(_toHome, DELAY);
	}

	@Override
	public void onPause() {
		// Leaving before the delay ends cancels the jump; the next resume waits the full delay
		// again.
		_handler.removeCallbacks(_toHome);
		super.onPause();
	}
}
