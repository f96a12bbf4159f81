/*
 * Pull-to-refresh wrapper whose refreshable view is a MultiColumnListView. A pull from the start
 * may begin only when the list cannot scroll further up, and a pull from the end only when it
 * cannot scroll further down. canScrollVertically judges both from the list's _contentHeight
 * through computeVerticalScrollRange. The adapter and the scroll listener go straight to the list.
 */
package com.huaban.bizhi.widget.ptr;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListAdapter;

import com.huaban.bizhi.widget.pla.MultiColumnListView;
import com.huaban.bizhi.widget.pla.PLA_AbsListView;

public class LazyPtrPlaListView extends PullToRefreshBase<MultiColumnListView> {

	public LazyPtrPlaListView(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
	}

	@Override
	protected MultiColumnListView createRefreshableView(Context ctx, AttributeSet attrs) {
		return new MultiColumnListView(ctx, attrs);
	}

	@Override
	protected boolean isReadyForPullStart() {
		return !getRefreshableView().canScrollVertically(-1);
	}

	@Override
	protected boolean isReadyForPullEnd() {
		return !getRefreshableView().canScrollVertically(1);
	}

	public void setAdapter(ListAdapter adapter) {
		getRefreshableView().setAdapter(adapter);
	}

	public void setCustomScrollListener(PLA_AbsListView.OnScrollListener l) {
		getRefreshableView().setOnScrollListener(l);
	}
}
