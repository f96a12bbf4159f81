/*
 * Drives a wallpaper preview screen for subclasses, which supply the layout, the pin list, the
 * current pin, the banner position and how the banner shows or hides. onCreate fetches the UI loop
 * and a bitmap loader from the application. onCreateView wires the preview image, a launcher pager
 * whose taps toggle the banner, the category button and the download, use and share operators, and
 * onViewCreated pushes any pins already present into the banner. Selecting a banner item stores
 * its position in curPinIdx, shows the current pin and enables the operators. The use operator
 * downloads a pin first when needed, then sets it as a static or live wallpaper.
 */
package com.huaban.bizhi.fragment;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.huaban.bizhi.R;
import com.huaban.bizhi.RoseApplication;
import com.huaban.bizhi.adapter.LauncherPageAdapter;
import com.huaban.bizhi.adapter.SeriBannerAdapter;
import com.huaban.bizhi.api.bean.Pin;
import com.huaban.bizhi.download.DownloadListener;
import com.huaban.bizhi.download.DownloadSupport;
import com.huaban.bizhi.helper.FragmentHelper;
import com.huaban.bizhi.helper.InnerLiveHelper;
import com.huaban.bizhi.helper.LiveWpHelper;
import com.huaban.bizhi.helper.PinHelper;
import com.huaban.bizhi.helper.ShareHelper;
import com.huaban.bizhi.util.ToastUtil;
import com.huaban.bizhi.util.launcher.LauncherHolder;
import com.huaban.bizhi.util.launcher.LauncherScreen;
import com.huaban.bizhi.widget.ecogallery.EcoGallery;
import com.huaban.bizhi.widget.ecogallery.EcoGalleryAdapterView;

import java.io.IOException;
import java.util.List;

import org.jocean.android.bitmap.BitmapAgent;
import org.jocean.android.view.SIVHolder;
import org.jocean.android.view.SIVLoader;
import org.jocean.android.view.SmartImageView;
import org.jocean.idiom.ExectionLoop;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A wallpaper preview under a simulated launcher, with a banner of pins to choose from and the
 * download / use / share operators of the chosen pin.
 */
