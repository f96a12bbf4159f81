/*
 * Shows a full-screen pager of wallpaper pins inside a sliding-up panel that holds the banner
 * strip, paging further pins from the server when the fragment was opened for a section tag. Pins
 * come first from the list handed over through ListSyncHelper. When there are none, they come from
 * SectionLoader, whose responses are appended to _pins and pushed into the banner adapter. The
 * banner puts an extra item before and after the pins, so banner positions are pin indexes plus
 * one in both calBannerPos and onItemSelected. The tag, list id and current index are read from
 * the arguments and written back on save.
 */
package com.huaban.bizhi.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.huaban.bizhi.R;
import com.huaban.bizhi.adapter.PagableAdapter;
import com.huaban.bizhi.adapter.SeriBannerAdapter;
import com.huaban.bizhi.api.bean.Pin;
import com.huaban.bizhi.api.bean.SectionRequest;
import com.huaban.bizhi.api.bean.SectionResponse;
import com.huaban.bizhi.helper.FragmentHelper;
import com.huaban.bizhi.helper.ListSyncHelper;
import com.huaban.bizhi.loader.CachableLoader;
import com.huaban.bizhi.loader.SectionLoader;
import com.huaban.bizhi.util.ToastUtil;
import com.huaban.bizhi.widget.SlidingUpPanelLayout;
import com.huaban.bizhi.widget.ecogallery.EcoGalleryAdapterView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jocean.rosa.api.BusinessServerAgent;

public class PreviewFragment extends SimulateFragment {

	public static final String EXT_ID = "list_id";
	public static final String EXT_INDEX = "index";

	/**
	 * Created only when _tag is non-null; loadPins is reached only in that case, from onCreate or
	 * the banner's more-loader.
	 */
	private SectionLoader<SectionResponse> _loader;
	/**
	 * Pending load; cleared in the load callback so onDestroy detaches only a request that is
	 * still running.
	 */
	private BusinessServerAgent.SignalTransaction _curTrans;
	private String _tag;
	private String _listId;
	private List<Pin> _pins;
	private SlidingUpPanelLayout _panel;

