/*
 * Shows a centred spinner above a text line and switches between a loading state and an error
 * state. showError makes the whole view clickable; a tap goes back to loading and then asks the
 * listener to load again. showLoading removes the click handler, so taps during loading do
 * nothing.
 */
package com.huaban.bizhi.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.huaban.bizhi.R;

/** Shows a spinner while loading, or an error text; a tap on the error reloads. */
public class LoadingView extends FrameLayout {

	public interface OnLoadListener {
		void onLoad();
	}

	public LoadingView(Context context) {
		this(context, null);
	}

	public LoadingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		final LinearLayout box = new LinearLayout(context);
		box.setOrientation(LinearLayout.VERTICAL);
		box.setGravity(Gravity.CENTER_HORIZONTAL);
		_progress = new ProgressBar(context);
		_text = new TextView(context);
		box.addView(_progress);
		box.addView(_text);
		addView(box, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		// Starts in the loading state, so the spinner shows as soon as the view is created.
		showLoading();
	}

	public void setOnLoadListener(OnLoadListener listener) {
		_listener = listener;
	}

	public void showLoading() {
		_progress.setVisibility(VISIBLE);
		_text.setText(R.string.loading);
		setOnClickListener(null);
		setClickable(false);
	}

	public void showError() {
		_progress.setVisibility(GONE);
		_text.setText(R.string.load_err_retry);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Switching to loading first clears the click handler, so a second tap cannot
				// start another load before the next showError.
				showLoading();
				if (_listener != null)
					_listener.onLoad();
			}
		});
	}

	private final ProgressBar _progress;
	private final TextView _text;
	private OnLoadListener _listener;
}
