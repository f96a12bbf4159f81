/*
 * Builds the settings screen inside the title bar layout from TitleFragment. It has two on/off
 * switches, for the sprite and for traffic saving, whose stored preference is the state and whose
 * image only mirrors it. It also has entries that clear cached files on a background thread, open
 * the feedback screen, or start the help and about fragments by class name. One click listener on
 * the fragment dispatches every entry by view id.
 */
package com.huaban.bizhi.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;

import com.huaban.bizhi.R;
import com.huaban.bizhi.helper.FilePathHelper;
import com.huaban.bizhi.helper.FragmentHelper;
import com.huaban.bizhi.helper.PreferenceHelper;
import com.huaban.bizhi.helper.SpriteHelper;
import com.huaban.bizhi.util.FileUtil;
import com.huaban.bizhi.util.ToastUtil;
import com.umeng.fb.FeedbackAgent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SettingsFragment extends TitleFragment implements View.OnClickListener {

	private static final Logger LOG = LoggerFactory.getLogger(SettingsFragment.class);

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before TitleFragment.onViewCreated, which shows this string when no title argument
		// was passed.
		_titleId = R.string.settings;
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initView();
	}

	/**
	 * Runs after the title layout exists, so showRealView can add the inflated settings below the
	 * title bar.
	 */
	protected void initView() {
		final View settings = View.inflate(getActivity(), R.layout.settings, null);

		initSpriteSwitch(settings);
		initSaveTrafficChecker(settings);

		settings.findViewById(R.id.clear_cache).setOnClickListener(this);
		settings.findViewById(R.id.about).setOnClickListener(this);
		settings.findViewById(R.id.help).setOnClickListener(this);
		settings.findViewById(R.id.feedback).setOnClickListener(this);

		// Added only after all listeners and switch images are set.
		showRealView(settings);
	}

	protected void initSpriteSwitch(final View settings) {
		final ImageView spriteSwitch = (ImageView) settings.findViewById(R.id.sprite_switch);
		spriteSwitch.setOnClickListener(this);
		setSwitch(spriteSwitch, SpriteHelper.getCanShow(getActivity()));
	}

	private void initSaveTrafficChecker(final View settings) {
		final ImageView saveTrafficSwitch = (ImageView) settings.findViewById(R.id.save_traffic);
		saveTrafficSwitch.setOnClickListener(this);
		setSwitch(saveTrafficSwitch, PreferenceHelper.isSaveTraffic());
	}

	/**
	 * Changes only the image; callers store the new value themselves.
	 */
	private void setSwitch(final ImageView iv, final boolean isOn) {
		iv.setImageResource(isOn ? R.drawable.switch_on : R.drawable.switch_off);
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
			case R.id.sprite_switch:
				changeSpriteSwitch((ImageView) v);
				break;
			case R.id.save_traffic:
				changeTrafficSwitch((ImageView) v);
				break;
			case R.id.clear_cache:
				clearCache();
				break;

			case R.id.feedback:
				startFeedback();
				break;
			case R.id.help:
				startFragment(HelpFragment.class);
				break;
			case R.id.about:
				startFragment(AboutFragment.class);
				break;
		}
	}

	private void changeSpriteSwitch(final ImageView iv) {
		// Inverts the stored value rather than the image, so the switch cannot drift from the
		// preference.
		final boolean b = !SpriteHelper.getCanShow(getActivity());
		SpriteHelper.setCanShow(getActivity(), b);
		setSwitch(iv, b);
	}

	private void changeTrafficSwitch(final ImageView iv) {
		final boolean b = !PreferenceHelper.isSaveTraffic();
		PreferenceHelper.setSaveTraffic(b);
		setSwitch(iv, b);
	}

	private void startFeedback() {
		FeedbackAgent agent = new FeedbackAgent(getActivity());
		// Syncs with the feedback service before opening its screen.
		agent.sync();
		agent.startFeedbackActivity();
	}

	private void startFragment(final Class<? extends Fragment> clazz) {
		// The fragment is started through its canonical class name.
		FragmentHelper.startFragment(getActivity(), clazz.getCanonicalName());
	}

	private void clearCache() {
		ToastUtil.show(getActivity().getString(R.string.cache_clearing));
		// Deleting directories can be slow, so it runs on a separate thread, with the application
		// context, which stays when the screen is left. The finishing toast is therefore requested
		// as an asynchronous one.
		final Context context = getActivity().getApplicationContext();
		new Thread(new Runnable() {

			@Override
			public void run() {
				FileUtil.deleteFile(FilePathHelper.genCacheDir(context));
				FileUtil.deleteFile(FilePathHelper.genLivePreviewDir(context));
				FileUtil.deleteFile(FilePathHelper.genRepoTempDir(context));
				showAnsycToast(R.string.cache_cleared);
			}
		}).start();
	}

	private void showAnsycToast(final int resId) {
		// No toast is shown once the fragment is leaving. The activity is read once, before the
		// check, as the screen may be left meanwhile on the UI thread.
		final Activity activity = getActivity();
		if (!isLeaving()) {
			ToastUtil.show(new ToastUtil.ToastParams(activity.getString(resId)).setAnsyc(true));
		}
	}

}
