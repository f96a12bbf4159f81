package com.huaban.bizhi.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.huaban.bizhi.R;
import com.huaban.bizhi.RoseApplication;
import com.huaban.bizhi.activity.OnBackListener;
import com.huaban.bizhi.adapter.PromotionAdapter;
import com.huaban.bizhi.download.DownloadSupport;
import com.huaban.bizhi.helper.FilePathHelper;
import com.huaban.bizhi.helper.FragmentHelper;
import com.huaban.bizhi.helper.LiveWpHelper;
import com.huaban.bizhi.helper.PreferenceHelper;
import com.huaban.bizhi.helper.PromotionHelper;
import com.huaban.bizhi.helper.ShareHelper;
import com.huaban.bizhi.loader.PromotionLoader;
import com.huaban.bizhi.loader.SessionLoader;
import com.huaban.bizhi.loader.UpdateChecker;
import com.huaban.bizhi.util.ToastUtil;
import com.huaban.sdk.api.promotion.PromotionListResponse;
import com.huaban.sdk.api.promotion.bean.Promotion;
import com.umeng.analytics.MobclickAgent;
import com.widget.wp2d.LiveFolder;
import com.widget.wp2d.combine.CombineView;

import java.util.Arrays;

/**
 * Runs the live-wallpaper home screen. It sets the preview folder and adds the combined preview
 * view, wires the action buttons and a one-time guide, and fills a side drawer with at most
 * PROMOTION_LIMIT promotions. After a session is obtained it checks for updates. The promotions
 * array and adapter are fields, so a recreated view reuses them and loads again only when nothing
 * has arrived. A back press inside two seconds of the previous one ends the whole process.
 */
public class ShellFragment extends AbsFragment implements View.OnClickListener, OnBackListener {

	/**
	 * Upper bound on promotions kept from a response.
	 */
	private static final int PROMOTION_LIMIT = 10;
	private ImageView _animBtn;
	private static final int SECOND = 1000;
	private RoseApplication _app;
	private PromotionLoader _promotionLoader;
	private ListView _listView;
	private DrawerLayout _panel;
	private View _drawer;
	private UpdateChecker _updater = null;

	private PromotionAdapter _adapter;

