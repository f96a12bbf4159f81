/*
 * Measures header children at the full inner width and item children at one column's width.
 * onLayout stacks the headers, then drops each item into the column whose bottom is highest up.
 * After placing all children it stores the tallest column bottom plus bottom padding as
 * _contentHeight and re-clamps the scroll, so content that shrank does not leave the view scrolled
 * past its end.
 */
package com.huaban.bizhi.widget.pla;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.Arrays;

/**
 * Waterfall: header views span the full width, then each item goes to the shortest column.
 */
public class MultiColumnListView extends PLA_ListView {

	private int _columns = 2;

	public MultiColumnListView(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
	}

	public void setColumnNumber(int columns) {
		_columns = columns;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		int width = MeasureSpec.getSize(widthSpec);
		int inner = width - getPaddingLeft() - getPaddingRight();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int h = child.getLayoutParams().height;
			// Column width is integer-divided, so 719 px over 2 columns gives 359 each. A negative
			// layout height (match or wrap) is measured unspecified, which gives the child's
			// natural height.
			child.measure(MeasureSpec.makeMeasureSpec(i < getHeaderViewsCount() ? inner : inner / _columns,
					MeasureSpec.EXACTLY), h >= 0 ? MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY)
					: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		}
		setMeasuredDimension(width, MeasureSpec.getSize(heightSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int left = getPaddingLeft();
		int colWidth = (r - l - left - getPaddingRight()) / _columns;
		int top = getPaddingTop();
		int headers = getHeaderViewsCount();
		int[] bottoms = new int[_columns];
		Arrays.fill(bottoms, top);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int h = child.getMeasuredHeight();
			if (i < headers) {
				child.layout(left, top, left + child.getMeasuredWidth(), top + h);
				top += h;
				// After each header every column restarts at its bottom, so items begin below the
				// last header.
				Arrays.fill(bottoms, top);
				continue;
			}
			int col = 0;
			for (int k = 1; k < _columns; k++) {
				// The strict < keeps the leftmost column on ties: bottoms {300, 250} pick column
				// 1, and {250, 250} pick column 0.
				if (bottoms[k] < bottoms[col]) {
					col = k;
				}
			}
			int x = left + col * colWidth;
			child.layout(x, bottoms[col], x + colWidth, bottoms[col] + h);
			bottoms[col] += h;
		}
		int bottom = top;
		for (int bt : bottoms) {
			bottom = Math.max(bottom, bt);
		}
		_contentHeight = bottom + getPaddingBottom();
		scrollToClamped(getScrollY());
		reportScroll();
	}
}
