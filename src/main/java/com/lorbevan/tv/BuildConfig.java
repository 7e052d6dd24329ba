package com.lorbevan.tv;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.lorbevan.tv";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "0.5";
    // Field from default config.
    public static final int VERSION_CODE = 5;
}
