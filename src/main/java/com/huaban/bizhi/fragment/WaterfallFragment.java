/*
 * Shows a two-column, pull-to-refresh waterfall of pins from a SectionLoader, optionally topped by
 * an auto-rotating banner. The section tag and list id come from the arguments and are saved with
 * the instance state; the same list id is sent as both category and topic id. Paging follows two
 * pin-id cursors: pulling up asks for older pins below _currentMin, and pulling down asks for
 * newer pins above _currentMax. buildRequest records the direction in _isRecently, and addPins and
 * onLoaded later read it, so each response is handled in the direction of the latest request.
 * onDestroyView detaches the pending request, stops the banner, and frees the adapter and bitmaps.
 */
package com.huaban.bizhi.fragment;

import android.os.Bundle;
import android.view.View;

import com.huaban.bizhi.R;
import com.huaban.bizhi.RoseApplication;
import com.huaban.bizhi.adapter.CirclePagerAdapter;
import com.huaban.bizhi.adapter.PtrWaterfallAdapter;
import com.huaban.bizhi.api.bean.Pin;
import com.huaban.bizhi.api.bean.SectionRequest;
import com.huaban.bizhi.api.bean.SectionResponse;
import com.huaban.bizhi.helper.FragmentHelper;
import com.huaban.bizhi.loader.CachableLoader;
import com.huaban.bizhi.loader.SectionLoader;
import com.huaban.bizhi.util.FormatUtil;
import com.huaban.bizhi.util.ToastUtil;
import com.huaban.bizhi.widget.LoadingView;
import com.huaban.bizhi.widget.pla.MultiColumnListView;
import com.huaban.bizhi.widget.pla.PLA_AbsListView;
import com.huaban.bizhi.widget.ptr.LazyPtrPlaListView;
import com.huaban.bizhi.widget.ptr.PullToRefreshBase;
import com.huaban.bizhi.widget.ptr.header.BannerMaker;

