/*
 * Shows a pull-to-refresh list of topics, requested from a SectionLoader with tag "topic" and a
 * limit of 50. onCreate builds the loader. onViewCreated and the loading view's retry both go
 * through loadDataOrBuildView, which asks for data while the adapter is empty and otherwise wraps
 * the existing adapter in a new list view. onLoaded creates the adapter and the view on the first
 * topic array and appends every later array to the same adapter. onDestroyView destroys and nulls
 * the adapter and the view, so the next view creation starts from a null adapter.
 */
package com.huaban.bizhi.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.huaban.bizhi.R;
import com.huaban.bizhi.RoseApplication;
import com.huaban.bizhi.adapter.TopicAdapter;
import com.huaban.bizhi.api.bean.SectionRequest;
import com.huaban.bizhi.api.bean.Topic;
import com.huaban.bizhi.api.bean.TopicResponse;
import com.huaban.bizhi.helper.FragmentHelper;
import com.huaban.bizhi.loader.CachableLoader;
import com.huaban.bizhi.loader.SectionLoader;
import com.huaban.bizhi.util.ToastUtil;
import com.huaban.bizhi.widget.LoadingView;
import com.huaban.bizhi.widget.ptr.PtrListView;
import com.huaban.bizhi.widget.ptr.PullToRefreshBase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class TopicFragment extends LoadedFragment implements
        CachableLoader.OnLoadedListener<TopicResponse>, AbsListView.OnScrollListener,
        PullToRefreshBase.OnRefreshListener2<ListView> {
    
    private TopicAdapter _adapter;
    private SectionLoader<TopicResponse> _loader;
    private PtrListView _ptrView;
    
    private static final Logger LOG = LoggerFactory
            .getLogger(TopicFragment.class);
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _loader = new SectionLoader<TopicResponse>(
                (RoseApplication) getActivity().getApplication());
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadDataOrBuildView();
    }
    
    private void loadDataOrBuildView() {
        if (isAdapterEmpty(_adapter)) {
            loadList();
        } else {
            buildView();
        }
    }
    
    private void buildView() {
        _ptrView = (PtrListView) View
                .inflate(getActivity(), R.layout.ptr_listview, null);
        // Only pulling from the end is enabled, and onPullUpToRefresh never loads more data; it
        // just ends the refresh and shows the no-more toast.
        _ptrView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        _ptrView.setAdapter(_adapter);
        _ptrView.setOnRefreshListener(this);
        _ptrView.setOnScrollListener(this);
        showRealView(_ptrView);
    }
    
    private void loadList() {
        _loader.load(buildRequest(), TopicResponse.class, this);
    }
    
    private SectionRequest buildRequest() {
        return new SectionRequest().setTag("topic").setLimit(50);
    }
    
    @Override
    public void onLoaded(TopicResponse resp, boolean fromCache) {
        // The response can arrive after the fragment is detached or while the activity is
        // finishing; getString and adapter creation need a live activity, so such results are
        // dropped.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        if (resp != null && resp.getTopics() != null) {
            refreshPage(resp.getTopics());
        } else if (resp != null && !isAdapterEmpty(_adapter)) {
            ToastUtil.show(getString(R.string.no_more));
        } else {
            ToastUtil.show(getString(R.string.net_error));
            tipError();
        }
    }
    
    private void refreshPage(Topic[] list) {
        LOG.debug("refreshPage, size:{}", list.length);
        // For the first batch the adapter is created before buildView, so setAdapter receives the
        // new instance; later batches only append to it.
        if (isAdapterEmpty(_adapter)) {
            _adapter = new TopicAdapter(getActivity());
            buildView();
        }
        _adapter.addTopics(list);
        _adapter.notifyDataSetChanged();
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
        if (_adapter != null) {
            // The adapter is destroyed before the list's image bitmaps are released, and both
            // fields are nulled so that late callbacks see them as gone.
            _adapter.destroy();
            _adapter = null;
        }
        if (_ptrView != null) {
            FragmentHelper.releaseImageViewableBitmaps(_ptrView
                    .getRefreshableView());
            _ptrView = null;
        }
    }
    
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Scroll events can come in after onDestroyView has nulled the adapter.
        if (_adapter != null) {
            _adapter.scrollStateChanged(scrollState);
        }
    }
    
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
    }
    
    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
    }
    
    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Completing the refresh resets the pull indicator, because no load follows this pull.
        _ptrView.onRefreshComplete();
        ToastUtil.show(getString(R.string.no_more));
    }
    
}
