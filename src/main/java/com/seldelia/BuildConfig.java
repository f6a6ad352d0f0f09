package com.seldelia;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