	@Override
	protected void initData() {
		super.initData();
		// Keeps any pins already held and takes the shared list only when none are set yet.
		List<Pin> list = ListSyncHelper.getList();
		if (_pins == null && list != null) {
			_pins = list;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		readArgsFrom(getArguments());
		if (_tag != null) {
			_loader = new SectionLoader<SectionResponse>(_context);
		}
		// With no pins and no tag nothing can be shown or fetched, so the hosting activity is
		// closed; with a tag the first page is requested.
		if (isEmpty(_pins)) {
			if (_tag == null) {
				getActivity().finish();
			} else {
				loadPins();
			}
		}
	}

	/**
	 * A bundle lacking a key gives null for the strings and 0 for the index; a null bundle changes
	 * nothing.
	 */
	private void readArgsFrom(final Bundle bundle) {
		if (null != bundle) {
			_tag = bundle.getString("section_tag");
			_listId = bundle.getString(EXT_ID);
			curPinIdx = bundle.getInt(EXT_INDEX);
		}
	}

	@Override
	public void onViewStateRestored(final Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		// Saved state uses the same keys as the arguments, so restoring overwrites the argument
		// values with the saved ones.
		readArgsFrom(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(EXT_INDEX, curPinIdx);
		outState.putString("section_tag", _tag);
		outState.putString(EXT_ID, _listId);
	}

	@Override
	protected int setContentView() {
		return R.layout.simulation_preview;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (isLeaving()) {
			// if exiting, onViewCreated will not be invoked.
			return null;
		}
		_panel = (SlidingUpPanelLayout) super.onCreateView(inflater, container, savedInstanceState);
		_panel.setPanelSlideListener(new PanelListener());
		// 必须优先初始化Banner,否则onItemSelected中，Adapter为空。
		initBanner();
		return _panel;
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		if (!isLeaving()) {
			super.onViewCreated(view, savedInstanceState);
			_btnCate.setVisibility(View.INVISIBLE);
			// Jumps without animation to the banner slot of the current pin, e.g. index 2 selects
			// position 3.
			_seriBanner.setSelection(calBannerPos(), false);
			_panel.expandPane();
			dragAnimDown();
		}
	}

	@Override
	protected int calBannerPos() {
		// Position 0 holds the leading extra item, so pin index i sits at position i + 1.
		return curPinIdx + 1;
	}

	private void loadPins() {
		_curTrans = _loader.load(buildRequest(), SectionResponse.class, new CachableLoader.OnLoadedListener<SectionResponse>() {

			@Override
			public void onLoaded(final SectionResponse resp, final boolean isFromMem) {
				_curTrans = null;
				onResponse(resp);
			}

		});
	}

	private SectionRequest buildRequest() {
		// Pages by cursor: max is the id of the last held pin, null when none, and both category
		// and topic id are the same list id.
		return new SectionRequest().setTag(_tag).setCategoryId(_listId).setTopicId(_listId).setMax(getLastPinId()).setLimit(PagableAdapter.PAGE_SIZE);
	}

	private static <T> boolean isEmpty(final List<T> list) {
		return null == list || list.isEmpty();
	}

	private String getLastPinId() {
		return isEmpty(_pins) ? null : _pins.get(_pins.size() - 1).getPinid();
	}

	/**
	 * Three outcomes: pins present appends a page, a null response is a network error, and a
	 * response without pins means the list has ended.
	 */
	protected void onResponse(final SectionResponse resp) {
		if (!isLeaving()) { // response after detached
			if (resp != null && resp.getPins() != null) {
				// loadMore succeeded
				if (_pins == null) {
					_pins = new ArrayList<Pin>();
				}
				// Appends to whatever list _pins refers to, which may be the one taken from
				// ListSyncHelper.
				_pins.addAll(Arrays.asList(resp.getPins()));
				refreshBanner();
			} else if (resp == null) {
				// loadMore failed
				ToastUtil.show(getString(R.string.net_error));
				setStateError();
			} else {
				// loadMore finished
				ToastUtil.show(getString(R.string.no_more));
				refreshList();
			}
		}
	}

	private void setStateError() {
		// loadMore failed
		if (_bannerAdapter != null) {
			_bannerAdapter.setLoadError();
			_bannerAdapter.notifyDataSetChanged();
		}
	}

	private void refreshList() {
		// loadMore finished
		if (_bannerAdapter != null) {
			_bannerAdapter.onDataChange();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		cancelLoadPins();
		if (_bannerAdapter != null) {
			_bannerAdapter.cancelLoadBitmap();
		}
		FragmentHelper.releaseAllImages(_seriBanner);
	}

	private void cancelLoadPins() {
		if (_curTrans != null) {
			try {
				// Detach failures are printed and swallowed so that the rest of onDestroy still
				// runs.
				_curTrans.detach();
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void showOrHideBanner(final boolean init) {
		if (init) {
			if (!isPanelShowing()) {
				_panel.expandPane();
			}
		} else if (isPanelShowing()) {
			_panel.collapsePane();
		}
	}

	@Override
	protected void hideOrShowBanner() {
		if (isPanelShowing()) {
			_panel.collapsePane();
		} else {
			_panel.expandPane();
		}
	}

	private boolean isPanelShowing() {
		// An anchored panel counts as showing, so toggling from anchored collapses it.
		return _panel.isExpanded() || _panel.isAnchored();
	}

	@Override
	protected List<Pin> getCurPins() {
		return _pins;
	}

	@Override
	protected Pin getCurPin() {
		// Returns null when the index is past the end, e.g. a restored index 5 with only 3 pins
		// loaded.
		return isEmpty(_pins) || curPinIdx >= _pins.size() ? null : _pins.get(curPinIdx);
	}

	@Override
	protected SeriBannerAdapter genBannerAdapter() {
		_bannerAdapter = super.genBannerAdapter();
		_bannerAdapter.setLeftEdge(R.drawable.imgbtn_localbig, new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				jumpToLocal();
			}
		}).setRightEdge(R.drawable.imgbtn_catebig, new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				jumpToCategory();
			}
		});
		// Paging is offered only with a tag, because only then does _loader exist.
		if (_tag != null) {
			_bannerAdapter.setMoreLoader(new PagableAdapter.MoreLoader() {

				@Override
				public void doLoad() {
					loadPins();
				}
			});
		}
		return _bannerAdapter;
	}

	@Override
	public void onItemSelected(final EcoGalleryAdapterView<?> parent, final View view, final int position, final long id) {
		// The extra items at both ends are never passed on; selection bounces back to the nearest
		// pin, and any other position p is reported as pin index p - 1.
		if (position == 0) {
			delaySelectBanner(1);
		} else if (position == _bannerAdapter.getCount() - 1) {
			delaySelectBanner(_bannerAdapter.getCount() - 2);
		} else {
			super.onItemSelected(parent, view, position - 1, id);
		}
	}

	private class PanelListener extends SlidingUpPanelLayout.SimplePanelSlideListener {

		/**
		 * Starts true because onViewCreated expands the panel.
		 */
		private boolean expanded = true;

		@Override
		public void onPanelSlide(final View panel, final float slideOffset) {

		}

		@Override
		public void onPanelExpanded(final View panel) {
			// Animates only on a change from collapsed, so repeated expand callbacks do nothing.
			if (expanded == false) { // 由收缩变展开
				expanded = true;
				dragAnimDown();
			}
		}

		@Override
		public void onPanelCollapsed(final View panel) {
			expanded = false;
			dragAnimUp();
		}

		@Override
		public void onPanelAnchored(final View panel) {
		}

	}

}
