// Stand-in for the org.jocean view library: an adapter holder of one SmartImageView and the URL it should show.
package org.jocean.android.view;

public class SIVHolder {
	public SmartImageView _view;
	public String _url;

	// the view's tag becomes this holder
	public void setImageView(final SmartImageView view) {
		_view = view;
		view.setTag(this);
	}
}
