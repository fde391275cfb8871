package com.fennodor.djbeat;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
