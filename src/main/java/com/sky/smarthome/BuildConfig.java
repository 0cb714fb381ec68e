package com.sky.smarthome;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
