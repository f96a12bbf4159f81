/*
 * Base for adapters that page their data: while more may exist, one extra footer row follows the
 * real rows, and binding it starts loading the next page. _loadState goes from idle to loading
 * when MoreLoader.doLoad is called, and then to error by setLoadError or back to idle by
 * onDataChange. onDataChange decides from the size of the new batch whether another page may
 * follow, and the footer then disappears. Subclasses provide getRealCount, inflateView and
 * fillContent, and may resize the footer.
 */
package com.huaban.bizhi.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.huaban.bizhi.R;

import org.jocean.android.view.SIVHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class PagableAdapter<HOLDER extends SIVHolder> extends ImageAdapter<HOLDER> {
	
	private static final Logger LOG =
			LoggerFactory.getLogger(PagableAdapter.class);
	
    private static final int LOAD_IDLE = 0;
    private static final int LOAD_LOADING = 1;
    private static final int LOAD_ERROR = 2;
    public static final int PAGE_SIZE = 50;

	public interface MoreLoader {
		void doLoad();
	}

	public PagableAdapter(final Activity act) {
		super(act);
	}
	
	public void setMoreLoader(final MoreLoader loader) {
		_moreLoader = loader;
	}

	/**
	 * 让加载更多的按钮垂直对齐。
	 */
	protected void setLoadingVertical() {
		this._isFooterVertical = true;
	}
	
	/**
	 * Must be called after the loader adds data or finishes. For example, 50 rows growing to 100
	 * is a full PAGE_SIZE batch, so _hasMore stays true; 100 growing to 130 adds only 30, so
	 * paging stops.
	 */
	public void onDataChange() {
		int oldCounter = _counter;
		_counter = getRealCount();
		if ( _counter > oldCounter ) {
			/**		
			 * 新加入分页数据
			 * 如果新加入的数据量小于每页查询量，则认为后续没有更多分页数据
			 * 否则，后续可能还有分页数据
			 */
			if ( _counter - oldCounter >= PagableAdapter.PAGE_SIZE ) {
				_hasMore = true;
			}
			else {
				_hasMore = false;
			}
		}
		else if ( _loadState == LOAD_LOADING ) {
			// The page asked for brought no new rows: the list ends here.
			_hasMore = false;
		}
		_loadState = LOAD_IDLE;
		// Resets to idle even after an error, so the next footer bind loads again.
		notifyDataSetChanged();
	}
	
	protected abstract int getRealCount();
	
	/**
	 * override in subclass to resize the footer view
	 * 如果子类如果有额外的每项空白，则需子类在每项cellview适当的地方设置空白
	 * @param convertView
	 */
	protected void resetFootSize(View convertView) {
	}
	
	protected void loadMore() {
		if (_moreLoader != null) {
			// The state is set before doLoad, so a footer rebound during the load neither shows
			// idle nor calls the loader again.
			_loadState = LOAD_LOADING;
			_moreLoader.doLoad();			
		}
	}

	public void setLoadError() {
		_loadState = LOAD_ERROR;
	}
	
	@Override
	public int getCount() {
		// While more pages may exist, the last position is the footer. For example, 50 real rows
		// give a count of 51.
		return _hasMore ? getRealCount() + 1 : getRealCount();
	}



	@Override
	public int getViewTypeCount() {
		return _hasMore ? 2 : 1;
	}

	@Override
	public int getItemViewType(int position) {
		return isFoot(position) ? 1 : 0;
	}
	
	/** 是否是最后一项底部分页 */
	private boolean isFoot(int position) {
		return _hasMore && position == getCount() - 1;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View cellView;
		if (isFoot(position)) {
			cellView = makeFoot();
		} else {
	        // Footer views have no tag, so a recycled footer, or a missing view, is replaced by a
	        // new inflated cell.
	        if (convertView == null || convertView.getTag() == null) {
	            convertView = inflateView();
	        }
			final HOLDER holder = (HOLDER)convertView.getTag();
	        fillContent(position, holder);
	        cellView = convertView;
		}
		return cellView;
	}
	
	private interface IconLoaError {
		/** 加载出错 */
		int ICON_REFRESH = R.drawable.icon_pin_loading_refresh;
		/** 正在加载 */
		int ICON_LOADING =  R.drawable.icon_pin_loading_pages;
	}

	private View makeFoot() {
		/** 初始加载分页 */
		if (_hasMore && _loadState == LOAD_IDLE) {
			loadMore();
        }
		/** 加载分页界面 */
        final View foot = View.inflate(_activity, R.layout.series_foot, null);
        resetFootSize(foot);
        final TextView text = (TextView) foot.findViewById(R.id.foot_text);
        refreshFoot(text);
		return foot;
		
	}

	private void refreshFoot(final TextView tv) {
		switch (_loadState) {
		case LOAD_ERROR:
			tv.setVisibility(View.VISIBLE);
			setDrawable(tv, IconLoaError.ICON_REFRESH);
			tv.setText(R.string.load_err_retry);
			tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					// Retry loads again and redraws this same footer, now showing the loading
					// state.
					loadMore();
					refreshFoot((TextView) view);
				}
			});
			break;
		case LOAD_IDLE:
			// INVISIBLE rather than GONE, so the footer keeps its size while blank.
			tv.setVisibility(View.INVISIBLE);
			break;
		case LOAD_LOADING:
			tv.setVisibility(View.VISIBLE);
			setDrawable(tv, IconLoaError.ICON_LOADING);
			tv.setText(R.string.loading);
			tv.setOnClickListener(null);
			break;
		}
	}
	
	/** 设置图标位置 */
	private void setDrawable(final TextView tv, final int iconId) {
		if (_isFooterVertical) {
			setDrawableTop(tv, iconId);
		} else {
			setDrawableLeft(tv, iconId);
		}
	}

	private void setDrawableTop(final TextView tv, final int iconId) {
		tv.setCompoundDrawablesWithIntrinsicBounds(0, iconId, 0, 0);
	}

	private void setDrawableLeft(final TextView tv, final int iconId) {
		tv.setCompoundDrawablesWithIntrinsicBounds(iconId, 0, 0, 0);
	}

	protected boolean _hasMore = true;
	private int	_counter = 0;
	
	private int _loadState = LOAD_IDLE;
	private MoreLoader _moreLoader;
	private boolean _isFooterVertical = false;
}
