package com.yh.cws;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
