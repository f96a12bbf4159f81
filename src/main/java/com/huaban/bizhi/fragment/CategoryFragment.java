/*
 * Shows a pull-to-refresh list of categories fetched through a SectionLoader. onCreate creates the
 * loader. onViewCreated, and the retry hook from genLoader, either request the list or rebuild the
 * list view around the existing adapter, depending on whether that adapter is empty. onLoaded
 * feeds results into refreshPage, which creates the adapter and view on the first batch.
 * onDestroyView releases the adapter and the list's images and nulls both fields.
 */
package com.huaban.bizhi.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.huaban.bizhi.R;
import com.huaban.bizhi.RoseApplication;
import com.huaban.bizhi.adapter.CategoryAdapter;
import com.huaban.bizhi.api.bean.Category;
import com.huaban.bizhi.api.bean.CategoryResponse;
import com.huaban.bizhi.api.bean.SectionRequest;
import com.huaban.bizhi.helper.FragmentHelper;
import com.huaban.bizhi.loader.CachableLoader;
import com.huaban.bizhi.loader.SectionLoader;
import com.huaban.bizhi.util.ToastUtil;
import com.huaban.bizhi.widget.LoadingView;
import com.huaban.bizhi.widget.ptr.PtrListView;
import com.huaban.bizhi.widget.ptr.PullToRefreshBase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CategoryFragment extends LoadedFragment 
    implements CachableLoader.OnLoadedListener<CategoryResponse>,  AbsListView.OnScrollListener, 
    PullToRefreshBase.OnRefreshListener2<ListView> {
    
    private static final Logger LOG =
            LoggerFactory.getLogger(CategoryFragment.class);
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        loadDataOrBuildView();
    }

    /**
     * isAdapterEmpty decides between a network request and just wrapping the current items in a
     * fresh list view.
     */
    private void loadDataOrBuildView() {
        if (isAdapterEmpty(_adapter)) {
            loadList();
        } else {
            buildView();
        }
    }

    private void buildView() {
        _ptrView = (PtrListView)View.inflate(getActivity(), R.layout.ptr_listview, null);
        _ptrView.getRefreshableView().setPadding(0, 0, 0, 0);
        // Only pulling from the end is enabled, and onPullUpToRefresh only reports that there is
        // nothing more, because the categories arrive in one request.
        _ptrView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        _ptrView.setAdapter(_adapter);
        _ptrView.setOnRefreshListener(this);
        _ptrView.setOnScrollListener(this);
        showRealView(_ptrView);
    }

    private void loadList() {
        _loader.load(buildRequest(), CategoryResponse.class, this);
    }

    private SectionRequest buildRequest() {
        // A single request for at most 50 categories; no paging value is set, so later pages are
        // never requested.
        return new SectionRequest().setTag("category").setLimit(50);
    }

    @Override
    public void onLoaded(CategoryResponse resp, boolean fromCache) {
        // Results that arrive after the fragment has started leaving are dropped, so no views are
        // built for a closing page.
        if (!this.isLeaving()) {
            if (resp != null && resp.getCategorys() != null) {
                // got resp, refresh
                Category[] category = resp.getCategorys();
                refreshPage(category);
            } else if (resp != null && !isAdapterEmpty(_adapter)) {
                ToastUtil.show(this.getString(R.string.no_more));
            } else {
                ToastUtil.show(this.getString(R.string.net_error));
                tipError();
            }
        }
    }
    
    private void refreshPage(Category[] category) {
        if (LOG.isDebugEnabled())
            LOG.debug("refreshPage, size:{}", category.length);

        // On the first batch the adapter is created and the view is built around it; later batches
        // are appended to that same adapter.
        if (isAdapterEmpty(_adapter)) {
            _adapter = new CategoryAdapter(getActivity());
            buildView();
        }
        _adapter.addCategorys(category);
        _adapter.notifyDataSetChanged();
    }

    @Override
    protected LoadingView.OnLoadListener genLoader() {
        return new LoadingView.OnLoadListener() {
            @Override
            public void onLoad() {
                loadDataOrBuildView();
            }};
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapter and the list's images are released together with the view, so they do not
        // outlive it.
        if (_adapter != null) {
            _adapter.destroy();
            _adapter = null;
        }
        if (_ptrView != null) {
            FragmentHelper.releaseAllImages(_ptrView.getRefreshableView());
            _ptrView = null;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (_adapter != null) {
            _adapter.scrollStateChanged(scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        // The refresh indicator is stopped at once, since there is no further page to fetch.
        _ptrView.onRefreshComplete();
        ToastUtil.show(this.getString(R.string.no_more));
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        _titleId = R.string.category;
        _loader = new SectionLoader<CategoryResponse>(((RoseApplication)getActivity().getApplication()));
    }

    SectionLoader<CategoryResponse> _loader;
    private CategoryAdapter _adapter;
    private PtrListView _ptrView;
}
