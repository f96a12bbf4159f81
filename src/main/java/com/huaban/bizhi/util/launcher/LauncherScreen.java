package com.huaban.bizhi.util.launcher;

import java.util.ArrayList;
import java.util.List;

/** The launcher desktop: its pages in screen order. */
public class LauncherScreen {

	final List<LauncherPage> _pages = new ArrayList<LauncherPage>();

	public List<LauncherPage> getScrollPages() {
		return _pages;
	}
}
