/*
 * Runs the home screen: a wallpaper preview with a banner of pins, under a sliding-up panel that
 * holds a paged list of series. Series pages come from a SectionLoader and are appended to the
 * shared series list, which feeds both the list adapter and the banner. Picking a list item sets
 * the current series and pin that the banner shows. onDispatch takes over touches on the expanded
 * panel to drag its content between two resting offsets. PanelListener reacts to panel state
 * changes with alpha changes, scroll resets and drag animations. Back presses collapse the panel,
 * return to the launching shell, or exit after a second press within two seconds.
 */
package com.huaban.bizhi.fragment;

import android.annotation.TargetApi;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.ListView;

import com.huaban.bizhi.R;
import com.huaban.bizhi.activity.OnBackListener;
import com.huaban.bizhi.adapter.PagableAdapter;
import com.huaban.bizhi.adapter.SeriBannerAdapter;
import com.huaban.bizhi.adapter.SeriListHlvAdapter;
import com.huaban.bizhi.api.bean.Pin;
import com.huaban.bizhi.api.bean.SectionRequest;
import com.huaban.bizhi.api.bean.Series;
import com.huaban.bizhi.api.bean.SeriesResponse;
import com.huaban.bizhi.download.DownloadSupport;
import com.huaban.bizhi.helper.DeviceHelper;
import com.huaban.bizhi.helper.FragmentHelper;
import com.huaban.bizhi.helper.InnerLiveHelper;
import com.huaban.bizhi.loader.CachableLoader;
import com.huaban.bizhi.loader.SectionLoader;
import com.huaban.bizhi.loader.UpdateChecker;
import com.huaban.bizhi.stat.ActionRecord;
import com.huaban.bizhi.util.FormatUtil;
import com.huaban.bizhi.util.ScreenUtil;
import com.huaban.bizhi.util.ToastUtil;
import com.huaban.bizhi.widget.SlidingUpPanelLayout;
import com.huaban.bizhi.widget.TouchFilteredLinearLayout;
import com.huaban.bizhi.widget.anim.ScrollViewAnimation;
import com.huaban.bizhi.widget.ecogallery.EcoGalleryAdapterView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jocean.rosa.api.BusinessServerAgent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HomeFragment extends SimulateFragment implements TouchFilteredLinearLayout.DispatchTouchListener, OnBackListener {
    /**
     * Milliseconds per second, used for the window in which a second back press exits.
     */
    private final static int SECOND = 1000;
    private final static Logger LOG =
            LoggerFactory.getLogger(HomeFragment.class);

    /**
     * Argument key for shell mode, which adds a back-to-shell button and turns off the update
     * check.
     */
    public static final String FROM_SHELL = "from_shell";
    
    @Override
    protected int setContentView() {
        return R.layout.simulation_home;
    }

    @Override
    protected void initData() {
        super.initData();
        List<Pin> inner = InnerLiveHelper.getList(_context);
        // Built-in pins, when present, become one extra series placed first in the list.
        if (inner != null && inner.size() > 0) {
            series.add(new Series().setPins(inner.toArray(new Pin[0])));
        }
        // A size of 0 or 1 means only the built-in series or nothing is present, so server series
        // are requested.
        if (series.size() <= 1) // wait for loader
            loadSeries();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            isFromShell = getArguments().getBoolean(FROM_SHELL, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The base layout's root is a SlidingUpPanelLayout; the panel and stub setup below depends
        // on that cast.
        _panel = (SlidingUpPanelLayout) super.onCreateView(inflater, container, savedInstanceState);
        
        initPanel();
                
        if (isFromShell) {
            initBackShell();
        }
        return _panel;
    }

    private void initBackShell() {
        ViewStub stub = (ViewStub) _panel.findViewById(R.id.stub_back_shell);
        // The stub is inflated only in shell mode, and the inflated view acts as a back button.
        stub.inflate().setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                backToShell();
            }});
    }
    
    @Override
    protected SeriBannerAdapter genBannerAdapter() {
        // The banner gets two edge views: the first position opens local wallpapers and the last
        // opens categories. This is why banner positions are one greater than pin indices.
        return super.genBannerAdapter()
                .setLeftEdge(R.drawable.imgbtn_localbig, new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        jumpToLocal();
                    }
                })
                .setRightEdge(R.drawable.imgbtn_catebig, new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        jumpToCategory();
                    }
                });
    }

    @Override
    public void onItemSelected(EcoGalleryAdapterView<?> parent, View view, int position, long id) {
        // skip first and last edge view
        if (position == 0) {
            delaySelectBanner(1);
        } else if (position == _bannerAdapter.getCount() - 1) {
            delaySelectBanner(_bannerAdapter.getCount() - 2);
        } else {
            super.onItemSelected(parent, view, position - 1, id);
        }
    }
    
    @Override
    protected void showOrHideBanner(boolean show) {
        // The panel state changes only when needed: showing anchors the panel, and hiding
        // collapses it.
        if (show) {
            if (!_panel.isAnchored()) {
                _panel.expandPane(_panelAnchor);
            }
        } else {
            if (_panel.isAnchored()) {
                _panel.collapsePane();
            }
        }
    }
    
    @Override
    protected void hideOrShowBanner() {
        if (_panel.isAnchored()) {
            _panel.collapsePane();
        } else {
            _panel.expandPane(_panelAnchor);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        this._seriBanner.setSelection(calBannerPos(), false);
        
        // With no series loaded, a bundled demo image is shown as the wallpaper.
        if (series.size() == 0) {
            demoWallPaper();
        }
        
        dragAnimBoth();
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!isFromShell) { // in shell mode, don't check for updates
            _updater = new UpdateChecker(_context);
            _updater.check();
        }
    }

    @Override
    protected int calBannerPos() {
        return curPinIdx + 1; // for left edge
    }
    
    private void demoWallPaper() {
        setWallPaperDrawable(new BitmapDrawable(
                BitmapFactory.decodeResource(_context.getResources(), R.drawable.demo_paper)));
    }

    @Override
    public void onResume() {
        super.onResume();
        // A retry after a network error happens only while no server series are loaded, the same
        // size test that initData uses.
        if (_isNetError && series.size() <= 1) { // only seri list is inited
            loadSeries();
        }
    }

    private void initPanel() {
        // The handle is 243dp and the extended handle 42dp, converted to pixels; these are the two
        // resting scroll offsets of the panel content.
        _handleHeight = FormatUtil.pixOfDip(243.0F);
        _extHandleHeight = FormatUtil.pixOfDip(42.0F);
        // The anchor is the fraction of the screen height above a 171dp strip. For example, 171dp
        // at 3x density is 513px, so on a 1920px screen the anchor is 1 - 513/1920, about 0.733.
        _panelAnchor = 1.0F - (float) FormatUtil
                .pixOfDip(171.0F) / ScreenUtil.getScreenHeight(getActivity());
        _panel.setAnchorPoint(_panelAnchor);
        _panel.setPanelSlideListener(new PanelListener());
        _panelLayout = (TouchFilteredLinearLayout) _panel.findViewById(R.id.panel_layout);
        _panelLayout.setDispatchListener(this);
        initBanner();
        initSeriList();
    }

    private void initSeriList() {
        _seriListView = (ListView) _panel.findViewById(R.id.series_lsit);
        // The list is given the full screen height, so it fills the panel when expanded.
        _seriListView.getLayoutParams().height = ScreenUtil.getScreenHeight(getActivity());
        
        // adapter and data should survive rotation
        if (_listAdapter == null) {
            _listAdapter = new SeriListHlvAdapter(getActivity(), series)
            .setOnItemSelectedListener(new SeriListHlvAdapter.OnItemSelectedListener() {
                @Override
                public void onItemSelected(int position, int index) {
                    // Sliding is disabled while a pick is in progress, the chosen row is scrolled
                    // to the top, the panel returns to the anchor, and the banner is updated.
                    setHandleEnable(false);
                    resetPanelScroll(position);
                    _panel.expandPane(_panelAnchor);
                    setSelectSeri(position, index);
                }
            });
            // When the adapter asks for more items, loadSeries fetches the next page.
            _listAdapter.setMoreLoader(new PagableAdapter.MoreLoader() {
                @Override
                public void doLoad() {
                    loadSeries();
                }});
        }
        _listAdapter.setHostView(_seriListView);
        _seriListView.setAdapter(_listAdapter);
        _seriListView.setOnScrollListener(new AbsListView.OnScrollListener(){
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                _listAdapter.scrollStateChanged(scrollState);
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
            }});
    }

    protected void setSelectSeri(int position, int index) {
        _curSeriPos = position;
        curPinIdx = index;
        refreshBanner();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void scrollSeriListTo(int position) {
        if (DeviceHelper.isHoneycombEnable()) {
            _seriListView.smoothScrollToPositionFromTop(position, 0);
        } else {
            _seriListView.setSelectionFromTop(position, 0);
        }
    }

    @Override
    protected Pin getCurPin() {
        Pin[] pins = getCurSeri();
        // Returns null when the index is out of range; for example, curPinIdx 3 with 3 pins gives
        // null.
        return pins != null && curPinIdx < pins.length ? pins[curPinIdx] : null;
    }

    private Pin[] getCurSeri() {
        return series != null && _curSeriPos < series.size() && series.get(_curSeriPos) != null 
                ? series.get(_curSeriPos).getPins() : null;
    }

    @Override
    protected List<Pin> getCurPins() {
        Pin[] pins = getCurSeri();
        return pins != null ? Arrays.asList(pins) : null;
    }
    
    private class PanelListener extends SlidingUpPanelLayout.SimplePanelSlideListener {
        @Override
        public void onPanelSlide(View panel, float slideOffset) {
            // Alpha rises with the slide offset and reaches 1 at the anchor; offsets past the
            // anchor give values above 1.
            changeLauncherAlpha(slideOffsetToAlpha(slideOffset));
        }

        @Override
        public void onPanelExpanded(View panel) {
            hidePanelHandle();
            // The expand action is recorded only on the change from not expanded to expanded.
            if (!expanded) {
                ActionRecord.expandSeries(getActivity(), "expand");
            }
            expanded = true;
            dragAnimDown();
        }

        @Override
        public void onPanelCollapsed(View panel) {
            // Leaving the expanded state resets the content scroll and moves the list on by one
            // row.
            if (expanded) {
                expanded = false;
                resetPanelScroll();
            }
            dragAnimUp();
        }

        @Override
        public void onPanelAnchored(View panel) {
            // Coming from the expanded state, sliding is re-enabled after an item pick turned it
            // off, and the panel is re-anchored.
            if (expanded) {
                expanded = false;
                setHandleEnable(true);
                resetPanelScroll();
                _panel.expandPane(_panelAnchor);
            }
            dragAnimBoth();
        }

        private boolean expanded = false;
    }

    private float slideOffsetToAlpha(float slideOffset) {
        // For example, an anchor of 0.733 and an offset of 0.366 give an alpha of about 0.5.
        return slideOffset / _panelAnchor;
    }

    private void setHandleEnable(boolean enable) {
        _panel.setSlidingEnabled(enable);
    }

    private void hidePanelHandle() {
        animScrollPanel(0, _handleHeight, false);
    }

    private void animScrollPanel(int from, int to, boolean fast) {
        // offset is set to the target as soon as the animation starts, so onDispatch sees the
        // final value while the animation is still running.
        new ScrollViewAnimation(_uiLoop).setView(_panelLayout)
            .setStartOffset(0.0F, from).setEndOffset(0.0F, to)
            .setDuration(fast ? 200 : 300).start();
        offset = to;
    }
    
    /** refresh list and banner */
    protected void refreshSeries(SeriesResponse resp) {
        if (LOG.isDebugEnabled())
            LOG.debug("got resp, count {}", resp != null && resp.getSeries() != null 
                    ? resp.getSeries().length : "null");
        // New series are appended and never replace existing ones, so pages build up in the shared
        // list.
        if (resp != null && resp.getSeries() != null) {
            // got resp, refresh
            series.addAll(Arrays.asList(resp.getSeries()));
            refreshList();
            if (_panel != null) {
                refreshBanner();
            } // if _panel == null, wait for onViewCreated
        } else { // resp == null || resp.getSeries() == null
            // A null response is a network failure and sets the error flag that onResume checks; a
            // response with null series means there are no more pages.
            if (resp == null) {
                ToastUtil.show(getString(R.string.net_error));
                setStateError();
            } else { // no more
                ToastUtil.show(getString(R.string.no_more));
                refreshList();
            }
        }
        
        // The operator controls are enabled only when a current pin exists.
        setOperatorEnable(getCurPin() != null);
    }

    private void setStateError() {
        _isNetError = true;
        if (_listAdapter != null) {
            _listAdapter.setLoadError();
            _listAdapter.notifyDataSetChanged();
        }
    }
    
    private void refreshList() {
        if (_listAdapter != null)
            _listAdapter.onDataChange(series);
    }
    
    protected void loadSeries() {
        // Only one request runs at a time: _seriTask stays set until the callback clears it, so
        // calls made during a load are ignored.
        if (_seriTask == null) {
            if (_seriLoader == null) {
                _seriLoader = new SectionLoader<SeriesResponse>(_context);
            }
            _seriTask = _seriLoader.load(buildSeriRequest(), SeriesResponse.class,
                    new CachableLoader.OnLoadedListener<SeriesResponse>() {
                @Override
                public void onLoaded(SeriesResponse resp, boolean fromCache) {
                    if (!HomeFragment.this.isLeaving()) {
                        refreshSeries(resp);
                    }
                    // The task is cleared even when the fragment is leaving, so a later call can
                    // load again.
                    _seriTask = null;
                }});
        }
    }

    private SectionRequest buildSeriRequest() {
        // setMax receives the id of the last loaded series, or null when none is loaded.
        return new SectionRequest().setTag("series").setLimit(PagableAdapter.PAGE_SIZE).setMax(getLastSeriesId());
    }

    private String getLastSeriesId() {
        return series.size() > 0 ? series.get(series.size() - 1).getSeriId() : null;
    }

    private void resetPanelScroll(int... position) {
        offset = 0;
        _panelLayout.scrollTo(0, 0);
        // Without an argument, the list scrolls to one row past the first visible row.
        scrollSeriListTo(position != null && position.length > 0 
                ? position[0] : _seriListView.getFirstVisiblePosition() + 1); // next
    }

    private static boolean isListReatchTop(ListView listview) {
        // True when the list is empty, or when its first row is at position 0 and not scrolled
        // above the top.
        return listview.getChildCount() == 0 || listview.getFirstVisiblePosition() == 0
                && listview.getChildAt(0).getTop() >= 0;
    }

    @Override
    public boolean onDispatch(MotionEvent ev) {
        // Returns true for events handled here as panel drags and false for those left to normal
        // handling.
        boolean consumed = true;
        // Drags are taken over only when the panel is expanded and the list is at its top.
        if (_panel.isExpanded() && isListReatchTop(_seriListView)) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    moveX = ev.getX();
                    downX = moveX;
                    moveY = ev.getY();
                    downY = moveY;
                    consumed = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Once the content is scrolled to the full handle height, moves are passed on
                    // if the list has left its top or the finger is above its touch-down point.
                    if (offset >= _handleHeight
                            && (!isListReatchTop(_seriListView)
                            || downY > ev.getY())) {
                        consumed = false;
                        break;
                    }
                    // The content scrolls against the finger: a downward step of 20px lowers the
                    // scroll by 20px.
                    int step = (int) (ev.getY() - moveY);
                    moveStep = step;
                    _panelLayout.scrollBy(0, -step);
                    offset = _panelLayout.getScrollY();
                    moveX = ev.getX();
                    moveY = ev.getY();
                    break;
                case MotionEvent.ACTION_UP:
                    // Movement of less than 5px from touch-down counts as a tap and is passed on.
                    if (Math.hypot(downX - moveX, downY - moveY) < 5) {
                        consumed = false;
                        break;
                    }
                    // If the content is above its start with the last step not upward, or below
                    // half the extended handle with a downward last step of 5px or more, the panel
                    // returns to the anchor.
                    if (offset < 0 && moveStep >= 0
                            || offset < _extHandleHeight / 2 && moveStep >= 5) {
                        _panel.expandPane(_panelAnchor);
                        break;
                    }
                    // Otherwise the content snaps to the nearer of the two offsets. For example,
                    // at 3x density 126px and 729px have a midpoint of 427, so 300 snaps to 126
                    // and 500 snaps to 729.
                    if (offset < (_handleHeight + _extHandleHeight) / 2) {
                        offset = _extHandleHeight;
                    } else {
                        offset = _handleHeight;
                    }
                    animScrollPanel(_panelLayout.getScrollY(), offset, true);
                    break;
                default:
                    consumed = false;
                    break;
            }
        } else {
            consumed = false;
        }
        return consumed;
    }
    
    private SlidingUpPanelLayout _panel;
    private TouchFilteredLinearLayout _panelLayout;
    private float _panelAnchor;
    private ListView _seriListView;
    
    private int _handleHeight;
    private int _extHandleHeight;
    private SectionLoader<SeriesResponse> _seriLoader;
    
    private SeriListHlvAdapter _listAdapter;
    private BusinessServerAgent.SignalTransaction _seriTask;
    
    protected List<Series> series = new ArrayList<Series>();
    
    /**
     * Touch-down and latest pointer positions, used for the tap distance and for each move step.
     */
    private float downX;
    private float downY;
    private float moveX;
    private float moveY;
    private int _curSeriPos = 0;
    
    /** if home is constructed from shell, it need finish with animation*/
    private boolean isFromShell = false;

    private UpdateChecker _updater = null;
    
    private boolean _isNetError = false;
    /**
     * offset holds the current content scroll in pixels, and moveStep the last move delta.
     */
    private int offset = 0;
    private int moveStep = 0;
    
    @Override
    public boolean onBack() {
        if (_panel.isExpanded()) {
            resetPanelScroll();
            _panel.expandPane(_panelAnchor);
        } else if (isFromShell) {
            backToShell();
        } else {
            long time = SystemClock.uptimeMillis();
            // A second press within 2000 ms exits; otherwise the time is stored and a hint is
            // shown.
            if (time - backPressTime > 2 * SECOND) {
                backPressTime = time;
                ToastUtil.show(getResources().getString(R.string.press_again_to_leave));
            } else {
                onExit();
            }
        }
        
        // Always returns true, so every back press is consumed here.
        return true;
    }

    private void backToShell() {
        getActivity().finish();
        // The slide transition is applied right after finish.
        getActivity().overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }

    private void onExit() {
        // Analytics is notified, download support is destroyed and the application objects are
        // cleared before System.exit(0) ends the process.
        MobclickAgent.onKillProcess(getActivity());
        
        getActivity().finish();
        _context.getObj(DownloadSupport.class).onDestroy();
        _context.clearObjs();
        System.exit(0);
    }
    
    private long backPressTime = 0;

    @Override
    public void onDestroy() {
        if (_updater != null) {
            _updater.destroy();
            _updater = null;
        }

        // Releases the images held by the series list before the fragment is destroyed.
        FragmentHelper.releaseAllImages(_seriListView);
        super.onDestroy();
    }
}
