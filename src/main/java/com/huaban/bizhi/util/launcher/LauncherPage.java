package com.huaban.bizhi.util.launcher;

import java.util.ArrayList;
import java.util.List;

/** The items of one desktop screen. */
public class LauncherPage {

	final List<ItemModel> _items = new ArrayList<ItemModel>();

	public List<ItemModel> getItems() {
		return _items;
	}
}
