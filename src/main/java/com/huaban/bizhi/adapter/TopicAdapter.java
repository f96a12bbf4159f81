/*
 * Binds an appendable list of topics to cells showing each topic's thumb and description, falling
 * back to the title when the description is null. The cell itself is the click target, and its
 * holder remembers the bound topic so that a tap opens that topic's preview.
 */
package com.huaban.bizhi.adapter;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.huaban.bizhi.R;
import com.huaban.bizhi.api.bean.Topic;
import com.huaban.bizhi.helper.FragmentHelper;
import com.huaban.bizhi.helper.ListSyncHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jocean.android.view.SIVHolder;
import org.jocean.android.view.SmartImageView;

/** Topic rows: a picture and the description; a tap previews the topic's pins. */
public class TopicAdapter extends ImageAdapter<TopicAdapter.Holder> implements View.OnClickListener {

	private final List<Topic> _topics = new ArrayList<Topic>();

	static class Holder extends SIVHolder {
		TextView _desc;
		Topic _topic;
	}

	public TopicAdapter(final Activity activity) {
		super(activity);
	}

	/**
	 * Appends to the list; a null array is ignored, and the list view is not notified here.
	 */
	public void addTopics(final Topic[] topics) {
		if (topics != null) {
			_topics.addAll(Arrays.asList(topics));
		}
	}

	@Override
	public int getCount() {
		return _topics.size();
	}

	@Override
	public Object getItem(final int position) {
		// Unlike the series adapter, an out-of-range position throws from the list.
		return _topics.get(position);
	}

	@Override
	protected View inflateView() {
		final View view = View.inflate(_activity, R.layout.cell_topic, null);
		final Holder holder = new Holder();
		holder.setImageView((SmartImageView) view.findViewById(R.id.topic_image));
		holder._desc = (TextView) view.findViewById(R.id.topic_desc);
		view.setTag(holder);
		// The whole cell is clickable, so onClick reads the holder from the cell's tag.
		view.setOnClickListener(this);
		return view;
	}

	@Override
	protected void fillContent(final int position, final Holder holder) {
		final Topic topic = _topics.get(position);
		// Kept for onClick, since the cell may be rebound to another topic later.
		holder._topic = topic;
		holder._url = topic.getThumbUrl();
		fillImage(holder, position);
		holder._desc.setText(topic.getDesc() != null ? topic.getDesc() : topic.getTitle());
	}

	@Override
	public void onClick(final View v) {
		final Topic topic = ((Holder) v.getTag())._topic;
		// the preview pages the topic's pins itself, so no shared list
		ListSyncHelper.setList(null);
		FragmentHelper.showPreview(_activity, "topic", topic.getTopicId(), 0);
	}
}
