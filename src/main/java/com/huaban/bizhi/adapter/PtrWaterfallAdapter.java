/*
 * Backs a waterfall list of pins: each cell is built from the pin cell layout and filled with a
 * thumbnail sized to half the screen width, a live flag, like and download counts and an optional
 * description. Clicks are routed by view id: the like count animates and records a like, the
 * download count animates and starts a download, and any other cell click hands the whole pin list
 * to ListSyncHelper and opens the preview at the tapped position. Like and download counter
 * listeners are registered in the constructor and cancelled in destroy. When a counter reports a
 * count, the listener finds the visible cell for that pin by scanning the host list's children and
 * rewrites its text.
 */
package com.huaban.bizhi.adapter;

import android.app.Activity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huaban.bizhi.R;
import com.huaban.bizhi.api.bean.Pin;
import com.huaban.bizhi.download.DownloadSupport;
import com.huaban.bizhi.helper.FragmentHelper;
import com.huaban.bizhi.helper.ListSyncHelper;
import com.huaban.bizhi.helper.PinHelper;
import com.huaban.bizhi.stat.CounterListener;
import com.huaban.bizhi.stat.DownloadCounter;
import com.huaban.bizhi.stat.LikeCounter;
import com.huaban.bizhi.util.ScreenUtil;
import com.huaban.bizhi.util.StringUtil;
import com.huaban.bizhi.widget.pla.PLA_ListView;

import java.util.ArrayList;
import java.util.Arrays;

