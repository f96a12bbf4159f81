/*
 * Fills a list with one row per series: a title and a strip of pin images. On every bind the
 * strip's child views are grown or trimmed to match the series' pin count. Each pin view carries
 * its own Holder with the row and pin index, so one shared click handler can report both to the
 * listener. Pins accepted by InnerLiveHelper.isInner get a generated drawable; other pins load
 * their thumb through the base adapter's loader. setHostView hooks the ListView so that rows moved
 * to the scrap heap release their images.
 */
package com.huaban.bizhi.adapter;

import android.app.Activity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.huaban.bizhi.R;
import com.huaban.bizhi.api.bean.Pin;
import com.huaban.bizhi.api.bean.Series;
import com.huaban.bizhi.helper.FragmentHelper;
import com.huaban.bizhi.helper.InnerLiveHelper;
import com.huaban.bizhi.util.FormatUtil;

import java.util.List;

import org.jocean.android.view.SIVHolder;
import org.jocean.android.view.SmartImageView;

/**
 * One row per series: its title and its pins in a horizontal strip. A tap on a pin reports the
 * series row and the pin's index.
 */
public class SeriListHlvAdapter extends PagableAdapter<SeriListHlvAdapter.Holder> implements View.OnClickListener {

	/**
	 * position is the series row and index the pin's place in that row's pins.
	 */
	public interface OnItemSelectedListener {
		void onItemSelected(int position, int index);
	}

	/** A row (title, strip) or one pin image of a strip (row, index). */
	static class Holder extends SIVHolder {
		TextView _title;
		LinearLayout _strip;
		/**
		 * _row and _index are set only on pin-view holders; row holders use _title and _strip.
		 */
		int _row;
		int _index;
	}

	private List<Series> _series;
	private OnItemSelectedListener _listener;

	public SeriListHlvAdapter(final Activity activity, final List<Series> series) {
		super(activity);
		_series = series;
	}

	public SeriListHlvAdapter setOnItemSelectedListener(final OnItemSelectedListener listener) {
		_listener = listener;
		return this;
	}

	public SeriListHlvAdapter setHostView(final ListView listView) {
		// rows scrolled away drop their pictures
		listView.setRecyclerListener(new AbsListView.RecyclerListener() {
			@Override
			public void onMovedToScrapHeap(final View view) {
				FragmentHelper.releaseAllImages(view);
			}
		});
		return this;
	}

	public void onDataChange(final List<Series> series) {
		_series = series;
		onDataChange();
	}

	@Override
	protected int getRealCount() {
		// A null series list counts as empty.
		return _series != null ? _series.size() : 0;
	}

	@Override
	public Object getItem(final int position) {
		// Positions at or past the series count yield null instead of throwing.
		return position < getRealCount() ? _series.get(position) : null;
	}

	@Override
	protected View inflateView() {
		final View view = View.inflate(_activity, R.layout.cell_serilist_hlv, null);
		final Holder holder = new Holder();
		holder._title = (TextView) view.findViewById(R.id.seri_title);
		holder._strip = (LinearLayout) view.findViewById(R.id.seri_images);
		view.setTag(holder);
		return view;
	}

	@Override
	protected void fillContent(final int position, final Holder holder) {
		final Series seri = _series.get(position);
		holder._title.setText(seri.getTitle());
		// Null pins become an empty array, which trims the strip to no children.
		final Pin[] pins = seri.getPins() != null ? seri.getPins() : new Pin[0];
		final LinearLayout strip = holder._strip;
		// Example: a recycled strip with five pin views bound to a three-pin series loses its last
		// two; a new row with none gains three.
		while (strip.getChildCount() > pins.length) {
			strip.removeViewAt(strip.getChildCount() - 1);
		}
		while (strip.getChildCount() < pins.length) {
			strip.addView(newPinView());
		}
		// a recycled row starts at its first pin
		((View) strip.getParent()).scrollTo(0, 0);
		for (int i = 0; i < pins.length; i++) {
			final SmartImageView siv = (SmartImageView) strip.getChildAt(i);
			final Holder ph = (Holder) siv.getTag();
			// Stored on every bind, since recycled pin views move between rows and positions.
			ph._row = position;
			ph._index = i;
			if (InnerLiveHelper.isInner(pins[i])) {
				ph._url = null;
				siv.replaceDrawable(InnerLiveHelper.genInnerDrawable(_context, pins[i]));
			} else {
				ph._url = pins[i].getThumbUrl();
				// The pin index, not the row, is passed, so placeholder colours repeat per strip
				// rather than running down the list.
				fillImage(ph, i);
			}
		}
	}

	private SmartImageView newPinView() {
		final SmartImageView siv = new SmartImageView(_activity);
		siv.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// Each pin view is 72 by 128 dip with a 4 dip gap to its right.
		final LinearLayout.LayoutParams lp =
				new LinearLayout.LayoutParams(FormatUtil.pixOfDip(72), FormatUtil.pixOfDip(128));
		lp.rightMargin = FormatUtil.pixOfDip(4);
		siv.setLayoutParams(lp);
		// fillContent and onClick cast the view's tag to Holder, so they rely on this holder being
		// attached as the tag here.
		new Holder().setImageView(siv);
		siv.setOnClickListener(this);
		return siv;
	}

	@Override
	public void onClick(final View v) {
		final Holder ph = (Holder) v.getTag();
		if (_listener != null) {
			_listener.onItemSelected(ph._row, ph._index);
		}
	}
}
