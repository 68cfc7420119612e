package com.dravolio.dbs2;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
