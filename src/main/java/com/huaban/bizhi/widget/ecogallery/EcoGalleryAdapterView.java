/*
 * Gallery base holding the adapter, the selection and the listeners. Any adapter change, from
 * setAdapter or from the registered observer, runs onDataChanged, which clamps _selected, drops
 * the children and asks for a layout. fireSelected posts one Runnable while none is pending. That
 * Runnable reports only when _selected differs from the last reported _notified, and it finds the
 * selected child at index _selected - _firstPos.
 */
package com.huaban.bizhi.widget.ecogallery;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

/** Holds the adapter, the selected position and the listeners of a gallery. */
public abstract class EcoGalleryAdapterView<T extends Adapter> extends ViewGroup {

	public interface OnItemSelectedListener {
		void onItemSelected(EcoGalleryAdapterView<?> parent, View view, int position, long id);
		void onNothingSelected(EcoGalleryAdapterView<?> parent);
	}

	public interface OnItemClickListener {
		void onItemClick(EcoGalleryAdapterView<?> parent, View view, int position, long id);
	}

	public EcoGalleryAdapterView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public T getAdapter() {
		return _adapter;
	}

	public void setAdapter(T adapter) {
		if (_adapter != null)
			_adapter.unregisterDataSetObserver(_observer);
		_adapter = adapter;
		if (adapter != null)
			adapter.registerDataSetObserver(_observer);
		// Both reset to -1, so onDataChanged picks position 0 for a non-empty adapter (max(-1, 0)
		// = 0) and reports it, while an empty adapter stays at -1 and reports nothing.
		_selected = _notified = -1;
		onDataChanged();
	}

	public void setOnItemSelectedListener(OnItemSelectedListener listener) {
		_selListener = listener;
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		_clickListener = listener;
	}

	public int getSelectedItemPosition() {
		return _selected;
	}

	protected int getCount() {
		return _adapter == null ? 0 : _adapter.getCount();
	}

	/** Keeps the selection in range and rebuilds the children at the next layout. */
	protected void onDataChanged() {
		final int n = getCount();
		// With n = 5, a selection of 7 becomes 4 and -1 becomes 0; with n = 0 it is -1, meaning no
		// selection.
		_selected = n == 0 ? -1 : Math.min(Math.max(_selected, 0), n - 1);
		removeAllViewsInLayout();
		requestLayout();
		invalidate();
		fireSelected();
	}

	/** Posted, so callers finish their own work first; only the latest selection is reported. */
	protected void fireSelected() {
		if (!_firing) {
			// run clears the flag before anything else, so a listener that moves the selection can
			// schedule another report.
			_firing = true;
			post(_fire);
		}
	}

	private final Runnable _fire = new Runnable() {
		@Override
		public void run() {
			_firing = false;
			if (_selListener == null || _selected == _notified)
				return;
			_notified = _selected;
			if (_selected < 0) {
				_selListener.onNothingSelected(EcoGalleryAdapterView.this);
			} else {
				// The view can be null when no child sits at that index yet, as right after
				// onDataChanged removed all children.
				_selListener.onItemSelected(EcoGalleryAdapterView.this, getChildAt(_selected - _firstPos),
						_selected, _adapter.getItemId(_selected));
			}
		}
	};

	private final DataSetObserver _observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			onDataChanged();
		}

		@Override
		public void onInvalidated() {
			onDataChanged();
		}
	};

	protected T _adapter;
	protected OnItemClickListener _clickListener;
	private OnItemSelectedListener _selListener;
	/** selected position, and the position of child 0 */
	protected int _selected = -1;
	protected int _firstPos;
	private int _notified = -1;
	private boolean _firing;
}
