/*
 * Lays out children on a fixed grid: each child is measured to exactly its span times the cell
 * size and placed at its cell index times the cell size. The cell size comes from setCellSize,
 * which requests a new layout. Until then it is 0, so children get zero size and sit at the
 * origin.
 */
package com.huaban.bizhi.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/** A grid of fixed-size cells; each child covers the cells its LayoutParams name. */
public class CellLayout extends ViewGroup {

	public static class LayoutParams extends ViewGroup.LayoutParams {
		public int cellX, cellY, spanX, spanY;

		public LayoutParams(int cellX, int cellY, int spanX, int spanY) {
			super(WRAP_CONTENT, WRAP_CONTENT);
			this.cellX = cellX;
			this.cellY = cellY;
			this.spanX = spanX;
			this.spanY = spanY;
		}
	}

	public CellLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCellSize(int w, int h) {
		_cellWidth = w;
		_cellHeight = h;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
		for (int i = 0; i < getChildCount(); i++) {
			final View c = getChildAt(i);
			// The cast means every child must carry CellLayout.LayoutParams.
			final LayoutParams lp = (LayoutParams) c.getLayoutParams();
			// A 2x1 span with 100x120 cells measures the child at exactly 200x120.
			c.measure(MeasureSpec.makeMeasureSpec(lp.spanX * _cellWidth, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(lp.spanY * _cellHeight, MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			final View c = getChildAt(i);
			final LayoutParams lp = (LayoutParams) c.getLayoutParams();
			// Positions ignore padding and the layout's own bounds. Cell (1,2) with 100x120 cells
			// starts at x=100, y=240.
			final int x = lp.cellX * _cellWidth, y = lp.cellY * _cellHeight;
			c.layout(x, y, x + c.getMeasuredWidth(), y + c.getMeasuredHeight());
		}
	}

	private int _cellWidth;
	private int _cellHeight;
}
