package com.jalvador.smartcall;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
