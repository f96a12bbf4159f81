package com.huaban.bizhi;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
