package com.obvirel.be2share.fileshare.app;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
