/*
 * Supplies a common screen for settings-like fragments: a title bar with a back button, a right
 * button and a title, over a vertical layout into which subclasses add their content. The title is
 * a string from the "ext_title" argument, kept across saved state, and otherwise the subclass's
 * _titleId. The right button stays hidden until a subclass calls listenRightBtn after
 * onViewCreated.
 */
package com.huaban.bizhi.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huaban.bizhi.R;

abstract class TitleFragment extends AbsFragment {

	private ImageView _btnLeft;
	protected ImageView _btnRight;
	private TextView _txtTitle;
	/**
	 * String resource id set by subclasses; 0 or less means no resource title.
	 */
	protected int _titleId;
	private LinearLayout _mainView;
	private String _title;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		readTitleFromBundle(getArguments());
	}

	private void readTitleFromBundle(final Bundle bundle) {
		if (null != bundle) {
			// Null when the key is absent, which lets _titleId decide.
			_title = bundle.getString("ext_title");
		}
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("ext_title", _title);
	}

	@Override
	public void onViewStateRestored(final Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		readTitleFromBundle(savedInstanceState);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// Inflated without a parent, so added content gets its layout parameters in showRealView.
		_mainView = (LinearLayout) inflater.inflate(R.layout.fragment_title, null);
		findTitleView();
		return _mainView;
	}

	private void findTitleView() {
		_btnLeft = (ImageView) _mainView.findViewById(R.id.common_left);
		_btnRight = (ImageView) _mainView.findViewById(R.id.common_right);
		_txtTitle = (TextView) _mainView.findViewById(R.id.common_title);
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		_btnLeft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				onBackClicked();
			}
		});
		// Hidden on every view creation, so listenRightBtn must be called after this method to
		// keep the button visible.
		_btnRight.setVisibility(View.INVISIBLE);
		// An explicit title string takes priority over the resource id.
		if (_title != null) {
			_txtTitle.setText(_title);
		} else if (_titleId > 0) {
			_txtTitle.setText(_titleId);
		}
	}

	/**
	 * Default back action closes the whole activity.
	 */
	protected void onBackClicked() {
		getActivity().finish();
	}

	protected void removeView(final View view) {
		_mainView.removeView(view);
	}

	protected void showRealView(final View view) {
		// Content fills the remaining width and height below the title bar.
		view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		_mainView.addView(view);
	}

	protected void listenRightBtn(final View.OnClickListener l) {
		_btnRight.setVisibility(View.VISIBLE);
		_btnRight.setOnClickListener(l);
	}

}
