/*
 * Grid adapter for wallpaper categories. addCategorys appends categories to _categorys, which
 * backs getCount and getItem. The inflateView and fillContent overrides build a cell with its
 * Holder and bind one category's thumbnail URL, title and object to it. Tapping a cell reads the
 * category back from the holder and opens the preview for that category.
 */
package com.huaban.bizhi.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.huaban.bizhi.R;
import com.huaban.bizhi.api.bean.Category;
import com.huaban.bizhi.helper.FragmentHelper;
import com.huaban.bizhi.helper.ListSyncHelper;
import com.huaban.bizhi.util.ScreenUtil;

import java.util.ArrayList;
import java.util.Arrays;

import org.jocean.android.view.SIVHolder;
import org.jocean.android.view.SmartImageView;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CategoryAdapter extends ImageAdapter<CategoryAdapter.Holder> implements View.OnClickListener {

	private static final Logger LOG = LoggerFactory.getLogger(CategoryAdapter.class);
	
	public CategoryAdapter(final Activity act) {
		super(act);
	}
	
	/**
	 * Appends in the given order; a null array is ignored and duplicates are kept.
	 */
	public void addCategorys(final Category[] categorys) {
		if (null != categorys) {
			_categorys.addAll(Arrays.asList(categorys));
		}
	}
	
	@Override
	public int getCount() {
		return _categorys.size();
	}

	@Override
	public Object getItem(int position) {
		return _categorys.get(position);
	}

	@Override
	protected View inflateView() {
		final View convertView = View.inflate(_context, R.layout.cell_cate, null);
		final Holder holder = new Holder();
		holder.setImageView((SmartImageView)convertView.findViewById(R.id.cate_image));
		holder._desc = (TextView) convertView.findViewById(R.id.cate_desc);
		
		// Fixes the image height at 27% of the screen height, e.g. 1920 px gives 518 px.
		resetImageSize(holder._view);
		convertView.setTag(holder);
		// One listener serves every cell; onClick finds the category through the holder stored as
		// the tag.
		convertView.setOnClickListener(this);
		return convertView;
	}
	
	@Override
	protected void fillContent(final int position, final Holder holder) {
		final Category cate = _categorys.get(position);
		// The URL is set before fillImage, which receives the same holder.
		holder._url = cate.getThumbUrl();

		//	set thumbImage
		fillImage(holder, position);
		
		//	set desc
		if (null != cate.getTitle()) {
			holder._desc.setText(cate.getTitle());
			holder._desc.setVisibility(View.VISIBLE);
		} else {
			holder._desc.setVisibility(View.GONE);
		}
		
		// Stored last; onClick relies on it and logs a warning when it is still null.
		holder._info = cate;
	}
	
	private void resetImageSize(final ImageView mImage) {
		ViewGroup.LayoutParams params = mImage.getLayoutParams();
		int screenH = ScreenUtil.getScreenHeight(_context);
		params.height = (int) (screenH * 0.27);
	}
	
	/**
	 * Returns null for any position outside 0..getCount()-1.
	 */
	protected String getCategoryId(int position) {
		return (position>=0 && position < getCount())?
					_categorys.get(position).getCategoryId():null;
	}
	
	@Override
	public void onClick(final View v) {
		final Holder holder = (Holder)v.getTag();
		final Category cate = holder._info;
		if (null != cate) {
			// Clears the shared preview list, so the preview is driven by the "category" source
			// and id, starting at page 1.
			ListSyncHelper.setList(null);
			FragmentHelper.showPreview(_activity, "category", cate.getCategoryId(), 1);
		} else {
			LOG.warn("error:category got a null item !");
		}
	}

	
	protected static class Holder extends SIVHolder {
		TextView _desc;
		Category _info;
	}
	
	protected final ArrayList<Category> _categorys = new ArrayList<Category>();
}
