package com.huaban.bizhi.widget.pla;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * Keeps the children as the header views followed by one view per adapter item, in order.
 */
public abstract class PLA_ListView extends PLA_AbsListView {

	private final ArrayList<View> _headers = new ArrayList<View>();
	/** Item views by position, handed back to the adapter as convertViews. */
	private final ArrayList<View> _itemViews = new ArrayList<View>();

	public PLA_ListView(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
	}

	public void addHeaderView(View v) {
		_headers.add(v);
		fillChildren();
	}

	public int getHeaderViewsCount() {
		return _headers.size();
	}

	/** Position (headers counted) of child 0; every position has a child, so always 0. */
	public int getFirstPosition() {
		return 0;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		_itemViews.clear();
		super.setAdapter(adapter);
	}

	@Override
	protected void fillChildren() {
		int n = _adapter == null ? 0 : _adapter.getCount();
		for (int i = 0; i < n; i++) {
			View old = i < _itemViews.size() ? _itemViews.get(i) : null;
			View v = _adapter.getView(i, old, this);
			if (old == null) {
				_itemViews.add(v);
			} else {
				_itemViews.set(i, v);
			}
		}
		while (_itemViews.size() > n) {
			_itemViews.remove(n);
		}
		ArrayList<View> want = new ArrayList<View>(_headers);
		want.addAll(_itemViews);
		// drop stale children, then put each wanted view at its index; kept views stay attached
		for (int i = getChildCount() - 1; i >= 0; i--) {
			if (!want.contains(getChildAt(i))) {
				removeViewInLayout(getChildAt(i));
			}
		}
		for (int i = 0; i < want.size(); i++) {
			View v = want.get(i);
			if (getChildAt(i) == v) {
				continue;
			}
			if (v.getParent() == this) {
				removeViewInLayout(v);
			}
			addViewInLayout(v, i, v.getLayoutParams() != null ? v.getLayoutParams()
					: generateDefaultLayoutParams(), true);
		}
		requestLayout();
		invalidate();
	}
}
