package com.huaban.bizhi.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.Adapter;

import com.huaban.bizhi.widget.LoadingView;

/**
 * A title screen whose content is loaded: a loading view shows until showRealView, and its error
 * state retries through genLoader().
 */
abstract class LoadedFragment extends TitleFragment {

	private LoadingView _loadingView;
	private View _curView;

	protected abstract LoadingView.OnLoadListener genLoader();

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		_curView = null;
		_loadingView = new LoadingView(getActivity());
		_loadingView.setOnLoadListener(genLoader());
		_loadingView.showLoading();
		showRealView(_loadingView);
	}

	/** Replaces the view shown under the title (the loading view or an earlier one). */
	@Override
	protected void showRealView(final View view) {
		if (_curView == view) {
			return;
		}
		if (_curView != null) {
			removeView(_curView);
		}
		_curView = view;
		super.showRealView(view);
	}

	/** Shows the error state; a tap on it calls genLoader().onLoad(). */
	protected void tipError() {
		if (_loadingView != null) {
			showRealView(_loadingView);
			_loadingView.showError();
		}
	}

	protected boolean isAdapterEmpty(final Adapter adapter) {
		return adapter == null || adapter.getCount() == 0;
	}
}