public abstract class SimulateFragment extends AbsFragment
		implements EcoGalleryAdapterView.OnItemSelectedListener, View.OnClickListener {

	private static final Logger LOG = LoggerFactory.getLogger(SimulateFragment.class);

	protected RoseApplication _context;
	protected ExectionLoop _uiLoop;
	protected EcoGallery _seriBanner;
	protected SeriBannerAdapter _bannerAdapter;
	protected View _btnCate;
	/**
	 * Written from the banner position in onItemSelected, before getCurPin is asked for the pin to
	 * show.
	 */
	protected int curPinIdx = 0;

	private SmartImageView _wallpaper;
	/**
	 * One holder for the preview image; showPin switches its url from the thumb to the preview
	 * URL.
	 */
	private final SIVHolder _wallHolder = new SIVHolder();
	private SIVLoader _imageLoader;
	private ViewPager _launcher;
	private ImageView _arrow;
	private View[] _operators;
	/**
	 * Remembers the last requested state, so operators created later in onCreateView start with
	 * it.
	 */
	private boolean _operatorEnable = false;
	/** the banner was built before any pins existed (placeholder pins) */
	private boolean _bannerOnDemo = false;

	protected abstract int setContentView();

	protected abstract void showOrHideBanner(boolean show);

	protected abstract void hideOrShowBanner();

	protected abstract int calBannerPos();

	protected abstract Pin getCurPin();

	protected abstract List<Pin> getCurPins();

	protected void initData() {
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_context = (RoseApplication) getActivity().getApplication();
		_uiLoop = (ExectionLoop) _context.getObj("ui_loop");
		// Needs RoseApplication.initBusinessObjs to have run; otherwise the loop and the bitmap
		// agent come back null.
		_imageLoader = new SIVLoader(_context, _context.getObj(BitmapAgent.class), _uiLoop, null);
		initData();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View root = inflater.inflate(setContentView(), container, false);
		_wallpaper = (SmartImageView) root.findViewById(R.id.preview_image);
		_wallHolder.setImageView(_wallpaper);
		_wallpaper.setOnClickListener(this);
		_launcher = (ViewPager) root.findViewById(R.id.launcher_pager);
		final LauncherScreen screen = LauncherHolder.getSet(getActivity());
		_launcher.setAdapter(new LauncherPageAdapter(getActivity(), screen != null ? screen.getScrollPages() : null));
		// the launcher covers the wallpaper, so its taps toggle the banner too
		final GestureDetector tap = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(final MotionEvent e) {
				hideOrShowBanner();
				return true;
			}
		});
		_launcher.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(final View v, final MotionEvent event) {
				tap.onTouchEvent(event);
				// Returning false leaves the pager to handle swipes; the detector only watches for
				// single taps.
				return false;
			}
		});
		_seriBanner = (EcoGallery) root.findViewById(R.id.series_banner);
		_arrow = (ImageView) root.findViewById(R.id.arrow_drag);
		_btnCate = root.findViewById(R.id.btn_cate);
		_btnCate.setOnClickListener(this);
		_operators = new View[] { root.findViewById(R.id.menu_download), root.findViewById(R.id.menu_use),
				root.findViewById(R.id.menu_share) };
		for (View op : _operators) {
			op.setOnClickListener(this);
		}
		// Applies any state set before the views existed.
		setOperatorEnable(_operatorEnable);
		return root;
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// data may have arrived before the view existed
		refreshBanner();
		// Operators stay disabled until there is a pin to act on.
		setOperatorEnable(getCurPin() != null);
		showOrHideBanner(true);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (_imageLoader != null) {
			// Cancels pending image loads and clears the preview drawable when the fragment goes
			// away.
			_imageLoader.cancelCurrentTasks();
		}
		if (_wallpaper != null) {
			_wallpaper.replaceDrawable(null);
		}
	}

	/** Builds the banner adapter and listens to its selection; call after onCreateView. */
	protected void initBanner() {
		// True when the pins are still null, so a later refreshBanner rebuilds the adapter instead
		// of updating it.
		_bannerOnDemo = getCurPins() == null;
		_bannerAdapter = genBannerAdapter();
		_seriBanner.setAdapter(_bannerAdapter);
		_seriBanner.setOnItemSelectedListener(this);
	}

	protected SeriBannerAdapter genBannerAdapter() {
		return new SeriBannerAdapter(getActivity(), getCurPins());
	}

	/** Puts the current pins into the banner and selects the current pin (no-op before the view). */
	protected void refreshBanner() {
		final List<Pin> pins = getCurPins();
		// Returns early until initBanner has built the adapter and pins exist.
		if (_seriBanner == null || _bannerAdapter == null || pins == null) {
			return;
		}
		// Example: initBanner ran with null pins, so the demo flag is set. Once pins arrive, this
		// call rebuilds the adapter with them and clears the flag, and later calls only swap the
		// data.
		if (_bannerOnDemo) {
			initBanner();
		} else {
			_bannerAdapter.setPinsData(pins);
		}
		// Jumps to the position without animation, then shows the current pin directly.
		_seriBanner.setSelection(calBannerPos(), false);
		showPin(getCurPin());
	}

	protected void delaySelectBanner(final int bannerPos) {
		if (_seriBanner != null) {
			// Posted, so the animated selection runs after the messages already queued on the
			// view's thread.
			_seriBanner.post(new Runnable() {
				@Override
				public void run() {
					_seriBanner.setSelection(bannerPos, true);
				}
			});
		}
	}

	/** Gets the pin index (the banner position less the left edge). */
	@Override
	public void onItemSelected(final EcoGalleryAdapterView<?> parent, final View view, final int position, final long id) {
		curPinIdx = position;
		showPin(getCurPin());
		setOperatorEnable(true);
	}

	@Override
	public void onNothingSelected(final EcoGalleryAdapterView<?> parent) {
	}

	private void showPin(final Pin pin) {
		if (pin == null || _wallpaper == null) {
			return;
		}
		// Pins accepted by InnerLiveHelper.isInner get a generated drawable and no url, so nothing
		// is loaded for them.
		if (InnerLiveHelper.isInner(pin)) {
			_wallHolder._url = null;
			setWallPaperDrawable(InnerLiveHelper.genInnerDrawable(_context, pin));
			return;
		}
		// the thumb (usually in memory already) shows until the preview picture arrives
		_wallHolder._url = pin.getThumbUrl();
		// When there is no thumb, or the thumb is not in memory, the old picture is cleared rather
		// than left under the new pin.
		if (_wallHolder._url == null || !_imageLoader.checkAndTryLoadBitmapFromMemory(_wallHolder)) {
			_wallpaper.replaceDrawable(null);
		}
		// Example: with the thumb cached but not the preview, the thumb shows now and the preview
		// is queued to load. Without a preview URL nothing is fetched, so only a cached thumb can
		// appear.
		if (pin.getPreviewUrl() != null) {
			_wallHolder._url = pin.getPreviewUrl();
			if (!_imageLoader.checkAndTryLoadBitmapFromMemory(_wallHolder)) {
				_imageLoader.addView(_wallpaper);
				_imageLoader.loadBitmaps();
			}
		}
	}

	protected void setWallPaperDrawable(final Drawable drawable) {
		if (_wallpaper != null) {
			_wallpaper.replaceDrawable(drawable);
		}
	}

	protected void changeLauncherAlpha(final float alpha) {
		if (_launcher != null) {
			// Clamped to 0..1: 1.4 gives 1 and -0.2 gives 0.
			_launcher.setAlpha(Math.max(0f, Math.min(1f, alpha)));
		}
	}

	protected void dragAnimUp() {
		startArrow(R.anim.arrow_up);
	}

	protected void dragAnimDown() {
		startArrow(R.anim.arrow_down);
	}

	protected void dragAnimBoth() {
		startArrow(R.anim.arrow_both);
	}

	private void startArrow(final int animRes) {
		if (_arrow != null) {
			// The animation resources must inflate to an AnimationDrawable, or the cast below
			// throws.
			_arrow.setImageResource(animRes);
			((AnimationDrawable) _arrow.getDrawable()).start();
		}
	}

	protected void setOperatorEnable(final boolean enable) {
		// Stored even without views, for onCreateView to apply.
		_operatorEnable = enable;
		if (_operators != null) {
			for (View op : _operators) {
				op.setEnabled(enable);
			}
		}
	}

	protected void jumpToLocal() {
		FragmentHelper.startFragment(getActivity(), LocalFragment.class.getCanonicalName());
	}

	protected void jumpToCategory() {
		FragmentHelper.startFragment(getActivity(), CategoryFragment.class.getCanonicalName());
	}

	@Override
	public void onClick(final View v) {
		final Pin pin = getCurPin();
		switch (v.getId()) {
			case R.id.preview_image:
				hideOrShowBanner();
				break;
			case R.id.btn_cate:
				jumpToCategory();
				break;
			case R.id.menu_download:
				// Download and use need a current pin; share is called either way.
				if (pin != null) {
					_context.getObj(DownloadSupport.class).start(pin);
				}
				break;
			case R.id.menu_use:
				if (pin != null) {
					useWallpaper(pin);
				}
				break;
			case R.id.menu_share:
				ShareHelper.share(getActivity(), pin);
				break;
		}
	}

	/** A pin that is not downloaded yet is fetched first and set once it has arrived. */
	private void useWallpaper(final Pin pin) {
		final DownloadSupport ds = _context.getObj(DownloadSupport.class);
		// Already on disk: the wallpaper is set right away, with no listener.
		if (ds.isDownloaded(pin)) {
			setWallpaper(pin, ds.getFilePath(pin));
			return;
		}
		final DownloadListener listener = new DownloadListener() {
			@Override
			public void onStarted(final Pin p, final float percent) {
			}

			@Override
			public void onProgress(final Pin p, final float percent) {
			}

			@Override
			public void onFinish(final Pin p) {
				// Events for other pins are ignored; the listener removes itself after its own pin
				// finishes.
				if (pin.equals(p)) {
					ds.unregistListener(this);
					// A finish arriving after the screen has left does not touch the wallpaper.
					if (!isLeaving()) {
						setWallpaper(pin, ds.getFilePath(pin));
					}
				}
			}
		};
		// Registered before start, so the listener is already in place for any finish event that
		// start leads to.
		ds.registListener(listener);
		ds.start(pin);
		if (ds.isDownloading(pin)) {
			ToastUtil.show(getString(R.string.set_wallpaper_start));
		} else { // no download dir or no URL: nothing will arrive
			// Calling onFinish directly unregisters the listener and tries the stored path, which
			// ends in the error toast when no picture file decodes.
			listener.onFinish(pin);
		}
	}

	/** A live pin goes to the live wallpaper settings; a static one needs its downloaded picture. */
	private void setWallpaper(final Pin pin, final String path) {
		// A live pin without a path falls through to the decode below, and so to the error toast.
		if (path != null && PinHelper.isLive(pin)) {
			LiveWpHelper.callSetting(getActivity(), path);
			return;
		}
		try {
			// A missing path or an undecodable file yields null, which is handled the same way as
			// a failing setBitmap.
			final Bitmap bitmap = path != null ? BitmapFactory.decodeFile(path) : null;
			if (bitmap == null) {
				throw new IOException("no downloaded picture: " + path);
			}
			WallpaperManager.getInstance(_context).setBitmap(bitmap);
			ToastUtil.show(getString(R.string.use_wallpaper_succeed));
		} catch (IOException e) {
			// Both failures log only the message and show the same error toast.
			LOG.warn("use wallpaper failed: {}", e.getMessage());
			ToastUtil.show(getString(R.string.use_wallpaper_error));
		}
	}
}