	/**
	 * Null until the first load returns; the adapter is created with this value and later given
	 * the loaded array.
	 */
	private Promotion[] promotions;

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		_app = (RoseApplication) getActivity().getApplication();
		// Both helpers are built from the application object.
		_promotionLoader = new PromotionLoader(_app);
		_updater = new UpdateChecker(_app);
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getSession();
	}

	private void getSession() {
		new SessionLoader(_app).setListener(new SessionLoader.SessionListener() {

			@Override
			public void onSucceed() {
				// The update check runs only after a successful session; a failed session is
				// ignored.
				_updater.check();
			}

			@Override
			public void onFailed() {
			}
		}).getSession();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		_panel = (DrawerLayout) inflater.inflate(R.layout.shell_main, container, false);
		_drawer = _panel.findViewById(R.id.shell_drawer);

		initPreview();

		initPromotion();

		_panel.setDrawerListener(new MyDrawerListener());
		return _panel;
	}

	private void initPreview() {
		final ViewGroup vg = (ViewGroup) _panel.findViewById(R.id.live_show);
		// The preview path is set before the CombineView is created and added.
		LiveFolder.setPreviewPath(_app, FilePathHelper.genShellDir(_app));
		vg.addView(new CombineView(getActivity()));
		findButtons();
		showFirstGuide();
	}

	private void initPromotion() {
		_listView = (ListView) _drawer.findViewById(R.id.promotion_list);
		// Kept across view recreation so already loaded promotions stay in the list.
		if (null == _adapter) {
			_adapter = new PromotionAdapter(getActivity(), promotions);
		}
		_listView.setAdapter(_adapter);

		_listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(final AbsListView view, final int scrollState) {
				_adapter.scrollStateChanged(scrollState);
			}

			@Override
			public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {

			}
		});
		_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				goDownload(position);
			}

		});
	}

	protected void goDownload(final int position) {
		// Ignores clicks while nothing is loaded or past the end of the array.
		if (promotions != null && promotions.length > position) {
			PromotionHelper.download(getActivity(), promotions[position].getPromotionUrl());
		}
	}

	private void showFirstGuide() {
		// The guide stub is inflated only until its enter button has been pressed once.
		if (!PreferenceHelper.isShellGuideShowed()) {
			final ViewStub stub = (ViewStub) _panel.findViewById(R.id.stub_shell_guide);
			stub.inflate().findViewById(R.id.guide_enter).setOnClickListener(this);
		}
	}

	private void findButtons() {
		_panel.findViewById(R.id.live_enter_home).setOnClickListener(this);
		_panel.findViewById(R.id.live_setting).setOnClickListener(this);
		_panel.findViewById(R.id.live_share).setOnClickListener(this);
		_panel.findViewById(R.id.live_list).setOnClickListener(this);
		_panel.findViewById(R.id.live_star).setOnClickListener(this);
		_animBtn = (ImageView) _panel.findViewById(R.id.live_use_img);
		final View useView = _panel.findViewById(R.id.live_use);
		useView.setOnClickListener(this);
		// Handles only the first touch: it swaps the animated image for the static one and removes
		// itself. Returning false lets the click on live_use still open the wallpaper settings.
		useView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				changeAnimState();
				useView.setOnTouchListener(null);
				return false;
			}
		});
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Loads only when no earlier load has filled the array.
		if (promotions == null) {
			loadPromotions();
		}

		startCircleAnim();
	}

	private void startCircleAnim() {
		_animBtn.setImageResource(R.anim.shell_use_anim);
		// Posted so that start runs on a later pass of the UI thread, once the view is attached,
		// and acts on the drawable set just above.
		_animBtn.post(new Runnable() {

			@Override
			public void run() {
				final AnimationDrawable anim = (AnimationDrawable) _animBtn.getDrawable();
				anim.start();
			}
		});
	}

	private void changeAnimState() {
		// Any error while setting the static image is swallowed so the touch still goes through.
		try {
			_animBtn.setImageResource(R.drawable.img_shell_use);
		} catch (final Throwable e) {
		}
	}

	private void loadPromotions() {
		_promotionLoader.load(new PromotionLoader.PromotionListener() {

			@Override
			public void onLoaded(final PromotionListResponse resp, final boolean isFromMem) {
				// Keeps at most PROMOTION_LIMIT items, e.g. 14 loaded gives 10 and 3 loaded gives
				// 3.
				final Promotion[] loaded = resp.getPromotions();
				// keep at most PROMOTION_LIMIT items, without padding with nulls
				promotions = Arrays.copyOf(loaded, Math.min(loaded.length, PROMOTION_LIMIT));
				_adapter.refreshData(promotions);
			}
		});
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
			case R.id.guide_enter:
				v.setVisibility(View.GONE);
				// Stored so that showFirstGuide skips the guide from then on.
				PreferenceHelper.setShellGuideShowed();
				break;
			case R.id.live_list:
				_panel.openDrawer(_drawer);
				break;
			case R.id.live_star:
			case R.id.live_enter_home:
				enterHome();
				break;
			case R.id.live_setting:
				FragmentHelper.startFragment(getActivity(), ShellSettings.class.getCanonicalName());
				break;
			case R.id.live_share:
				ShareHelper.share(getActivity(), null);
				break;
			case R.id.live_use:
				LiveWpHelper.callSetting(getActivity(), FilePathHelper.genShellDir(_app));
				break;
		}
	}

	private void enterHome() {
		final Intent intent = new Intent();
		// Packs the target fragment, its enter and exit animations and a from_shell argument into
		// one intent for FragmentHelper.
		intent.putExtra("_fragment_", HomeFragment.class.getCanonicalName());
		intent.putExtra("_anim_enter_", R.anim.in_from_right);
		intent.putExtra("_anim_exit_", R.anim.out_to_left);
		final Bundle bundle = new Bundle();
		bundle.putBoolean("from_shell", true);
		intent.putExtra("_arguments_", bundle);
		FragmentHelper.startFragmentByIntent(getActivity(), intent);
	}

	@Override
	public void onDestroy() {
		if (_updater != null) {
			_updater.destroy();
			_updater = null;
		}
		super.onDestroy();
	}

	/**
	 * Uptime of the last press that showed the exit toast.
	 */
	private long backPressTime = 0;

	@Override
	public boolean onBack() {
		final long cur = SystemClock.uptimeMillis();
		// A press more than 2000 ms after the recorded one only shows the toast and restarts the
		// window; e.g. presses at 10000 and 11500 exit, presses at 10000 and 12500 show the toast
		// again. Always returns true, so the back press is consumed.
		if (cur - backPressTime > 2 * SECOND) {
			backPressTime = cur;
			ToastUtil.show(getResources().getString(R.string.press_again_to_leave));
		} else {
			onExit();
		}
		return true;
	}

	private void onExit() {
		// Order matters: analytics first, then the activity is closed, downloads are stopped and
		// application objects cleared, before the process is ended.
		MobclickAgent.onKillProcess(getActivity());
		getActivity().finish();
		_app.getObj(DownloadSupport.class).onDestroy();
		_app.clearObjs();
		System.exit(0);
	}

	private class MyDrawerListener extends DrawerLayout.SimpleDrawerListener {

		@Override
		public void onDrawerOpened(final View drawerView) {
			super.onDrawerOpened(drawerView);
			// The adapter is told whether the drawer is open, and this is switched back on close.
			_adapter.setVisiable(true);
		}

		@Override
		public void onDrawerClosed(final View drawerView) {
			super.onDrawerClosed(drawerView);
			_adapter.setVisiable(false);
		}

	}

}
