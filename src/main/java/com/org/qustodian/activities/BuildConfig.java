package com.org.qustodian.activities;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
