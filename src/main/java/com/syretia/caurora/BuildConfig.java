package com.syretia.caurora;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.syretia.caurora";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "0.4.5";
    public static final int VERSION_CODE = 10;
    public static final String DEFAULT_BASE_URL = "https://www.viewer-site.example";
}
