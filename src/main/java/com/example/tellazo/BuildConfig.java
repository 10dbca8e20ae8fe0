package com.example.tellazo;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