import org.jocean.android.view.SIVHolder;
import org.jocean.android.view.SmartImageView;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class PtrWaterfallAdapter extends ImageAdapter<PtrWaterfallAdapter.Holder> implements View.OnClickListener {

	final private static Logger LOG = LoggerFactory
			.getLogger(PtrWaterfallAdapter.class);

	/**
	 * Passed with _listId to FragmentHelper.showPreview so the preview knows which list it was
	 * opened from.
	 */
	final protected String _listTag;

	/**
	 * Data positions index this list directly, so insertPins shifts every existing position by the
	 * number of pins inserted.
	 */
	protected final ArrayList<Pin> _pins;

	private final String _listId;

	protected PLA_ListView _listView;

	private final LikeCounter _likeCounter;

	private final DownloadSupport _downloadSupport;

	private final DownloadCounter _downCounter;

	/**
	 * Only cells on screen are updated here; a cell scrolled back into view picks up the counter
	 * value through setLikeText in fillContent.
	 */
	private final CounterListener _likeListener = new CounterListener() {

		@Override
		public void onNewCount(String pinid, int count) {
			if (LOG.isDebugEnabled())
				LOG.debug("_likeCount,pinid:{},count:{}", pinid, count);
			Holder holder = getHolderOf(pinid);
			if (holder != null) {
				holder._likeCount.setText(String.valueOf(count));
			}
		}

	};

	private final CounterListener _downCountListener = new CounterListener() {

		@Override
		public void onNewCount(String pinid, int count) {
			if (LOG.isDebugEnabled())
				LOG.debug("_downCount ,pinid:{},count:{}", pinid, count);
			Holder holder = getHolderOf(pinid);
			if (holder != null) {
				holder._downCount.setText(String.valueOf(count));
			}
		}

	};

	/**
	 * The services come from _context, which the superclass sets up, so these lookups must follow
	 * super(ctx). The listeners resolve cells through _listView, so setHostView is expected before
	 * the counters report a count.
	 */
	public PtrWaterfallAdapter(Activity ctx, String listTag, String listId) {
		super(ctx);
		_downloadSupport = _context.getObj(DownloadSupport.class);
		_likeCounter = _context.getObj(LikeCounter.class);
		_downCounter = _context.getObj(DownloadCounter.class);

		resumeCountListeners();

		_listTag = listTag;
		_listId = listId;
		_pins = new ArrayList<>();
	}

	public PtrWaterfallAdapter setHostView(PLA_ListView listView) {
		_listView = listView;
		return this;
	}

	/**
	 * Prepends in the given order: the list [c] with inserted [a, b] becomes [a, b, c].
	 */
	public void insertPins(Pin[] pins) {
		_pins.addAll(0, Arrays.asList(pins));
	}

	/**
	 * For fresh, non-cache pages, each pin that already has an entry in the like counter gets that
	 * entry overwritten with the pin's own like count.
	 */
	public void appendPins(Pin[] pins, boolean fromCache) {
		for (Pin pin : pins) {
			_pins.add(pin);
		}
		if (!fromCache) {
			for (Pin pin : pins) {
				if (isLiked(pin)) {
					updateLike(pin);
				}
			}
		}
	}

	@Override
	public int getCount() {
		return (_pins == null) ? 0 : _pins.size();
	}

	/**
	 * The holder is set as the tag of the root view and of both count views, so onClick recovers
	 * the same holder from whichever of the three was tapped.
	 */
	@Override
	protected View inflateView() {
		View convertView = View.inflate(_activity, R.layout.cell_pin, null);
		Holder holder = new Holder();
		holder._imageLayout = convertView.findViewById(R.id.base_image);
		holder._live = convertView.findViewById(R.id.live_flag);
		holder.setImageView((SmartImageView) convertView.findViewById(R.id.pic_image));
		holder._desc = (TextView) convertView.findViewById(R.id.pin_desc);
		holder._likeCount = (TextView) convertView.findViewById(R.id.like_count);
		holder._downCount = (TextView) convertView.findViewById(R.id.down_count);
		convertView.setTag(holder);

		holder._likeCount.setTag(holder);
		holder._downCount.setTag(holder);

		convertView.setOnClickListener(this);
		holder._likeCount.setOnClickListener(this);
		holder._downCount.setOnClickListener(this);

		return convertView;
	}

	/**
	 * Width is always half the screen, and height keeps the thumbnail's aspect ratio. Example: a
	 * 720 px wide screen gives width 360, so a 200x300 thumbnail gets height 300*360/200 = 540. If
	 * either thumbnail dimension is zero or negative, the height falls back to a quarter of the
	 * screen height.
	 */
	private void resetImageSize(View v, int imgWidth, int imgHeight) {
		float defaultWidth = (float) ScreenUtil.getScreenWidth(_context) / 2;
		float defaultHeight = (float) ScreenUtil.getScreenHeight(_context) / 4;
		int width = (int) defaultWidth;
		int height = 0;
		if (imgWidth <= 0 || imgHeight <= 0) {
			height = (int) defaultHeight;
		} else {
			width = (int) defaultWidth;
			height = (int) ((imgHeight * defaultWidth) / imgWidth);
		}
		v.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
	}

	/**
	 * Storing the pin and position in the reused holder lets onClick and getHolderOf map a view
	 * back to its data.
	 */
	@Override
	protected void fillContent(int position, Holder holder) {
		Pin pin = _pins.get(position);
		holder._live.setVisibility(PinHelper.isLive(pin) ? View.VISIBLE : View.GONE);
		resetImageSize(holder._imageLayout, pin.getThumbWidth(), pin.getThumbHeight());
		holder._pin = pin;
		holder._pos = position;
		holder._url = pin.getThumbUrl();
		fillImage(holder, position);
		setLikeView(holder._likeCount, pin);
		setDownloadText(holder._downCount, pin);
		if (!StringUtil.isEmpty(pin.getDescription())) {
			holder._desc.setText(pin.getDescription());
			holder._desc.setVisibility(View.VISIBLE);
		} else {
			holder._desc.setVisibility(View.GONE);
		}
	}

	/**
	 * List view positions count header views first: with one header, view position 3 is data
	 * position 2.
	 */
	private int getPosByViewIndex(int viewPosition) {
		return viewPosition - _listView.getHeaderViewsCount();
	}

	/**
	 * Yields null for positions that fall on headers or beyond the data, so such views never match
	 * a pin id.
	 */
	private String getPinid(int pos) {
		return (pos >= 0 && pos < getCount()) ? _pins.get(pos).getPinid() : null;
	}

	@Override
	public void onClick(View v) {
		Holder holder = (Holder) v.getTag();
		Pin pin = holder._pin;
		if (R.id.like_count == v.getId()) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("tag like");
			}
			onLikeClicked((TextView) v, pin);
		} else if (R.id.down_count == v.getId()) {
			onDownloadClicked((TextView) v, pin);
			goDownload(pin);
		} else {
			if (LOG.isDebugEnabled()) {
				LOG.debug("show detail,pos:{}", holder._pos);
			}
			ListSyncHelper.setList(_pins);
			FragmentHelper.showPreview(_activity, _listTag, _listId,
					holder._pos);
		}
	}

	private void goDownload(Pin pin) {
		_downloadSupport.start(pin);
	}

	/**
	 * Walks the visible children from last to first, converting each child's absolute position to
	 * a data position. It returns null when the pin is not on screen or the matching child carries
	 * no holder tag.
	 */
	private Holder getHolderOf(String pinid) {
		int firstPos = _listView.getFirstPosition();
		int viewCount = _listView.getChildCount();
		int viewIndex;
		int pos;
		String idPos;
		for (viewIndex = viewCount - 1; viewIndex >= 0; viewIndex--) {
			pos = getPosByViewIndex(firstPos + viewIndex);
			idPos = getPinid(pos);
			Holder holder = (Holder) _listView.getChildAt(viewIndex).getTag();
			if (pinid.equals(idPos) && holder != null) {
				return holder;
			}
		}
		return null;
	}

	/**
	 * Unregistering stops the shared counters from writing into this adapter's views after it is
	 * torn down.
	 */
	@Override
	public void destroy() {
		super.destroy();
		cancelCountListeners();
	}

	private void resumeCountListeners() {
		_likeCounter.setListener(_likeListener);
		_downCounter.setListener(_downCountListener);
	}

	private void cancelCountListeners() {
		if (LOG.isDebugEnabled()) {
			LOG.debug("destroy, cancel counter Listener");
		}
		_likeCounter.cancelListener(_likeListener);
		_downCounter.cancelListener(_downCountListener);
	}

	/**
	 * The liked drawable is applied and the view disabled at once, which blocks repeat taps. The
	 * like is recorded and the text refreshed only when the scale animation ends.
	 */
	private void onLikeClicked(final TextView v, final Pin pin) {
		setLikeDrawable(v, true);
		Animation bigger = AnimationUtils.loadAnimation(_activity,
				R.anim.scale_bigger);
		bigger.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				uploadLike(pin);
				setLikeText(v, pin);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		v.startAnimation(bigger);
	}

	private void setLikeView(TextView like, Pin pin) {
		setLikeText(like, pin);
		boolean isLiked = isLiked(pin);
		setLikeDrawable(like, isLiked);
	}

	/**
	 * A pin counts as liked whenever the like counter holds any value for its id.
	 */
	private boolean isLiked(Pin pin) {
		return _likeCounter.get(pin.getPinid()) != null;
	}

	private void updateLike(Pin pin) {
		_likeCounter.put(pin.getPinid(), pin.getLikeCount());
	}

	/**
	 * A liked view is disabled, so its click listener no longer fires for that pin.
	 */
	private void setLikeDrawable(TextView like, boolean isLiked) {
		like.setCompoundDrawablesWithIntrinsicBounds(
				isLiked ? R.drawable.ic_like_liked : R.drawable.ic_like, 0, 0,
				0);
		like.setEnabled(!isLiked);
	}

	/**
	 * The counter's value wins over the pin's own count when present, so local likes survive a
	 * rebind.
	 */
	private void setLikeText(TextView like, Pin pin) {
		Integer count = _likeCounter.get(pin.getPinid());
		like.setText(String.valueOf((count != null) ? count : pin
				.getLikeCount()));
	}

	/**
	 * Records one more than the pin's own count: a pin showing 41 is stored as 42.
	 */
	private void uploadLike(Pin pin) {
		_likeCounter.like(pin.getPinid(), pin.getLikeCount() + 1);
	}

	private void onDownloadClicked(TextView v, Pin pin) {
		final Animation bigger = AnimationUtils.loadAnimation(_activity,
				R.anim.scale_bigger);
		v.startAnimation(bigger);
	}

	private void setDownloadText(TextView v, Pin pin) {
		Integer count = _downCounter.get(pin.getPinid());
		v.setText(String.valueOf((count != null) ? count : pin.getDownCount()));
	}

	/**
	 * Plain field holder; fillContent fills _pin and _pos and every other reader relies on them.
	 */
	static protected class Holder extends SIVHolder {
		Pin _pin;
		int _pos;
		TextView _desc;
		TextView _likeCount;
		TextView _downCount;
		View _imageLayout;
		View _live;
	}


}
