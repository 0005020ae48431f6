package com.telvorio.appointik;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.telvorio.appointik";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "1.1.61";
    public static final int VERSION_CODE = 162;
    public static final boolean DEBUG = false;
}
