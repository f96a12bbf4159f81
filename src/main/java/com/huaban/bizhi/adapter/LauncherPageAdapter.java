/*
 * Pager that draws a snapshot of the device launcher: each LauncherPage becomes a CellLayout grid
 * holding one view per item. The constructor first widens the grid to fit every item, then derives
 * cell size from the screen, since one size rule divides by the row and column counts. Layouts are
 * built and filled on first display, cached per position and only detached on destroy. Item icons
 * come from the shared CompositeBitmapCache, or are built from the item's stored icon, its intent
 * or its icon package, with a default drawable as fallback.
 */
package com.huaban.bizhi.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.huaban.bizhi.R;
import com.huaban.bizhi.RoseApplication;
import com.huaban.bizhi.helper.BitmapGenerator;
import com.huaban.bizhi.util.PackageUtil;
import com.huaban.bizhi.util.ScreenUtil;
import com.huaban.bizhi.util.launcher.ItemModel;
import com.huaban.bizhi.util.launcher.LauncherPage;
import com.huaban.bizhi.widget.CellLayout;

import java.util.List;

import org.jocean.android.bitmap.CompositeBitmap;
import org.jocean.android.bitmap.CompositeBitmapCache;
import org.jocean.android.bitmap.CompositeBitmapDrawable;
import org.jocean.android.view.SmartImageView;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LauncherPageAdapter extends PagerAdapter {

	private static final Logger LOG = LoggerFactory.getLogger(LauncherPageAdapter.class);
	
	/**
	 * Static, so the default icon is decoded once and shared by every adapter instance.
	 */
	private static BitmapDrawable DEFAULT_DRAWABLE = null;

	public LauncherPageAdapter(final Activity act, final List<LauncherPage> items) {
		this._activity = act;
		this._bitmapCache = ((RoseApplication) act.getApplication()).getObj(CompositeBitmapCache.class);
		this._items = items;
		// For a null or empty list _subViews stays null; getCount is then 0, so no page is
		// instantiated.
		if (null == _items || _items.size() == 0)
			return;
		//	计算
		calculateCells();
		_subViews = new CellLayout[items.size()];
		adjustCellSize(ScreenUtil.getScreenWidth(act), ScreenUtil.getScreenHeight(act));
	}
	
	private void adjustCellSize(int sw, int sh) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("adjustCellSize, sw={}, sh={}", sw, sh);
		}
		// At width 720 cells divide the screen evenly, with one spare row: 720x1280 on a 4x4 grid
		// gives 180x256. Wider screens use 21.4%/22% (1080x1920 gives 231x422), narrower ones
		// 18%/20% (480x800 gives 86x160).
		if (sw == 720) {
			_cellWidth = (int) ((float) sw / _numColumns);
			_cellHeight = (int) ((float) sh / (_numRows + 1));
		} else if (sw > 600) {
			_cellWidth = (int) (sw * 0.214f);
			_cellHeight = (int) (sh * 0.22f);
		} else {
			_cellWidth = (int) (sw * 0.18f);
			_cellHeight = (int) (sh * 0.2f);
		}
	}
	
	private void calculateCells() {
		for (LauncherPage page : _items) {
			if (page != null && page.getItems() != null) {
				for (ItemModel item : page.getItems()) {
					// The grid grows to the farthest cell any item reaches, never below the 3x3
					// start: an item at cellX 3 with spanX 2 needs 5 columns.
					if (item.cellX + item.spanX > _numColumns)
						_numColumns = item.cellX + item.spanX;
					if (item.cellY + item.spanY > _numRows)
						_numRows = item.cellY + item.spanY;
				}
			}
		}
		if (LOG.isDebugEnabled()) {
			LOG.debug("calculateCells, row_num={}, column_num={}", _numRows,_numColumns);
		}
	}

	@Override
	public int getCount() {
		return (_items != null) ? _items.size() : 0;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(View container, int position) {
		return instantiateItem((ViewGroup)container, position);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		CellLayout cView;
		// A cached layout keeps the children from its first fill, so later changes to the page's
		// items are not shown.
		if (_subViews[position] != null) {
			cView = _subViews[position];
		} else {
			cView = createCellLayout();
			_subViews[position] = cView;
			this.fillCells(cView, this._items.get(position).getItems());
		}
		
		((ViewPager)container).addView(cView);
		return cView;
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		destroyItem((ViewGroup)container, position, object);
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		((ViewPager)container).removeView((View)object);
	}

	private CellLayout createCellLayout() {
		CellLayout cView = (CellLayout) ViewGroup.inflate(this._activity, R.layout.desk_screen, null);
		cView.setCellSize(_cellWidth, _cellHeight);
		return cView;
	}

	private void fillCells(CellLayout cView, List<ItemModel> items) {
		// A page with null items gives an empty grid.
		if (items == null) return;
		for (ItemModel item : items) {
			final View child = ViewGroup.inflate(this._activity, R.layout.launcher_item, null);
			setContent(child, item);
			final CellLayout.LayoutParams params = new CellLayout.LayoutParams(item.cellX, item.cellY, item.spanX, item.spanY);
			cView.addView(child, params);
		}
	}

	private void setContent(final View view, ItemModel item) {
		if (item == null) {
			view.setVisibility(View.INVISIBLE);
		} else {
			String name = item.title;
			// Items of type 2 get a fixed folder label instead of their title; items of type 4 are
			// hidden and get no icon.
			if (item.itemType == 2) {
				name = "文件夹";
			} else if (item.itemType == 4) {
				view.setVisibility(View.INVISIBLE);
				return;
			}
			((TextView) view.findViewById(R.id.item_name)).setText(name);
			final SmartImageView iconView = (SmartImageView) view.findViewById(R.id.item_image);
			// Falls back to the shared default icon when no bitmap could be found or built.
			if (!setItemIcon(iconView, item)) {
				iconView.replaceDrawable(getDefaultDrawable());
			}
		}
	}

	/**
	 * E.g. iconPackage "com.a.b" and _id 12 give "icon_com_a_b12"; a null package gives "icon_12".
	 */
	private String genCacheKey(final ItemModel item) {
		final StringBuilder sb = new StringBuilder("icon_");
		
		if (item.iconPackage != null) {
			sb.append(item.iconPackage.replace('.', '_'));
		}
		sb.append(item._id);
		
		return sb.toString();
	}
	
	public boolean setItemIcon(final SmartImageView child, final ItemModel item) {
		boolean hasBitmap = false;
		
		final String key = genCacheKey(item);
		
		CompositeBitmap bitmap = _bitmapCache.getAndTryRetain(key);
		
		if (null == bitmap) {
			// On a cache miss the icon is built and put into the cache, which takes its own
			// reference, so the local one still needs release below.
			bitmap = getItemIcon(item);
			if (null != bitmap) {
				this._bitmapCache.retainAndPut(key, bitmap);
			}
		}
		
		if (null != bitmap) {
			child.replaceDrawable(new CompositeBitmapDrawable(this._activity.getResources(), bitmap));
			// the drawable holds its own reference
			bitmap.release();
			hasBitmap = true;
		}
		return hasBitmap;
	}
	
	private CompositeBitmap getItemIcon(final ItemModel item) {
		CompositeBitmap bitmap = null;

		// Order of sources: the item's stored icon data, then the icon resolved from its intent,
		// then its icon package; an unparsable intent is ignored and the next source is tried.
		if (item.icon != null) {
			bitmap = BitmapGenerator.genCompositeBitmap(item.icon);
		} else {
			Drawable icon = null;
			if (item.intent != null) {
				Intent intent = null;
				try {
					intent = Intent.parseUri(item.intent, 0);
				} catch (Exception ex) {
				}
				if (intent != null) {
					icon = PackageUtil.getIconFromIntent(this._activity, intent);
				}
			}
			// load icon from the item's icon package
			if (icon == null && item.iconPackage != null) {
				icon = PackageUtil.getIconFromPackage(this._activity, item.iconPackage);
			}
			bitmap = BitmapGenerator.genCompositeBitmap(icon);
		}
		
		return bitmap;
	}
	
	public Drawable getDefaultDrawable() {
		if (DEFAULT_DRAWABLE == null) {
			DEFAULT_DRAWABLE = new BitmapDrawable(this._activity.getResources(), 
					BitmapFactory.decodeResource(this._activity.getResources(), R.drawable.ic_default));
		}
		return DEFAULT_DRAWABLE;
	}

	private final CompositeBitmapCache _bitmapCache;
	private final List<LauncherPage> _items;
	private final Activity _activity;
	/**
	 * One layout per page, created lazily in instantiateItem.
	 */
	private CellLayout[] _subViews;
	private int _cellWidth;
	private int _cellHeight;
	/**
	 * Starting grid of 3x3, which calculateCells only enlarges.
	 */
	private int _numColumns = 3;
	private int _numRows = 3;
}
