/*
 * Pull-to-refresh wrapper around a platform ListView. It uses canScrollList to tell when the list
 * sits at its top or at its end, so that a pull in that direction can start. The adapter and the
 * scroll listener pass straight to the list.
 */
package com.huaban.bizhi.widget.ptr;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class PtrListView extends PullToRefreshBase<ListView> {

	public PtrListView(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context ctx, AttributeSet attrs) {
		return new ListView(ctx, attrs);
	}

	@Override
	protected boolean isReadyForPullStart() {
		return !getRefreshableView().canScrollList(-1);
	}

	@Override
	protected boolean isReadyForPullEnd() {
		return !getRefreshableView().canScrollList(1);
	}

	public void setAdapter(ListAdapter adapter) {
		getRefreshableView().setAdapter(adapter);
	}

	public void setOnScrollListener(AbsListView.OnScrollListener l) {
		getRefreshableView().setOnScrollListener(l);
	}
}