import org.jocean.idiom.ExectionLoop;
import org.jocean.rosa.api.BusinessServerAgent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class WaterfallFragment extends LoadedFragment implements
        PullToRefreshBase.OnRefreshListener2<MultiColumnListView>, PLA_AbsListView.OnScrollListener,
        CachableLoader.OnLoadedListener<SectionResponse> {
    private PtrWaterfallAdapter _adapter;
    private CirclePagerAdapter _headAdapter;
    private LazyPtrPlaListView _ptrView;
    private ExectionLoop _uiLoop;
    private SectionLoader<SectionResponse> _loader;
    private BannerMaker _banner;
    /**
     * The id of the newest pin shown; it is sent as "since" when newer pins are requested.
     */
    private String _currentMax;
    /**
     * The id of the oldest pin shown; it is sent as "max" when older pins are requested, and null
     * means starting from the newest pins.
     */
    private String _currentMin;
    private int _headerIndex = -1;
    private boolean _hasHead;
    protected String _tag;
    private String _listId;
    /**
     * True when the latest request asked for newer pins (UP) and false for older ones (DOWN); it
     * decides between insert and append and where the no-more toast appears.
     */
    private boolean _isRecently;
    /**
     * Set once the header is paused, so repeated hide notifications do the stop work only once.
     */
    private boolean _headStoped = false;
    private static final int COLUMN_NUM = 2;
    /**
     * Only the latest list request is kept here; head requests are not tracked.
     */
    private BusinessServerAgent.SignalTransaction _curTrans;
    private static final Logger LOG = LoggerFactory
            .getLogger(WaterfallFragment.class);
    
    enum LoadDirection {
        UP, DOWN
    }
    
    public static final String KEY_HASHEAD = "has_head";
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_HASHEAD, _hasHead);
        outState.putString("section_tag", _tag);
        outState.putString("list_id", _listId);
    }
    
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // This runs after onViewCreated, so the first load uses the values that onCreate read from
        // getArguments; saved values replace them afterwards.
        readArgsFromBundle(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readArgsFromBundle(getArguments());
        RoseApplication app = (RoseApplication) getActivity().getApplication();
        _uiLoop = (ExectionLoop) app.getObj("ui_loop");
        _loader = new SectionLoader<SectionResponse>(app);
    }
    
    private void readArgsFromBundle(Bundle args) {
        if (args == null) {
            return;
        }
        _hasHead = args.getBoolean(KEY_HASHEAD);
        _tag = args.getString("section_tag");
        _listId = args.getString("list_id");
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadDataOrBuildView();
    }
    
    private void loadDataOrBuildView() {
        if (isAdapterEmpty(_adapter)) {
            // Both cursors are cleared so that a fresh load sends no max and begins with the
            // newest pins.
            _currentMax = null;
            _currentMin = null;
            loadList(LoadDirection.DOWN);
        } else {
            buildView();
        }
    }
    
    private void buildView() {
        _ptrView = (LazyPtrPlaListView) View.inflate(getActivity(),
                R.layout.ptr_pla, null);
        // Pull-down loads newer pins and pull-up loads older ones; scrolling is blocked while a
        // refresh is running.
        _ptrView.setScrollingWhileRefreshingEnabled(false);
        _ptrView.setMode(PullToRefreshBase.Mode.BOTH);
        initListView();
        showRealView(_ptrView);
    }
    
    private void initListView() {
        if (_hasHead) {
            initHeader();
            _ptrView.getRefreshableView().addHeaderView(_banner.getView());
        }
        _ptrView.getRefreshableView().setColumnNumber(COLUMN_NUM);
        _adapter.setHostView(_ptrView.getRefreshableView());
        _ptrView.setAdapter(_adapter);
        _ptrView.setOnRefreshListener(this);
        _ptrView.setCustomScrollListener(this);
    }
    
    private void initHeader() {
        _banner = new BannerMaker(getActivity());
        // The head adapter and its request are created once per view lifetime; rebuilding the list
        // view reuses the adapter until onDestroyView nulls it.
        if (_headAdapter == null) {
            _headAdapter = new CirclePagerAdapter(getActivity());
            loadHead();
        }
        _banner.setAdapter(_headAdapter);
        if (_headerIndex >= 0) {
            _banner.setCurrentItem(_headerIndex);
        }
    }
    
    private void loadHead() {
        _loader.load(buildHeadRequest(), SectionResponse.class,
                new CachableLoader.OnLoadedListener<SectionResponse>() {
                    @Override
                    public void onLoaded(SectionResponse resp, boolean fromCache) {
                        // A late head response is dropped after onDestroyView, because
                        // _headAdapter is then null.
                        if (isLeaving() || _headAdapter == null || resp == null) {
                            return;
                        }
                        _headAdapter.refreshData(resp.getPins());
                        _banner.setAdapter(_headAdapter);
                        _banner.startAutoTask();
                    }
                });
    }
    
    private void loadList(LoadDirection direction) {
        _curTrans = _loader.load(buildRequest(direction), SectionResponse.class,
                this);
    }
    
    private SectionRequest buildHeadRequest() {
        return new SectionRequest().setTag("home-head").setLimit(6);
    }
    
    protected SectionRequest buildRequest(LoadDirection direction) {
        SectionRequest req = new SectionRequest().setTag(_tag).setCategoryId(_listId).setTopicId(_listId).setLimit(50);
        // Example: with pins from id 900 down to 851 on screen, a pull-up sends max=851 and a
        // pull-down sends since=900.
        if (LoadDirection.DOWN == direction) {
            req.setMax(_currentMin);
            _isRecently = false;
        }
        if (LoadDirection.UP == direction) {
            req.setSince(_currentMax);
            _isRecently = true;
        }
        return req;
    }
    
    @Override
    public void onLoaded(SectionResponse resp, boolean fromCache) {
        if (isLeaving()) {
            return;
        }
        if (_ptrView != null) {
            // The pull indicator is reset for every response, including failures and empty
            // results.
            _ptrView.onRefreshComplete();
        }
        // Responses with an odd count are trimmed; a single-pin response becomes empty and is
        // handled like no data.
        if (resp != null && !isArrayEmpty(resp.getPins())) {
            Pin[] pins = listFilter(resp.getPins());
            if (!isArrayEmpty(pins)) {
                refreshPage(pins, fromCache);
                return;
            }
        }
        // With nothing shown, the result is a network error with a retry view; otherwise a no-more
        // toast appears, at the top when the request was for newer pins.
        if (isAdapterEmpty(_adapter)) {
            ToastUtil.show(getString(R.string.net_error));
            tipError();
        } else {
            ToastUtil.show(new ToastUtil.ToastParams(getString(R.string.no_more)).setTop(
                    _isRecently));
        }
    }
    
    /**
     * Lets subclasses report the end of the data: it sets the direction and then goes through
     * onLoaded with a null response, giving the same toast or error.
     */
    protected void onNoMore(LoadDirection direction) {
        if (LoadDirection.DOWN == direction) {
            _isRecently = false;
        } else {
            _isRecently = true;
        }
        onLoaded(null, false);
    }
    
    protected int getCount() {
        return _adapter == null ? 0 : _adapter.getCount();
    }
    
    private <T> boolean isArrayEmpty(T[] array) {
        return array == null || array.length == 0;
    }
    
    private void refreshPage(Pin[] pins, boolean fromCache) {
        // The first batch creates the adapter and then builds the view around it; later batches
        // only add pins.
        if (isAdapterEmpty(_adapter)) {
            _adapter = genWaterfallAdapter();
            buildView();
        }
        addPins(pins, fromCache);
    }
    
    protected PtrWaterfallAdapter genWaterfallAdapter() {
        return new PtrWaterfallAdapter(getActivity(), _tag, _listId);
    }
    
    private void addPins(Pin[] pins, boolean fromCache) {
        if (LOG.isInfoEnabled()) {
            // The code treats index 0 as the newest pin and the last index as the oldest.
            LOG.info("got pins , from {} to {} count {}",
                    pins[pins.length - 1].getPinid(), pins[0].getPinid(),
                    pins.length);
        }
        if (_isRecently) {
            _currentMax = pins[0].getPinid();
            _adapter.insertPins(pins);
        } else {
            // For older-pin loads _currentMax is set only once, so it keeps the newest id from the
            // first batch.
            if (_currentMax == null) {
                _currentMax = pins[0].getPinid();
            }
            _currentMin = pins[pins.length - 1].getPinid();
            _adapter.appendPins(pins, fromCache);
        }
        _adapter.notifyDataSetChanged();
        // The auto-scroll is skipped for the first batch. Example: appending 50 pins to 50
        // existing ones gives a count of 100, which is greater than 50, so the list scrolls to
        // reveal the new pins.
        if (_adapter.getCount() > pins.length) {
            autoScroll(_isRecently);
        }
    }
    
    /** Drops the last pin when the count is odd, so both columns stay even. */
    private Pin[] listFilter(Pin[] gotPins) {
        Pin[] pins;
        // Example: 49 pins become a new array holding the first 48; an even count returns the same
        // array.
        if (gotPins != null && gotPins.length % 2 != 0) {
            pins = new Pin[gotPins.length - 1];
            System.arraycopy(gotPins, 0, pins, 0, gotPins.length - 1);
        } else {
            pins = gotPins;
        }
        return pins;
    }
    
    @Override
    protected LoadingView.OnLoadListener genLoader() {
        return new LoadingView.OnLoadListener() {
            @Override
            public void onLoad() {
                loadDataOrBuildView();
            }
        };
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The request is detached and the header stopped while the banner and head adapter are
        // still referenced, because they are nulled at the end.
        tryDetachTrans();
        notifyHeadVisible(false);
        if (_adapter != null) {
            _adapter.destroy();
            _adapter = null;
        }
        if (_ptrView != null) {
            FragmentHelper.releaseImageViewableBitmaps(_ptrView
                    .getRefreshableView());
            _ptrView = null;
        }
        _headAdapter = null;
        _banner = null;
    }
    
    private void tryDetachTrans() {
        try {
            if (_curTrans != null) {
                _curTrans.detach();
                _curTrans = null;
            }
        } catch (Exception e) {
            // Exceptions from detach are printed and swallowed so that the rest of the teardown
            // still runs.
            e.printStackTrace();
        }
    }
    
    @Override
    public void onPullDownToRefresh(
            PullToRefreshBase<MultiColumnListView> refreshView) {
        loadList(LoadDirection.UP);
    }
    
    @Override
    public void onPullUpToRefresh(
            PullToRefreshBase<MultiColumnListView> refreshView) {
        loadList(LoadDirection.DOWN);
    }
    
    @Override
    public void onScrollStateChanged(PLA_AbsListView view, int scrollState) {
        if (_adapter != null) {
            _adapter.scrollStateChanged(scrollState);
        }
        // The header counts as visible only while position 0, where the banner sits when present,
        // is the first visible item.
        notifyHeadVisible(view.getFirstVisiblePosition() == 0);
    }
    
    @Override
    public void onScroll(PLA_AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
    }
    
    private void autoScroll(boolean toRecently) {
        // A scroll of 80 dp over 100 ms, upward (negative) after inserting newer pins and downward
        // after appending; the image refresh is scheduled 200 ms later on the UI loop, after the
        // scroll has finished.
        int scroll = FormatUtil.pixOfDip(toRecently ? -80 : 80);
        _ptrView.getRefreshableView().smoothScrollBy(scroll, 100);
        _uiLoop.schedule(new Runnable() {
            @Override
            public void run() {
                if (_adapter != null) {
                    _adapter.refreshImages();
                }
            }
        }, 200);
    }
    
    private void notifyHeadVisible(boolean b) {
        if (!_hasHead) {
            return;
        }
        if (b) {
            _headStoped = false;
            // The banner resumes only when the head adapter reports a count above zero, which
            // means the head pins have loaded.
            if (_headAdapter != null && _headAdapter.getRealCount() > 0) {
                _headAdapter.resume();
                if (_banner != null) {
                    _banner.startAutoTask();
                }
            }
        } else {
            if (!_headStoped) {
                _headStoped = true;
                if (_headAdapter != null) {
                    _headAdapter.leave();
                    _headAdapter.cancelAllTasks();
                }
                if (_banner != null) {
                    _banner.stopAutoTask();
                }
            }
        }
    }
}
