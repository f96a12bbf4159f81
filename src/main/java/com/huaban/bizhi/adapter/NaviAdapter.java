/*
 * Deprecated grid adapter for navigation entries, each shown as a thumbnail with a colored title
 * bar. The cell's root view carries the holder and handles clicks. onClick looks at the entry's
 * type string and either opens the topic or category fragment or opens a waterfall list for a
 * category key built from the type. Types it does not recognise, and topic or category entries
 * with no sub-list id, do nothing.
 */
package com.huaban.bizhi.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.huaban.bizhi.R;
import com.huaban.bizhi.api.bean.Navigate;
import com.huaban.bizhi.fragment.CategoryFragment;
import com.huaban.bizhi.fragment.TopicFragment;
import com.huaban.bizhi.helper.FragmentHelper;
import com.huaban.bizhi.util.FormatUtil;
import com.huaban.bizhi.util.ScreenUtil;

import java.util.List;

import org.jocean.android.view.SIVHolder;
import org.jocean.android.view.SmartImageView;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class NaviAdapter extends ImageAdapter<NaviAdapter.Holder>  implements 
	View.OnClickListener {
	
	private static final Logger LOG =
			LoggerFactory.getLogger(NaviAdapter.class);
	
	public NaviAdapter(final Activity act, final List<Navigate> navis) {
		super(act);
		_data = navis;
	}
	
	@Override
	public int getCount() {
		return _data.size();
	}
	
	protected View inflateView() {
		final View view = View.inflate(_activity, R.layout.cell_navi, null);

		final Holder holder = new Holder();
		holder.setImageView( (SmartImageView)view.findViewById(R.id.navi_image) );
		holder._title = ((TextView)view.findViewById(R.id.navi_title));
		// Only the image height is changed, to a quarter of the screen height. For example, 1920
		// pixels give 480.
		resetImageSize(holder._view);
		view.setTag(holder);
		view.setOnClickListener(this);
		return view;
	}

	@Override
	protected void fillContent(final int position, final Holder holder) {

		holder._position = position;
		final Navigate 	navi = 		getNavi(position);
		holder._title.setText( navi.getTitle() );
		// If the entry's color string cannot be parsed, the trans_black resource color is used.
		holder._title.setBackgroundColor( parseColor(navi.getColor()) );

		final String url = navi.getThumbUrl();
		
		holder._url = url;
		fillImage(holder, position);
	}
	
	protected int parseColor(final String color) {
		return FormatUtil.parseColor(color, _activity.getResources().getColor(R.color.trans_black));
	}
	
	private Navigate getNavi(final int position) {
		return _data.get(position);
	}
	
	@Override
	public void onClick(final View view) {
		final Holder 	holder = (Holder)view.getTag();
		
		final Navigate fnavi = getNavi(holder._position);
		
		if ( LOG.isDebugEnabled() ) {
			LOG.debug("onClick , type:{}", fnavi.getType());
		}
		
		// Entry types "topic-set" and "category-set" open whole fragments. The remaining types
		// open a waterfall list, with "pinlist" always mapped to "home-body".
		if ("topic-set".equals(fnavi.getType())) {
			FragmentHelper.startFragment(_activity, TopicFragment.class.getCanonicalName());
		}
		else if ("category-set".equals(fnavi.getType())) {
			FragmentHelper.startFragment(_activity, CategoryFragment.class.getCanonicalName());
		}
		else {
			String	category = null;
			if ( "pinlist".equals(fnavi.getType())) {
				category = "home-body";
			}
			else if ( fnavi.getSubListId() != null ) {
				if ("topic".equals(fnavi.getType())) {
					category = "topic";
				}
				else if ("category".equals(fnavi.getType())) {
					category = "category";
				}
			}
			
			// No category means the click is ignored.
			if ( category != null ) {
				FragmentHelper.showWaterfull(_activity, 
						category, fnavi.getTitle(), fnavi.getSubListId());
			}
		}
	}
	
	private void resetImageSize(SmartImageView view) {
		final int screenHeight = ScreenUtil.getScreenHeight(_context);
		final ViewGroup.LayoutParams params = view.getLayoutParams();
		// Changes the existing layout params in place instead of setting new ones.
		params.height = screenHeight / 4;
	}
	
	private final List<Navigate>	_data;
	
	protected static class Holder extends SIVHolder {
		int	_position;
		TextView 	_title;
	}

}
