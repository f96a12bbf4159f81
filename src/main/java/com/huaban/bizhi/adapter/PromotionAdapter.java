/*
 * Grid adapter for promotion items, each shown as an image with its app name. The count is zero
 * until setVisiable(true) is called. Until the first idle scroll state it is the fixed INIT_SIZE,
 * and after that it is the length of the array. The first idle scroll state flips isFristScrolled
 * and refreshes, so cells past the first five then appear. get checks both the count and the
 * array, so placeholder positions with no item stay empty.
 */
package com.huaban.bizhi.adapter;

import android.app.Activity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.huaban.bizhi.R;
import com.huaban.sdk.api.promotion.bean.Promotion;

import org.jocean.android.view.SIVHolder;
import org.jocean.android.view.SmartImageView;

public class PromotionAdapter extends ImageAdapter<PromotionAdapter.Holder> { 
	public PromotionAdapter(final Activity act, final Promotion[] data) {
		super(act);
		promotions = data;
	}
	
	public void setVisiable(boolean visiable) {
		isVisiable = visiable;
		notifyDataSetChanged();
	}
	
	public void refreshData(Promotion[] data) {
		// Replaces the array in the same way as the constructor; the refresh goes through the
		// inherited notifyChanged.
		promotions = data;
		notifyChanged();
	}
	
	@Override
	public int getCount() {
		int count = 0;
		if(isVisiable) {
			// Before the first scroll, 5 cells are reported even if the array is shorter or null.
			if(isFristScrolled) {
				count = promotions != null ? promotions.length : 0;
			}
			else {
				count = INIT_SIZE;
			}
		}
		return count;
	}
	
	@Override
	public void scrollStateChanged(int scrollState) {
		if(!isFristScrolled && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			isFristScrolled = true;
			notifyDataSetChanged();
		}
		// The base handling still runs after the first-scroll check.
		super.scrollStateChanged(scrollState);
	}
	
	protected View inflateView() {
		final View view =
				View.inflate(_activity, R.layout.cell_promotion, null);
		final Holder holder = new Holder();
		holder.setImageView( (SmartImageView)view.findViewById(R.id.promotion_image));
		holder.title = ((TextView)view.findViewById(R.id.promotion_title));
		view.setTag(holder);
		return view;
	}
	
	@Override
	protected void fillContent(int position, Holder holder) {
		Promotion pItem = get(position);
		if(pItem != null) {
			String appName = pItem.getAppName();
			// A missing app name becomes a single space.
			holder.title.setText(appName != null ? appName : " ");
			final String url = pItem.getPictureUrl();
			// A null picture URL leaves whatever image the recycled cell last showed.
			if(url != null) {
				holder._url = url;
				fillImage(holder, position);
			}
		}
	}
	
	private Promotion get(int position) {
		Promotion pItem = null;
		int size = getCount();
		// before the first scroll the count is a fixed placeholder size, so also check the array
		if(size > 0 && position >= 0 && position < size
				&& promotions != null && position < promotions.length) {
			pItem = promotions[position];
		}
		return pItem;
	}
	
	static class Holder extends SIVHolder {
		TextView title;
	}
	
	private Promotion[] promotions;
	private boolean isVisiable = false;
	private boolean isFristScrolled = false;
	private static final int INIT_SIZE = 5;
}
