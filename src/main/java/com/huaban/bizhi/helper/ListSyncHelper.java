package com.huaban.bizhi.helper;

import com.huaban.bizhi.api.bean.Pin;

import java.util.List;

/** Hands the list a preview opens on from the screen that opened it. */
public class ListSyncHelper {

	private static List<Pin> _list;

	public static List<Pin> getList() {
		return _list;
	}

	public static void setList(final List<Pin> list) {
		_list = list;
	}
}
