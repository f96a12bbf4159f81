package com.huaban.bizhi.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/** A LinearLayout whose listener sees each touch event first and may keep it from the children. */
public class TouchFilteredLinearLayout extends LinearLayout {

	public interface DispatchTouchListener {
		/** true: consumed, not passed to the children */
		boolean onDispatch(MotionEvent ev);
	}

	public TouchFilteredLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDispatchListener(DispatchTouchListener listener) {
		_listener = listener;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return _listener != null && _listener.onDispatch(ev) || super.dispatchTouchEvent(ev);
	}

	private DispatchTouchListener _listener;
}
