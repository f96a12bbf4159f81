package com.huaban.bizhi.loader;

import com.huaban.bizhi.RoseApplication;
import com.huaban.bizhi.api.bean.SectionRequest;

import org.jocean.rosa.api.BusinessServerAgent.SignalTransaction;

/** Loads a section (series, categories, topics or pins) with the reply type the caller names. */
public class SectionLoader<T> extends CachableLoader<T> {

	public SectionLoader(final RoseApplication app) {
		super(app);
	}

	public SignalTransaction load(final SectionRequest req, final Class<T> cls, final OnLoadedListener<T> listener) {
		return super.load(req, cls, listener);
	}
}
