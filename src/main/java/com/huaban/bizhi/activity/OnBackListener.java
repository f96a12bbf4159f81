package com.huaban.bizhi.activity;

/** A fragment of ContainerActivity that wants the back key; true = consumed. */
public interface OnBackListener {

	boolean onBack();
}
