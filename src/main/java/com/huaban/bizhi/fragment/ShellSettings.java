package com.huaban.bizhi.fragment;

import android.view.View;

import com.huaban.bizhi.R;

/** The shell's settings: the sprite switch, cache, help, about and feedback (no traffic saving). */
public class ShellSettings extends SettingsFragment {

	@Override
	protected void initView() {
		final View settings = View.inflate(getActivity(), R.layout.shell_settings, null);
		initSpriteSwitch(settings);
		for (int id : new int[] { R.id.clear_cache, R.id.about, R.id.help, R.id.feedback }) {
			settings.findViewById(id).setOnClickListener(this);
		}
		showRealView(settings);
	}
}
