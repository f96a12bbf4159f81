/*
 * Shows downloaded pins in a grid with an empty view, under the title bar of the title screen. The
 * adapter reports mode changes to onMode, which either turns the title bar's right button into a
 * delete button or hides it. That button deletes each checked pin through DownloadSupport and then
 * leaves delete mode.
 */
package com.huaban.bizhi.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.GridView;

import com.huaban.bizhi.R;
import com.huaban.bizhi.RoseApplication;
import com.huaban.bizhi.adapter.LocalAdapter;
import com.huaban.bizhi.api.bean.Pin;
import com.huaban.bizhi.download.DownloadSupport;
import com.huaban.bizhi.helper.FragmentHelper;

import java.util.ArrayList;

/**
 * The downloaded wallpapers in a grid. A long press enters delete mode; the title bar's right
 * button then deletes the checked pins.
 */
public class LocalFragment extends TitleFragment implements LocalAdapter.OnModeChangeListener {

	private LocalAdapter _adapter;
	private GridView _grid;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_titleId = R.string.my_wallpaper;
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		final View local = View.inflate(getActivity(), R.layout.local, null);
		_grid = (GridView) local.findViewById(R.id.gridview);
		_grid.setEmptyView(local.findViewById(R.id.local_empty));
		_adapter = new LocalAdapter(getActivity()).setHostView(_grid).setModeListener(this);
		_grid.setAdapter(_adapter);
		showRealView(local);
	}

	@Override
	public void onResume() {
		super.onResume();
		// pins downloaded while away are already in the shared list
		if (_adapter != null) {
			_adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onMode(final boolean isDeleting, final int checkedCount) {
		if (isDeleting) {
			_btnRight.setImageResource(R.drawable.imgbtn_delete);
			listenRightBtn(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					deleteChecked();
				}
			});
		} else {
			// INVISIBLE keeps the button's space in the title bar.
			_btnRight.setVisibility(View.INVISIBLE);
		}
	}

	private void deleteChecked() {
		final DownloadSupport ds = ((RoseApplication) getActivity().getApplication()).getObj(DownloadSupport.class);
		// Walks a copy, so changes to the checked collection while pins are deleted cannot upset
		// the loop.
		for (Pin pin : new ArrayList<Pin>(_adapter.getChecked())) {
			ds.delete(pin);
		}
		_adapter.leaveDelMode();
		// Called directly so the right button hides once deletion is done.
		onMode(false, 0);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (_adapter != null) {
			_adapter.destroy();
			_adapter = null;
		}
		// Runs after the adapter is destroyed and before the grid reference is dropped.
		FragmentHelper.releaseAllImages(_grid);
		_grid = null;
	}
}
